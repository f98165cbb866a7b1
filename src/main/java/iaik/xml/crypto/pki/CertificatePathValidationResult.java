package iaik.xml.crypto.pki;

import java.util.Collections;
import java.util.List;

/**
 * The outcome of a certificate path validation.
 */
public class CertificatePathValidationResult {

  private final List chain_;
  private final boolean certificateValid_;
  private final boolean keyUsageValid_;
  private final String reason_;

  /**
   * @param chain the path found, end certificate first (at least the end certificate)
   * @param certificateValid whether the path is valid and no certificate in it is revoked
   * @param keyUsageValid whether the end certificate may be used for signatures
   * @param reason why the path is not valid, or null
   */
  public CertificatePathValidationResult(List chain, boolean certificateValid, boolean keyUsageValid, String reason) {
    // This is a read-only view that is not a copy, so later changes to the caller's list show
    // through.
    chain_ = Collections.unmodifiableList(chain);
    certificateValid_ = certificateValid;
    keyUsageValid_ = keyUsageValid;
    reason_ = reason;
  }

  public boolean isCertificateValid() {
    return certificateValid_;
  }

  public boolean isKeyUsageValid() {
    return keyUsageValid_;
  }

  /**
   * Returns the certificates of the path (X509Certificate), end certificate first, trust anchor
   * last.
   */
  public List getCertificateChain() {
    return chain_;
  }

  public String toString() {
    // The reason is printed only for an invalid certificate. Example: "certificate valid, key
    // usage valid, chain of 3".
    return "certificate " + (certificateValid_ ? "valid" : "not valid" + (reason_ != null ? " (" + reason_ + ")" : "")) + ", key usage "
        + (keyUsageValid_ ? "valid" : "not valid") + ", chain of " + chain_.size();
  }
}
