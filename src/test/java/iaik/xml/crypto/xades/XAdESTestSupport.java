/*
 * Builds the fixtures that the XAdES tests share, all reached through static methods. An EC test
 * CA and a signer certificate are made once in the static initializer, while the local time-stamp
 * authority and the factory are created lazily. The factory is created only after the library's
 * provider has been installed at the first position. sign assembles the signed properties around
 * two references and signs enveloped under the document element, using a context whose time-stamp
 * processor talks HTTP to the local TSA. The verify path unmarshals ds:Signature through a
 * validate context based on a temporary directory and hands it to a BES form.
 */
package iaik.xml.crypto.xades;

import iaik.xml.crypto.XMLCryptoProvider;
import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.ReferenceImpl;
import iaik.xml.crypto.dsig.SignatureMethodImpl;
import iaik.xml.crypto.dsig.SignedInfoImpl;
import iaik.xml.crypto.dsig.TransformImpl;
import iaik.xml.crypto.dsig.XMLObjectImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.dsig.keyinfo.X509DataImpl;
import iaik.xml.crypto.pki.xades.XAdESCertificatePathValidator;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.form.BES;
import iaik.xml.crypto.xades.impl.HTTPTSPTimeStampProcessor;
import iaik.xml.crypto.xades.impl.dom.XAdESSignatureImpl;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Shared fixture of the XAdES tests: a test CA and signer, a local TSA, and signing, parsing and
 * verifying through the public API as a caller does it.
 */
public final class XAdESTestSupport {

  /**
   * These Ids must match across the structure: the QualifyingProperties target #sig names the
   * signature, and the second reference #sp names the signed properties.
   */
  public static final String SIGNATURE_ID = "sig", DOCUMENT_REFERENCE_ID = "ref-doc", SIGNED_PROPERTIES_ID = "sp";

  public static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";

  /**
   * Milliseconds per day, 24 × 3600 × 1000 = 86,400,000; the 24L keeps the product in long
   * arithmetic.
   */
  public static final long DAY = 24L * 3600 * 1000;

  public static final KeyPair CA_KEYS, SIGNER_KEYS;

  public static final iaik.x509.X509Certificate CA_CERT, SIGNER_CERT;

  private static tsa.TimeStampAuthority tsa_;

  private static QualifyingPropertiesFactory factory_;

  static {
    try {
      // Both pairs serve SHA256withECDSA and ECDSA_SHA256 below, so newKeyPair has to yield EC
      // keys.
      CA_KEYS = tsa.TimeStampAuthority.newKeyPair();
      SIGNER_KEYS = tsa.TimeStampAuthority.newKeyPair();
      // The CA signs its own certificate with serial 1; the signer gets serial 2 and signing bits
      // only.
      CA_CERT = certificate("CN=Test CA", CA_KEYS, CA_KEYS.getPrivate(), 1, true, KeyUsage.keyCertSign | KeyUsage.cRLSign);
      SIGNER_CERT = certificate("CN=Signer,O=Test,C=AT", SIGNER_KEYS, CA_KEYS.getPrivate(), 2, false,
          KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
    } catch (Exception e) {
      // A failure here makes class initialization fail, and later uses of the class then fail with
      // NoClassDefFoundError.
      throw new ExceptionInInitializerError(e);
    }
  }

  private XAdESTestSupport() {
  }

  /** A certificate with the one-RDN issuer name CN=Test CA, signed with issuerKey (the CA itself when that is its own key). */
  public static iaik.x509.X509Certificate certificate(String subject, KeyPair keys, PrivateKey issuerKey, long serial, boolean ca,
      int keyUsage) throws Exception {
    // Validity runs from ten days before to 365 days after creation, so signing times near now
    // fall inside it.
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Principal("CN=Test CA"), BigInteger.valueOf(serial),
        new Date(now - 10 * DAY), new Date(now + 365 * DAY), new X500Principal(subject), keys.getPublic());
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
    // The Bouncy Castle certificate is re-read from its DER encoding as the iaik.x509 type the
    // public fields declare.
    return new iaik.x509.X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)).getEncoded());
  }

  private static File baseDir_;

  /**
   * Synchronized and lazy, so concurrent callers share one temporary directory.
   */
  private static synchronized File baseDir() {
    if (baseDir_ == null) {
      try {
        baseDir_ = Files.createTempDirectory("xades").toFile();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      baseDir_.deleteOnExit();
    }
    return baseDir_;
  }

  /** One shared TSA, started on first use. */
  public static synchronized tsa.TimeStampAuthority tsa() {
    if (tsa_ == null) {
      try {
        tsa_ = new tsa.TimeStampAuthority();
      } catch (Exception e) {
        // A failed start leaves tsa_ null, so the next call tries again.
        throw new IllegalStateException(e);
      }
    }
    return tsa_;
  }

  /** Installs the library's provider once and returns the DOM factory. */
  public static synchronized QualifyingPropertiesFactory factory() {
    if (factory_ == null) {
      // Position 1 puts the library's provider ahead of every installed provider before the DOM
      // factory is looked up; factory_ ensures this runs only once.
      Security.insertProviderAt(new XMLCryptoProvider(), 1);
      factory_ = QualifyingPropertiesFactory.getInstance("DOM");
    }
    return factory_;
  }

  /** A small document to sign. */
  public static Document document() {
    return parse("<doc xmlns=\"urn:test\"><item>hello</item><item>world</item></doc>");
  }

  /**
   * Signs doc enveloped as XAdES-BES (EPES with a policy); all arguments but doc may be null,
   * signingTime null means now. Returns doc.
   */
  public static Document sign(Document doc, Date signingTime, SignaturePolicyIdentifier policy, SignatureProductionPlace place, SignerRole role,
      SignedDataObjectProperties dataObjectProperties) throws Exception {
    // Uses the signer certificate as the only X509Data entry and adds no further CertIDs.
    return sign(doc, signingTime, policy, place, role, dataObjectProperties, List.of(SIGNER_CERT));
  }

  /**
   * As above, with the given certificates and CRLs in ds:KeyInfo/ds:X509Data, and CertIDs for the
   * signer and the further certificates in SigningCertificate.
   */
  public static Document sign(Document doc, Date signingTime, SignaturePolicyIdentifier policy, SignatureProductionPlace place, SignerRole role,
      SignedDataObjectProperties dataObjectProperties, List x509Data, iaik.x509.X509Certificate... furtherCertificates) throws Exception {
    QualifyingPropertiesFactory f = factory();
    DigestMethodImpl sha = new DigestMethodImpl(DigestMethod.SHA256);
    // The signer's CertID comes first, then one per further certificate in argument order, all
    // digested with SHA-256; the copy into ArrayList is needed because List.of is immutable.
    List<CertID> certIDs = new ArrayList<>(List.of(f.newCertID(null, SIGNER_CERT, sha)));
    for (iaik.x509.X509Certificate c : furtherCertificates) {
      certIDs.add(f.newCertID(null, c, sha));
    }
    SigningCertificate sc = f.newSigningCertificate(certIDs);
    // A null signingTime is replaced by the time of this call.
    SignedSignatureProperties ssp = f.newSignedSignatureProperties(f.newSigningTime(signingTime == null ? new Date() : signingTime), sc,
        policy, place, role, null);
    SignedProperties sp = f.newSignedProperties(ssp, dataObjectProperties, SIGNED_PROPERTIES_ID);
    // No unsigned properties yet; they are added later through the extension context.
    QualifyingProperties qp = f.newQualifyingProperties(sp, null, "#" + SIGNATURE_ID);
    // The empty URI digests the whole document minus the signature through the enveloped
    // transform, and #sp digests the signed properties typed with SignedProperties.REFERENCE_TYPE.
    List refs = List.of(new ReferenceImpl("", sha, List.of(new TransformImpl(Transform.ENVELOPED)), null, DOCUMENT_REFERENCE_ID),
        new ReferenceImpl("#" + SIGNED_PROPERTIES_ID, sha, List.of(), SignedProperties.REFERENCE_TYPE, null));
    SignedInfoImpl si = new SignedInfoImpl(new CanonicalizationMethodImpl(CanonicalizationMethod.INCLUSIVE),
        new SignatureMethodImpl(SignatureMethod.ECDSA_SHA256), refs, null);
    // The QualifyingProperties are the sole content of an Id-less ds:Object, and KeyInfo holds one
    // X509Data with the given entries.
    XAdESSignatureImpl sig = new XAdESSignatureImpl(si, new KeyInfoImpl(List.of(new X509DataImpl(x509Data)), null),
        List.of(new XMLObjectImpl(List.of(qp), null, null, null)), SIGNATURE_ID, null);
    // The signature becomes the last child of the document element.
    sig.sign(signContext(doc.getDocumentElement()));
    return doc;
  }

  public static DOMSignContext signContext(Node parent) {
    DOMSignContext sc = new DOMSignContext(SIGNER_KEYS.getPrivate(), parent);
    // Fixed prefixes for ds, XAdES 1.3.2 and 1.4.1, so marshalled output uses these names.
    sc.putNamespacePrefix(XMLSignature.XMLNS, "ds");
    sc.putNamespacePrefix(XADES_NS, "xades");
    sc.putNamespacePrefix("http://uri.etsi.org/01903/v1.4.1#", "xades141");
    try {
      // A processor set as this context property is found by XAdESTimeStampImpl before any System
      // property, so time stamps created during signing or extension go to the local TSA.
      sc.setProperty(TimeStampProcessor.PROPERTY, new HTTPTSPTimeStampProcessor(tsa().getHttpUrl()));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    return sc;
  }

  public static String toXml(Document doc) {
    StringWriter w = new StringWriter();
    try {
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    return w.toString();
  }

  public static Document parse(String xml) {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    try {
      // Encoding and parsing both use UTF-8, so non-ASCII text survives the round trip.
      return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The ds:Signature element of doc. */
  public static Element signatureElement(Document doc) {
    return (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
  }

  /** A validate context with a file base URI: BES looks for issuer certificates next to it. */
  public static DOMValidateContext validateContext(Document doc) {
    DOMValidateContext ctx = new DOMValidateContext(new KeySelectorImpl(), signatureElement(doc));
    // File.toURI ends an existing directory's URI with a slash, so relative references resolve
    // inside the directory.
    ctx.setBaseURI(baseDir().toURI().toString());
    return ctx;
  }

  /** Unmarshals the signature as the registry does. */
  public static XAdESSignatureImpl signature(DOMValidateContext ctx) throws Exception {
    return new XAdESSignatureImpl(ctx, ctx.getNode());
  }

  /** A path validator trusting the test CA and the TSA's certificate. */
  public static XAdESCertificatePathValidator validator() {
    // The TSA's certificate is trusted besides the CA, so certificates of time-stamp tokens issued
    // by the local TSA can be validated too.
    return new XAdESCertificatePathValidator(CA_CERT, tsa().getCertificate());
  }

  /** A context for the append* methods on the signature in doc, with the TSA's processor. */
  public static DOMExtensionContext extensionContext(Document doc) {
    // The context is rooted at the signature's parent, which after sign is the document element.
    return new DOMExtensionContext(signContext(signatureElement(doc).getParentNode()));
  }

  /** Unmarshals the signature in doc and validates it with the form. */
  public static BES.Result verify(BES form, Document doc) throws Exception {
    DOMValidateContext ctx = validateContext(doc);
    // Each call unmarshals afresh from the DOM, so changes made to doc since signing are seen.
    return form.validate(signature(ctx), ctx);
  }
}
