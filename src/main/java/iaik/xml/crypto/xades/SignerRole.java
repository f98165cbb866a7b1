/*
 * Lists the roles a signer claims and the roles certified for the signer, as passed to
 * newSignerRole.
 */
package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

public interface SignerRole extends XMLStructure {
    
    public List getClaimedRoles();
    
    public List getCertifiedRoles();
    
}
