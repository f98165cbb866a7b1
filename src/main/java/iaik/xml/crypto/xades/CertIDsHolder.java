package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * Base interface for XML structures which contain a list of certificate IDs.
 */
interface CertIDsHolder extends XMLStructure {
    /**
     * Returns the certificate IDs held by this structure, as a list.
     */
    List getCertIDs();
}
