package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * XML Marshaling of Identifier element (anyURI text, optional Qualifier attribute) to DOM.
 */
public class IdentifierImpl extends XadesDOMStructure implements Identifier, DOMURIReference {

  private Identifier.Qualifier qualifier;

  private String uri;

  /**
   * Creates an Identifier with the given qualifier and value.
   * 
   * @param qualifier
   *          the qualifier, or <code>null</code> for a plain URI.
   * @param uri
   *          the identifier value.
   */
  public IdentifierImpl(Identifier.Qualifier qualifier, String uri) {
    // Only the URI is required. A null qualifier means no Qualifier attribute is written.
    if (uri == null) throw new NullPointerException("Argument 'uri' must not be null");
    this.qualifier = qualifier;
    this.uri = uri;
  }

  /**
   * Creates an Identifier from a DOM node.
   * 
   * @param context
   *          the DOMCryptoContext.
   * @param node
   *          the Identifier element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public IdentifierImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
  }

  public String getURI() {
    return uri;
  }

  public Identifier.Qualifier getQualifier() {
    return qualifier;
  }

  /**
   * This reference carries no type, so null is returned.
   */
  public String getType() {
    return null;
  }

  public Node getHere() {
    // Delegates to the superclass to satisfy DOMURIReference.getHere.
    return super.getHere();
  }

  public String getLocalName() {
    return "Identifier";
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    if (qualifier != null) {
      Attr attribute = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Qualifier");
      // Written with toString and read back with Qualifier.fromString, so the two must stay
      // inverse for the value to round-trip.
      attribute.setValue(qualifier.toString());
      element.setAttributeNodeNS(attribute);
    }
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element element = super.marshalElement(context, parent, nextSibling);
    DOMUtils.addTextToElement(element, uri);
    return element;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    Attr attr = (Attr) attributes.getNamedItemNS(null, "Qualifier");
    if (attr != null) {
      // An unrecognised Qualifier value fails unmarshalling rather than being dropped. An absent
      // attribute leaves qualifier null.
      qualifier = Identifier.Qualifier.fromString(attr.getValue());
      if (qualifier == null) throw new MarshalException("Unknown Qualifier '" + attr.getValue() + "'");
    }
    super.unmarshalAttributes(attributes, context);
  }

  protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
    super.unmarshalElement(context, element);
    // Surrounding whitespace is trimmed here, although marshalling writes uri unchanged. An empty
    // result is not rejected.
    uri = DOMUtils.getAllTextFromChildren(element).trim();
  }
}
