package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML SignedProperties element.
 * <p>
 * A <code>SignedProperties</code> should only be created by using a
 * {@link QualifyingPropertiesFactory}
 *
 */
public interface SignedProperties extends XMLStructure {

    /** The reference type. */
    public static final String REFERENCE_TYPE = "http://uri.etsi.org/01903#SignedProperties";

    /**
     * Returns the identifier of this SignedProperties
     * @return String
     */
    public String getId();

    /**
     * @return SignedSignatureProperties
     */
    public SignedSignatureProperties getSignedSignatureProperties();

    /**
     * @return SignedDataObjectProperties
     */
    public SignedDataObjectProperties getSignedDataObjectProperties();

}
