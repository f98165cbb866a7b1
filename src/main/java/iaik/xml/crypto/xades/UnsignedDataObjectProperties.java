/*
 * Holds an Id and a list of unsigned data object properties, as passed to
 * newUnsignedDataObjectProperties.
 */
package iaik.xml.crypto.xades;

import java.util.List;

public interface UnsignedDataObjectProperties {
    
    public List getUnsignedDataObjectProperties();
    
    public String getId();
    
}
