package iaik.xml.crypto.xades.form;

import static iaik.xml.crypto.xades.XAdESTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.ReferenceImpl;
import iaik.xml.crypto.dsig.SignatureMethodImpl;
import iaik.xml.crypto.dsig.SignedInfoImpl;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.dsig.keyinfo.X509DataImpl;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.OCSPRef;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.UnsignedDataObjectProperty;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.impl.dom.XAdESSignatureImpl;
import iaik.xml.crypto.xades.impl.dom.properties.ArchiveTimeStamp132Impl;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Extends a parsed XAdES-BES with each append* method and verifies the result by its form.
 * Every extended signature is written out and parsed again before it is verified.
 */
class ExtensionTest {

  private static final DigestMethodImpl SHA256 = new DigestMethodImpl(DigestMethod.SHA256);

  /** One second back, so a time stamp taken later lies strictly after it. */
  private static final Date SIGNING_TIME = new Date(System.currentTimeMillis() / 1000 * 1000 - 1000);

  /**
   * Set in revocationData before any test runs.
   */
  private static QualifyingPropertiesFactory f;

  /** A CRL and a good OCSP response for the signer, both issued by the test CA. */
  private static iaik.x509.X509CRL crl;

  /**
   * The DER encoding of the whole OCSP response.
   */
  private static byte[] ocsp;

  @TempDir
  Path dir;

  @BeforeAll
  static void revocationData() throws Exception {
    f = factory();
    X500Name ca = X500Name.getInstance(CA_CERT.getSubjectX500Principal().getEncoded());
    // Truncated to whole seconds, like SIGNING_TIME.
    Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
    ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").build(CA_KEYS.getPrivate());
    X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(ca, now);
    // nextUpdate one DAY ahead keeps the CRL current while the tests run.
    crlBuilder.setNextUpdate(new Date(now.getTime() + DAY));
    crlBuilder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.ONE));
    crl = new iaik.x509.X509CRL(crlBuilder.build(signer).getEncoded());
    // The ID names the signer's serial under the CA certificate, hashed with SHA-1. The response
    // reports GOOD for it.
    CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
        new JcaX509CertificateHolder(CA_CERT), SIGNER_CERT.getSerialNumber());
    BasicOCSPRespBuilder ocspBuilder = new BasicOCSPRespBuilder(new RespID(ca));
    ocspBuilder.addResponse(id, CertificateStatus.GOOD);
    // Signed with the CA key, with no certificate chain and producedAt set to now.
    ocsp = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, ocspBuilder.build(signer, null, now)).getEncoded();
  }

  /** One extension step on the parsed signature. */
  private interface Step {
    void extend(XAdESSignatureImpl signature, DOMExtensionContext context) throws Exception;
  }

  /** Applies the step to the signature in doc as parsed, writes doc out and parses it again. */
  private static Document extend(Document doc, Step step) throws Exception {
    // The signature and the extension context come from the same doc, so appended elements land in
    // doc itself, which is then reserialized.
    step.extend(signature(validateContext(doc)), extensionContext(doc));
    return parse(toXml(doc));
  }

  private static Document signed() throws Exception {
    return parse(toXml(sign(document(), SIGNING_TIME, null, null, null, null)));
  }

  private static Document withSignatureTimeStamp() throws Exception {
    return extend(signed(), (s, c) -> s.appendSignatureTimeStamp(f.newSignatureTimeStamp(null, "sts", null), c));
  }

  /**
   * XAdES-C: the CA certificate, the CRL and the OCSP response are referenced; certUri is the URI of
   * the CA certificate's CertID.
   */
  private static Document withValidationRefs(Document doc, String certUri) throws Exception {
    return extend(doc, (s, c) -> s.appendValidationRefs(f.newCompleteCertificateRefs(List.of(f.newCertID(certUri, CA_CERT, SHA256)), "ccr"),
        f.newCompleteRevocationRefs(List.of(f.newCRLRef(crl, SHA256, null)), List.of(f.newOCSPRef(ocsp, SHA256, null)), null, "crr"), null,
        null, c));
  }

  /** XAdES-X-L: the CA certificate (Id "ca-cert"), the CRL and the OCSP response are included. */
  private static Document withValidationValues() throws Exception {
    // Builds on XAdES-C with a SignatureTimeStamp. The CertID URI "#ca-cert" resolves to the
    // certificate encapsulated in this step, so no file is needed.
    return extend(withValidationRefs(withSignatureTimeStamp(), "#ca-cert"), (s, c) -> s.appendValidationValues(
        f.newCertificateValues(List.of(f.newEncapsulatedX509Certificate(CA_CERT, "ca-cert", null)), "cv"),
        f.newRevocationValues(List.of(f.newEncapsulatedCRLValue(crl, null, null)), List.of(f.newEncapsulatedOCSPValue(ocsp, null, null)),
            null, "rv"), null, null, c));
  }

  /**
   * Writes doc, the CA certificate, the CRL and the OCSP response into one directory, whose name
   * the document's base URI escapes, parses doc from its file and verifies it there.
   */
  private Document besideFiles(Document doc) throws Exception {
    // The space in the folder name has to be escaped in the base URI from which the verifier
    // resolves the files beside signed.xml.
    Path folder = Files.createDirectories(dir.resolve("with space"));
    Files.write(folder.resolve("ca.crt"), CA_CERT.getEncoded());
    Files.write(folder.resolve("ca.crl"), crl.getEncoded());
    Files.write(folder.resolve("signer.ocsp"), ocsp);
    File file = folder.resolve("signed.xml").toFile();
    Files.writeString(file.toPath(), toXml(doc));
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    // Parsing from the File gives the document its file URI as base. Namespace awareness is needed
    // for the NS lookups and for signature processing.
    return dbf.newDocumentBuilder().parse(file);
  }

  private static UnsignedProperties unsigned(Document doc) throws Exception {
    return signature(validateContext(doc)).getQualifyingProperties().getUnsignedProperties();
  }

  private static BES.Result assertVerified(BES form, Document doc) throws Exception {
    BES.Result r = verify(form, doc);
    assertEquals(Boolean.TRUE, r.verifedSucessfully(), Arrays.deepToString(r.getFailReasons()));
    return r;
  }

  @Test
  void signatureTimeStampMakesT() throws Exception {
    Document doc = withSignatureTimeStamp();
    assertVerified(new T(new BES.Result(), validator()), doc);
    SignatureTimeStamp sts = (SignatureTimeStamp) unsigned(doc).getUnsignedSignatureProperties().getSignatureTimeStamps().get(0);
    // The token time must lie strictly after SIGNING_TIME, which is why SIGNING_TIME is one second
    // back.
    assertTrue(sts.getTimeStampToken().getTime().after(SIGNING_TIME));
  }

  @Test
  void validationRefsMakeCWithTheDataBesideTheDocument() throws Exception {
    Document doc = withValidationRefs(withSignatureTimeStamp(), null);
    assertVerified(new C(new BES.Result(), validator()), besideFiles(doc));

    // a referenced certificate that cannot be found fails C
    Document written = besideFiles(doc);
    // written was parsed before the delete, so the in-memory document is intact and only the
    // lookup of ca.crt fails.
    Files.delete(dir.resolve("with space").resolve("ca.crt"));
    assertEquals(Boolean.FALSE, verify(new C(new BES.Result(), validator()), written).verifedSucessfully());

    // an OCSPRef without DigestAlgAndValue is written; C cannot match it to the response
    doc = extend(withSignatureTimeStamp(), (s, c) -> s.appendValidationRefs(f.newCompleteCertificateRefs(List.of(f.newCertID(null, CA_CERT, SHA256)), "ccr"),
        f.newCompleteRevocationRefs(List.of(f.newCRLRef(crl, SHA256, null)), List.of(f.newOCSPRef(ocsp, null, null)), null, "crr"), null, null, c));
    OCSPRef ocspRef = (OCSPRef) unsigned(doc).getUnsignedSignatureProperties().getCompleteRevocationRefs().getOCSPRefs().get(0);
    assertNull(ocspRef.getDigestAlgAndValue());
    BESTest.assertFailed(verify(new C(new BES.Result(), validator()), besideFiles(doc)), "Could not find an OCSPResponse");

    // the CRLRef's and OCSPRef's URI name an element of the signature whose text is no base64
    doc = extend(withSignatureTimeStamp(), (s, c) -> s.appendValidationRefs(f.newCompleteCertificateRefs(List.of(f.newCertID(null, CA_CERT, SHA256)), "ccr"),
        f.newCompleteRevocationRefs(List.of(f.newCRLRef(crl, SHA256, "#bad")), List.of(f.newOCSPRef(ocsp, SHA256, "#bad")), null, "crr"), null, null, c));
    // A ds:Object with Id "bad" whose text "x" is not base64. Both refs point at it.
    Element bad = (Element) signatureElement(doc).appendChild(doc.createElementNS(XMLSignature.XMLNS, "ds:Object"));
    bad.setAttribute("Id", "bad");
    bad.setTextContent("x");
    BES.Result r = verify(new C(new BES.Result(), validator()), besideFiles(doc));
    assertEquals(Boolean.FALSE, r.verifedSucessfully());
    // Exactly two entries with this message, one for the CRLRef and one for the OCSPRef.
    assertEquals(2, Arrays.stream(r.getTested()).map(t -> (Object[]) t).filter(t -> "Failed to dereference URI '#bad'. ".equals(t[1])).count());
  }

  @Test
  void refsTimeStampsMakeX() throws Exception {
    // Both X time stamps are appended in one step and one round of parsing.
    Document doc = extend(withValidationRefs(withSignatureTimeStamp(), null), (s, c) -> {
      s.appendValidationRefsTimeStamp(f.newSigAndRefsTimeStamp(null, "sarts", null), c);
      s.appendValidationRefsTimeStamp(f.newRefsOnlyTimeStamp(null, "rots", null), c);
    });
    assertVerified(new X(new BES.Result(), validator()), besideFiles(doc));
  }

  @Test
  void validationValuesMakeXLWithoutFiles() throws Exception {
    // Certificate and revocation values are embedded, so XL verifies without besideFiles.
    assertVerified(new XL(new BES.Result(), validator()), withValidationValues());
    // without CertificateValues and RevocationValues, XL reports what is missing
    BESTest.assertFailed(verify(new XL(new BES.Result(), validator()), withValidationRefs(withSignatureTimeStamp(), null)), "No CertificateValues");
  }

  private static Document archived() throws Exception {
    // Order: an ArchiveTimeStamp "ats", then TimeStampValidationData holding the TSA certificate
    // and pointing at "#ats", then an ArchiveTimeStamp132Impl stamp.
    return extend(withValidationValues(), (s, c) -> {
      s.appendArchiveTimeStamp(f.newArchiveTimeStamp(null, "ats", null), c);
      s.appendTimeStampValidationData(f.newTimeStampValidationData(List.of(f.newEncapsulatedX509Certificate(tsa().getCertificate(), null, null)),
          null, null, null, null, "#ats"), c);
      s.appendArchiveTimeStamp(new ArchiveTimeStamp132Impl(null, null, "ats132", null), c);
    });
  }

  @Test
  void archiveTimeStampsMakeA() throws Exception {
    assertVerified(new A(new BES.Result(), validator()), archived());

    // the archive time stamp of a signature without ds:KeyInfo leaves the KeyInfo out of its input
    Document doc = signed();
    Node keyInfo = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyInfo").item(0);
    keyInfo.getParentNode().removeChild(keyInfo);
    doc = extend(doc, (s, c) -> s.appendArchiveTimeStamp(f.newArchiveTimeStamp(null, "ats", null), c));
    XAdESTimeStamp ats = (XAdESTimeStamp) unsigned(doc).getUnsignedSignatureProperties().getArchiveTimeStamps().get(0);
    // Validates the single archive time stamp directly rather than through a form.
    assertTrue(ats.validate(validateContext(doc)));
  }

  @Test
  void counterSignatureIsValidatedByBES() throws Exception {
    Document doc = signed();
    // the counter signature refers to the ds:SignatureValue by its Id, which is not signed
    ((Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0)).setAttribute("Id", "sv");
    KeyPair keys = tsa.TimeStampAuthority.newKeyPair();
    // The countersigner gets its own key pair and a certificate from the test CA that allows
    // digitalSignature.
    iaik.x509.X509Certificate cert = certificate("CN=Countersigner,O=Test,C=AT", keys, CA_KEYS.getPrivate(), 3, false, KeyUsage.digitalSignature);
    // The singleton selector hands out the countersigner's private key for signing.
    doc = extend(doc, (s, c) -> s.appendCounterSignature(f.newCounterSignature(counterSignature("counter", cert), KeySelector.singletonKeySelector(keys.getPrivate())), c));
    // without a key selector of its own, a counter signature is signed with the extension context's
    doc = extend(doc, (s, c) -> s.appendCounterSignature(f.newCounterSignature(counterSignature("own", SIGNER_CERT)), c));
    BES.Result r = assertVerified(new BES(new BES.Result(), validator()), doc);
    // Both counter signatures must appear as VERIFIED entries holding the CounterSignature itself.
    assertEquals(2, Arrays.stream(r.getTested()).map(t -> (Object[]) t)
        .filter(t -> t[0] == BES.Result.VERIFIED && t[1] instanceof CounterSignature).count());
  }

  /** A counter signature over the ds:SignatureValue with Id "sv", with cert in its ds:KeyInfo. */
  private static XMLSignatureImpl counterSignature(String id, iaik.x509.X509Certificate cert) {
    // The ETSI Type URI marks the reference as the countersigned signature.
    return new XMLSignatureImpl(
        new SignedInfoImpl(new CanonicalizationMethodImpl(CanonicalizationMethod.INCLUSIVE), new SignatureMethodImpl(SignatureMethod.ECDSA_SHA256),
            List.of(new ReferenceImpl("#sv", SHA256, null, "http://uri.etsi.org/01903#CountersignedSignature", null)), null),
        new KeyInfoImpl(List.of(new X509DataImpl(List.of(cert))), null), null, id, null);
  }

  @Test
  void unsignedDataObjectPropertyIsReadBack() throws Exception {
    Document doc = signed();
    Element note = doc.createElementNS("urn:test", "note");
    note.setTextContent("checked");
    doc = extend(doc, (s, c) -> s.appendUnsignedDataObjectProperty(
        f.newUnsignedDataObjectProperty(List.of(new javax.xml.crypto.dom.DOMStructure(note))), c));
    UnsignedDataObjectProperty p = (UnsignedDataObjectProperty) unsigned(doc).getUnsignedDataObjectProperties().getUnsignedDataObjectProperties().get(0);
    Element read = (Element) ((javax.xml.crypto.dom.DOMStructure) p.getContent().get(0)).getNode();
    assertEquals("note", read.getLocalName());
    assertEquals("checked", read.getTextContent());
  }

  @Test
  void tWithoutSignatureTimeStampIsNotTrue() throws Exception {
    // A BES without a SignatureTimeStamp must fail the T form.
    BESTest.assertFailed(verify(new T(new BES.Result(), validator()), signed()), "No SignatureTimeStamp");
  }

  @Test
  void timeStampOverChangedInputFails() throws Exception {
    Document doc = withSignatureTimeStamp();
    // the SignatureTimeStamp covers the ds:SignatureValue element; an added attribute leaves the
    // signature itself valid
    ((Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0)).setAttribute("Id", "changed");
    BES.Result r = verify(new T(new BES.Result(), validator()), doc);
    assertEquals(Boolean.FALSE, r.verifedSucessfully());
    assertTrue(Arrays.stream(r.getFailReasons()).map(t -> (Object[]) t).anyMatch(t -> "SignatureTimeStamp verification failed".equals(t[1])));

    // the archive time stamps cover the RevocationValues; the report shows their tokens
    doc = archived();
    ((Element) doc.getElementsByTagNameNS(XADES_NS, "RevocationValues").item(0)).setAttribute("Note", "changed");
    r = verify(new A(new BES.Result(), validator()), doc);
    assertEquals(Boolean.FALSE, r.verifedSucessfully());
    // The reason string includes its surrounding spaces.
    assertTrue(Arrays.stream(r.getFailReasons()).map(t -> (Object[]) t).anyMatch(t -> " ArchiveTimeStamp invalid ".equals(t[1])));
    // an invalid stamp's time is not compared with the SigningTime
    assertFalse(Arrays.deepToString(r.getTested()).contains("ArchiveTimeStamp trusted time"));
    // The report root is "Failed" when the verdict is FALSE.
    assertEquals("Failed", r.getTestedReport().getDocumentElement().getLocalName());
  }
}
