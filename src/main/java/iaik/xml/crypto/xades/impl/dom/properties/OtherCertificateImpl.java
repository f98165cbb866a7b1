package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.OtherCertificate;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * XML Marshaling of OtherCertificate element to DOM.
 */
public class OtherCertificateImpl extends AnyType implements OtherCertificate {

  /**
   * Creates an OtherCertificate with the given value.
   * 
   * @param value
   *          the list of children.
   */
  public OtherCertificateImpl(List value) {
    // The children are handed to AnyType unchanged. Only the local name sets this type apart.
    super(value);
  }

  /**
   * Creates an OtherCertificate from the given XML Element in the DOM.
   * 
   * @param context
   *          the DOMCrytoContext.
   * @param element
   *          the OtherCertificate Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public OtherCertificateImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);
    // AnyType's unmarshal reads the children. This constructor does not check context for null.
    unmarshal(context);
  }

  public String getLocalName() {
    return "OtherCertificate";
  }
}
