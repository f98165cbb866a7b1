package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * XML Marshaling of OCSPRefs element to DOM.
 */
public class OCSPRefsImpl extends XadesDOMStructure {

  /**
   * List of OCSPRef
   */
  private List ocspRefs = new ArrayList();

  /**
   * Creates a OCSPRefs element from a list of OCSPRef.
   * 
   * @param ocspRefs
   *          the OCSPRefs.
   * @throws NullPointerException
   *           if ocspRefs is <code>null</code>.
   * @throws IllegalArgumentException
   *           if the provided list is empty.
   */
  public OCSPRefsImpl(List ocspRefs) {
    if (ocspRefs == null) {
      throw new NullPointerException("Argument 'ocspRefs' must not be null");
    }
    // An empty list is rejected, so an OCSPRefs built this way always holds at least one OCSPRef.
    if (ocspRefs.isEmpty()) {
      throw new IllegalArgumentException("Argument 'ocspRefs' must not be empty");
    }
    // The caller's list is kept, not copied, so later changes to it show up here.
    this.ocspRefs = ocspRefs;
  }

  /**
   * Constructs an OCSPRefs element from a given XML Element in the DOM.
   * 
   * @param context
   *          the DOMCrytoContext.
   * @param element
   *          the OCSPRefs Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public OCSPRefsImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    // unmarshal adds each OCSPRef child through putChildStructure. No emptiness check applies on
    // this path.
    unmarshal(context);
  }

  /**
   * Returns a list of references to the OCSP response tokens that really have
   * been used to validate the signature. The references have to point to the
   * elements that use to contain the respective OCSP responses, i.e. given an
   * XML signature containing an xades:UnsignedProperties/
   * xades:UnsignedSignatureProperties/ xades: CompleteRevocationRefs/xades:
   * OCSPRefs/xades:
   * OCSPRefs[xades:OCSPIdentifier[@URI=<Reference to X>]] element, it has to
   * point to an element reachable by either X or by X#xpointer(id(Y)). Y is
   * supposed to point to the corresponding xades:
   * UnsignedProperties/xades:UnsignedSignatureProperties/
   * xades:RevocationValues/xades:OCSPValues/xades: EncapsulatedOCSPValue[? ],
   * e.g.
   * xades:UnsignedProperties/xades:UnsignedSignatureProperties/xades:CompleteRevocationRefs
   * [1]/xades: OCSPRefs/OCSPRefs[1]/xades:OCSPIdentifier[@URI=#OCSP-1].
   * 
   * @return the list with the OCSPRef objects.
   */
  public List getOCSPRefs() {
    // The view is read-only for callers, but entries added by putChildStructure still show through
    // it.
    return Collections.unmodifiableList(ocspRefs);
  }

  public String getLocalName() {
    return "OCSPRefs";
  }

  protected List getChildStructures() {
    List result = super.getChildStructures();
    // The OCSPRef entries follow any base-class children, in list order.
    result.addAll(ocspRefs);
    return result;
  }

  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    // Children of other types are registered with the base class only and are not listed.
    if (childStructure instanceof OCSPRefImpl) {
      ocspRefs.add(childStructure);
    }
  }
}
