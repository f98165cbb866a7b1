package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import iaik.xml.crypto.xades.timestamp.TSPTimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * XAdES EncapsulatedTimeStamp element: a base64 DER encoded RFC 3161 time-stamp token with
 * optional Id and Encoding attributes.
 */
public class EncapsulatedTimeStampImpl extends XadesDOMStructure
{
  private TSPTimeStampToken token_;

  private String id_;

  private String encoding_;

  public EncapsulatedTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    super(node);
    if (context == null)
    {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  /**
   * @param token the time-stamp token.
   * @param id the optional Id attribute.
   * @param encoding the optional Encoding attribute.
   */
  public EncapsulatedTimeStampImpl(TSPTimeStampToken token, String id, String encoding)
  {
    if (token == null)
    {
      throw new NullPointerException("Argument 'token' must not be null");
    }
    token_ = token;
    id_ = id;
    encoding_ = encoding;
  }

  public TSPTimeStampToken getTimeStampToken()
  {
    return token_;
  }

  public String getId()
  {
    return id_;
  }

  public String getEncoding()
  {
    return encoding_;
  }

  public String getLocalName()
  {
    return "EncapsulatedTimeStamp";
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException
  {
    Node node = super.marshal(context, parent, nextSibling);
    try
    {
      addBytesToElement((Element) node, token_.getDEREncoded(), context);
    }
    catch (TimeStampTokenException e)
    {
      throw new MarshalException("Failed to encode time-stamp token. " + e.getMessage(), e);
    }
    return node;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException
  {
    super.marshalAttributes(context, element);
    if (encoding_ != null)
    {
      Attr attr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Encoding");
      attr.setValue(encoding_);
      element.setAttributeNodeNS(attr);
    }
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element)
  {
    super.marshalIDAttribute(context, element);
    if (id_ != null)
    {
      Attr attr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Id");
      attr.setValue(id_);
      return attr;
    }
    return null;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException
  {
    id_ = unmarshalIDAttribute(attributes, context, "Id");
    Attr encoding = (Attr) attributes.getNamedItemNS(null, "Encoding");
    encoding_ = encoding != null ? encoding.getValue() : null;
    super.unmarshalAttributes(attributes, context);
  }

  protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException
  {
    super.unmarshalElement(context, element);
    try
    {
      token_ = new TSPTimeStampTokenImpl(getBytesFromElement(element));
    }
    catch (TimeStampTokenException e)
    {
      throw new MarshalException("Failed to parse EncapsulatedTimeStamp. " + e.getMessage(), e);
    }
  }
}
