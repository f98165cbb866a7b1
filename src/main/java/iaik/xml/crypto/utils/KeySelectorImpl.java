package iaik.xml.crypto.utils;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

/**
 * Selects the key from a ds:KeyInfo. Every KeyInfo child gives one candidate: a ds:X509Data an
 * {@link X509KeySelectorResultImpl} with its certificates, CRLs and the signer's key, a
 * ds:KeyValue a result with its key, anything else null. The overridable
 * {@link #select(KeySelectorImpl.KeyInfoHints, KeySelectorResult[])} then chooses one; its
 * null is returned as is.
 */
public class KeySelectorImpl extends KeySelector {

  public KeySelectorImpl() {
  }

  public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
    if (keyInfo == null) {
      throw new KeySelectorException("No KeyInfo given");
    }
    List content = keyInfo.getContent();
    KeySelectorResult[] results = new KeySelectorResult[content.size()];
    for (int i = 0; i < results.length; i++) {
      Object o = content.get(i);
      if (o instanceof X509Data) {
        results[i] = fromX509Data((X509Data) o);
      }
      else if (o instanceof KeyValue) {
        try {
          final Key key = ((KeyValue) o).getPublicKey();
          results[i] = new KeySelectorResult() {
            public Key getKey() {
              return key;
            }
          };
        }
        catch (KeyException e) {
          throw new KeySelectorException(e);
        }
      }
    }
    return select(new KeyInfoHints(), results);
  }

  /**
   * Chooses among the candidates (one per KeyInfo child, null for unsupported children). The
   * default returns the first one with a key.
   *
   * @return the chosen result, or null
   */
  protected KeySelectorResult select(KeySelectorImpl.KeyInfoHints hints, KeySelectorResult[] results) {
    for (int i = 0; i < results.length; i++) {
      if (results[i] != null && results[i].getKey() != null) {
        return results[i];
      }
    }
    return null;
  }

  private static X509KeySelectorResultImpl fromX509Data(X509Data data) throws KeySelectorException {
    List certs = new ArrayList();
    List crls = new ArrayList();
    String subject = null;
    X509IssuerSerial issuerSerial = null;
    try {
      for (Iterator it = data.getContent().iterator(); it.hasNext();) {
        Object o = it.next();
        if (o instanceof X509Certificate) {
          certs.add(o instanceof iaik.x509.X509Certificate ? o
              : new iaik.x509.X509Certificate(new ByteArrayInputStream(((X509Certificate) o).getEncoded())));
        }
        else if (o instanceof X509CRL) {
          crls.add(o instanceof iaik.x509.X509CRL ? o : new iaik.x509.X509CRL(new ByteArrayInputStream(((X509CRL) o).getEncoded())));
        }
        else if (o instanceof String) {
          subject = (String) o;
        }
        else if (o instanceof X509IssuerSerial) {
          issuerSerial = (X509IssuerSerial) o;
        }
      }
    }
    catch (Exception e) {
      throw new KeySelectorException("Cannot read X509Data", e);
    }
    X509Certificate signer = null;
    for (int i = 0; i < certs.size() && signer == null; i++) {
      X509Certificate c = (X509Certificate) certs.get(i);
      if (subject != null) {
        if (MatchDistinguishedName.equals(c.getSubjectX500Principal(), subject)) {
          signer = c;
        }
      }
      else if (issuerSerial != null) {
        if (MatchDistinguishedName.equals(c.getIssuerX500Principal(), issuerSerial.getIssuerName())
            && c.getSerialNumber().equals(issuerSerial.getSerialNumber())) {
          signer = c;
        }
      }
      else if (c.getBasicConstraints() == -1 && !isIssuerOfAnother(c, certs)) {
        signer = c;
      }
    }
    if (signer == null && !certs.isEmpty()) {
      signer = (X509Certificate) certs.get(0);
    }
    return new X509KeySelectorResultImpl(signer != null ? signer.getPublicKey() : null, certs, crls);
  }

  private static boolean isIssuerOfAnother(X509Certificate c, List certs) {
    X500Principal subject = c.getSubjectX500Principal();
    for (int i = 0; i < certs.size(); i++) {
      X509Certificate o = (X509Certificate) certs.get(i);
      if (o != c && subject.equals(o.getIssuerX500Principal()) && !subject.equals(o.getSubjectX500Principal())) {
        return true;
      }
    }
    return false;
  }

  /**
   * The arguments of a key selection.
   */
  public static class KeyInfoHints {
  }

  /**
   * The result for a ds:X509Data: the signer's key with all certificates
   * (iaik.x509.X509Certificate) and CRLs (iaik.x509.X509CRL) of the element.
   */
  public static class X509KeySelectorResultImpl implements X509KeySelectorResult {
    private final Key key_;
    private final List certificates_;
    private final List crls_;

    public X509KeySelectorResultImpl(Key key, List certificates, List crls) {
      key_ = key;
      certificates_ = Collections.unmodifiableList(certificates);
      crls_ = Collections.unmodifiableList(crls);
    }

    public Key getKey() {
      return key_;
    }

    public List getCertificates() {
      return certificates_;
    }

    public List getCRLs() {
      return crls_;
    }
  }
}
