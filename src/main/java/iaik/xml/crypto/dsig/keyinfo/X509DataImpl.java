/*
 * Represents a ds:X509Data as an ordered content list of certificates, CRLs, subject names, SKI
 * bytes and other nodes. Reading walks the child elements and maps each known ds: child to a
 * decoded object, while marshalling maps each content item back to a child element by its Java
 * type. Both directions keep the list order, and any decoding or encoding failure surfaces as a
 * MarshalException.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMStructure;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A ds:X509Data. Content: <code>X509Certificate</code> (read back as
 * <code>iaik.x509.X509Certificate</code>), <code>X509CRL</code> (read back as
 * <code>iaik.x509.X509CRL</code>), <code>String</code> (X509SubjectName), <code>byte[]</code>
 * (X509SKI) and <code>javax.xml.crypto.dom.DOMStructure</code> for anything else.
 */
public class X509DataImpl extends DOMStructure implements X509Data {

  private List content_ = new ArrayList();

  public X509DataImpl(List content) {
    // The caller's list is copied; it must not be null.
    content_.addAll(content);
  }

  public X509DataImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "X509Data";
  }

  public String getNamespace() {
    return XMLSignature.XMLNS;
  }

  public List getContent() {
    return Collections.unmodifiableList(content_);
  }

  protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
    super.unmarshalElement(context, element);
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE) continue;
      // Elements outside the XML Signature namespace get an empty name, so they fall to the last
      // branch and are kept as plain nodes.
      String name = XMLSignature.XMLNS.equals(n.getNamespaceURI()) ? n.getLocalName() : "";
      try {
        if ("X509Certificate".equals(name)) {
          // The base64 content is decoded to bytes and parsed as a DER certificate; a parse
          // failure is wrapped by the catch below.
          content_.add(new iaik.x509.X509Certificate(new ByteArrayInputStream(getBytesFromElement((Element) n))));
        } else if ("X509CRL".equals(name)) {
          content_.add(new iaik.x509.X509CRL(new ByteArrayInputStream(getBytesFromElement((Element) n))));
        } else if ("X509SubjectName".equals(name)) {
          // The subject name is kept as the element's full text content, without trimming.
          content_.add(n.getTextContent());
        } else if ("X509SKI".equals(name)) {
          // The SKI is kept as the raw decoded bytes.
          content_.add(getBytesFromElement((Element) n));
        } else {
          content_.add(new javax.xml.crypto.dom.DOMStructure(n));
        }
      } catch (Exception e) {
        throw new MarshalException("Cannot read " + name, e);
      }
    }
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node node = super.marshal(context, parent, nextSibling);
    for (Iterator it = content_.iterator(); it.hasNext();) {
      Object item = it.next();
      try {
        if (item instanceof X509Certificate) {
          // Each certificate is written as its DER encoding in base64 under a new
          // ds:X509Certificate child; CRLs are handled the same way below.
          addBytesToElement(append(context, node, "X509Certificate"), ((X509Certificate) item).getEncoded(), context);
        } else if (item instanceof X509CRL) {
          addBytesToElement(append(context, node, "X509CRL"), ((X509CRL) item).getEncoded(), context);
        } else if (item instanceof String) {
          Element e = append(context, node, "X509SubjectName");
          e.appendChild(e.getOwnerDocument().createTextNode((String) item));
        } else if (item instanceof byte[]) {
          addBytesToElement(append(context, node, "X509SKI"), (byte[]) item, context);
        } else if (item instanceof javax.xml.crypto.dom.DOMStructure) {
          Node child = ((javax.xml.crypto.dom.DOMStructure) item).getNode();
          // A node from another document is deep-copied; a node already in the same document is
          // moved by appendChild.
          if (child.getOwnerDocument() != node.getOwnerDocument()) child = node.getOwnerDocument().importNode(child, true);
          node.appendChild(child);
        } else {
          // An item of any other type stops marshalling; this MarshalException passes through the
          // catch, which handles only GeneralSecurityException.
          throw new MarshalException("Unsupported X509Data content " + item);
        }
      } catch (GeneralSecurityException e) {
        throw new MarshalException("Cannot encode " + item, e);
      }
    }
    return node;
  }

  private static Element append(DOMCryptoContext context, Node parent, String localName) {
    // Creates the child in the XML Signature namespace within the parent's document and appends it
    // last, so children follow content order.
    Element e = createElement(context, parent.getOwnerDocument(), XMLSignature.XMLNS, localName);
    parent.appendChild(e);
    return e;
  }
}
