/*
 * Keeps the list of certified-role structures for a CertifiedRoles element. When parsing,
 * putChildStructure fills roles, and the constructor throws MarshalException if none were found.
 * When building, the given list is copied through Utils.copyList, checked against
 * CertifiedRoleImpl. getChildStructures hands the roles back for marshalling after the parent's
 * children.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Container for one or more CertifiedRole elements.
 */
public class CertifiedRolesImpl extends XadesDOMStructure {

  private List roles;

  public CertifiedRolesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    // The list must exist before unmarshal runs, because putChildStructure adds to it while the
    // node is read.
    roles = new ArrayList();
    unmarshal(context);
    if (roles.isEmpty()) throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  public CertifiedRolesImpl(List roles) {
    this.roles = Utils.copyList(roles, CertifiedRoleImpl.class, "roles", false, false);
  }

  public List getRoles() {
    return Collections.unmodifiableList(roles);
  }

  public String getLocalName() {
    return "CertifiedRoles";
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    children.addAll(roles);
    return children;
  }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    // Only CertifiedRoleImpl instances are added, and no duplicate check is made here.
    if (structure instanceof CertifiedRoleImpl) roles.add(structure);
  }
}
