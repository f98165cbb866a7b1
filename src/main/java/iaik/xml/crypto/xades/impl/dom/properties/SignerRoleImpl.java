package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * XML Marshaling of SignerRole element (ClaimedRoles?, CertifiedRoles?) to DOM.
 */
public class SignerRoleImpl extends XadesDOMStructure implements SignerRole {

  /**
   * Either field may stay null; the matching getter then returns null rather than an empty list.
   */
  private ClaimedRolesImpl claimedRoles;

  private CertifiedRolesImpl certifiedRoles;

  /**
   * Creates a SignerRole from a DOM node.
   * 
   * @param context
   *          the DOMCryptoContext.
   * @param node
   *          the SignerRole element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public SignerRoleImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
  }

  /**
   * Creates a SignerRole; a <code>null</code> or empty list leaves out the respective element.
   * 
   * @param claimedRoles
   *          the list of ClaimedRoleImpl objects.
   * @param certifiedRoles
   *          the list of CertifiedRoleImpl objects.
   */
  public SignerRoleImpl(List claimedRoles, List certifiedRoles) {
    // An empty list is treated like null, so no empty ClaimedRoles or CertifiedRoles element is
    // ever built from this constructor.
    if (claimedRoles != null && !claimedRoles.isEmpty()) this.claimedRoles = new ClaimedRolesImpl(claimedRoles);
    if (certifiedRoles != null && !certifiedRoles.isEmpty()) this.certifiedRoles = new CertifiedRolesImpl(certifiedRoles);
  }

  /**
   * Returns the list of ClaimedRole objects, or null if there is no ClaimedRoles element.
   */
  public List getClaimedRoles() {
    return (claimedRoles == null) ? null : claimedRoles.getRoles();
  }

  /**
   * Returns the list of CertifiedRole objects, or null if there is no CertifiedRoles element.
   */
  public List getCertifiedRoles() {
    return (certifiedRoles == null) ? null : certifiedRoles.getRoles();
  }

  public String getLocalName() {
    return "SignerRole";
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    // ClaimedRoles is always written before CertifiedRoles.
    if (claimedRoles != null) children.add(claimedRoles);
    if (certifiedRoles != null) children.add(certifiedRoles);
    return children;
  }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    // A repeated ClaimedRoles or CertifiedRoles element replaces the earlier one.
    if (structure instanceof ClaimedRolesImpl) claimedRoles = (ClaimedRolesImpl) structure;
    else if (structure instanceof CertifiedRolesImpl) certifiedRoles = (CertifiedRolesImpl) structure;
  }
}
