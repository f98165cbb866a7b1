// Stand-in for the maker's iaik.x509 library: an X.509 attribute certificate.
package iaik.x509.attr;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;

import org.bouncycastle.cert.X509AttributeCertificateHolder;

/**
 * An attribute certificate (RFC 5755).
 */
public class AttributeCertificate {

  private final X509AttributeCertificateHolder cert_;

  /**
   * Parses a DER encoded attribute certificate.
   */
  public AttributeCertificate(byte[] encoded) throws CertificateException {
    try {
      cert_ = new X509AttributeCertificateHolder(encoded);
    } catch (IOException e) {
      throw new CertificateException("Invalid attribute certificate: " + e.getMessage(), e);
    }
  }

  /**
   * Checks that the given date lies within the validity period of this certificate.
   */
  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
    if (date.before(cert_.getNotBefore())) {
      throw new CertificateNotYetValidException("Attribute certificate not valid before " + cert_.getNotBefore());
    }
    if (date.after(cert_.getNotAfter())) {
      throw new CertificateExpiredException("Attribute certificate expired on " + cert_.getNotAfter());
    }
  }

  public String toString() {
    return "AttributeCertificate: serial " + cert_.getSerialNumber() + ", valid " + cert_.getNotBefore() + " - " + cert_.getNotAfter();
  }
}
