package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParserException;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.IssuerSerial;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * XML Marshaling of Cert element (CertIDType: CertDigest, IssuerSerial, URI attribute) to DOM.
 */
public class CertIDImpl extends XadesDOMStructure implements CertID, DOMURIReference {

  private String uri;

  private CertDigestImpl certDigest;

  private IssuerSerialImpl issuerSerial;

  /**
   * Certificate bytes hashed when marshalling, if no digest value was given.
   */
  private InputStream inputStream;

  /**
   * Holds the digest value calculated during validation.
   */
  private byte[] digestValue;

  /**
   * Creates a CertID for the given certificate; the digest of its encoding is calculated here.
   * 
   * @param uri
   *          the URI of the certificate, or <code>null</code>.
   * @param certificate
   *          the certificate.
   * @param digestMethod
   *          the digest method.
   * @throws IllegalArgumentException
   *           if the certificate cannot be encoded or digested.
   */
  public CertIDImpl(String uri, X509Certificate certificate, DigestMethodImpl digestMethod) {
    if (certificate == null) throw new NullPointerException("Argument 'certificate' must not be null");
    this.uri = uri;
    this.certDigest = new CertDigestImpl(digestMethod);
    try {
      // The digest is computed eagerly, with no context. The value is then set before marshal, so
      // marshal never dereferences the URI for this constructor.
      certDigest.digestValue_ = certDigest.calculateDigestValue(new ByteArrayInputStream(certificate.getEncoded()), null);
    } catch (CertificateEncodingException e) {
      throw new IllegalArgumentException("Cannot encode certificate: " + e.getMessage(), e);
    } catch (XMLSignatureException e) {
      throw new IllegalArgumentException("Cannot digest certificate: " + e.getMessage(), e);
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot digest certificate: " + e.getMessage(), e);
    }
    // The issuer is rendered by getIssuerName, so IAIK and other certificates give the same RFC
    // 2253 form.
    this.issuerSerial = new IssuerSerialImpl(getIssuerName(certificate), certificate.getSerialNumber());
  }

  /**
   * Creates a CertID whose digest is calculated from the given stream when marshalling.
   * 
   * @param uri
   *          the URI of the certificate, or <code>null</code>.
   * @param issuerSerial
   *          the issuer and serial number.
   * @param digestMethod
   *          the digest method.
   * @param inputStream
   *          the certificate encoding; if <code>null</code>, the URI is dereferenced.
   */
  public CertIDImpl(String uri, IssuerSerialImpl issuerSerial, DigestMethodImpl digestMethod, InputStream inputStream) {
    if (issuerSerial == null) throw new NullPointerException("Argument 'issuerSerial' must not be null");
    this.uri = uri;
    this.issuerSerial = issuerSerial;
    this.certDigest = new CertDigestImpl(digestMethod);
    // A null stream means marshal dereferences the URI instead. If the URI is null too, marshal
    // fails.
    this.inputStream = inputStream;
  }

  /**
   * Creates a CertID with the given digest value.
   * 
   * @param uri
   *          the URI of the certificate, or <code>null</code>.
   * @param digestMethod
   *          the digest method.
   * @param digestValue
   *          the digest of the certificate encoding.
   * @param issuerSerial
   *          the issuer and serial number.
   */
  public CertIDImpl(String uri, DigestMethodImpl digestMethod, byte[] digestValue, IssuerSerialImpl issuerSerial) {
    if (issuerSerial == null) throw new NullPointerException("Argument 'issuerSerial' must not be null");
    if (digestValue == null) throw new NullPointerException("Argument 'digestValue' must not be null");
    this.uri = uri;
    this.certDigest = new CertDigestImpl(digestMethod, digestValue);
    this.issuerSerial = issuerSerial;
  }

  /**
   * Constructs a CertID from a given XML Element in the DOM.
   * 
   * @param context
   *          the DOMCryptoContext.
   * @param node
   *          the Cert Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public CertIDImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
    // The URI attribute is optional, but CertDigest and IssuerSerial must both be present.
    if (certDigest == null || issuerSerial == null)
      throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  /**
   * The issuer in RFC 2253 form, as BES compares it.
   */
  private static String getIssuerName(X509Certificate certificate) {
    Principal issuer = certificate.getIssuerDN();
    // IAIK Name objects render their own RFC 2253 string; its parse failure is turned into
    // IllegalArgumentException.
    if (issuer instanceof Name) {
      try {
        return ((Name) issuer).getRFC2253String();
      } catch (RFC2253NameParserException e) {
        throw new IllegalArgumentException("Cannot encode issuer name: " + e.getMessage(), e);
      }
    }
    // For other principals, the JDK X500Principal supplies the RFC 2253 form.
    return certificate.getIssuerX500Principal().getName(X500Principal.RFC2253);
  }

  public DigestAlgAndValue getCertDigest() {
    return certDigest;
  }

  public IssuerSerial getIssuerSerial() {
    return issuerSerial;
  }

  public String getURI() {
    return uri;
  }

  /**
   * This reference carries no type, so null is returned.
   */
  public String getType() {
    return null;
  }

  public Node getHere() {
    return super.getHere();
  }

  public String getLocalName() {
    return "Cert";
  }

  protected List getChildStructures() {
    List result = super.getChildStructures();
    // After any constructor completes, certDigest and issuerSerial are non-null. The order
    // CertDigest, then IssuerSerial, is the output order.
    result.add(certDigest);
    result.add(issuerSerial);
    return result;
  }

  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    // A repeated CertDigest or IssuerSerial child replaces the earlier one.
    if (childStructure instanceof CertDigestImpl) {
      certDigest = (CertDigestImpl) childStructure;
    } else if (childStructure instanceof IssuerSerialImpl) {
      issuerSerial = (IssuerSerialImpl) childStructure;
    }
  }

  // ####################################################
  // DOM marshaling methods
  // ####################################################

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    // Written only when a URI is set; the Cert element is valid without it.
    if (uri != null) {
      Attr attribute = DOMUtils.getOwnerDocument(element).createAttributeNS("", "URI");
      attribute.setValue(uri);
      element.setAttributeNodeNS(attribute);
    }
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node node = super.marshal(context, parent, nextSibling);
    // This is reached only by the stream/URI constructor; the other constructors already set a
    // digest value.
    if (certDigest.getDigestValue() == null) {
      try {
        InputStream in = inputStream;
        if (in == null) {
          Data data = getDigestInputData(context);
          if (!(data instanceof OctetStreamData))
            throw new MarshalException("Failed to calculate certificate digest. Digest input must be octets.");
          in = ((OctetStreamData) data).getOctetStream();
        }
        certDigest.calculateAndAppendDigestValue(context, in);
      } catch (XMLSignatureException e) {
        throw new MarshalException("Failed to calculate certificate digest.", e);
      } catch (IOException e) {
        throw new MarshalException("Failed to calculate certificate digest.", e);
      }
    }
    return node;
  }

  /**
   * Returns the certificate data referenced by the URI of this CertID.
   */
  private Data getDigestInputData(XMLCryptoContext context) throws XMLSignatureException {
    // Without a URI there is nothing to dereference, so digesting fails here.
    if (uri == null) throw new XMLSignatureException("No certificate data and no URI given");
    URIDereferencer dereferencer = (context.getURIDereferencer() != null) ? context.getURIDereferencer() : new URIDereferencerImpl();
    try {
      // This CertID is the URIReference, so its URI and here node are used for resolution.
      return dereferencer.dereference(this, context);
    } catch (URIReferenceException e) {
      throw new XMLSignatureException("Failed to dereference URI '" + uri + "'. ", e);
    }
  }

  // ####################################################
  // DOM unmarshaling methods
  // ####################################################

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    Attr uriAttr = (Attr) attributes.getNamedItemNS(null, "URI");
    uri = (uriAttr != null) ? uriAttr.getValue() : null;
    super.unmarshalAttributes(attributes, context);
  }

  /**
   * Compares the stored certificate digest with the digest of the given certificate data, or of
   * the data referenced by the URI if data is null.
   */
  public boolean validate(XMLCryptoContext context, Data data) throws XMLSignatureException {
    if (context == null) throw new NullPointerException("Argument 'context' must not be null.");
    // The digest is recomputed when data is given or nothing is cached. Two calls with null data
    // dereference the URI once; after a call with data, a null-data call reuses that data's
    // digest.
    if (data != null || digestValue == null) {
      if (data == null) data = getDigestInputData(context);
      if (!(data instanceof OctetStreamData))
        throw new XMLSignatureException("Failed to calculate certificate digest. Digest input must be octets.");
      try {
        digestValue = certDigest.calculateDigestValue(((OctetStreamData) data).getOctetStream(), context);
      } catch (IOException e) {
        throw new XMLSignatureException("Failed to calculate certificate digest.", e);
      }
    }
    // A missing stored digest value yields false, not an exception.
    return certDigest.getDigestValue() != null && Arrays.equals(certDigest.getDigestValue(), digestValue);
  }
}
