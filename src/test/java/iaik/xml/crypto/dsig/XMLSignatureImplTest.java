/*
 * Checks in both directions that signatures made by this library and by the JDK's XMLDSig provider
 * verify with the other. Each test signs a freshly parsed document enveloped under its root
 * element with a new key pair. It then serializes the document to text and parses it again through
 * reparsedSignature, so validation sees only what signing wrote into the DOM. Finally it validates
 * the re-read ds:Signature element with the public half of the same key pair.
 */
package iaik.xml.crypto.dsig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Interoperability of XMLSignatureImpl with the JDK's XML signature implementation.
 */
public class XMLSignatureImplTest {

  /**
   * The sample puts a prefixed element and a comment node inside its text, so namespace handling
   * and comment handling both reach the digest; the signature appended to root is later removed
   * again by the enveloped transform.
   */
  private static final String DOC = "<root xmlns:a=\"urn:a\"><a:data>some <!-- c --> text</a:data></root>";

  private static Document parse(String xml) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed because the lookups here and in the signature code go by
    // namespace URI and local name, which a non-aware parser leaves unset.
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  /** Serializes and parses again, so only what was written to the DOM counts. */
  private static Element reparsedSignature(Document doc) throws Exception {
    StringWriter w = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
    Document d = parse(w.toString());
    // The first ds:Signature in document order is taken; each document here holds exactly one.
    return (Element) d.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
  }

  private static KeyPair keyPair(String alg) throws Exception {
    // No initialize call is made, so the provider's default key size for the algorithm is used.
    return KeyPairGenerator.getInstance(alg).generateKeyPair();
  }

  @Test
  public void signatureOfThisLibraryVerifiesWithTheJdk() throws Exception {
    KeyPair kp = keyPair("EC");
    Document doc = parse(DOC);
    Node content = doc.createElementNS("urn:a", "a:object");
    content.appendChild(doc.createTextNode("object content"));
    // Two references with different digests: the empty URI covers the whole document through the
    // enveloped transform and carries r1, while #obj points at the ds:Object made below and is
    // digested with SHA-512 after exclusive canonicalization.
    List refs = List.of(
        new ReferenceImpl("", new DigestMethodImpl(DigestMethod.SHA256), List.of(new TransformImpl(Transform.ENVELOPED)), null, "r1"),
        new ReferenceImpl("#obj", new DigestMethodImpl(DigestMethod.SHA512), List.of(new TransformImpl(CanonicalizationMethod.EXCLUSIVE)), null, null));
    SignedInfoImpl si = new SignedInfoImpl(new CanonicalizationMethodImpl(CanonicalizationMethod.INCLUSIVE),
        new SignatureMethodImpl(SignatureMethod.ECDSA_SHA256), refs, null);
    // The Id obj of this object is what the second reference's #obj resolves to, and the object
    // carries the a:object element built above.
    XMLObjectImpl object = new XMLObjectImpl(List.of(new DOMStructure(content)), "obj", null, null);
    XMLSignatureImpl signature = new XMLSignatureImpl(si, null, List.of(object), "sig", "sv");
    // The signature is appended as the last child of the document element, which is the node the
    // enveloped transform strips when digesting the empty URI.
    DOMSignContext signContext = new DOMSignContext(kp.getPrivate(), doc.getDocumentElement());
    signContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
    signature.sign(signContext);

    Element sigElement = reparsedSignature(doc);
    DOMValidateContext vc = new DOMValidateContext(kp.getPublic(), sigElement);
    // The JDK provider is requested by its name, so the library's own provider is never used on
    // this side even if it is installed.
    XMLSignature jdk = XMLSignatureFactory.getInstance("DOM", "XMLDSig").unmarshalXMLSignature(vc);
    assertTrue(jdk.validate(vc));
  }

  @Test
  public void jdkSignatureValidatesWithThisLibrary() throws Exception {
    KeyPair kp = keyPair("RSA");
    Document doc = parse(DOC);
    XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM", "XMLDSig");
    // The JDK reference chains the enveloped transform with exclusive canonicalization with
    // comments, so the comment in the sample text must be kept by this library when it recomputes
    // the digest.
    Reference ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null),
        List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
            f.newTransform(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS, (TransformParameterSpec) null)), null, null);
    SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
        f.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
    f.newXMLSignature(si, null).sign(new DOMSignContext(kp.getPrivate(), doc.getDocumentElement()));

    Element sigElement = reparsedSignature(doc);
    DOMValidateContext vc = new DOMValidateContext(kp.getPublic(), sigElement);
    // The library's XMLSignatureImpl unmarshals the re-read element straight from the validate
    // context and verifies the JDK-made RSA signature.
    assertTrue(new XMLSignatureImpl(vc, sigElement).validate(vc));
  }
}
