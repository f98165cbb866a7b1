package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.CRLIdentifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML Marshaling of CRLIdentifier element to DOM:
 * <code>&lt;CRLIdentifier URI?&gt;</code> Issuer, IssueTime, Number?.
 */
public class CRLIdentifierImpl extends XadesDOMStructure implements CRLIdentifier, DOMURIReference {

  /**
   * Namespace given to the Issuer, IssueTime and Number children when marshalling; on unmarshal,
   * children in any other namespace are skipped.
   */
  private static final String NS = "http://uri.etsi.org/01903/v1.3.2#";

  /**
   * The issuer name (RFC 2253).
   */
  private String issuer;

  /**
   * The thisUpdate time of the CRL.
   */
  private Date issueTime;

  /**
   * The CRL number, or null.
   */
  private BigInteger number;

  /**
   * The URI of the CRL, or null if it is embedded.
   */
  private String uri;

  /**
   * Creates a CRLIdentifier.
   * 
   * @param issuer
   *          the issuer name of the CRL (RFC 2253).
   * @param issueTime
   *          the thisUpdate time of the CRL.
   * @param number
   *          the CRL number or <code>null</code>.
   * @param uri
   *          the URI of the CRL or <code>null</code> if the CRL is embedded.
   * @throws NullPointerException
   *           if issuer or issueTime is null.
   */
  public CRLIdentifierImpl(String issuer, Date issueTime, BigInteger number, String uri) {
    // Issuer and IssueTime are mandatory in the element, so both are rejected here. Number and URI
    // may be null and are then left out of the output.
    if (issuer == null) {
      throw new NullPointerException("Argument 'issuer' must not be null");
    }
    if (issueTime == null) {
      throw new NullPointerException("Argument 'issueTime' must not be null");
    }
    this.issuer = issuer;
    this.issueTime = issueTime;
    this.number = number;
    this.uri = uri;
  }

  /**
   * Creates a CRLIdentifier from the given XML Element in the DOM.
   * 
   * @param context
   *          the DOMCryptoContext.
   * @param element
   *          the CRLIdentifier Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public CRLIdentifierImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    // Unmarshalling fills the fields from the DOM, so the mandatory check can only come after it.
    unmarshal(context);
    // check for mandatory elements
    if (issuer == null || issueTime == null) {
      // A CRLIdentifier lacking Issuer or IssueTime fails here instead of producing an object with
      // null mandatory fields.
      throw new MarshalException("The content of element '" + element + "' is not complete.");
    }
  }

  public String getIssuer() {
    return issuer;
  }

  public Date getIssuerTime() {
    return issueTime;
  }

  public BigInteger getNumber() {
    return number;
  }

  public String getURI() {
    return uri;
  }

  /**
   * Part of DOMURIReference, so a dereferencer can resolve the URI attribute relative to this
   * node.
   */
  public Node getHere() {
    return super.getHere();
  }

  /**
   * This reference carries no type, so null is returned.
   */
  public String getType() {
    return null;
  }

  // ####################################################
  // DOM marshaling methods
  // ####################################################

  public String getLocalName() {
    return "CRLIdentifier";
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    if (uri != null) {
      // The attribute is created through the element's owner document so that it can be attached
      // to the element. It is unprefixed and written only when a URI is set.
      Attr attribute = DOMUtils.getOwnerDocument(element).createAttributeNS("", "URI");
      attribute.setValue(uri);
      element.setAttributeNodeNS(attribute);
    }
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node crlIdentifierElement = super.marshal(context, parent, nextSibling);
    Document document = DOMUtils.getOwnerDocument(crlIdentifierElement);
    // Uses the prefix bound to the namespace in the context, or the context default if none is
    // bound.
    String prefix = context.getNamespacePrefix(NS, context.getDefaultNamespacePrefix());

    Element issuerElement = document.createElementNS(NS, getQualifiedName(prefix, "Issuer"));
    DOMUtils.addTextToElement(issuerElement, issuer);
    crlIdentifierElement.appendChild(issuerElement);

    Element issueTimeElement = document.createElementNS(NS, getQualifiedName(prefix, "IssueTime"));
    DOMUtils.addDateTimeToElement(issueTimeElement, issueTime);
    crlIdentifierElement.appendChild(issueTimeElement);

    // Number is optional and comes last, keeping the order Issuer, IssueTime, Number.
    if (number != null) {
      Element numberElement = document.createElementNS(NS, getQualifiedName(prefix, "Number"));
      DOMUtils.addTextToElement(numberElement, number.toString());
      crlIdentifierElement.appendChild(numberElement);
    }
    return crlIdentifierElement;
  }

  // ####################################################
  // DOM unmarshaling methods
  // ####################################################

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    // Reads the unprefixed URI attribute. If it is missing, uri stays null, which marks the CRL as
    // embedded.
    Attr uriAttr = (Attr) attributes.getNamedItemNS(null, "URI");
    uri = (uriAttr != null) ? uriAttr.getValue() : null;
    super.unmarshalAttributes(attributes, context);
  }

  protected void unmarshalStructures(NodeList children, DOMCryptoContext context) throws MarshalException {
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      // Text, comments and foreign-namespace elements are ignored. If a child name repeats, the
      // last occurrence wins.
      if (child.getNodeType() != Node.ELEMENT_NODE || !NS.equals(child.getNamespaceURI())) {
        continue;
      }
      String text = DOMUtils.getAllTextFromChildren((Element) child);
      if ("Issuer".equals(child.getLocalName())) {
        // Issuer text is kept as it is; unlike Number, it is not trimmed.
        issuer = text;
      } else if ("IssueTime".equals(child.getLocalName())) {
        try {
          issueTime = DOMUtils.getDateTimeFromElementChildren((Element) child);
        } catch (ParseException e) {
          throw new MarshalException("Failed to parse IssueTime, " + e.getMessage(), e);
        }
      } else if ("Number".equals(child.getLocalName())) {
        try {
          // Surrounding whitespace is trimmed, so " 42\n" parses as 42. Empty or non-numeric text
          // becomes a MarshalException.
          number = new BigInteger(text.trim());
        } catch (NumberFormatException e) {
          throw new MarshalException("Failed to parse Number, " + e.getMessage(), e);
        }
      }
    }
  }

  public String toString() {
    return "    Issuer : '" + issuer + "'\n    IssueTime : " + issueTime + "\n    Number : " + number
        + "\n    URI : '" + uri + "'\n";
  }
}
