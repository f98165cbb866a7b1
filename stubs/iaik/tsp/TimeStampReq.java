// Stand-in for the maker's iaik.tsp library: a time-stamp request (RFC 3161).
package iaik.tsp;

import java.io.IOException;

import org.bouncycastle.tsp.TimeStampRequestGenerator;

/**
 * A time-stamp request for a message imprint.
 */
public class TimeStampReq {

  private final MessageImprint messageImprint_;

  private boolean certReq_;

  public TimeStampReq(MessageImprint messageImprint) {
    messageImprint_ = messageImprint;
  }

  /**
   * Sets whether the TSA shall include its certificate in the token.
   */
  public void setCertReq(boolean certReq) {
    certReq_ = certReq;
  }

  /**
   * Returns the DER encoding of this request.
   */
  public byte[] getEncoded() throws IOException {
    TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
    generator.setCertReq(certReq_);
    return generator.generate(messageImprint_.getHashAlgorithm().getAlgorithm(), messageImprint_.getHashedMessage())
        .getEncoded();
  }
}
