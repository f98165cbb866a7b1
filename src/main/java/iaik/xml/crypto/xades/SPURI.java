package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML SPURI element.
 */
public interface SPURI extends XMLStructure {
    
    /**
     * Returns the URI of the signature policy.
     */
    public String getURI();
    
}
