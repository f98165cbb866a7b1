/*
 * Holds a ds:Object's content in document order, mixing library structures with plain DOM
 * wrappers, together with its Id, MimeType and Encoding attributes. Unmarshalling classifies every
 * child node, and marshal writes the content back in the same order. Library structures are
 * marshalled into the element, while raw nodes are appended, after being imported if they belong
 * to another document.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A ds:Object. Content elements with a registered class (e.g. xades:QualifyingProperties) become
 * linked child structures; any other content is kept as a
 * <code>javax.xml.crypto.dom.DOMStructure</code>.
 */
public class XMLObjectImpl extends DOMStructure implements XMLObject {

  /**
   * Holds both kinds of structure in document order.
   */
  private List content_ = new ArrayList();

  private String id_;

  private String mimeType_;

  private String encoding_;

  /**
   * @param content the content, <code>DOMStructure</code>s of this library or
   *          <code>javax.xml.crypto.dom.DOMStructure</code>s; may be null
   * @param id the Id attribute, may be null
   * @param mimeType the MimeType attribute, may be null
   * @param encoding the Encoding attribute, may be null
   */
  public XMLObjectImpl(List content, String id, String mimeType, String encoding) {
    // Entries are not type-checked here; an unsupported kind fails only in marshal.
    if (content != null) content_.addAll(content);
    id_ = id;
    mimeType_ = mimeType;
    encoding_ = encoding;
  }

  public XMLObjectImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "Object";
  }

  public String getNamespace() {
    return XMLSignature.XMLNS;
  }

  public List getContent() {
    return Collections.unmodifiableList(content_);
  }

  public String getId() {
    return id_;
  }

  public String getMimeType() {
    return mimeType_;
  }

  public String getEncoding() {
    return encoding_;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    id_ = unmarshalIDAttribute(attributes, context, "Id");
    Attr mimeType = (Attr) attributes.getNamedItemNS(null, "MimeType");
    mimeType_ = mimeType == null ? null : mimeType.getValue();
    Attr encoding = (Attr) attributes.getNamedItemNS(null, "Encoding");
    encoding_ = encoding == null ? null : encoding.getValue();
  }

  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
    // Every child node is kept, including text and comments, not only elements.
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      // Only element nodes are offered to getInstance; a null result means no class is registered
      // for that element.
      DOMStructure structure = node.getNodeType() == Node.ELEMENT_NODE ? getInstance(node, context) : null;
      if (structure != null) {
        // Linked as a child structure as well as stored as content.
        super.putChildStructure(structure);
        content_.add(structure);
      } else {
        // Unregistered elements and all non-element nodes are kept as raw wrapped nodes.
        content_.add(new javax.xml.crypto.dom.DOMStructure(node));
      }
    }
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    // The Id attribute is written through marshalIDAttribute rather than here.
    if (mimeType_ != null) element.setAttributeNS(null, "MimeType", mimeType_);
    if (encoding_ != null) element.setAttributeNS(null, "Encoding", encoding_);
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    return XMLSignatureImpl.createIdAttribute(element, id_);
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node node = super.marshal(context, parent, nextSibling);
    for (Iterator it = content_.iterator(); it.hasNext();) {
      XMLStructure structure = (XMLStructure) it.next();
      if (structure instanceof DOMStructure) {
        // Linked first, then marshalled; a null nextSibling appends it at the end of the node.
        super.putChildStructure((DOMStructure) structure);
        ((DOMStructure) structure).marshal(context, node, null);
      } else if (structure instanceof javax.xml.crypto.dom.DOMStructure) {
        Node child = ((javax.xml.crypto.dom.DOMStructure) structure).getNode();
        // Nodes from another document are deep-copied with importNode. A node from the same
        // document is moved by appendChild, leaving its old place.
        if (child.getOwnerDocument() != node.getOwnerDocument()) child = node.getOwnerDocument().importNode(child, true);
        node.appendChild(child);
      } else {
        // Stops at the first unsupported entry; content already written stays in the element.
        throw new MarshalException("XMLObject supports the DOM marshaling mechanism only");
      }
    }
    return node;
  }
}
