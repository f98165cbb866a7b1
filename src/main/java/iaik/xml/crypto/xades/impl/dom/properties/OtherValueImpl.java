package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.OtherValue;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * XML Marshaling of OtherValue element to DOM.
 */
public class OtherValueImpl extends AnyType implements OtherValue {

  /**
   * Creates an OtherValue with the given value.
   * 
   * @param value
   *          the list of children.
   */
  public OtherValueImpl(List value) {
    // The children are handed to AnyType unchanged.
    super(value);
  }

  /**
   * Creates an OtherValue from the given XML Element in the DOM.
   * 
   * @param context
   *          the DOMCrytoContext.
   * @param element
   *          the OtherValue Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public OtherValueImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);
    // AnyType's unmarshal reads the children. This constructor does not check context for null.
    unmarshal(context);
  }

  public String getLocalName() {
    // The local name is the only difference from the other AnyType subclasses.
    return "OtherValue";
  }
}
