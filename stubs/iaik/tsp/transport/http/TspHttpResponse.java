// Stand-in for the maker's iaik.tsp library: the answer of a TSA to a request over HTTP.
package iaik.tsp.transport.http;

import iaik.tsp.TimeStampResp;

/**
 * Either a time-stamp response or an HTTP error.
 */
public class TspHttpResponse {

  private final TimeStampResp timeStampResp_;

  private final String errorMsg_;

  TspHttpResponse(TimeStampResp timeStampResp, String errorMsg) {
    timeStampResp_ = timeStampResp;
    errorMsg_ = errorMsg;
  }

  /** Returns true if the TSA answered with an HTTP error instead of a time-stamp response. */
  public boolean isErrorResponse() {
    return errorMsg_ != null;
  }

  /** Returns the error message, or null. */
  public String getErrorMsg() {
    return errorMsg_;
  }

  /** Returns the time-stamp response, or null for an error response. */
  public TimeStampResp getTimeStampResp() {
    return timeStampResp_;
  }
}
