// Stand-in for the maker's iaik.tsp library: the answer of a TSA to a request over TCP.
package iaik.tsp.transport.tcpip;

import iaik.tsp.TimeStampResp;

/**
 * Either a time-stamp response (finalMsgRep) or an error message (errorMsgRep).
 */
public class TspTcpIpResponse {

  private final TimeStampResp timeStampResp_;

  private final String errorMsg_;

  TspTcpIpResponse(TimeStampResp timeStampResp, String errorMsg) {
    timeStampResp_ = timeStampResp;
    errorMsg_ = errorMsg;
  }

  /** Returns true if the TSA answered with an errorMsgRep. */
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
