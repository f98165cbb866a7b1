/*
 * Models SignedSignatureProperties as five optional single-valued properties plus an optional Id.
 * The six-argument constructor stores them as given; the node constructor leaves them null and
 * fills each through putChildStructure as children are unmarshalled, and the Id through
 * unmarshalAttributes. getChildStructures returns the non-null properties in a fixed order
 * whatever order they were set in, and the getters return the stored objects themselves rather
 * than copies or views.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of the XAdES SignedSignatureProperties: SigningTime?, SigningCertificate?,
 * SignaturePolicyIdentifier?, SignatureProductionPlace?, SignerRole?.
 */
public class SignedSignaturePropertiesImpl extends XadesDOMStructure implements SignedSignatureProperties {

  /**
   * Each of the five property fields stays null when that property is absent, and its getter then
   * returns null.
   */
  private SigningTime signingTime_;

  private SigningCertificate signingCertificate_;

  private SignaturePolicyIdentifier signaturePolicyIdentifier_;

  private SignatureProductionPlace signatureProductionPlace_;

  private SignerRole signerRole_;

  /**
   * Null means no Id attribute; set by the six-argument constructor or by unmarshalAttributes.
   */
  private String id_;

  /**
   * Create a new SignedSignatureProperties element.
   * 
   * @param context
   *          is DOMCryptoContext used during unmarshalling.
   * @param node
   *          Root node of the element
   * @throws MarshalException
   *           when unmarshalling failed
   */
  public SignedSignaturePropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    // A null context is rejected only after super(node) has bound the base to the node.
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
  }

  /**
   * Create a new SignedSignatureProperties element; every property may be <code>null</code>.
   * The properties must be the DOM implementations of this package.
   */
  public SignedSignaturePropertiesImpl(SigningTime signingTime, SigningCertificate signingCertificate,
      SignaturePolicyIdentifier signaturePolicyIdentifier, SignatureProductionPlace signatureProductionPlace,
      SignerRole signerRole, String id) {
    // Stored without copying or validation; passing only an Id yields a structure that adds no
    // children to getChildStructures.
    signingTime_ = signingTime;
    signingCertificate_ = signingCertificate;
    signaturePolicyIdentifier_ = signaturePolicyIdentifier;
    signatureProductionPlace_ = signatureProductionPlace;
    signerRole_ = signerRole;
    id_ = id;
  }

  public String getId() {
    return id_;
  }

  public SigningTime getSigningTime() {
    return signingTime_;
  }

  public SigningCertificate getSigningCertificate() {
    return signingCertificate_;
  }

  public SignaturePolicyIdentifier getSignaturePolicyIdentifier() {
    return signaturePolicyIdentifier_;
  }

  public SignatureProductionPlace getSignatureProductionPlace() {
    return signatureProductionPlace_;
  }

  public SignerRole getSignerRole() {
    return signerRole_;
  }

  public String getLocalName() {
    return "SignedSignatureProperties";
  }

  /**
   * Base first, then a new unqualified Id attribute in the element's owner document, not attached
   * here, or null when there is no Id.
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
    // The Id is taken before the base handles the remaining attributes and becomes the value getId
    // returns.
    id_ = unmarshalIDAttribute(attrs, context, "Id");
    super.unmarshalAttributes(attrs, context);
  }

  protected List getChildStructures() {
    // Example: with only SignerRole and SigningTime set, the base list is extended by SigningTime
    // then SignerRole, whatever order the constructor or unmarshalling supplied them in.
    List structures = super.getChildStructures();
    // schema order
    if (signingTime_ != null) structures.add(signingTime_);
    if (signingCertificate_ != null) structures.add(signingCertificate_);
    if (signaturePolicyIdentifier_ != null) structures.add(signaturePolicyIdentifier_);
    if (signatureProductionPlace_ != null) structures.add(signatureProductionPlace_);
    if (signerRole_ != null) structures.add(signerRole_);
    return structures;
  }

  protected void putChildStructure(DOMStructure newStructure) throws MarshalException {
    super.putChildStructure(newStructure);
    // Interface dispatch with the first match winning; a repeated kind overwrites the earlier one,
    // so two SigningTime children leave only the last, and unrecognised children reach only the
    // base.
    if (newStructure instanceof SigningTime)
      signingTime_ = (SigningTime) newStructure;
    else if (newStructure instanceof SigningCertificate)
      signingCertificate_ = (SigningCertificate) newStructure;
    else if (newStructure instanceof SignaturePolicyIdentifier)
      signaturePolicyIdentifier_ = (SignaturePolicyIdentifier) newStructure;
    else if (newStructure instanceof SignatureProductionPlace)
      signatureProductionPlace_ = (SignatureProductionPlace) newStructure;
    else if (newStructure instanceof SignerRole)
      signerRole_ = (SignerRole) newStructure;
  }
}
