package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.asn1.structures.Name;
import iaik.x509.extensions.CRLNumber;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.xades.CRLIdentifier;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

/**
 * XML Marshaling of CRLRef element to DOM: DigestAlgAndValue, CRLIdentifier?.
 */
public class CRLRefImpl extends XadesDOMStructure implements CRLRef {

  /**
   * CRLIdentifier
   */
  private CRLIdentifierImpl crlIdentifier;

  /**
   * DigestAlgAndValue
   */
  private DigestAlgAndValueImpl digestAlgAndValue;

  /**
   * The CRL bytes to hash at marshal time; if null, they are fetched through the identifier's URI.
   */
  private InputStream inputStream;

  /**
   * Creates a CRLRef for the given CRL. The identifier takes the issuer (RFC 2253), thisUpdate
   * and the cRLNumber of the CRL; the digest is computed over its encoding at marshal time.
   * 
   * @param crl
   *          the CRL.
   * @param digestMethod
   *          the digest method.
   * @param uri
   *          the URI of the CRL, or <code>null</code> if it is embedded.
   * @throws IllegalArgumentException
   *           if the CRL cannot be read.
   */
  public CRLRefImpl(X509CRL crl, DigestMethodImpl digestMethod, String uri) {
    if (crl == null) {
      throw new NullPointerException("Argument 'crl' must not be null");
    }
    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be null");
    }
    try {
      // A CRL from another provider is re-parsed from its encoding, because the cast to Name below
      // needs the IAIK issuer type.
      iaik.x509.X509CRL iaikCrl = (crl instanceof iaik.x509.X509CRL) ? (iaik.x509.X509CRL) crl
          : new iaik.x509.X509CRL(crl.getEncoded());
      String issuer = ((Name) iaikCrl.getIssuerDN()).getRFC2253String();
      // A missing cRLNumber extension yields a null Number, so no Number element is written.
      CRLNumber crlNumberExt = (CRLNumber) iaikCrl.getExtension(CRLNumber.oid);
      BigInteger number = (crlNumberExt != null) ? crlNumberExt.getCRLNumber() : null;
      this.crlIdentifier = new CRLIdentifierImpl(issuer, iaikCrl.getThisUpdate(), number, uri);
      // The encoding is captured now, so marshal hashes these exact bytes and does not go through
      // the URI.
      this.inputStream = new ByteArrayInputStream(iaikCrl.getEncoded());
    } catch (Exception e) {
      throw new IllegalArgumentException("Failed to read CRL: " + e.getMessage(), e);
    }
    // Only the digest method is fixed here; the value is computed when marshalling.
    this.digestAlgAndValue = new DigestAlgAndValueImpl(digestMethod);
  }

  /**
   * Creates a CRLRef from the given CRLIdentifier and DigestAlgAndValue.
   * 
   * @param crlIdentifier
   *          the CRLIdentifier or <code>null</code>.
   * @param digestAlgAndValue
   *          the DigestAlgAndValue; if it has no digest value, it is computed at marshal time
   *          from the CRL dereferenced through the identifier's URI.
   */
  public CRLRefImpl(CRLIdentifierImpl crlIdentifier, DigestAlgAndValueImpl digestAlgAndValue) {
    // crlIdentifier may be null. Marshalling then works only if digestAlgAndValue already holds a
    // value, because there is no URI to dereference.
    if (digestAlgAndValue == null) {
      throw new NullPointerException("Argument 'digestAlgAndValue' must not be null");
    }
    this.crlIdentifier = crlIdentifier;
    this.digestAlgAndValue = digestAlgAndValue;
  }

  /**
   * Creates a CRLRef with the given CRLIdentifier; the digest is computed at marshal time.
   * 
   * @param crlIdentifier
   *          the CRLIdentifier or <code>null</code>.
   * @param digestMethod
   *          the digest method.
   * @param inputStream
   *          the CRL bytes, or <code>null</code> to fetch them through the identifier's URI.
   */
  public CRLRefImpl(CRLIdentifierImpl crlIdentifier, DigestMethodImpl digestMethod, InputStream inputStream) {
    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be null");
    }
    this.crlIdentifier = crlIdentifier;
    this.digestAlgAndValue = new DigestAlgAndValueImpl(digestMethod);
    // A null stream means the CRL is fetched through the identifier's URI at marshal time.
    this.inputStream = inputStream;
  }

  /**
   * Constructs a CRLRef from a given XML Element in the DOM.
   * 
   * @param context
   *          the DOMCrytoContext.
   * @param element
   *          the CRLRef Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public CRLRefImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    // Only DigestAlgAndValue is mandatory; a CRLRef without a CRLIdentifier is accepted.
    if (digestAlgAndValue == null) {
      throw new MarshalException("The content of element '" + element + "' is not complete.");
    }
  }

  public DigestAlgAndValue getDigestAlgAndValue() {
    return digestAlgAndValue;
  }

  public CRLIdentifier getCRLIdentifier() {
    return crlIdentifier;
  }

  public String getLocalName() {
    return "CRLRef";
  }

  /**
   * The order DigestAlgAndValue, then the optional CRLIdentifier, decides the output element
   * order.
   */
  protected List getChildStructures() {
    List result = super.getChildStructures();
    result.add(digestAlgAndValue);
    if (crlIdentifier != null) {
      result.add(crlIdentifier);
    }
    return result;
  }

  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    // Unrecognised children go only to the superclass. A repeated child replaces the earlier one.
    super.putChildStructure(childStructure);
    if (childStructure instanceof CRLIdentifierImpl) {
      crlIdentifier = (CRLIdentifierImpl) childStructure;
    } else if (childStructure instanceof DigestAlgAndValueImpl) {
      digestAlgAndValue = (DigestAlgAndValueImpl) childStructure;
    }
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node crlRefElement = super.marshal(context, parent, nextSibling);
    // The digest is computed only when no value is present. It runs after the element and its
    // children have been created.
    if (digestAlgAndValue.getDigestValue() == null) {
      try {
        InputStream inStream = inputStream;
        if (inStream == null) {
          Data data = getDigestInputData(context);
          // Dereferencers may return node-set data; only raw octets can be hashed as CRL bytes.
          if (!(data instanceof OctetStreamData)) {
            throw new MarshalException("Failed to calculate CRL digest. Digest input must be octets.");
          }
          inStream = ((OctetStreamData) data).getOctetStream();
        }
        // The stream is read to compute the digest, so a stream passed in is consumed by the first
        // marshal that reaches this point.
        digestAlgAndValue.calculateAndAppendDigestValue(context, inStream);
      } catch (XMLSignatureException e) {
        throw new MarshalException("Failed to calculate CRL digest.", e);
      } catch (IOException e) {
        throw new MarshalException("Failed to calculate CRL digest.", e);
      }
    }
    return crlRefElement;
  }

  /**
   * Dereferences the CRL through the identifier's URI.
   */
  private Data getDigestInputData(XMLCryptoContext context) throws XMLSignatureException {
    // Without a CRL stream, the identifier's URI is the only source of the CRL bytes.
    if (crlIdentifier == null || crlIdentifier.getURI() == null) {
      throw new XMLSignatureException("No CRL given and no CRLIdentifier URI to dereference");
    }
    // Falls back to URIDereferencerImpl when the context has no dereferencer.
    URIDereferencer dereferencer = (context.getURIDereferencer() != null) ? context.getURIDereferencer() : new URIDereferencerImpl();
    try {
      // The identifier itself is the URIReference, so its URI and here node drive resolution.
      return dereferencer.dereference(crlIdentifier, context);
    } catch (URIReferenceException e) {
      throw new XMLSignatureException("Failed to dereference URI '" + crlIdentifier.getURI() + "'. ", e);
    }
  }

  /**
   * Checks the digest of the given CRL data (or of the CRL dereferenced through the identifier's
   * URI if data is null) against the stored digest value.
   */
  public boolean validate(XMLCryptoContext context, Data data) throws XMLSignatureException {
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    // With no data given, the CRL is fetched through the URI on every call; nothing is cached.
    if (data == null) {
      data = getDigestInputData(context);
    }
    if (!(data instanceof OctetStreamData)) {
      throw new XMLSignatureException("Failed to calculate CRL digest. Digest input must be octets.");
    }
    byte[] digestValue;
    try {
      digestValue = digestAlgAndValue.calculateDigestValue(((OctetStreamData) data).getOctetStream(), context);
    } catch (IOException ex) {
      throw new XMLSignatureException("Failed to calculate CRL digest.", ex);
    }
    // A missing stored digest value yields false, not an exception.
    return digestAlgAndValue.getDigestValue() != null && Arrays.equals(digestAlgAndValue.getDigestValue(), digestValue);
  }

  public String toString() {
    return "  CRLRef:\n" + crlIdentifier;
  }
}
