/*
 * Models a data-object format: an optional description, object identifier, MIME type and encoding,
 * plus an ObjectReference URI. The object is also its own URIReference. getObjectReference returns
 * this, getURI returns the reference, and getHere returns the ObjectReference attribute once it
 * exists. Marshalling adds the attribute through marshalAttributes, then appends the text children
 * and the identifier after the element is built. Unmarshalling reads the attribute, picks text
 * children by local name, and turns any other element of the same namespace into a structure.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML Marshaling of DataObjectFormat element (Description?, ObjectIdentifier?, MimeType?,
 * Encoding?, ObjectReference attribute) to DOM. The structure itself is the URI reference of its
 * ObjectReference attribute.
 */
public class DataObjectFormatImpl extends XadesDOMStructure implements DataObjectFormat, DOMURIReference {

  private String description;

  private ObjectIdentifierImpl objectIdentifier;

  private String mimeType;

  private String encoding;

  /**
   * Required by the building constructor. It is null only when a parsed node lacks the
   * ObjectReference attribute.
   */
  private String objectReference;

  /**
   * Creates a DataObjectFormat with the given data; all but objectReference may be
   * <code>null</code>.
   * 
   * @param description
   *          the description.
   * @param objectIdentifier
   *          the object identifier.
   * @param mimeType
   *          the MIME type.
   * @param encoding
   *          the encoding.
   * @param objectReference
   *          the reference to the qualified ds:Reference, e.g. "#ref-1".
   */
  public DataObjectFormatImpl(String description, ObjectIdentifierImpl objectIdentifier, String mimeType,
      String encoding, String objectReference) {
    // Only objectReference is checked; the other four values may each be null.
    if (objectReference == null) throw new NullPointerException("Argument 'objectReference' must not be null");
    this.description = description;
    this.objectIdentifier = objectIdentifier;
    this.mimeType = mimeType;
    this.encoding = encoding;
    this.objectReference = objectReference;
  }

  /**
   * Creates a DataObjectFormat from a DOM node.
   * 
   * @param context
   *          the DOMCryptoContext.
   * @param node
   *          the DataObjectFormat element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public DataObjectFormatImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
  }

  /**
   * Returns this structure as the reference to the ds:Reference, or null without ObjectReference.
   */
  public URIReference getObjectReference() {
    // A missing reference yields null rather than an object whose getURI would return null.
    return (objectReference == null) ? null : this;
  }

  public String getDescription() {
    return description;
  }

  public ObjectIdentifier getObjectIdentifier() {
    return objectIdentifier;
  }

  public String getMIMEType() {
    return mimeType;
  }

  public String getEncoding() {
    return encoding;
  }

  public String getURI() {
    return objectReference;
  }

  public String getType() {
    // The reference carries no type, so this always returns null.
    return null;
  }

  public Node getHere() {
    Node node = getNode();
    if (node instanceof Element) {
      // Looks up the ObjectReference attribute with no namespace. If the node is not yet an
      // element, or has no such attribute, the parent's here node is used instead.
      Attr attr = ((Element) node).getAttributeNodeNS(null, "ObjectReference");
      if (attr != null) return attr;
    }
    return super.getHere();
  }

  public String getLocalName() {
    return "DataObjectFormat";
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    Attr attribute = DOMUtils.getOwnerDocument(element).createAttributeNS("", "ObjectReference");
    attribute.setValue(objectReference);
    element.setAttributeNodeNS(attribute);
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    // The parent creates the element and its attributes first; the optional children below are
    // appended to it afterwards.
    Node node = super.marshal(context, parent, nextSibling);
    // schema order: Description, ObjectIdentifier, MimeType, Encoding
    appendText(context, node, "Description", description);
    if (objectIdentifier != null) {
      // The identifier is registered through the parent's putChildStructure, bypassing this
      // class's override. It is then marshalled with no next sibling, so it lands after
      // Description and before MimeType.
      super.putChildStructure(objectIdentifier);
      objectIdentifier.marshal(context, getNode(), null);
    }
    appendText(context, node, "MimeType", mimeType);
    appendText(context, node, "Encoding", encoding);
    return node;
  }

  private void appendText(DOMCryptoContext context, Node node, String localName, String text) {
    // Null values produce no element, so absent optional fields leave no empty tags.
    if (text != null) {
      Element element = createElement(context, DOMUtils.getOwnerDocument(node), getNamespace(), localName);
      DOMUtils.addTextToElement(element, text);
      node.appendChild(element);
    }
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    Attr attr = (Attr) attributes.getNamedItemNS(null, "ObjectReference");
    // A missing attribute leaves objectReference null, which in turn makes getObjectReference
    // return null.
    objectReference = (attr != null) ? attr.getValue() : null;
    super.unmarshalAttributes(attributes, context);
  }

  protected void unmarshalStructures(NodeList children, DOMCryptoContext context) throws MarshalException {
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      // Skips non-element nodes and elements from other namespaces; a null namespace URI simply
      // fails the equals test.
      if (child.getNodeType() != Node.ELEMENT_NODE || !getNamespace().equals(child.getNamespaceURI())) continue;
      String localName = child.getLocalName();
      if (localName.equals("Description")) {
        description = DOMUtils.getAllTextFromChildren((Element) child);
      } else if (localName.equals("MimeType")) {
        mimeType = DOMUtils.getAllTextFromChildren((Element) child);
      } else if (localName.equals("Encoding")) {
        encoding = DOMUtils.getAllTextFromChildren((Element) child);
      } else {
        // Any other element, such as ObjectIdentifier, becomes a structure through getInstance. A
        // null result is dropped.
        DOMStructure structure = getInstance(child, context);
        if (structure != null) putChildStructure(structure);
      }
    }
  }

  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    // If more than one identifier arrives, the last one replaces earlier ones.
    if (childStructure instanceof ObjectIdentifierImpl) objectIdentifier = (ObjectIdentifierImpl) childStructure;
  }
}
