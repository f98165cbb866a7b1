package iaik.xml.crypto.utils;

import java.util.List;

import javax.xml.crypto.KeySelectorResult;

/**
 * A key selector result that also carries the X.509 data it was taken from.
 */
public interface X509KeySelectorResult extends KeySelectorResult {

  /**
   * Returns the certificates (X509Certificate) found, never null.
   */
  public List getCertificates();

  /**
   * Returns the CRLs (X509CRL) found, never null.
   */
  public List getCRLs();
}
