package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.NoticeRef;
import iaik.xml.crypto.xades.SPUserNotice;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** A SPUserNoticeImpl class.
 *
 */
public class SPUserNoticeImpl extends XadesDOMStructure implements SPUserNotice
{

  protected NoticeRef noticeRef_;
  protected String explicitText_;

  /**
   * Creates a <code>SPUserNoticeImpl</code> from a DOM node.
   * @param context The <code>DOMCryptoContext</code> for this structure.
   * @param node The unmarshaled node of this structure.
   * @throws MarshalException If the content is not valid according to the schema.
   */
  public SPUserNoticeImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    // The node is handed to the superclass first so that unmarshal can read its children; a null
    // context is rejected only after that.
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
  }

  /**
   * Creates a <code>SPUserNoticeImpl</code> from the specified explicit text and notice reference.
   * @param explicitText The explicit text of this <code>SPUserNotice</code>.
   * @param noticeRef The notice reference of this <code>SPUserNotice</code>, can be <code>null</code>.
   */
  public SPUserNoticeImpl(String explicitText, NoticeRef noticeRef)
  {
    explicitText_ = explicitText;
    noticeRef_ = noticeRef;
  }

  /* (non-Javadoc)
   * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
   */
  public String getLocalName()
  {
    return "SPUserNotice";
  }

  /*
   * (non-Javadoc)
   * @see iaik.xml.crypto.xades.SPUserNotice#getExplicitText()
   */
  public String getExplicitText()
  {
    return explicitText_;
  }

  /*
   * (non-Javadoc)
   * @see iaik.xml.crypto.xades.SPUserNotice#getNoticeRef()
   */
  public NoticeRef getNoticeRef()
  {
    return noticeRef_;
  }

  /*
   * (non-Javadoc)
   * @see iaik.xml.crypto.dom.DOMStructure
   * #marshal(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Node, org.w3c.dom.Node)
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException
  {
    Node ret = super.marshal(context, parent, nextSibling);
    // always append to the new node
    Document doc = ret.getOwnerDocument();
    String prefix = context.getNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#",
        context.getDefaultNamespacePrefix());
    // A NoticeRef that is not a NoticeRefImpl is silently left out of the output, since only the
    // implementation knows how to marshal itself.
    if (noticeRef_ != null)
    {
      if (noticeRef_ instanceof NoticeRefImpl)
      {
        NoticeRefImpl impl = (NoticeRefImpl) noticeRef_;
        // Registering the child before marshalling it keeps the child structure list in step with
        // the DOM; the NoticeRef is written before ExplicitText, matching the schema order.
        super.putChildStructure(impl);
        impl.marshal(context, getNode(), null);
      }
    }
    // A null explicit text produces no ExplicitText element at all rather than an empty one.
    if (explicitText_ != null)
    {
      Element elem = doc.createElementNS("http://uri.etsi.org/01903/v1.3.2#",
          getQualifiedName(prefix, "ExplicitText"));
      DOMUtils.addTextToElement(elem, explicitText_);
      ret.appendChild(elem);
    }
    return ret;
  }

  /*
   * (non-Javadoc)
   * @see iaik.xml.crypto.dom.DOMStructure#unmarshalStructures(org.w3c.dom.NodeList, javax.xml.crypto.dom.DOMCryptoContext)
   */
  @SuppressWarnings("unchecked")
  protected void unmarshalStructures(NodeList nl, DOMCryptoContext dmc) throws MarshalException
  {
    if (nl == null) return;
    // unmarshal children
    for (int i = 0; i < nl.getLength(); i++)
    {
      Node n = nl.item(i);
      // Only elements in the XAdES 1.3.2 namespace are considered; other children are ignored. A
      // later duplicate of either element overwrites the earlier one.
      if (n.getNodeType() == Node.ELEMENT_NODE && "http://uri.etsi.org/01903/v1.3.2#".equals(n.getNamespaceURI()))
      {
        if (n.getLocalName().equals("NoticeRef"))
        {
          noticeRef_ = (NoticeRef) getInstance(n, dmc);
        }
        if (n.getLocalName().equals("ExplicitText"))
        {
          // The text is gathered from all child text nodes, so text split across several nodes is
          // joined.
          explicitText_ = DOMUtils.getAllTextFromChildren((Element) n);
        }
      }
    }
  }
}
