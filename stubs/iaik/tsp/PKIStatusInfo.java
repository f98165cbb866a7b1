// Stand-in for the maker's iaik.tsp library: the status of a time-stamp response.
package iaik.tsp;

/**
 * The status of a time-stamp response (RFC 3161, 2.4.2).
 */
public class PKIStatusInfo {

  private final int status_;

  private final String statusString_;

  private final PKIFailureInfo failureInfo_;

  PKIStatusInfo(int status, String statusString, PKIFailureInfo failureInfo) {
    status_ = status;
    statusString_ = statusString;
    failureInfo_ = failureInfo;
  }

  /** Returns the status; 0 granted, 1 granted with modifications, 2 rejection, ... */
  public int getPKIStatus() {
    return status_;
  }

  /** Returns the failure info; never null (empty if the TSA gave none). */
  public PKIFailureInfo getPKIFailureInfo() {
    return failureInfo_;
  }

  public String toString() {
    return "status " + status_ + (statusString_ == null ? "" : " (" + statusString_ + ")") + ", " + failureInfo_;
  }
}
