package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CertifiedRole;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML Marshaling of CertifiedRole element (EncapsulatedPKIDataType: base64 attribute certificate,
 * Id and Encoding attributes) to DOM.
 */
public class CertifiedRoleImpl extends EncapsulatedPKIDataImpl implements CertifiedRole {

  /**
   * Creates a CertifiedRole from the given attribute certificate.
   * 
   * @param attributeCertificate
   *          the DER encoded attribute certificate.
   * @param encoding
   *          the Encoding attribute, may be <code>null</code>.
   * @param id
   *          the Id attribute, may be <code>null</code>.
   */
  public CertifiedRoleImpl(byte[] attributeCertificate, String encoding, String id) {
    // The base class takes the id first and the encoding second, which is the reverse of this
    // constructor's parameter order.
    super(id, encoding);
    if (attributeCertificate == null) throw new NullPointerException("Argument 'attributeCertificate' must not be null");
    // The array is kept as given. getAttributeCertificate returns this same array.
    this.encoded = attributeCertificate;
  }

  /**
   * Creates a CertifiedRole from a DOM node.
   * 
   * @param context
   *          the DOMCryptoContext.
   * @param node
   *          the CertifiedRole element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public CertifiedRoleImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
    // A missing or zero-length attribute certificate is rejected, so an unmarshalled CertifiedRole
    // always has content.
    if (encoded == null || encoded.length == 0)
      throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  public byte[] getAttributeCertificate() {
    return encoded;
  }

  public String getLocalName() {
    return "CertifiedRole";
  }

  protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
    try {
      super.unmarshalElement(context, element);
    } catch (IllegalArgumentException e) {
      throw new MarshalException("Invalid base64 content of CertifiedRole", e);
    }
  }
}
