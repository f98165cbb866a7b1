package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML SignedSignatureProperties structure.
 *
 * <p>A <code>SignedSignatureProperties</code> should only be created by using a
 * {@link QualifyingPropertiesFactory}
 *
 * @see QualifyingPropertiesFactory
 */
public interface SignedSignatureProperties extends XMLStructure {

    /**
     * Returns the Id of this element, possibly null.
     */
    public String getId();

    /**
     * Each of the following properties is optional and may be null when not present.
     */
    public SigningTime getSigningTime();

    public SigningCertificate getSigningCertificate();

    public SignaturePolicyIdentifier getSignaturePolicyIdentifier();

    public SignatureProductionPlace getSignatureProductionPlace();

    public SignerRole getSignerRole();

}
