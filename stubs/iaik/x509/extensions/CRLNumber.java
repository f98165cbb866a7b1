// Stand-in for the maker's iaik.x509 library: the CRLNumber extension.
package iaik.x509.extensions;

import java.math.BigInteger;

/**
 * The CRLNumber extension (RFC 5280, 5.2.3).
 */
public class CRLNumber {

  /** The object identifier of this extension, 2.5.29.20. */
  public static final String oid = "2.5.29.20";

  private final BigInteger number_;

  public CRLNumber(BigInteger number) {
    number_ = number;
  }

  public BigInteger getCRLNumber() {
    return number_;
  }
}
