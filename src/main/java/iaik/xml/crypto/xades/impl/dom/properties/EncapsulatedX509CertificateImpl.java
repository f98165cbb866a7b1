package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.EncapsulatedX509Certificate;

import java.security.cert.X509Certificate;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * XML Marshaling of EncapsulatedX509Certificate element to DOM: a DER encoded X.509 certificate
 * as base64 text with optional Id and Encoding attributes.
 */
public class EncapsulatedX509CertificateImpl extends EncapsulatedPKIDataImpl implements EncapsulatedX509Certificate {

  /**
   * The certificate, an iaik.x509.X509Certificate.
   */
  private X509Certificate certificate;

  /**
   * Creates an EncapsulatedX509Certificate.
   * 
   * @param certificate
   *          the value to encapsulate.
   * @param id
   *          the optional Id attribute.
   * @param encoding
   *          the optional Encoding attribute.
   */
  public EncapsulatedX509CertificateImpl(X509Certificate certificate, String id, String encoding) {
    super(id, encoding);
    if (certificate == null) {
      throw new NullPointerException("Argument 'certificate' must not be null");
    }
    try {
      this.encoded = certificate.getEncoded();
      // An iaik certificate is kept as given; any other X509Certificate is re-parsed from its DER
      // bytes. The stored certificate is then the iaik type on this path as well as after decode.
      this.certificate = (certificate instanceof iaik.x509.X509Certificate) ? certificate
          : new iaik.x509.X509Certificate(encoded);
    } catch (Exception e) {
      // Encoding and parse failures both become IllegalArgumentException, so this constructor
      // throws no checked exception.
      throw new IllegalArgumentException("Failed to encode certificate: " + e.getMessage(), e);
    }
  }

  /**
   * Constructs an EncapsulatedX509Certificate from a given XML Element in the DOM.
   * 
   * @param context
   *          the DOMCrytoContext.
   * @param element
   *          the EncapsulatedX509Certificate Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public EncapsulatedX509CertificateImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  public X509Certificate getX509Certificate() {
    return certificate;
  }

  public String getLocalName() {
    return "EncapsulatedX509Certificate";
  }

  protected void decode(byte[] encoded) throws MarshalException {
    try {
      // Receives the bytes read from the element. Any parse failure aborts unmarshalling as
      // MarshalException.
      certificate = new iaik.x509.X509Certificate(encoded);
    } catch (Exception e) {
      throw new MarshalException("Failed to parse EncapsulatedX509Certificate. " + e.getMessage(), e);
    }
  }
}
