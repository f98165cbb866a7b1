/*
 * Bundles certificate and revocation values with an Id and URI. The factory builds it from ready
 * CertificateValues and RevocationValues or from raw value lists.
 */
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface TimeStampValidationData extends XMLStructure {

    /** The local name of this type */
    public final static String LOCAL_NAME = "TimeStampValidationData";
    
    public CertificateValues getCertificateValues();
    
    public RevocationValues getRevocationValues();
    
    public String getId();
    
    public String getURI();

}
