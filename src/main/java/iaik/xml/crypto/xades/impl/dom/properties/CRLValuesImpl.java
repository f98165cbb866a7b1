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
 * XML Marshaling of CRLValues element to DOM.
 */
public class CRLValuesImpl extends XadesDOMStructure {

  /**
   * List of EncapsulatedCRLValues.
   */
  private List crlValues = new ArrayList();

  /**
   * Creates a CRLValues out of a given List of EncapsulatedCRLValue objects.
   * 
   * @param encapsulatedCRLValues
   *          the EncapsulatedCRLValues objects.
   */
  public CRLValuesImpl(List encapsulatedCRLValues) {
    // A null or empty list gives an empty CRLValues element.
    if (encapsulatedCRLValues != null) {
      // The caller's list is kept as given, not copied. Children added while unmarshalling go into
      // the same list.
      this.crlValues = encapsulatedCRLValues;
    }
  }

  /**
   * Constructs a CRLValues object from a given XML Element in the DOM.
   * 
   * @param context
   *          the DOMCrytoContext.
   * @param element
   *          the CRLValues Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public CRLValuesImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  /**
   * Returns a List of EncapsulatedCRLValue objects.
   * 
   * @return the List of EncapsulatedCRLValue objects.
   */
  public List getCRLValues() {
    // A read-only view of the live list.
    return Collections.unmodifiableList(crlValues);
  }

  public String getLocalName() {
    return "CRLValues";
  }

  protected List getChildStructures() {
    List result = super.getChildStructures();
    result.addAll(crlValues);
    return result;
  }

  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    if (childStructure instanceof EncapsulatedCRLValueImpl) {
      // Unlike CRLRefs, there is no duplicate check, so every EncapsulatedCRLValue child is
      // appended.
      crlValues.add(childStructure);
    }
  }
}
