package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 *
 * This interface represents an XAdES "SigningCertificate" element
 */
public interface SigningCertificate extends CertIDsHolder {
    
    /**
     * The local name of this structure.
     */
    public static final String LOCAL_NAME = "SigningCertificate";
}
