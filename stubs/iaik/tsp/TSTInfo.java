// Stand-in for the maker's iaik.tsp library: the signed content of a time-stamp token.
package iaik.tsp;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * The TSTInfo (RFC 3161, 2.4.2) of a time-stamp token.
 */
public class TSTInfo {

  private final TimeStampTokenInfo info_;

  TSTInfo(TimeStampTokenInfo info) {
    info_ = info;
  }

  /**
   * Returns the name of the TSA, or null if the token does not name it.
   */
  public GeneralName getTsa() {
    return info_.getTsa() == null ? null : new GeneralName(info_.getTsa());
  }

  public BigInteger getSerialNumber() {
    return info_.getSerialNumber();
  }

  public Date getGenTime() {
    return info_.getGenTime();
  }

  /**
   * Returns the accuracy, or null if none is given.
   */
  public Accuracy getAccuracy() {
    return info_.getGenTimeAccuracy() == null ? null : new Accuracy(info_.getGenTimeAccuracy());
  }

  public MessageImprint getMessageImprint() {
    return new MessageImprint(new AlgorithmID(info_.getMessageImprintAlgOID()), info_.getMessageImprintDigest());
  }

  /** Returns the policy under which the token was issued. */
  String getPolicy() {
    return info_.getPolicy().getId();
  }

  /** Returns the nonce, or null. */
  BigInteger getNonce() {
    return info_.getNonce();
  }
}
