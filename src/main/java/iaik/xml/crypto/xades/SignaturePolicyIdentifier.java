/*
 * Signature policy reference, which the factory builds from a SignaturePolicyId or with no
 * argument.
 */
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface SignaturePolicyIdentifier extends XMLStructure {
    
    public boolean isImplied();
    
    public SignaturePolicyId getSignaturePolicyId();
    
}
