// Stand-in for the maker's iaik.asn1 library: an X.509 GeneralName.
package iaik.asn1.structures;

import java.io.IOException;

/**
 * A general name (RFC 5280); a directory name prints as RFC 2253 text.
 */
public class GeneralName {

  private final org.bouncycastle.asn1.x509.GeneralName name_;

  public GeneralName(org.bouncycastle.asn1.x509.GeneralName name) {
    name_ = name;
  }

  public String toString() {
    if (name_.getTagNo() == org.bouncycastle.asn1.x509.GeneralName.directoryName) {
      try {
        return new Name(name_.getName().toASN1Primitive().getEncoded()).getName();
      } catch (IOException e) {
        // fall through to the generic form
      }
    }
    return name_.toString();
  }
}
