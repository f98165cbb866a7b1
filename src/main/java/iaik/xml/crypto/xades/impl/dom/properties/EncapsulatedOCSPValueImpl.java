package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.EncapsulatedOCSPValue;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * XML Marshaling of EncapsulatedOCSPValue element to DOM: a DER encoded OCSP response
 * as base64 text with optional Id and Encoding attributes.
 */
public class EncapsulatedOCSPValueImpl extends EncapsulatedPKIDataImpl implements EncapsulatedOCSPValue {

  /**
   * Creates an EncapsulatedOCSPValue.
   * 
   * @param ocspResponse
   *          the value to encapsulate.
   * @param id
   *          the optional Id attribute.
   * @param encoding
   *          the optional Encoding attribute.
   */
  public EncapsulatedOCSPValueImpl(byte[] ocspResponse, String id, String encoding) {
    super(id, encoding);
    if (ocspResponse == null) {
      throw new NullPointerException("Argument 'ocspResponse' must not be null");
    }
    // The array is copied, so later changes to the caller's array do not alter what is marshalled.
    // The bytes are not parsed, so any content is accepted.
    this.encoded = ocspResponse.clone();
  }

  /**
   * Constructs an EncapsulatedOCSPValue from a given XML Element in the DOM.
   * 
   * @param context
   *          the DOMCrytoContext.
   * @param element
   *          the EncapsulatedOCSPValue Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public EncapsulatedOCSPValueImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  /**
   * decode is not overridden, so unmarshalled bytes are kept without being parsed as an OCSP
   * response.
   */
  public byte[] getOCSPResponse() {
    // Returns a copy, so callers cannot change the stored encoding.
    return encoded.clone();
  }

  public String getLocalName() {
    return "EncapsulatedOCSPValue";
  }
}
