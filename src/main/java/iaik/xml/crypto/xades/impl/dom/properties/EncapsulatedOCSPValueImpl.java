package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * XML Marshaling of EncapsulatedOCSPValue element to DOM: a DER encoded OCSP response
 * as base64 text with optional Id and Encoding attributes.
 */
public class EncapsulatedOCSPValueImpl extends XadesDOMStructure implements EncapsulatedOCSPValue {

  /**
   * The DER encoding.
   */
  private byte[] encoded;

  private String id;

  private String encoding;

  /**
   * Creates an EncapsulatedOCSPValue.
   * 
   * @param ocspResponse
   *          the value to encapsulate.
   * @param id
   *          the optional Id attribute.
   * @param encoding
   *          the optional Encoding attribute.
   */
  public EncapsulatedOCSPValueImpl(byte[] ocspResponse, String id, String encoding) {
    if (ocspResponse == null) {
      throw new NullPointerException("Argument 'ocspResponse' must not be null");
    }
    this.encoded = (byte[]) ocspResponse.clone();
    this.id = id;
    this.encoding = encoding;
  }

  /**
   * Constructs an EncapsulatedOCSPValue from a given XML Element in the DOM.
   * 
   * @param context
   *          the DOMCrytoContext.
   * @param element
   *          the EncapsulatedOCSPValue Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public EncapsulatedOCSPValueImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  public byte[] getOCSPResponse() {
    return (byte[]) encoded.clone();
  }

  public String getId() {
    return id;
  }

  public String getEncoding() {
    return encoding;
  }

  public String getLocalName() {
    return "EncapsulatedOCSPValue";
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
  }
}
