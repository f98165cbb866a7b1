// Stand-in for the maker's iaik.tsp library: the status of a time-stamp response.
package iaik.tsp;

/**
 * The status of a time-stamp response (RFC 3161, 2.4.2).
 */
public class PKIStatusInfo {

  private final PKIFailureInfo failureInfo_;

  PKIStatusInfo(PKIFailureInfo failureInfo) {
    failureInfo_ = failureInfo;
  }

  /** Returns the failure info; never null (empty if the TSA gave none). */
  public PKIFailureInfo getPKIFailureInfo() {
    return failureInfo_;
  }
}
