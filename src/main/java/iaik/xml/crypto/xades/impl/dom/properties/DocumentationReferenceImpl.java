/*
 * Wraps a single URI that is stored as the text content of a DocumentationReference element.
 * Marshalling lets the parent create the element and then adds the URI as its text. Unmarshalling
 * lets the parent process the element, then reads all text below it back into the field that
 * getURI returns.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML Marshaling of DocumentationReference element (anyURI text) to DOM.
 */
public class DocumentationReferenceImpl extends XadesDOMStructure {

  private String uri;

  /**
   * Creates a DocumentationReference with the given URI.
   * 
   * @param uri
   *          the reference URI.
   */
  public DocumentationReferenceImpl(String uri) {
    // A null URI is rejected here; a parsed element instead takes whatever text it holds.
    if (uri == null) throw new NullPointerException("Argument 'uri' must not be null");
    this.uri = uri;
  }

  public DocumentationReferenceImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    // The context is checked before unmarshal reads the URI text from the node.
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
  }

  /**
   * Returns the URI of the referenced document.
   */
  public String getURI() {
    return uri;
  }

  public String getLocalName() {
    return "DocumentationReference";
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element element = super.marshalElement(context, parent, nextSibling);
    DOMUtils.addTextToElement(element, uri);
    return element;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
    // Parent processing comes first, and then the element's text replaces uri.
    super.unmarshalElement(context, element);
    uri = DOMUtils.getAllTextFromChildren(element);
  }
}
