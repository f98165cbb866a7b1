/*
 * Tests XAdESCertificatePathValidator against a self-signed EC test CA that is created once before
 * all tests. End-entity certificates and CRLs are issued on the fly with Bouncy Castle and are
 * signed with the CA key. One test dates a revocation after the validation date and expects the
 * certificate to stay valid. The other test uses a certificate without a signing key-usage bit and
 * expects a valid certificate but invalid key usage.
 */
package iaik.xml.crypto.pki.xades;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.xml.crypto.pki.CertificatePathValidationResult;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XAdESCertificatePathValidatorTest {

  static final long DAY = 24L * 3600 * 1000;
  static final Date NOW = new Date();
  static KeyPair caKeys;
  static X509Certificate ca;
  static XAdESCertificatePathValidator validator;

  @BeforeAll
  static void setUp() throws Exception {
    caKeys = keyPair();
    // The CA signs its own certificate with serial 1, is valid from ten days before NOW, and may
    // sign certificates and CRLs.
    ca = cert("CN=Test CA", caKeys, caKeys.getPrivate(), 1, NOW.getTime() - 10 * DAY, true, KeyUsage.keyCertSign | KeyUsage.cRLSign);
    // The validator trusts only this CA certificate.
    validator = new XAdESCertificatePathValidator(ca);
  }

  @Test
  void revokedOnlyAfterTheDateIsStillValid() throws Exception {
    X509Certificate ee = cert("CN=Signer", keyPair(), caKeys.getPrivate(), 2, NOW.getTime() - 5 * DAY, false, KeyUsage.nonRepudiation);
    X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name("CN=Test CA"), new Date(NOW.getTime() - DAY));
    // Revocation two days ago against a validation date three days ago: the date lies one day
    // before the revocation, so the entry must not count.
    b.addCRLEntry(ee.getSerialNumber(), new Date(NOW.getTime() - 2 * DAY), CRLReason.keyCompromise);
    X509CRL crl = new JcaX509CRLConverter().getCRL(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate())));
    assertTrue(validate(new Date(NOW.getTime() - 3 * DAY), ee, crl).isCertificateValid());
  }

  @Test
  void keyUsageWithoutSigning() throws Exception {
    // Issued one day before NOW, so the certificate is within its validity at NOW; keyEncipherment
    // alone has no signing bit.
    X509Certificate ee = cert("CN=Signer", keyPair(), caKeys.getPrivate(), 4, NOW.getTime() - DAY, false, KeyUsage.keyEncipherment);
    CertificatePathValidationResult r = validate(NOW, ee, null);
    assertTrue(r.isCertificateValid());
    assertFalse(r.isKeyUsageValid());
  }

  static CertificatePathValidationResult validate(Date date, X509Certificate ee, X509CRL crl) throws Exception {
    // No intermediate certificates are passed, and a null CRL becomes an empty array.
    return validator.validateCertificate(date, ee, new X509Certificate[0], crl == null ? new X509CRL[0] : new X509CRL[] { crl }, null, null, true, null);
  }

  static KeyPair keyPair() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
    g.initialize(256);
    return g.generateKeyPair();
  }

  static X509Certificate cert(String subject, KeyPair keys, PrivateKey issuerKey, long serial, long notBefore, boolean isCA, int keyUsage) throws Exception {
    // Every certificate names CN=Test CA as issuer whatever key signs it, and expires 365 days
    // after NOW.
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(serial), new Date(notBefore),
        new Date(NOW.getTime() + 365 * DAY), new X500Name(subject), keys.getPublic());
    // Both extensions are marked critical.
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCA));
    b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
    return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
  }
}
