/*
 * Wraps the content list of one signature policy qualifier, as passed to newSigPolicyQualifier.
 */
package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

public interface SigPolicyQualifier extends XMLStructure {
    
    public List getContent();
    
}
