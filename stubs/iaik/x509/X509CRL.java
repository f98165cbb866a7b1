// Stand-in for the maker's iaik.x509 library: an X.509 certificate revocation list.
package iaik.x509;

import iaik.asn1.structures.Name;
import iaik.x509.extensions.CRLNumber;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;

/**
 * An X.509 CRL whose issuer is a {@link Name}.
 */
public class X509CRL extends java.security.cert.X509CRL {

  private final java.security.cert.X509CRL crl_;

  /**
   * Reads a DER or PEM encoded CRL.
   */
  public X509CRL(InputStream in) throws CRLException, IOException {
    try {
      crl_ = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
    } catch (CertificateException e) {
      throw new CRLException(e);
    }
  }

  /**
   * Parses a DER or PEM encoded CRL.
   */
  public X509CRL(byte[] encoded) throws CRLException {
    try {
      crl_ = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509")
          .generateCRL(new ByteArrayInputStream(encoded));
    } catch (CertificateException e) {
      throw new CRLException(e);
    }
  }

  /**
   * Returns the decoded extension with the given object identifier; only
   * {@link CRLNumber#oid} is supported.
   *
   * @return the extension, or null if the CRL does not have it
   * @throws X509ExtensionInitException if the extension is not supported or malformed
   */
  public Object getExtension(String oid) throws X509ExtensionInitException {
    // This stub decodes only the CRLNumber extension and throws for any other identifier, whereas
    // the IAIK class also decodes its other registered extensions and takes the identifier as an
    // ObjectID rather than a dotted string.
    if (!CRLNumber.oid.equals(oid)) {
      throw new X509ExtensionInitException("Extension " + oid + " not supported");
    }
    byte[] value = crl_.getExtensionValue(oid);
    if (value == null) {
      return null;
    }
    try {
      return new CRLNumber(ASN1Integer.getInstance(ASN1OctetString.getInstance(value).getOctets()).getValue());
    } catch (IllegalArgumentException e) {
      throw new X509ExtensionInitException("Malformed CRLNumber extension: " + e.getMessage(), e);
    }
  }

  public Name getIssuerDN() {
    return new Name(crl_.getIssuerX500Principal().getEncoded());
  }

  public X500Principal getIssuerX500Principal() {
    return crl_.getIssuerX500Principal();
  }

  public byte[] getEncoded() throws CRLException {
    return crl_.getEncoded();
  }

  public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    crl_.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CRLException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    crl_.verify(key, sigProvider);
  }

  public int getVersion() {
    return crl_.getVersion();
  }

  public Date getThisUpdate() {
    return crl_.getThisUpdate();
  }

  public Date getNextUpdate() {
    return crl_.getNextUpdate();
  }

  public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
    return crl_.getRevokedCertificate(serialNumber);
  }

  public Set getRevokedCertificates() {
    return crl_.getRevokedCertificates();
  }

  public byte[] getTBSCertList() throws CRLException {
    return crl_.getTBSCertList();
  }

  public byte[] getSignature() {
    return crl_.getSignature();
  }

  public String getSigAlgName() {
    return crl_.getSigAlgName();
  }

  public String getSigAlgOID() {
    return crl_.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return crl_.getSigAlgParams();
  }

  public boolean isRevoked(Certificate cert) {
    return crl_.isRevoked(cert);
  }

  public boolean hasUnsupportedCriticalExtension() {
    return crl_.hasUnsupportedCriticalExtension();
  }

  public Set getCriticalExtensionOIDs() {
    return crl_.getCriticalExtensionOIDs();
  }

  public Set getNonCriticalExtensionOIDs() {
    return crl_.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return crl_.getExtensionValue(oid);
  }

  public String toString() {
    return crl_.toString();
  }
}
