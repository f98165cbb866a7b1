package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML CertifiedRole element.
 */
public interface CertifiedRole extends XMLStructure {

    /**
     * Returns the DER encoded attribute certificate.
     */
    public byte[] getAttributeCertificate();

    /**
     * Returns the Id of this element, possibly null.
     */
    public String getId();

}
