package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.EncapsulatedCRLValue;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.security.cert.X509CRL;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * XML Marshaling of EncapsulatedCRLValue element to DOM: a DER encoded X.509 CRL
 * as base64 text with optional Id and Encoding attributes.
 */
public class EncapsulatedCRLValueImpl extends XadesDOMStructure implements EncapsulatedCRLValue {

  /**
   * The DER encoding.
   */
  private byte[] encoded;

  /**
   * The CRL, an iaik.x509.X509CRL.
   */
  private X509CRL crl;

  private String id;

  private String encoding;

  /**
   * Creates an EncapsulatedCRLValue.
   * 
   * @param crl
   *          the value to encapsulate.
   * @param id
   *          the optional Id attribute.
   * @param encoding
   *          the optional Encoding attribute.
   */
  public EncapsulatedCRLValueImpl(X509CRL crl, String id, String encoding) {
    if (crl == null) {
      throw new NullPointerException("Argument 'crl' must not be null");
    }
    try {
      this.encoded = crl.getEncoded();
      this.crl = (crl instanceof iaik.x509.X509CRL) ? crl : new iaik.x509.X509CRL(encoded);
    } catch (Exception e) {
      throw new IllegalArgumentException("Failed to encode CRL: " + e.getMessage(), e);
    }
    this.id = id;
    this.encoding = encoding;
  }

  /**
   * Constructs an EncapsulatedCRLValue from a given XML Element in the DOM.
   * 
   * @param context
   *          the DOMCrytoContext.
   * @param element
   *          the EncapsulatedCRLValue Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public EncapsulatedCRLValueImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  public X509CRL getCRL() {
    return crl;
  }

  public String getId() {
    return id;
  }

  public String getEncoding() {
    return encoding;
  }

  public String getLocalName() {
    return "EncapsulatedCRLValue";
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node node = super.marshal(context, parent, nextSibling);
    addBytesToElement((Element) node, encoded, context);
    return node;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    if (encoding != null) {
      Attr attr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Encoding");
      attr.setValue(encoding);
      element.setAttributeNodeNS(attr);
    }
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    super.marshalIDAttribute(context, element);
    if (id != null) {
      Attr attr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Id");
      attr.setValue(id);
      return attr;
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
    encoded = getBytesFromElement(element);
    try {
      crl = new iaik.x509.X509CRL(encoded);
    } catch (Exception e) {
      throw new MarshalException("Failed to parse EncapsulatedCRLValue. " + e.getMessage(), e);
    }
  }
}
