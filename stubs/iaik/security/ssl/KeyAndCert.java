// Stand-in for the maker's iaik.security.ssl library: a private key with its certificate chain.
package iaik.security.ssl;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A private key and its certificate chain (own certificate first).
 */
public class KeyAndCert {

  private final X509Certificate[] chain_;

  private final PrivateKey key_;

  public KeyAndCert(X509Certificate[] chain, PrivateKey key) {
    chain_ = chain.clone();
    key_ = key;
  }

  public X509Certificate[] getCertificateChain() {
    return chain_.clone();
  }

  public PrivateKey getPrivateKey() {
    return key_;
  }
}
