package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML Marshaling of ObjectReference element to DOM.
 */
public class ObjectReferenceImpl extends XadesDOMStructure implements DOMURIReference {

  private String uri;

  /**
   * Creates an ObjectReferenceImpl with the given value.
   * 
   * @param value
   *          the reference URI.
   */
  public ObjectReferenceImpl(String value) {
    // value is not checked, and null is stored as is.
    this.uri = value;
  }

  /**
   * Creates a ObjectReferenceImpl from the given XML Element in the DOM. In this specification the
   * ObjectReference element content is the reference to a specific object in the same ds:Object
   * containing the whole <XAdESObject> element. All such references are commonly signed by
   * referencing the <XAdESObject> element.
   * 
   * @param context
   *          the DOMCryptoContext.
   * @param element
   *          the ObjectReferenceImpl Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public ObjectReferenceImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  public Node getHere() {
    return super.getHere();
  }

  /**
   * Returns the URI of the referenced object.
   * 
   * @return the URI of the referenced object.
   */
  public String getURI() {
    return uri;
  }

  /**
   * This reference carries no type, so null is returned.
   */
  public String getType() {
    return null;
  }

  public String getLocalName() {
    return "ObjectReference";
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element element = super.marshalElement(context, parent, nextSibling);
    // The URI is written as the element's text content, not as an attribute as in OCSPIdentifier.
    DOMUtils.addTextToElement(element, uri);
    return element;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
    super.unmarshalElement(context, element);
    // All text children are read back together as the URI.
    uri = DOMUtils.getAllTextFromChildren(element);
  }
}
