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
 * XML Marshaling of OCSPValues element to DOM.
 */
public class OCSPValuesImpl extends XadesDOMStructure {

  /**
   * List of EncapsulatedOCSPValues.
   */
  private List ocspValues = new ArrayList();

  /**
   * Creates an OCSPValues out of a given List of EncapsulatedOCSPValue objects.
   * 
   * @param encapsulatedOCSPValues
   *          the EncapsulatedOCSPValues objects.
   */
  public OCSPValuesImpl(List encapsulatedOCSPValues) {
    // A null list leaves the empty default in place. Unlike OCSPRefsImpl, an empty list is
    // allowed.
    if (encapsulatedOCSPValues != null) {
      // The caller's list is kept by reference, not copied.
      this.ocspValues = encapsulatedOCSPValues;
    }
  }

  /**
   * Constructs an OCSPValues object from a given XML Element in the DOM.
   * 
   * @param context
   *          the DOMCrytoContext.
   * @param element
   *          the OCSPValues Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public OCSPValuesImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  /**
   * Returns a List of EncapsulatedOCSPValue objects.
   * 
   * @return the List of EncapsulatedOCSPValue objects.
   */
  public List getOCSPValues() {
    return Collections.unmodifiableList(ocspValues);
  }

  public String getLocalName() {
    return "OCSPValues";
  }

  protected List getChildStructures() {
    List result = super.getChildStructures();
    result.addAll(ocspValues);
    return result;
  }

  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    // Only EncapsulatedOCSPValueImpl children are collected. Any other child is registered with
    // the base class only.
    if (childStructure instanceof EncapsulatedOCSPValueImpl) {
      ocspValues.add(childStructure);
    }
  }
}
