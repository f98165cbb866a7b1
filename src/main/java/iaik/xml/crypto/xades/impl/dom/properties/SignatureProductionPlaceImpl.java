/*
 * Models a SignatureProductionPlace element with four optional text parts: City, StateOrProvince,
 * PostalCode and CountryName. Marshal appends a child for each non-null part, in that order, to
 * the node from the superclass. unmarshalStructures reads the children in the structure's
 * namespace back into the matching fields. No part is required, so an element with none of them is
 * accepted and marshals back to an element with no children.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML Marshaling of SignatureProductionPlace element (City?, StateOrProvince?, PostalCode?,
 * CountryName?) to DOM.
 */
public class SignatureProductionPlaceImpl extends XadesDOMStructure implements SignatureProductionPlace {

  private String city_;

  private String stateOrProvince_;

  private String postalCode_;

  private String countryName_;

  /**
   * Creates a SignatureProductionPlace from a DOM node.
   * 
   * @param context
   *          the DOMCryptoContext.
   * @param node
   *          the SignatureProductionPlace element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public SignatureProductionPlaceImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    // No completeness check follows, because every component may be absent and any field may stay
    // null.
    unmarshal(context);
  }

  /**
   * Creates a SignatureProductionPlace; each component may be <code>null</code>.
   */
  public SignatureProductionPlaceImpl(String city, String stateOrProvince, String postalCode, String countryName) {
    city_ = city;
    stateOrProvince_ = stateOrProvince;
    postalCode_ = postalCode;
    countryName_ = countryName;
  }

  public String getCity() {
    return city_;
  }

  public String getStateOrProvince() {
    return stateOrProvince_;
  }

  public String getPostalCode() {
    return postalCode_;
  }

  public String getCountryName() {
    return countryName_;
  }

  public String getLocalName() {
    return "SignatureProductionPlace";
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node node = super.marshal(context, parent, nextSibling);
    // The order of these calls fixes the order of the children in the output.
    appendText(context, node, "City", city_);
    appendText(context, node, "StateOrProvince", stateOrProvince_);
    appendText(context, node, "PostalCode", postalCode_);
    appendText(context, node, "CountryName", countryName_);
    return node;
  }

  /**
   * Skipping null text is what makes each component optional; an empty string still produces an
   * element.
   */
  private void appendText(DOMCryptoContext context, Node node, String localName, String text) {
    if (text != null) {
      Element element = createElement(context, DOMUtils.getOwnerDocument(node), getNamespace(), localName);
      DOMUtils.addTextToElement(element, text);
      node.appendChild(element);
    }
  }

  protected void unmarshalStructures(NodeList children, DOMCryptoContext context) throws MarshalException {
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (child.getNodeType() != Node.ELEMENT_NODE || !getNamespace().equals(child.getNamespaceURI())) continue;
      // Text is taken as it is, without trimming; a child with any other local name is read but
      // ignored.
      String text = DOMUtils.getAllTextFromChildren((Element) child);
      String localName = child.getLocalName();
      // A repeated child overwrites the earlier value, so the last City wins.
      if (localName.equals("City")) city_ = text;
      else if (localName.equals("StateOrProvince")) stateOrProvince_ = text;
      else if (localName.equals("PostalCode")) postalCode_ = text;
      else if (localName.equals("CountryName")) countryName_ = text;
    }
  }
}
