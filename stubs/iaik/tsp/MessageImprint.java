// Stand-in for the maker's iaik.tsp library: the message imprint of a time-stamp request or token.
package iaik.tsp;

import iaik.asn1.structures.AlgorithmID;

/**
 * The hash algorithm and the hash of the time-stamped data.
 */
public class MessageImprint {

  private final AlgorithmID hashAlgorithm_;

  private final byte[] hashedMessage_;

  public MessageImprint(AlgorithmID hashAlgorithm, byte[] hashedMessage) {
    hashAlgorithm_ = hashAlgorithm;
    hashedMessage_ = hashedMessage.clone();
  }

  public AlgorithmID getHashAlgorithm() {
    return hashAlgorithm_;
  }

  public byte[] getHashedMessage() {
    return hashedMessage_.clone();
  }
}
