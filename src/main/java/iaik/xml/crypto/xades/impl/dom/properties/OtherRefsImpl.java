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
 * XML Marshaling of OtherRefs element to DOM.
 */
public class OtherRefsImpl extends XadesDOMStructure {

  /**
   * List of OtherRef
   */
  protected List otherRefs_ = new ArrayList();

  /**
   * Creates an OtherRefs with the given list of OtherRef elements.
   * 
   * @param otherRefs
   *          the list of OtherRef.
   * @throws NullPointerException
   *           if otherRefs is <code>null</code>.
   * @throws IllegalArgumentException
   *           if the List is empty.
   */
  public OtherRefsImpl(List otherRefs) {
    if (otherRefs == null) {
      throw new NullPointerException("Argument 'otherRefs' must not be null");
    }
    // An empty list is rejected, so an OtherRefs built this way always holds at least one entry.
    if (otherRefs.isEmpty()) {
      throw new IllegalArgumentException("Argument 'otherRefs' must not be empty");
    }
    // The caller's list is kept by reference. The field is protected, so subclasses share it.
    this.otherRefs_ = otherRefs;
  }

  /**
   * Constructs an OtherRefs from a given XML Element in the DOM.
   * 
   * @param context
   *          the DOMCrytoContext.
   * @param element
   *          the OtherRefs Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public OtherRefsImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  /**
   * Returns the list of OtherRef objects.
   * 
   * @return the list of OtherRef objects.
   */
  public List getOtherRefs() {
    // The view is read-only for callers, but entries added by putChildStructure still show through
    // it.
    return Collections.unmodifiableList(otherRefs_);
  }

  public String getLocalName() {
    return "OtherRefs";
  }

  protected List getChildStructures() {
    List result = super.getChildStructures();
    result.addAll(otherRefs_);
    return result;
  }

  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    // Any AnyType child is listed, not only OtherRefImpl, so, for example, an OtherValueImpl child
    // would appear here too.
    if (childStructure instanceof AnyType) {
      otherRefs_.add(childStructure);
    }
  }
}
