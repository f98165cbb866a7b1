package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML EncapsulatedOCSPValue element.
 */
public interface EncapsulatedOCSPValue extends XMLStructure {

    /**
     * Returns the DER encoding of the encapsulated OCSP response.
     */
    public byte[] getOCSPResponse();

}
