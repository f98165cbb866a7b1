/*
 * Signs a small document with the shared support helpers, writes it out and parses it again,
 * sometimes edits nodes afterwards, then runs the BES form and checks its verdict and reasons.
 * Each case follows the same path: the signed, reparsed document goes through the core
 * XMLSignature validation or the BES form, and the result is checked by helpers that match reason
 * text. The four static helpers are reused by EPESTest and ExtensionTest, so their matching rules
 * hold there too. Dates are taken from the clock, so SigningTime is set in the past unless a
 * future time is under test.
 */
package iaik.xml.crypto.xades.form;

import static iaik.xml.crypto.xades.XAdESTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.ReferenceImpl;
import iaik.xml.crypto.dsig.SignatureMethodImpl;
import iaik.xml.crypto.dsig.SignedInfoImpl;
import iaik.xml.crypto.dsig.TransformImpl;
import iaik.xml.crypto.dsig.XMLObjectImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.dsig.keyinfo.X509DataImpl;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.ClaimedRole;
import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.impl.dom.XAdESSignatureImpl;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Signs, parses and verifies XAdES-BES signatures through the public API.
 */
class BESTest {

  /**
   * Besides the verdict, both report documents must have a root element, so a result that cannot
   * be rendered fails here even if verification passed.
   */
  static BES.Result verifyBES(Document doc) throws Exception {
    BES.Result r = verify(new BES(new BES.Result(), validator()), doc);
    assertNotNull(r.getTestedReport().getDocumentElement());
    assertNotNull(r.getFailReasonsDocument().getDocumentElement());
    return r;
  }

  /**
   * The context is built from the signature element alone and takes no base URI from the document.
   * Validation then goes straight to validate, not through the shared verify helper.
   */
  static BES.Result verifyBESWithoutBaseURI(Document doc) throws Exception {
    DOMValidateContext ctx = new DOMValidateContext(new KeySelectorImpl(), signatureElement(doc));
    return new BES(new BES.Result(), validator()).validate(signature(ctx), ctx);
  }

  static void assertVerified(BES.Result r) throws Exception {
    // The fail reasons are the assertion message, so a wrong verdict shows why; the tested
    // report's root must also be named "Verified".
    assertEquals(Boolean.TRUE, r.verifedSucessfully(), Arrays.deepToString(r.getFailReasons()));
    assertEquals("Verified", r.getTestedReport().getDocumentElement().getLocalName());
  }

  static void assertFailed(BES.Result r, String reason) throws Exception {
    assertEquals(Boolean.FALSE, r.verifedSucessfully());
    // The reason only has to appear somewhere in deepToString of the fail reasons, so a fragment
    // such as "is in the future" matches as well as a full reason constant.
    assertTrue(Arrays.deepToString(r.getFailReasons()).contains(reason), Arrays.deepToString(r.getFailReasons()));
  }

  @Test
  void signParseVerifyBES() throws Exception {
    // One second back, so the SigningTime already lies in the past when the BES form checks it.
    Date signingTime = new Date(System.currentTimeMillis() - 1000);
    // The signed document is written out and parsed again, so validation sees only what was
    // serialized.
    Document doc = parse(toXml(sign(document(), signingTime, null, null, null, null)));

    DOMValidateContext ctx = validateContext(doc);
    XAdESSignatureImpl sig = signature(ctx);
    // Core validation through the public XMLSignature API comes first; the BES form runs on the
    // same document at the end.
    assertTrue(sig.validate(ctx));
    // The second reference, index 1, must carry the SignedProperties reference type.
    assertEquals(SignedProperties.REFERENCE_TYPE, sig.getSignedInfo().getReferences().get(1).getType());
    SignedSignatureProperties ssp = sig.getQualifyingProperties().getSignedProperties().getSignedSignatureProperties();
    // Equality with the Date passed in requires the written SigningTime to keep its milliseconds.
    assertEquals(signingTime, ssp.getSigningTime().getDate());
    CertID certID = (CertID) ssp.getSigningCertificate().getCertIDs().get(0);
    assertEquals(SIGNER_CERT.getSerialNumber(), certID.getIssuerSerial().getSerialNumber());

    assertVerified(verifyBES(doc));
  }

  @Test
  void signWithAllSignedProperties() throws Exception {
    QualifyingPropertiesFactory f = factory();
    Document doc = document();
    // One data object format and one ProofOfOrigin commitment point at the document reference, an
    // all-data-objects stamp has Id "adots", and an individual stamp with an Include of that
    // reference has Id "idots".
    SignedDataObjectProperties dop = f.newSignedDataObjectProperties(
        List.of(f.newDataObjectFormat("the document", null, "text/xml", null, "#" + DOCUMENT_REFERENCE_ID)),
        List.of(f.newCommitmentTypeIndication(f.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfOrigin", null, null, null),
            List.of("#" + DOCUMENT_REFERENCE_ID), null)),
        List.of(f.newAllDataObjectsTimeStamp(null, "adots", null)),
        List.of(f.newIndividualDataObjectsTimeStamp(List.of(f.newInclude("#" + DOCUMENT_REFERENCE_ID, true)), null, "idots", null)), null);
    // the stamps are taken while signing and must precede SigningTime; verify once it has passed
    Date signingTime = new Date(System.currentTimeMillis() + 1500);
    // Adds a production place and a signer role whose one claimed role is the text node "Tester".
    sign(doc, signingTime, null, f.newSignatureProductionPlace("Graz", "Styria", "8010", "AT"),
        f.newSignerRole(List.of(f.newClaimedRole(List.of(new DOMStructure(doc.createTextNode("Tester"))))), null), dop);
    doc = parse(toXml(doc));
    // Waits until 10 ms past the SigningTime. For example, if signing took 400 ms, 1500 - 400 + 10
    // = 1110 ms; max(0, ...) keeps the wait at zero if signing took longer.
    Thread.sleep(Math.max(0, signingTime.getTime() - System.currentTimeMillis() + 10));

    XAdESSignatureImpl sig = signature(validateContext(doc));
    SignedProperties sp = sig.getQualifyingProperties().getSignedProperties();
    SignatureProductionPlace place = sp.getSignedSignatureProperties().getSignatureProductionPlace();
    assertEquals(List.of("Graz", "Styria", "8010", "AT"),
        List.of(place.getCity(), place.getStateOrProvince(), place.getPostalCode(), place.getCountryName()));
    ClaimedRole role = (ClaimedRole) sp.getSignedSignatureProperties().getSignerRole().getClaimedRoles().get(0);
    assertEquals("Tester", ((DOMStructure) role.getContent().get(0)).getNode().getTextContent());
    SignedDataObjectProperties dop2 = sp.getSignedDataObjectProperties();
    DataObjectFormat dof = (DataObjectFormat) dop2.getDataObjectFormats().get(0);
    assertEquals("text/xml", dof.getMIMEType());
    assertEquals("#" + DOCUMENT_REFERENCE_ID, dof.getObjectReference().getURI());
    CommitmentTypeIndication cti = (CommitmentTypeIndication) dop2.getCommitmentTypeIndications().get(0);
    assertEquals("http://uri.etsi.org/01903/v1.2.2#ProofOfOrigin", cti.getCommitmentTypeId().getIdentifier().getURI());
    assertEquals("adots", ((XAdESTimeStamp) dop2.getAllDataObjectsTimeStamps().get(0)).getId());
    assertEquals("idots", ((XAdESTimeStamp) dop2.getIndividualDataObjectsTimeStamps().get(0)).getId());

    assertVerified(verifyBES(doc));
  }

  @Test
  void reportsChangedDocumentAndFutureSigningTime() throws Exception {
    // Changing the first child's text after signing breaks the digest of the whole-document
    // reference.
    Document doc = parse(toXml(sign(document(), null, null, null, null, null)));
    Node item = doc.getDocumentElement().getFirstChild();
    item.setTextContent("changed");
    assertFailed(verifyBES(doc), BES.Result.dsig_core_validation_failed);

    // A SigningTime one day ahead must be reported as lying in the future.
    doc = parse(toXml(sign(document(), new Date(System.currentTimeMillis() + DAY), null, null, null, null)));
    assertFailed(verifyBES(doc), "is in the future");
  }

  @Test
  void reportsSignedPropertiesNodeLeftOutOfTheReference() throws Exception {
    // the bare-name reference to the SignedProperties leaves comments out
    Document doc = parse(toXml(sign(document(), null, null, null, null, null)));
    Node ssp = doc.getElementsByTagNameNS(XADES_NS, "SignedSignatureProperties").item(0);
    ssp.insertBefore(doc.createComment("not signed"), ssp.getFirstChild());
    // The failure reason has to name the SignedProperties.
    assertFailed(verifyBES(doc), "of the SignedProperties");
  }

  @Test
  void reportsSignerRevokedOrNotYetValidAtSigningTime() throws Exception {
    Date now = new Date();
    // A CRL from the CA, issued now, lists the signer's serial as revoked a day earlier with
    // reason keyCompromise.
    X509v2CRLBuilder crl = new X509v2CRLBuilder(X500Name.getInstance(CA_CERT.getSubjectX500Principal().getEncoded()), now);
    crl.addCRLEntry(SIGNER_CERT.getSerialNumber(), new Date(now.getTime() - DAY), CRLReason.keyCompromise);
    iaik.x509.X509CRL revocation = new iaik.x509.X509CRL(crl.build(new JcaContentSignerBuilder("SHA256withECDSA").build(CA_KEYS.getPrivate())).getEncoded());
    // The SigningTime, one second back, lies after the revocation; the CRL is passed to sign
    // together with the signer certificate.
    Document doc = parse(toXml(sign(document(), new Date(now.getTime() - 1000), null, null, null, null, List.of(SIGNER_CERT, revocation))));
    assertFailed(verifyBES(doc), "PKI verification at");

    // A SigningTime twenty days back must also fail the PKI check at that time.
    doc = parse(toXml(sign(document(), new Date(now.getTime() - 20 * DAY), null, null, null, null)));
    assertFailed(verifyBES(doc), "PKI verification at");
  }

  @Test
  void keyInfoHookDecidesOnNodesTheReferenceLeavesOut() throws Exception {
    // without SigningCertificate, ds:KeyInfo carries the signing certificate and is referenced by
    // bare name, which leaves out the comment added after signing
    QualifyingPropertiesFactory f = factory();
    // Built by hand without SigningCertificate. It has three references: the enveloped document,
    // the SignedProperties with its type, and the ds:KeyInfo by its Id "ki".
    DigestMethodImpl sha = new DigestMethodImpl(DigestMethod.SHA256);
    Document doc = document();
    SignedProperties sp = f.newSignedProperties(f.newSignedSignatureProperties(f.newSigningTime(new Date(System.currentTimeMillis() - 1000)),
        null, null, null, null, null), null, SIGNED_PROPERTIES_ID);
    List refs = List.of(new ReferenceImpl("", sha, List.of(new TransformImpl(Transform.ENVELOPED)), null, null),
        new ReferenceImpl("#" + SIGNED_PROPERTIES_ID, sha, List.of(), SignedProperties.REFERENCE_TYPE, null), new ReferenceImpl("#ki", sha, List.of(), null, null));
    new XAdESSignatureImpl(new SignedInfoImpl(new CanonicalizationMethodImpl(CanonicalizationMethod.INCLUSIVE), new SignatureMethodImpl(SignatureMethod.ECDSA_SHA256), refs, null),
        new KeyInfoImpl(List.of(new X509DataImpl(List.of(SIGNER_CERT))), "ki"),
        List.of(new XMLObjectImpl(List.of(f.newQualifyingProperties(sp, null, "#" + SIGNATURE_ID)), null, null, null)), SIGNATURE_ID, null)
        .sign(signContext(doc.getDocumentElement()));
    doc = parse(toXml(doc));
    Node keyInfo = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyInfo").item(0);
    // The comment is added after signing, inside the referenced KeyInfo.
    keyInfo.appendChild(doc.createComment("not signed"));
    assertFailed(verifyBES(doc), "of the KeyInfo");

    // The subclass lets only comment nodes be skipped in the KeyInfo, so the same document that
    // failed above now verifies.
    BES allowsComments = new BES(new BES.Result(), validator()) {
      protected boolean allowSkipKeyInfo(Node node) {
        return node.getNodeType() == Node.COMMENT_NODE;
      }
    };
    assertVerified(verify(allowsComments, doc));
  }

  @Test
  void keyInfoWithoutX509DataGivesAVerdict() throws Exception {
    Document doc = parse(toXml(sign(document(), new Date(System.currentTimeMillis() - 1000), null, null, null, null)));
    Node x509Data = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Data").item(0);
    Node keyName = doc.createElementNS(XMLSignature.XMLNS, "ds:KeyName");
    keyName.setTextContent("signer");
    // The X509Data is replaced by a KeyName, so ds:KeyInfo no longer carries a certificate.
    x509Data.getParentNode().replaceChild(keyName, x509Data);
    // the library's key selector finds no key, so core validation cannot proceed
    assertFailed(verifyBES(doc), " cannot proceed checking ");

    // the caller's key selector has the key; SigningCertificate names a certificate that ds:KeyInfo lacks
    DOMValidateContext ctx = validateContext(doc);
    // The singleton selector hands over the signer's public key directly, so core validation can
    // run.
    ctx.setKeySelector(KeySelector.singletonKeySelector(SIGNER_KEYS.getPublic()));
    BES.Result r = new BES(new BES.Result(), validator()).validate(signature(ctx), ctx);
    // A tested entry closing with the core validation constant shows that the step was reached.
    assertTrue(Arrays.deepToString(r.getTested()).contains(BES.Result.dsig_core_validation + "]"), Arrays.deepToString(r.getTested()));
    assertFailed(r, "Could not find a certificate for");
  }

  @Test
  void issuerLookupsWithoutBaseURIOrIssuerFilesGiveAVerdict() throws Exception {
    // the signer's issuer CN=Test CA has one RDN, so its CN ends at the end of the name
    Document doc = parse(toXml(sign(document(), new Date(System.currentTimeMillis() - 1000), null, null, null, null)));
    assertVerified(verifyBES(doc));
    // The same signature must verify whether or not the context has a base URI.
    assertVerified(verifyBESWithoutBaseURI(doc));

    // SigningCertificate names the CA certificate, which is not in ds:KeyInfo; the document has no
    // base URI, then one that names a directory that does not exist
    doc = parse(toXml(sign(document(), new Date(System.currentTimeMillis() - 1000), null, null, null, null, List.of(SIGNER_CERT), CA_CERT)));
    // First no document URI, then one naming a missing directory; each must give an incomplete
    // verdict that names the issuer "CN=Test CA".
    for (String documentURI : new String[] { null, "file:/nonexistent/dir/" }) {
      doc.setDocumentURI(documentURI);
      BES.Result r = verifyBESWithoutBaseURI(doc);
      assertTrue(Arrays.deepToString(r.getTested()).contains("Incomplete, Could not find a certificate for, Issuer \", CN=Test CA,"),
          Arrays.deepToString(r.getTested()));
    }
  }
}
