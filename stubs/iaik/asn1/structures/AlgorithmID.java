// Stand-in for the maker's iaik.asn1 library: an algorithm identifier.
package iaik.asn1.structures;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * An algorithm identified by its object identifier.
 */
public class AlgorithmID {

  /** SHA-1 (1.3.14.3.2.26). */
  public static final AlgorithmID sha1 = new AlgorithmID(OIWObjectIdentifiers.idSHA1);

  private final ASN1ObjectIdentifier oid_;

  public AlgorithmID(ASN1ObjectIdentifier oid) {
    oid_ = oid;
  }

  /**
   * Returns the object identifier of this algorithm.
   */
  public ASN1ObjectIdentifier getAlgorithm() {
    return oid_;
  }

  /**
   * Returns the name of this algorithm, or its object identifier if the name is unknown.
   */
  public String getName() {
    return new DefaultAlgorithmNameFinder().getAlgorithmName(oid_);
  }

  /**
   * Returns a message digest engine for this (digest) algorithm.
   *
   * @throws NoSuchAlgorithmException if this is no digest algorithm known to the installed providers
   */
  public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
    try {
      return MessageDigest.getInstance(oid_.getId());
    } catch (NoSuchAlgorithmException e) {
      return MessageDigest.getInstance(getName());
    }
  }
}
