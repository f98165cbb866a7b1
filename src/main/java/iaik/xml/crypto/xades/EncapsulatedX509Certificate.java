package iaik.xml.crypto.xades;

import java.security.cert.X509Certificate;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML EncapsulatedX509Certificate element.
 */
public interface EncapsulatedX509Certificate extends XMLStructure {

    /**
     * Returns the encapsulated certificate.
     */
    public X509Certificate getX509Certificate();

}
