// Stand-in for the maker's iaik.security.ssl library: the settings of a TLS client.
package iaik.security.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The client credentials and trusted server certificates of a TLS client. Without
 * trusted certificates the JDK's default trust store is used.
 */
public class SSLClientContext {

  private static final char[] PASSWORD = "changeit".toCharArray();

  private final List credentials_ = new ArrayList();

  private final List trusted_ = new ArrayList();

  public SSLClientContext() {
  }

  /**
   * Adds a key and certificate chain to authenticate this client.
   */
  public void addClientCredentials(KeyAndCert keyAndCert) {
    credentials_.add(keyAndCert);
  }

  /**
   * Adds a certificate to trust as server certificate or as its issuer.
   */
  public void addTrustedCertificate(X509Certificate cert) {
    trusted_.add(cert);
  }

  /**
   * Returns a JSSE context with these settings.
   */
  public SSLContext getSSLContext() throws GeneralSecurityException {
    try {
      KeyManagerFactory kmf = null;
      if (!credentials_.isEmpty()) {
        KeyStore keys = newKeyStore();
        for (int i = 0; i < credentials_.size(); i++) {
          KeyAndCert kc = (KeyAndCert) credentials_.get(i);
          keys.setKeyEntry("client" + i, kc.getPrivateKey(), PASSWORD, kc.getCertificateChain());
        }
        kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
      }
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      if (trusted_.isEmpty()) {
        tmf.init((KeyStore) null);
      } else {
        KeyStore trust = newKeyStore();
        for (int i = 0; i < trusted_.size(); i++) {
          trust.setCertificateEntry("trusted" + i, (X509Certificate) trusted_.get(i));
        }
        tmf.init(trust);
      }
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      return context;
    } catch (IOException e) {
      throw new GeneralSecurityException(e);
    }
  }

  private static KeyStore newKeyStore() throws GeneralSecurityException, IOException {
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    return store;
  }
}
