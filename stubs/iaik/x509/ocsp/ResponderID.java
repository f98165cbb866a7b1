// Stand-in for the maker's iaik.x509 library: the responder ID of an OCSP response.
package iaik.x509.ocsp;

import iaik.asn1.structures.Name;

import java.io.IOException;

import org.bouncycastle.util.encoders.Hex;

/**
 * Identifies an OCSP responder either by name or by the SHA-1 hash of its public key.
 */
public class ResponderID {

  private final Name name_;

  private final byte[] keyHash_;

  /**
   * Creates a responder ID by key, from the SHA-1 hash of the responder's public key.
   */
  public ResponderID(byte[] keyHash) {
    name_ = null;
    keyHash_ = keyHash.clone();
  }

  /**
   * Creates a responder ID by name.
   */
  public ResponderID(Name name) {
    name_ = name;
    keyHash_ = null;
  }

  ResponderID(org.bouncycastle.asn1.ocsp.ResponderID id) {
    byte[] keyHash = id.getKeyHash();
    keyHash_ = keyHash;
    try {
      name_ = keyHash == null ? new Name(id.getName().getEncoded()) : null;
    } catch (IOException e) {
      throw new IllegalArgumentException("Invalid responder name", e);
    }
  }

  /**
   * Returns true if this ID is by name, false if it is by key.
   */
  public boolean byName() {
    return name_ != null;
  }

  /**
   * Returns the responder's name, or null if this ID is by key.
   */
  public Name getName() {
    return name_;
  }

  /**
   * Returns the SHA-1 hash of the responder's public key, or null if this ID is by name.
   */
  public byte[] getKeyHash() {
    return keyHash_ == null ? null : keyHash_.clone();
  }

  public String toString() {
    return byName() ? name_.getName() : Hex.toHexString(keyHash_);
  }
}
