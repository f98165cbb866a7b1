// Stand-in for the maker's iaik.asn1 library: an X.500 distinguished name.
package iaik.asn1.structures;

import iaik.utils.RFC2253NameParserException;

import java.security.Principal;
import java.util.Collections;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name. Names are equal if their values are equal; the
 * text form is RFC 2253 (e.g. <code>CN=CA,O=Test,C=AT</code>).
 */
public class Name implements Principal {

  /** Keywords for attribute types that RFC 2253 itself does not name. */
  private static final Map KEYWORDS = Collections.singletonMap("1.2.840.113549.1.9.1", "EMAILADDRESS");

  private final X500Principal principal_;

  /**
   * Creates a name from its DER encoding.
   *
   * @param der the DER encoded name
   * @throws IllegalArgumentException if the encoding is not a name
   */
  public Name(byte[] der) {
    principal_ = new X500Principal(der);
  }

  /**
   * Returns this name as RFC 2253 string.
   */
  public String getRFC2253String() throws RFC2253NameParserException {
    return getName();
  }

  public String getName() {
    return principal_.getName(X500Principal.RFC2253, KEYWORDS);
  }

  public boolean equals(Object o) {
    return o instanceof Name && principal_.equals(((Name) o).principal_);
  }

  public int hashCode() {
    return principal_.hashCode();
  }

  public String toString() {
    return getName();
  }
}
