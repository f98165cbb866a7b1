package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML AttributeCertificateRefs element.
 */
public interface AttributeCertificateRefs extends XMLStructure {

    /**
     * Returns the Id of this element, possibly null.
     */
    public String getId();

    /**
     * Returns the list of CertID objects.
     */
    public List getCertRefs();

}
