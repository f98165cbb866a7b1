/*
 * Identifies a responder either by a name string or by key bytes, matching the two
 * newOCSPIdentifier factory forms.
 */
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface ResponderID extends XMLStructure {
    
    /**
     * Local names for the element and its two alternative child forms.
     */
    public static final String LOCAL_NAME = "ResponderID";
    public static final String LOCAL_NAME_BYNAME = "ByName";
    public static final String LOCAL_NAME_BYKEY = "ByKey";

    public String byName();
    
    public byte[] byKey();
    
}
