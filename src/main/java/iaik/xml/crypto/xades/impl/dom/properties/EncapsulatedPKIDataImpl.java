package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base of the XAdES EncapsulatedPKIDataType elements: base64 DER text with optional Id and
 * Encoding attributes. Subclasses parse the bytes in {@link #decode(byte[])}.
 */
public abstract class EncapsulatedPKIDataImpl extends XadesDOMStructure {

  /**
   * The DER encoding; set by the subclass constructor or on unmarshal.
   */
  protected byte[] encoded;

  private String id;

  private String encoding;

  /**
   * Creates the structure in memory; the subclass sets {@link #encoded} after its own checks.
   * 
   * @param id
   *          the optional Id attribute.
   * @param encoding
   *          the optional Encoding attribute.
   */
  protected EncapsulatedPKIDataImpl(String id, String encoding) {
    this.id = id;
    this.encoding = encoding;
  }

  /**
   * Stores the node; the subclass constructor unmarshals.
   */
  protected EncapsulatedPKIDataImpl(Node element) {
    super(element);
  }

  public String getId() {
    return id;
  }

  /**
   * Returns the bytes written as base64 text on marshal.
   */
  protected byte[] getEncoded() throws MarshalException {
    // Subclasses may override this to produce the bytes at marshal time, as
    // EncapsulatedTimeStampImpl does. The array is returned as stored, not copied.
    return encoded;
  }

  /**
   * Called on unmarshal with the bytes read from the element; does nothing here.
   */
  protected void decode(byte[] encoded) throws MarshalException {
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node node = super.marshal(context, parent, nextSibling);
    // The base64 content goes in after super.marshal has created the element. A MarshalException
    // from getEncoded surfaces here.
    addBytesToElement((Element) node, getEncoded(), context);
    return node;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    if (encoding != null) {
      // The empty namespace URI makes Encoding an unqualified attribute. unmarshalAttributes looks
      // it up with a null namespace to match.
      Attr attr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Encoding");
      attr.setValue(encoding);
      element.setAttributeNodeNS(attr);
    }
  }

  /**
   * The superclass result is discarded. The Id Attr is returned without being set on the element,
   * or null when no Id was given.
   */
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
    // The bytes are stored before decode, so encoded holds the element content even for subclasses
    // that do not parse it.
    encoded = getBytesFromElement(element);
    // Subclass hook. A parse failure aborts unmarshalling with MarshalException.
    decode(encoded);
  }
}
