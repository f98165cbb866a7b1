package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.CertifiedRole;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * XML Marshaling of CertifiedRole element (EncapsulatedPKIDataType: base64 attribute certificate,
 * Id and Encoding attributes) to DOM.
 */
public class CertifiedRoleImpl extends XadesDOMStructure implements CertifiedRole {

  private byte[] attributeCertificate;

  private String encoding;

  private String id;

  /**
   * Creates a CertifiedRole from the given attribute certificate.
   * 
   * @param attributeCertificate
   *          the DER encoded attribute certificate.
   * @param encoding
   *          the Encoding attribute, may be <code>null</code>.
   * @param id
   *          the Id attribute, may be <code>null</code>.
   */
  public CertifiedRoleImpl(byte[] attributeCertificate, String encoding, String id) {
    if (attributeCertificate == null) throw new NullPointerException("Argument 'attributeCertificate' must not be null");
    this.attributeCertificate = attributeCertificate;
    this.encoding = encoding;
    this.id = id;
  }

  /**
   * Creates a CertifiedRole from a DOM node.
   * 
   * @param context
   *          the DOMCryptoContext.
   * @param node
   *          the CertifiedRole element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public CertifiedRoleImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
    if (attributeCertificate == null || attributeCertificate.length == 0)
      throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  public byte[] getAttributeCertificate() {
    return attributeCertificate;
  }

  public String getId() {
    return id;
  }

  public String getLocalName() {
    return "CertifiedRole";
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element element = super.marshalElement(context, parent, nextSibling);
    addBytesToElement(element, attributeCertificate, context);
    return element;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    if (encoding != null) {
      Attr attribute = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Encoding");
      attribute.setValue(encoding);
      element.setAttributeNodeNS(attribute);
    }
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    super.marshalIDAttribute(context, element);
    if (id != null) {
      Attr attribute = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Id");
      attribute.setValue(id);
      return attribute;
    }
    return null;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    id = unmarshalIDAttribute(attributes, context, "Id");
    Attr encodingAttr = (Attr) attributes.getNamedItemNS(null, "Encoding");
    encoding = (encodingAttr != null) ? encodingAttr.getValue() : null;
    super.unmarshalAttributes(attributes, context);
  }

  protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
    super.unmarshalElement(context, element);
    try {
      attributeCertificate = getBytesFromElement(element);
    } catch (IllegalArgumentException e) {
      throw new MarshalException("Invalid base64 content of CertifiedRole", e);
    }
  }
}
