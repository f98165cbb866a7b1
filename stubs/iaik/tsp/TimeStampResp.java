// Stand-in for the maker's iaik.tsp library: a time-stamp response (RFC 3161).
package iaik.tsp;

import iaik.asn1.CodingException;

import java.io.IOException;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * A time-stamp response: a status and, if granted, a time-stamp token.
 */
public class TimeStampResp {

  private final TimeStampResponse response_;

  /**
   * Parses a DER encoded time-stamp response.
   */
  public TimeStampResp(byte[] encoded) throws CodingException {
    try {
      response_ = new TimeStampResponse(encoded);
    } catch (TSPException | IOException | IllegalArgumentException e) {
      throw new CodingException("Invalid time-stamp response: " + e.getMessage(), e);
    }
  }

  /**
   * Returns the time-stamp token, or null if the request was rejected.
   */
  public TimeStampToken getTimeStampToken() {
    return response_.getTimeStampToken() == null ? null : new TimeStampToken(response_.getTimeStampToken());
  }

  public PKIStatusInfo getPKIStatusInfo() {
    int failInfo = response_.getFailInfo() == null ? 0 : response_.getFailInfo().intValue();
    return new PKIStatusInfo(new PKIFailureInfo(failInfo));
  }
}
