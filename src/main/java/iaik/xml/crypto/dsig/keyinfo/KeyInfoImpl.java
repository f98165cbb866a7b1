/*
 * Represents a ds:KeyInfo as an ordered content list that is either given by the caller or read
 * from a DOM element. When reading, ds:X509Data children become X509DataImpl structures registered
 * as children, while any other element is wrapped unchanged. When marshalling, the package's own
 * structures are registered and marshalled under the new element, and wrapped foreign nodes are
 * copied or moved into it in list order.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A ds:KeyInfo. ds:X509Data children are read as {@link X509DataImpl}; other children are kept as
 * <code>javax.xml.crypto.dom.DOMStructure</code>s.
 */
public class KeyInfoImpl extends DOMStructure implements KeyInfo {

  /**
   * Holds the content in document order; reading and marshalling both walk it in that order.
   */
  private List content_ = new ArrayList();

  private String id_;

  /**
   * @param content the content, e.g. {@link X509DataImpl}s or
   *          <code>javax.xml.crypto.dom.DOMStructure</code>s
   * @param id the Id attribute, may be null
   */
  public KeyInfoImpl(List content, String id) {
    // content must not be null, since addAll throws NullPointerException; the list is copied.
    content_.addAll(content);
    id_ = id;
  }

  public KeyInfoImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "KeyInfo";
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

  public void marshal(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
    // Requires parent to be a javax.xml.crypto.dom.DOMStructure and context a DOMCryptoContext,
    // otherwise the casts throw ClassCastException; the KeyInfo is appended as the last child.
    marshal((DOMCryptoContext) context, ((javax.xml.crypto.dom.DOMStructure) parent).getNode(), null);
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }

  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node.getNodeType() != Node.ELEMENT_NODE) continue;
      // Only ds:X509Data in the XML Signature namespace is parsed; an element with the same local
      // name in another namespace is kept as a plain node.
      if (XMLSignature.XMLNS.equals(node.getNamespaceURI()) && "X509Data".equals(node.getLocalName())) {
        X509DataImpl x509Data = new X509DataImpl(context, node);
        // Registered as a child structure as well as kept in the content list; wrapped nodes are
        // only kept in the list.
        super.putChildStructure(x509Data);
        content_.add(x509Data);
      } else {
        content_.add(new javax.xml.crypto.dom.DOMStructure(node));
      }
    }
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    // With no Id, no attribute is written.
    if (id_ == null) return null;
    Attr id = element.getOwnerDocument().createAttributeNS(null, "Id");
    id.setValue(id_);
    return id;
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node node = super.marshal(context, parent, nextSibling);
    for (Iterator it = content_.iterator(); it.hasNext();) {
      Object structure = it.next();
      // The package's own structure type is tested first, so such items are marshalled as
      // structures rather than appended as nodes.
      if (structure instanceof DOMStructure) {
        super.putChildStructure((DOMStructure) structure);
        ((DOMStructure) structure).marshal(context, node, null);
      } else if (structure instanceof javax.xml.crypto.dom.DOMStructure) {
        Node child = ((javax.xml.crypto.dom.DOMStructure) structure).getNode();
        // A node from another document is deep-copied with importNode; a node already in this
        // document is moved by appendChild, out of its current parent.
        if (child.getOwnerDocument() != node.getOwnerDocument()) child = node.getOwnerDocument().importNode(child, true);
        node.appendChild(child);
      } else {
        // Anything that is neither kind of structure stops marshalling with an exception.
        throw new MarshalException("KeyInfo supports the DOM marshaling mechanism only");
      }
    }
    return node;
  }
}
