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
 * XML Marshaling of CRLRefs element to DOM.
 */
public class CRLRefsImpl extends XadesDOMStructure {

  /**
   * List of CRLRefs.
   */
  private List refs = new ArrayList();

  /**
   * Creates a CRLRefs element from a list of CRLRefs.
   * 
   * @param refs
   *          the CRLRefs.
   * @throws NullPointerException
   *           if refs is <code>null</code>.
   * @throws IllegalArgumentException
   *           if the provided list is empty.
   */
  public CRLRefsImpl(List refs) {
    // The list is copied, so later changes to the caller's list do not affect this element.
    if (refs == null) {
      throw new NullPointerException("Argument 'refs' must not be null");
    }
    if (refs.isEmpty()) {
      throw new IllegalArgumentException("Argument 'refs' must not be empty");
    }
    this.refs = new ArrayList(refs);
  }

  /**
   * Constructs a CRLRefs element from a given XML Element in the DOM.
   * 
   * @param context
   *          the DOMCrytoContext.
   * @param element
   *          the CRLRefs Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public CRLRefsImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  /**
   * Returns the CRLRefs.
   * 
   * @return the list with the CRLRefs.
   */
  public List getCRLRefs() {
    // A read-only view; items added while unmarshalling still show through it.
    return Collections.unmodifiableList(refs);
  }

  public String getLocalName() {
    return "CRLRefs";
  }

  protected List getChildStructures() {
    List result = super.getChildStructures();
    result.addAll(refs);
    return result;
  }

  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    // Other child types are ignored. A ref already held is not added a second time.
    if (childStructure instanceof CRLRefImpl && !refs.contains(childStructure)) {
      refs.add(childStructure);
    }
  }
}
