package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML CertificateValues element.
 */
public interface CertificateValues extends XMLStructure {

    /**
     * Returns the list of EncapsulatedX509Certificate and OtherCertificate objects.
     */
    public List getCertificates();

}
