/*
 * Unsigned half of the qualifying properties: signature-level and data-object-level parts plus an
 * Id, as passed to newUnsignedProperties.
 */
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface UnsignedProperties extends XMLStructure {
    
    public String getId();
    
    public UnsignedSignatureProperties getUnsignedSignatureProperties();
    
    public UnsignedDataObjectProperties getUnsignedDataObjectProperties();

}
