package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.OCSPIdentifier;
import iaik.xml.crypto.xades.ResponderID;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.text.ParseException;
import java.util.Date;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML Marshaling of OCSPIdentifier element to DOM.
 */
public class OCSPIdentifierImpl extends XadesDOMStructure implements OCSPIdentifier, DOMURIReference {

  /**
   * ResponderId
   */
  private ResponderIDImpl responderId;

  /**
   * ProducedAt
   */
  private Date producedAt;

  /**
   * Stores the URI to the respective OCSP response.
   */
  private String uri;

  /**
   * Creates a new OCSPIdentifier validation data using the given data.
   * 
   * @param responderId
   *          the responderId as X500Name.
   * @param producedAt
   *          the producedAt.
   * @param uri
   *          the uri of the respective OCSP response or <code>null</code> if an
   *          embedded OCSP response is used.
   * @throws NullPointerException
   *           if responderId or producedAt is null.
   */
  public OCSPIdentifierImpl(String responderId, Date producedAt, String uri) {
    // responderId is checked and converted before producedAt is checked, so a null responderId is
    // reported first. If either check throws, no instance exists.
    if (responderId == null) {
      throw new NullPointerException("Argument 'responderId' must not be null");
    }
    // The string form identifies the responder by name. The byte-array constructor below
    // identifies it by key hash.
    this.responderId = new ResponderIDImpl(responderId);

    if (producedAt == null) {
      throw new NullPointerException("Argument 'producedAt' must not be null");
    }
    this.producedAt = producedAt;
    // A null uri is kept as is. marshalAttributes then writes no URI attribute, which marks an
    // embedded response.
    this.uri = uri;
  }

  /**
   * Creates a new OCSPIdentifier validation data using the given data.
   * 
   * @param publicKeyHash
   *          the publicKeyHash.
   * @param producedAt
   *          the producedAt.
   * @param uri
   *          the uri of the respective OCSP response or <code>null</code> if an
   *          embedded OCSP response is used.
   * @throws NullPointerException
   *           if publicKeyHash or producedAt is null.
   */
  public OCSPIdentifierImpl(byte[] publicKeyHash, Date producedAt, String uri) {
    if (publicKeyHash == null) {
      throw new NullPointerException("Argument 'publicKeyHash' must not be null");
    }
    this.responderId = new ResponderIDImpl(publicKeyHash);

    if (producedAt == null) {
      throw new NullPointerException("Argument 'producedAt' must not be null");
    }
    this.producedAt = producedAt;
    this.uri = uri;
  }

  /**
   * Creates a OCSPIdentifier from the given XML Element in the DOM. In this
   * specification the OCSPIdentifier element selects the corresponding OCSP
   * response that will be copied into the unsigned properties. It contains the
   * identity of the OCSP responder that produced the corresponding OCSP
   * response. For instance, when the responder ID is by key the value of the
   * field has to be the hash of the public key of the OCSP responder. This
   * identifier helps in locating in the future, if needed, the OCSP responder
   * certificate. It also contains the time when this response was generated.
   * 
   * @param context
   *          the DOMCryptoContext.
   * @param element
   *          the OCSPIdentifier Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public OCSPIdentifierImpl(DOMCryptoContext context, Node element) throws MarshalException {
    // The node is bound first because unmarshal(context) reads this node's attributes and
    // children.
    super(element);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    // unmarshal fills uri, responderId and producedAt through the two unmarshal hooks below. A
    // missing child leaves its field null, and the check below rejects that.
    unmarshal(context);
    // check for mandatory elements
    if (responderId == null || producedAt == null) {
      throw new MarshalException("The content of element '" + element + "' is not complete.");
    }
  }

  /**
   * Returns the time when the OCSP response that is identified by the
   * ResponderID was generated. The OCSP responder generates and signs the
   * responses in a timely fashion, therefore and as a way to protect against
   * replay attacks, it includes the producedAt time in the response.
   * 
   * @return the producedAt value.
   */
  public Date getProducedAt() {
    return producedAt;
  }

  /**
   * Returns the permissible values for ResponderID. According to RFC 2560 we
   * can differentiate between X500Name and KeyHash. When X500Name is used then
   * the ResponderID is the subject name of the corresponding OCSP responder
   * certificate. When KeyHash is used then ResponderID is the hash of the
   * public key of the OCSP responder.
   * 
   * @return the ResponderID object.
   */
  public ResponderID getResponderId() {
    return responderId;
  }

  public String getURI() {
    return uri;
  }

  public Node getHere() {
    return super.getHere();
  }

  /**
   * This reference carries no type, so null is returned.
   */
  public String getType() {
    return null;
  }

  // ####################################################
  // DOM marshaling methods
  // ####################################################

  public String getLocalName() {
    return "OCSPIdentifier";
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    if (uri != null) {
      // The empty namespace makes the URI attribute unqualified. unmarshalAttributes looks it up
      // with a null namespace to match.
      Attr attribute = DOMUtils.getOwnerDocument(element).createAttributeNS("", "URI");
      attribute.setValue(uri);
      element.setAttributeNodeNS(attribute);
    }
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node OCSPIdentifierElement = super.marshal(context, parent, nextSibling);
    Document document = DOMUtils.getOwnerDocument(parent);
    // The prefix comes from the context and falls back to its default prefix, so ProducedAt gets
    // the same XAdES prefix as the other elements.
    String prefix = context.getNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", context.getDefaultNamespacePrefix());

    // appendChild below moves the node returned here under the OCSPIdentifier element. ProducedAt
    // is appended after it, giving the child order ResponderID, ProducedAt.
    Node responderIdElement = responderId.marshal(context, parent, nextSibling);

    Element producedAtElement = document.createElementNS("http://uri.etsi.org/01903/v1.3.2#", getQualifiedName(prefix, "ProducedAt"));
    // producedAt is written as dateTime text and read back by getDateTimeFromElementChildren.
    DOMUtils.addDateTimeToElement(producedAtElement, producedAt);
    OCSPIdentifierElement.appendChild(responderIdElement);
    OCSPIdentifierElement.appendChild(producedAtElement);
    return OCSPIdentifierElement;
  }

  // ####################################################
  // DOM unmarshaling methods
  // ####################################################

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    // A null namespace matches only the unqualified attribute. If it is absent, uri stays null,
    // which means an embedded response.
    Attr uriAttr = (Attr) attributes.getNamedItemNS(null, "URI");
    uri = (uriAttr != null) ? uriAttr.getValue() : null;
    super.unmarshalAttributes(attributes, context);
  }

  protected void unmarshalStructures(NodeList children, DOMCryptoContext context) throws MarshalException {
    if (children == null) {
      return;
    }
    Node currentChild = null;

    for (int i = 0; i < children.getLength(); i++) {
      currentChild = children.item(i);

      // Only XAdES 1.3.2 elements are considered. Text, comments and elements from other
      // namespaces are skipped.
      if ((currentChild.getNodeType() == Node.ELEMENT_NODE) && ("http://uri.etsi.org/01903/v1.3.2#".equals(currentChild.getNamespaceURI()))) {
        // ResponderID
        if (currentChild.getLocalName().equals("ResponderID")) {
          // If ResponderID occurs more than once, the last one wins. The same holds for
          // ProducedAt.
          responderId = (ResponderIDImpl) getInstance(currentChild, context);

        } else if (currentChild.getLocalName().equals("ProducedAt")) {
          try {
            producedAt = DOMUtils.getDateTimeFromElementChildren((Element) currentChild);
          } catch (ParseException e) {
            // A malformed dateTime is turned into a MarshalException that keeps the parse error as
            // its cause.
            throw new MarshalException("Failed to parse ProducedAt, " + e.getMessage(), e);
          }
        }
      }
    }
  }

  public String toString() {
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append("    ResponderId : '" + responderId + "'\n");
    stringBuffer.append("    ProducedAt : " + producedAt + "'\n");
    stringBuffer.append("    URI : '" + uri + "'\n");
    return stringBuffer.toString();
  }
}
