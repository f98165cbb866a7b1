/*
 * Models a NoticeRef element: an Organization text and a NoticeNumbers list of int children.
 * Marshal appends Organization and then NoticeNumbers, both in the structure's own namespace, to
 * the node the superclass creates. unmarshalStructures walks the children in that namespace and
 * fills the two fields, and the DOM constructor rejects the element if either is missing. The
 * in-memory constructor copies the caller's list, so later changes to that list do not reach this
 * object.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.NoticeRef;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML Marshaling of NoticeRef element (Organization, NoticeNumbers of int elements) to DOM.
 */
public class NoticeRefImpl extends XadesDOMStructure implements NoticeRef {

  private String organization_;

  /**
   * The notice numbers as Integers; null while unmarshalling found no NoticeNumbers element.
   */
  private List noticeNumbers_;

  /**
   * Creates a NoticeRef.
   * 
   * @param organization
   *          the organization.
   * @param noticeNumbers
   *          the notice numbers (List of <code>Integer</code>s), may be <code>null</code>.
   */
  public NoticeRefImpl(String organization, List noticeNumbers) {
    if (organization == null) throw new NullPointerException("Argument 'organization' must not be null");
    organization_ = organization;
    // A null list becomes empty, so marshal still writes an empty NoticeNumbers element, which
    // unmarshal then reads back as an empty list.
    noticeNumbers_ = (noticeNumbers == null) ? new ArrayList() : new ArrayList(noticeNumbers);
  }

  /**
   * Creates a NoticeRef from a DOM node.
   * 
   * @param context
   *          the DOMCryptoContext.
   * @param node
   *          the NoticeRef element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public NoticeRefImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
    // An empty NoticeNumbers element passes, since it sets noticeNumbers_ to an empty list; only a
    // missing NoticeNumbers or Organization element fails.
    if (organization_ == null || noticeNumbers_ == null)
      throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  public String getOrganization() {
    return organization_;
  }

  public List getNoticeNumbers() {
    // The caller gets a read-only view that wraps the internal list rather than a copy of it.
    return Collections.unmodifiableList(noticeNumbers_);
  }

  public String getLocalName() {
    return "NoticeRef";
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node node = super.marshal(context, parent, nextSibling);
    Element organization = createElement(context, DOMUtils.getOwnerDocument(node), getNamespace(), "Organization");
    DOMUtils.addTextToElement(organization, organization_);
    node.appendChild(organization);
    Element numbers = createElement(context, DOMUtils.getOwnerDocument(node), getNamespace(), "NoticeNumbers");
    for (Iterator iter = noticeNumbers_.iterator(); iter.hasNext();) {
      Element number = createElement(context, DOMUtils.getOwnerDocument(node), getNamespace(), "int");
      // Each number is written with its toString form, so Integer 7 becomes "7".
      DOMUtils.addTextToElement(number, String.valueOf(iter.next()));
      numbers.appendChild(number);
    }
    node.appendChild(numbers);
    return node;
  }

  protected void unmarshalStructures(NodeList children, DOMCryptoContext context) throws MarshalException {
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (child.getNodeType() != Node.ELEMENT_NODE || !getNamespace().equals(child.getNamespaceURI())) continue;
      if (child.getLocalName().equals("Organization")) {
        organization_ = DOMUtils.getAllTextFromChildren((Element) child);
      } else if (child.getLocalName().equals("NoticeNumbers")) {
        // A second NoticeNumbers element replaces the numbers from the first; a later Organization
        // likewise overwrites an earlier one.
        noticeNumbers_ = new ArrayList();
        for (Node n = child.getFirstChild(); n != null; n = n.getNextSibling()) {
          // Only direct children named int count, matched by local name alone whatever their
          // namespace; other nodes are skipped.
          if (n.getNodeType() == Node.ELEMENT_NODE && "int".equals(n.getLocalName())) {
            try {
              // Text is trimmed before parsing, so " 12 " gives 12; non-numeric text or a value
              // outside the int range raises MarshalException.
              noticeNumbers_.add(Integer.valueOf(DOMUtils.getAllTextFromChildren((Element) n).trim()));
            } catch (NumberFormatException e) {
              throw new MarshalException("Invalid notice number", e);
            }
          }
        }
      }
    }
  }
}
