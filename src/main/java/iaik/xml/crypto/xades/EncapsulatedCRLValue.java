package iaik.xml.crypto.xades;

import java.security.cert.X509CRL;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML EncapsulatedCRLValue element.
 */
public interface EncapsulatedCRLValue extends XMLStructure {

    /**
     * Returns the encapsulated CRL.
     */
    public X509CRL getCRL();

}
