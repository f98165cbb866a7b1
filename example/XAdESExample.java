/*
 * Signs a small order document with an enveloped XML signature that carries XAdES signed
 * properties (signing time and signing certificate), then extends it with a signature time stamp
 * fetched over HTTP from a local time-stamp authority. The signed document is written to text,
 * parsed again, rebuilt into a signature object from the new DOM, and validated as form T against
 * the signer and TSA certificates. The order matters: the provider is installed before any lookup,
 * signing comes before the time stamp, and the authority is stopped in the finally block.
 */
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
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.form.BES;
import iaik.xml.crypto.xades.form.T;
import iaik.xml.crypto.xades.impl.HTTPTSPTimeStampProcessor;
import iaik.xml.crypto.xades.impl.dom.XAdESSignatureImpl;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.Security;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tsa.TimeStampAuthority;

/**
 * Signs a small document as XAdES-BES, extends it to XAdES-T with a time stamp from the TSA
 * stand-in, writes it out, parses it again and verifies it with form T.
 */
public class XAdESExample {

    public static void main(String[] args) throws Exception {
        // Position 1 puts this provider ahead of the JDK's XMLDSig provider, so TransformService
        // and QualifyingPropertiesFactory lookups resolve to its classes first.
        Security.insertProviderAt(new XMLCryptoProvider(), 1);
        // Created before the try so that the finally block always has an instance to stop.
        TimeStampAuthority tsa = new TimeStampAuthority();
        try {
            KeyPair keys = TimeStampAuthority.newKeyPair();
            // The same certificate goes into SigningCertificate, into KeyInfo and into the path
            // validator below, so all three must agree.
            iaik.x509.X509Certificate cert = TimeStampAuthority.certificate(keys, "CN=Example Signer,O=Example,C=AT", null);

            Document doc = DOMUtils.parse(new ByteArrayInputStream("<order><item>42 apples</item></order>".getBytes("UTF-8")));
            QualifyingPropertiesFactory qpf = QualifyingPropertiesFactory.getInstance("DOM");
            DigestMethodImpl sha256 = new DigestMethodImpl(DigestMethod.SHA256);
            // The Id "signed-properties" must match the URI "#signed-properties" of the second
            // reference, or that reference resolves nothing. SigningCertificate holds a single
            // CertID over the signer certificate, digested with SHA-256.
            SignedProperties signedProperties = qpf.newSignedProperties(qpf.newSignedSignatureProperties(qpf.newSigningTime(),
                    qpf.newSigningCertificate(List.of(qpf.newCertID(null, cert, sha256))), null, null, null, null), null, "signed-properties");
            // "#signature" points at the Id "signature" given to the signature object below.
            QualifyingProperties qualifyingProperties = qpf.newQualifyingProperties(signedProperties, null, "#signature");

            // The empty URI selects the whole document, and the enveloped transform drops the
            // signature from it so that its digest does not depend on itself. The second reference
            // binds the signed properties and is typed as XAdES requires.
            List references = List.of(
                    new ReferenceImpl("", sha256, List.of(new TransformImpl(Transform.ENVELOPED)), null, null),
                    new ReferenceImpl("#signed-properties", sha256, List.of(), SignedProperties.REFERENCE_TYPE, null));
            SignedInfoImpl signedInfo = new SignedInfoImpl(new CanonicalizationMethodImpl(CanonicalizationMethod.INCLUSIVE),
                    new SignatureMethodImpl(SignatureMethod.ECDSA_SHA256), references, null);
            XAdESSignatureImpl signature = new XAdESSignatureImpl(signedInfo,
                    new KeyInfoImpl(List.of(new X509DataImpl(List.of(cert))), null),
                    List.of(new XMLObjectImpl(List.of(qualifyingProperties), null, null, null)), "signature", "signature-value");

            // The signature is appended under the root element, which is what makes it enveloped.
            DOMSignContext signContext = new DOMSignContext(keys.getPrivate(), doc.getDocumentElement());
            signContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
            signContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
            signature.sign(signContext);

            // The time-stamp processor property makes the extension fetch its token over HTTP from
            // the running authority.
            DOMExtensionContext extendContext = new DOMExtensionContext(signContext);
            extendContext.setProperty(TimeStampProcessor.PROPERTY, new HTTPTSPTimeStampProcessor(tsa.getHttpUrl()));
            // This must come after sign(), since the time stamp covers the finished signature
            // value; it turns the BES signature into form T.
            signature.appendSignatureTimeStamp(qpf.newSignatureTimeStamp(null, "signature-time-stamp", null), extendContext);

            String xml = toString(doc);
            System.out.println(xml);

            // Parsing the serialized text, rather than reusing the signing DOM, checks that the
            // signature survives being written out.
            Document parsed = DOMUtils.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            // item(0) is the only ds:Signature in this document.
            Element signatureElement = (Element) parsed.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
            DOMValidateContext validateContext = new DOMValidateContext(new KeySelectorImpl(), signatureElement);
            XAdESSignatureImpl parsedSignature = new XAdESSignatureImpl(validateContext, signatureElement);

            // Form T checks the BES part and the time stamp; the validator is given the signer and
            // TSA certificates.
            T form = new T(new BES.Result(), new XAdESCertificatePathValidator(cert, tsa.getCertificate()));
            BES.Result result = form.validate(parsedSignature, validateContext);
            System.out.println("XAdES-T verified: " + result.verifedSucessfully());
            System.out.println(toString(result.getTestedReport()));
        } finally {
            // Runs even if signing, time stamping or validation throws.
            tsa.stop();
        }
    }

    /**
     * The identity transformer writes the whole document with its default output settings.
     */
    private static String toString(Document doc) throws Exception {
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }
}
