package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.UnsignedDataObjectProperty;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Implementation of the XAdES UnsignedDataObjectProperty.
 * 
 */
public class UnsignedDataObjectPropertyImpl extends AnyType implements UnsignedDataObjectProperty {

  /**
   * Create a new UnsignedDataObjectProperty object.
   * 
   * @param context
   *          used DOM context.
   * @param node
   *          holding the <code>UnsignedDataObjectProperty</code> structure.
   * @throws MarshalException
   *           when unmarshalling <code>UnsignedDataObjectProperty</code> structure fails.
   */
  public UnsignedDataObjectPropertyImpl(DOMCryptoContext context, Node node) throws MarshalException {
    // The node is passed on before the context is checked, as in the other unmarshalling
    // constructors.
    super(node);

    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null");

    unmarshal(context);
  }

  /**
   * Create a new UnsignedDataObjectProperty object for marshalling.
   * 
   * @param properties
   *          of <code>UnsignedDataObjectProperty</code> structure.
   */
  public UnsignedDataObjectPropertyImpl(List properties) {
    // The property list is handed unchanged to AnyType, which holds the element's arbitrary
    // content.
    super(properties);
  }

  public String getLocalName()
  {
    return "UnsignedDataObjectProperty";
  }
}
