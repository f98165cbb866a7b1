// Stand-in for the maker's iaik.tsp library: why a time-stamp request failed.
package iaik.tsp;

/**
 * The failure info of a rejected time-stamp request (RFC 3161, 2.4.2).
 */
public class PKIFailureInfo {

  private static final String[] NAMES = { "badAlg", "badRequest", "badDataFormat", "timeNotAvailable",
      "unacceptedPolicy", "unacceptedExtension", "addInfoNotAvailable", "systemFailure" };

  /** The bits of the names above, as in BouncyCastle's PKIFailureInfo int value. */
  private static final int[] BITS = { 1 << 7, 1 << 5, 1 << 2, 1 << 9, 1 << 8, 1 << 23, 1 << 22, 1 << 30 };

  private final int failureInfo_;

  /**
   * @param failureInfo the failure bits as BouncyCastle's PKIFailureInfo int value
   */
  PKIFailureInfo(int failureInfo) {
    failureInfo_ = failureInfo;
  }

  /**
   * Returns the names of the failure bits that are set, e.g. "badAlg", or "none".
   */
  public String getFailureInfo() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < NAMES.length; i++) {
      if ((failureInfo_ & BITS[i]) != 0) {
        sb.append(sb.length() == 0 ? "" : ",").append(NAMES[i]);
      }
    }
    return sb.length() == 0 ? "none" : sb.toString();
  }
}
