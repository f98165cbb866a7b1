/*
 * One unsigned data object property built from a content list; appendUnsignedDataObjectProperty
 * adds it to an XAdESSignature.
 */
package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

public interface UnsignedDataObjectProperty extends XMLStructure {
    
    public List getContent();
}
