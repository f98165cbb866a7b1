package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML OtherCertificate element.
 */
public interface OtherCertificate extends XMLStructure {

    /**
     * Returns the content as a list of XML structures.
     */
    public List getContent();

}
