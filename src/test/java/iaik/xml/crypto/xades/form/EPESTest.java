/*
 * Builds XAdES-EPES signatures with an explicit or an implied signature policy, reads the policy
 * back from the parsed signature and runs the EPES form on it. The explicit case writes the policy
 * into a temporary file named by its SPURI. After that file is rewritten, verification fails, so
 * the check depends on the file's contents at verification time. The verdict helpers come from
 * BESTest, and a signature without any policy identifier is expected to fail.
 */
package iaik.xml.crypto.xades.form;

import static iaik.xml.crypto.xades.XAdESTestSupport.*;
import static iaik.xml.crypto.xades.form.BESTest.assertFailed;
import static iaik.xml.crypto.xades.form.BESTest.assertVerified;
import static org.junit.jupiter.api.Assertions.*;

import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.TransformImpl;
import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.SPURI;
import iaik.xml.crypto.xades.SPUserNotice;
import iaik.xml.crypto.xades.SigPolicyQualifier;
import iaik.xml.crypto.xades.SignaturePolicyId;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Transform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * Signs, parses and verifies XAdES-EPES signatures through the public API.
 */
class EPESTest {

  /**
   * The OID in URN form; the identifier read back from the signature must equal this string.
   */
  static final String POLICY_OID = "urn:oid:1.2.3.4.5.6";

  /**
   * Same checks as BESTest.verifyBES, but with the EPES form.
   */
  static BES.Result verifyEPES(Document doc) throws Exception {
    BES.Result r = verify(new EPES(new BES.Result(), validator()), doc);
    assertNotNull(r.getTestedReport().getDocumentElement());
    assertNotNull(r.getFailReasonsDocument().getDocumentElement());
    return r;
  }

  @Test
  void explicitPolicy(@TempDir Path dir) throws Exception {
    QualifyingPropertiesFactory f = factory();
    // the policy is published in base64; its hash is taken over the text that the transform decodes
    byte[] policyText = "Signatures under this policy are for testing only.".getBytes(StandardCharsets.UTF_8);
    byte[] published = Base64.getEncoder().encode(policyText);
    // The base64 text goes into a temporary file, and that file's URI becomes the SPURI qualifier.
    Path policyFile = Files.write(dir.resolve("policy.txt"), published);
    String spuri = policyFile.toUri().toString();
    // The hash input is the published bytes after a BASE64 transform, digested with SHA-256. Two
    // qualifiers follow: the SPURI, and a user notice with notice numbers 1 and 2.
    SignaturePolicyId id = f.newSignaturePolicyId(f.newObjectIdentifier(POLICY_OID, Identifier.Qualifier.OID_AS_URN, "test policy", null),
        List.of(new TransformImpl(Transform.BASE64)), new DigestMethodImpl(DigestMethod.SHA256), new OctetStreamData(new ByteArrayInputStream(published)),
        List.of(f.newSigPolicyQualifier(List.of(f.newSPURI(spuri))),
            f.newSigPolicyQualifier(List.of(f.newSPUserNotice("For tests.", f.newNoticeRef("Test", List.of(1, 2)))))));
    Document doc = parse(toXml(sign(document(), null, f.newSignaturePolicyIdentifier(id), null, null, null)));

    SignaturePolicyIdentifier spi = signature(validateContext(doc)).getQualifyingProperties().getSignedProperties()
        .getSignedSignatureProperties().getSignaturePolicyIdentifier();
    assertFalse(spi.isImplied());
    SignaturePolicyId id2 = spi.getSignaturePolicyId();
    assertEquals(POLICY_OID, id2.getSigPolicyId().getIdentifier().getURI());
    // The stored hash equals SHA-256 of the decoded text, not of the base64 bytes, so the
    // transform runs before the digest.
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(policyText), id2.getSigPolicyHash().getDigestValue());
    List qualifiers = id2.getSignaturePolicyQualifiers();
    assertEquals(spuri, ((SPURI) ((SigPolicyQualifier) qualifiers.get(0)).getContent().get(0)).getURI());
    SPUserNotice notice = (SPUserNotice) ((SigPolicyQualifier) qualifiers.get(1)).getContent().get(0);
    assertEquals("For tests.", notice.getExplicitText());
    assertEquals(List.of(1, 2), notice.getNoticeRef().getNoticeNumbers());
    assertVerified(verifyEPES(doc));

    // the policy document changed after signing: its hash no longer matches
    Files.write(policyFile, Base64.getEncoder().encode("Anything goes.".getBytes(StandardCharsets.UTF_8)));
    // Only the file changed, so the failure comes from hashing the policy again from its SPURI.
    assertFailed(verifyEPES(doc), "SignaturePolicy verification failed");
  }

  @Test
  void impliedPolicy() throws Exception {
    // Without arguments the factory builds an implied policy identifier, which isImplied reports
    // after parsing.
    Document doc = parse(toXml(sign(document(), null, factory().newSignaturePolicyIdentifier(), null, null, null)));
    assertTrue(signature(validateContext(doc)).getQualifyingProperties().getSignedProperties().getSignedSignatureProperties()
        .getSignaturePolicyIdentifier().isImplied());
    assertVerified(verifyEPES(doc));
  }

  @Test
  void signatureWithoutPolicyFails() throws Exception {
    // A plain BES signature lacks the policy identifier that EPES requires.
    assertFailed(verifyEPES(parse(toXml(sign(document(), null, null, null, null, null)))), "No SignaturePolicyIdentifier");
  }
}
