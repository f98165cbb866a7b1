package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * XML Marshaling of SigningCertificate element (one or more Cert elements) to DOM.
 */
public class SigningCertificateImpl extends XadesDOMStructure implements SigningCertificate {

  /**
   * Never empty once constructed: both constructors reject an empty result.
   */
  private List certIDs = new ArrayList();

  /**
   * Creates a SigningCertificate from a list of CertID objects.
   * 
   * @param certIDs
   *          the CertIDs.
   * @throws NullPointerException
   *           if certIDs is <code>null</code>.
   * @throws IllegalArgumentException
   *           if certIDs is empty.
   */
  public SigningCertificateImpl(List certIDs) {
    if (certIDs == null) throw new NullPointerException("Argument 'certIDs' must not be null");
    if (certIDs.isEmpty()) throw new IllegalArgumentException("Argument 'certIDs' must not be empty");
    // Elements are copied into this object's list; later changes to the caller's list do not show
    // here.
    this.certIDs.addAll(certIDs);
  }

  /**
   * Constructs a SigningCertificate from a given XML Element in the DOM.
   * 
   * @param context
   *          the DOMCryptoContext.
   * @param node
   *          the SigningCertificate Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public SigningCertificateImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
    // The list is filled only by putChildStructure during unmarshal. A SigningCertificate without
    // any CertIDImpl child therefore fails here, not later.
    if (certIDs.isEmpty()) throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  /**
   * Returns the list of CertID objects.
   */
  public List getCertIDs() {
    return Collections.unmodifiableList(certIDs);
  }

  public String getLocalName() {
    return "SigningCertificate";
  }

  protected List getChildStructures() {
    List result = super.getChildStructures();
    result.addAll(certIDs);
    return result;
  }

  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    // Only CertIDImpl children are kept. Any other child does not count toward the non-empty
    // check.
    if (childStructure instanceof CertIDImpl) certIDs.add(childStructure);
  }
}
