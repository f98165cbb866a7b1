/*
 * Models a SignedProperties element with at most one SignedSignatureProperties child, at most one
 * SignedDataObjectProperties child and an optional Id. Objects come either from the three-argument
 * constructor or from a DOM node, where putChildStructure stores each unmarshalled child in the
 * matching field. marshal adds a version gate before handing over to the base: when both children
 * are absent and the context's version property passes the 1.4.2 check, it refuses to produce the
 * element. getChildStructures returns the present children, signature properties first.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of the XAdES SignedProperties
 */
public class SignedPropertiesImpl extends XadesDOMStructure implements SignedProperties {

  /**
   * The SignedSignatureProperties object.
   */
  protected SignedSignaturePropertiesImpl signedSignatureProperties_;

  /**
   * The SignedDataObjectProperties object.
   */
  protected SignedDataObjectPropertiesImpl signedDataObjectProperties_;

  /**
   * The Id attribute.
   */
  protected String id_;

  /**
   * Create a new SignedProperties element.
   * 
   * @param context
   *          is DOMCryptoContext used during unmarshalling.
   * @param node
   *          Root node of the element
   * @throws MarshalException
   *           when unmarshalling failed
   */
  public SignedPropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    // A null context is rejected only after super(node) has run.
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
  }

  /**
   * Create a new SignedProperties element.
   * 
   * @param signedSignatureProperties
   *          the SignedSignatureProperties child, may be <code>null</code>.
   * @param signedDataObjectProperties
   *          the SignedDataObjectProperties child, may be <code>null</code>.
   * @param id
   *          the Id attribute, the target of the SignedProperties reference.
   */
  public SignedPropertiesImpl(SignedSignaturePropertiesImpl signedSignatureProperties,
      SignedDataObjectPropertiesImpl signedDataObjectProperties, String id) {
    // Both children may be null and nothing is checked here, so an empty element is only caught at
    // marshal time.
    signedSignatureProperties_ = signedSignatureProperties;
    signedDataObjectProperties_ = signedDataObjectProperties;
    id_ = id;
  }

  public String getId() {
    return id_;
  }

  public SignedSignatureProperties getSignedSignatureProperties() {
    return signedSignatureProperties_;
  }

  public SignedDataObjectProperties getSignedDataObjectProperties() {
    return signedDataObjectProperties_;
  }

  public String getLocalName() {
    return "SignedProperties";
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    // reject an empty element for XAdES 1.4.2 and later
    if (context != null && signedSignatureProperties_ == null && signedDataObjectProperties_ == null) {
      // Reached only when both children are null; a null context or unset VERSION property skips
      // the check, and a non-String value fails the cast with ClassCastException. Example: both
      // children null and VERSION "1.4.2" throws MarshalException, while the same object with
      // VERSION unset goes on to super.marshal.
      Object v = context.getProperty("iaik.xml.crypto.xades.VERSION");
      if (v != null && DOMUtils.isAtLeastVersion((String) v, "1.4.2"))
        throw new MarshalException(
            "It is strongly recommended not to include empty xades:SignedProperties or empty xades:UnsignedProperties elements within the signature. XAdES 1.4.2 clause 6.2");
    }
    return super.marshal(context, parent, nextSibling);
  }

  /**
   * Base first, then a new unqualified Id attribute carrying id_, or null when no Id is set.
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element elem) {
    super.marshalIDAttribute(context, elem);
    if (id_ != null) {
      Attr attr = DOMUtils.getOwnerDocument(elem).createAttributeNS("", "Id");
      attr.setValue(id_);
      return attr;
    }
    return null;
  }

  protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context) throws MarshalException {
    // id_ is what getId returns and what marshalIDAttribute writes back.
    id_ = unmarshalIDAttribute(attrs, context, "Id");
    super.unmarshalAttributes(attrs, context);
  }

  protected List getChildStructures() {
    List structures = super.getChildStructures();
    // Signature properties come before data-object properties whatever order they arrived in; null
    // children are skipped, so an empty object adds nothing to the base list.
    if (signedSignatureProperties_ != null) structures.add(signedSignatureProperties_);
    if (signedDataObjectProperties_ != null) structures.add(signedDataObjectProperties_);
    return structures;
  }

  protected void putChildStructure(DOMStructure newStructure) throws MarshalException {
    super.putChildStructure(newStructure);
    // Matches concrete implementation classes, not the interfaces, so other implementations reach
    // only the base; a second child of the same kind replaces the first.
    if (newStructure instanceof SignedSignaturePropertiesImpl)
      signedSignatureProperties_ = (SignedSignaturePropertiesImpl) newStructure;
    else if (newStructure instanceof SignedDataObjectPropertiesImpl)
      signedDataObjectProperties_ = (SignedDataObjectPropertiesImpl) newStructure;
  }
}
