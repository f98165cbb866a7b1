package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.IssuerSerial;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.math.BigInteger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML Marshaling of IssuerSerial element (ds:X509IssuerName, ds:X509SerialNumber) to DOM.
 */
public class IssuerSerialImpl extends XadesDOMStructure implements IssuerSerial {

  private String issuerName;

  private BigInteger serialNumber;

  /**
   * Creates an IssuerSerial with the given issuer name and serial number.
   * 
   * @param issuerName
   *          the issuer distinguished name in RFC 2253 form.
   * @param serialNumber
   *          the serial number.
   * @throws NullPointerException
   *           if an argument is <code>null</code>.
   */
  public IssuerSerialImpl(String issuerName, BigInteger serialNumber) {
    if (issuerName == null) throw new NullPointerException("Argument 'issuerName' must not be null");
    if (serialNumber == null) throw new NullPointerException("Argument 'serialNumber' must not be null");
    this.issuerName = issuerName;
    this.serialNumber = serialNumber;
  }

  /**
   * Creates an IssuerSerial from the given XML Element in the DOM.
   * 
   * @param context
   *          the DOMCryptoContext.
   * @param node
   *          the IssuerSerial Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public IssuerSerialImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
    // Both children are required. A missing one leaves its field null and fails here rather than
    // at marshal time.
    if (issuerName == null || serialNumber == null)
      throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  public String getIssuerName() {
    return issuerName;
  }

  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  public String getLocalName() {
    return "IssuerSerial";
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node node = super.marshal(context, parent, nextSibling);
    Document document = DOMUtils.getOwnerDocument(node);
    // Both children are in the XMLDSig namespace.
    Element name = createElement(context, document, XMLSignature.XMLNS, "X509IssuerName");
    DOMUtils.addTextToElement(name, issuerName);
    // The issuer name is appended before the serial number, matching the ds:X509IssuerSerial
    // sequence order.
    node.appendChild(name);
    Element serial = createElement(context, document, XMLSignature.XMLNS, "X509SerialNumber");
    // BigInteger.toString writes decimal, e.g. serial 255 becomes "255", not hex.
    DOMUtils.addTextToElement(serial, serialNumber.toString());
    node.appendChild(serial);
    return node;
  }

  protected void unmarshalStructures(NodeList children, DOMCryptoContext context) throws MarshalException {
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      // Non-element nodes and elements outside the XMLDSig namespace are skipped. If a child
      // repeats, the last occurrence wins.
      if (child.getNodeType() != Node.ELEMENT_NODE || !XMLSignature.XMLNS.equals(child.getNamespaceURI())) continue;
      if ("X509IssuerName".equals(child.getLocalName())) {
        // The issuer name is kept untrimmed, unlike the serial number.
        issuerName = DOMUtils.getAllTextFromChildren((Element) child);
      } else if ("X509SerialNumber".equals(child.getLocalName())) {
        try {
          // Trimmed because BigInteger rejects whitespace. A non-decimal value such as "0xFF"
          // fails unmarshalling.
          serialNumber = new BigInteger(DOMUtils.getAllTextFromChildren((Element) child).trim());
        } catch (NumberFormatException e) {
          throw new MarshalException("Invalid X509SerialNumber", e);
        }
      }
    }
  }
}
