package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.OtherRef;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * XML Marshaling of OtherRef element to DOM.
 */
public class OtherRefImpl extends AnyType implements OtherRef {

  /**
   * Creates an OtherRef with the given value.
   * 
   * @param value
   *          the list of children.
   */
  public OtherRefImpl(List value) {
    // The children are handed to AnyType unchanged.
    super(value);
  }

  /**
   * Creates an OtherRef from the given XML Element in the DOM.
   * 
   * @param context
   *          the DOMCrytoContext.
   * @param element
   *          the OtherRef Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public OtherRefImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    // AnyType's unmarshal reads the children of the OtherRef element.
    unmarshal(context);
  }

  public String getLocalName() {
    // The local name is the only difference from the other AnyType subclasses.
    return "OtherRef";
  }
}
