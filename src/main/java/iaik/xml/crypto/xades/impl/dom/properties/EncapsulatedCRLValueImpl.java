package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.EncapsulatedCRLValue;

import java.security.cert.X509CRL;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * XML Marshaling of EncapsulatedCRLValue element to DOM: a DER encoded X.509 CRL
 * as base64 text with optional Id and Encoding attributes.
 */
public class EncapsulatedCRLValueImpl extends EncapsulatedPKIDataImpl implements EncapsulatedCRLValue {

  /**
   * The CRL, an iaik.x509.X509CRL.
   */
  private X509CRL crl;

  /**
   * Creates an EncapsulatedCRLValue.
   * 
   * @param crl
   *          the value to encapsulate.
   * @param id
   *          the optional Id attribute.
   * @param encoding
   *          the optional Encoding attribute.
   */
  public EncapsulatedCRLValueImpl(X509CRL crl, String id, String encoding) {
    super(id, encoding);
    if (crl == null) {
      throw new NullPointerException("Argument 'crl' must not be null");
    }
    try {
      this.encoded = crl.getEncoded();
      // An iaik CRL is kept as given; any other X509CRL is re-parsed from its DER bytes. The
      // stored CRL is then an iaik.x509.X509CRL on this path as well as after decode.
      this.crl = (crl instanceof iaik.x509.X509CRL) ? crl : new iaik.x509.X509CRL(encoded);
    } catch (Exception e) {
      // Encoding and parse failures both become IllegalArgumentException, so this constructor
      // throws no checked exception.
      throw new IllegalArgumentException("Failed to encode CRL: " + e.getMessage(), e);
    }
  }

  /**
   * Constructs an EncapsulatedCRLValue from a given XML Element in the DOM.
   * 
   * @param context
   *          the DOMCrytoContext.
   * @param element
   *          the EncapsulatedCRLValue Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public EncapsulatedCRLValueImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  public X509CRL getCRL() {
    return crl;
  }

  public String getLocalName() {
    return "EncapsulatedCRLValue";
  }

  protected void decode(byte[] encoded) throws MarshalException {
    try {
      // Receives the bytes read from the element during unmarshal. A parse failure aborts
      // unmarshalling as MarshalException with the cause kept.
      crl = new iaik.x509.X509CRL(encoded);
    } catch (Exception e) {
      throw new MarshalException("Failed to parse EncapsulatedCRLValue. " + e.getMessage(), e);
    }
  }
}
