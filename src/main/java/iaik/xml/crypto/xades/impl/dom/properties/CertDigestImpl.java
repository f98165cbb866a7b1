package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.DigestMethodImpl;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * XML Marshaling of CertDigest element (DigestAlgAndValueType) to DOM.
 */
public class CertDigestImpl extends DigestAlgAndValueImpl {

  /**
   * Creates a CertDigestImpl from a DOM node.
   * 
   * @param context
   *          the DOMCryptoContext.
   * @param node
   *          the CertDigest element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public CertDigestImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
    // A CertDigest read from XML must carry both method and value. Only the marshal-time
    // constructor leaves the value unset.
    if (digestMethod_ == null || digestValue_ == null)
      throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  /**
   * Creates a CertDigestImpl whose value is calculated when marshalling.
   * 
   * @param digestMethod
   *          the digest method.
   */
  public CertDigestImpl(DigestMethodImpl digestMethod) {
    // The digest value stays null until the owning Cert computes it during marshalling.
    super(digestMethod);
  }

  /**
   * Creates a CertDigestImpl with the given digest method and value.
   * 
   * @param digestMethod
   *          the digest method.
   * @param digestValue
   *          the digest value of the certificate.
   */
  public CertDigestImpl(DigestMethodImpl digestMethod, byte[] digestValue) {
    super(digestMethod, digestValue);
  }

  public String getLocalName() {
    return "CertDigest";
  }
}
