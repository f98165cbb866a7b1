/*
 * Obtains a time-stamp token over HTTP. The data is digested into a message imprint and wrapped in
 * a request that asks for the signer certificate. The request is posted to the configured URL, and
 * the token from the response is wrapped for XAdES use.
 */
package iaik.xml.crypto.xades.impl;

import iaik.asn1.CodingException;
import iaik.tsp.MessageImprint;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;
import iaik.tsp.transport.http.TspHttpClient;
import iaik.tsp.transport.http.TspHttpResponse;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.crypto.OctetStreamData;

public class HTTPTSPTimeStampProcessor extends TSPTimeStampProcessor implements TimeStampProcessor {

  protected URL url_;

  /**
   * The URL is parsed here, so a malformed string fails at construction rather than at the first
   * request.
   */
  public HTTPTSPTimeStampProcessor(String urlString) throws MalformedURLException {
    url_ = new URL(urlString);
  }

  /**
   * A null data fails inside calculateMessageImprint with a NullPointerException. A new HTTP
   * client is created for every call.
   */
  public TimeStampToken timeStamp(OctetStreamData data) throws TimeStampException {
    MessageImprint messageImprint = calculateMessageImprint(data);
    TimeStampReq timeStampReq = createTimeStampReq(messageImprint);

    TspHttpResponse tspResponse;
    try {
      TspHttpClient tspClient = new TspHttpClient(url_);
      tspResponse = tspClient.sendRequest(timeStampReq);
    } catch (IOException e) {
      // Transport and encoding errors are both reported as TimeStampException, keeping only the
      // cause's message.
      throw new TimeStampException("Failed to receive time-stamp, " + e.getMessage());
    } catch (CodingException e) {
      throw new TimeStampException("Failed to receive time-stamp, " + e.getMessage());
    }

    if (tspResponse.isErrorResponse()) {
      throw new TimeStampException("Failed to receive time-stamp, " + tspResponse.getErrorMsg());
    }

    TimeStampResp timeStampResp = tspResponse.getTimeStampResp();
    iaik.tsp.TimeStampToken tspTimeStampToken = timeStampResp.getTimeStampToken();
    // A response can carry no token; in that case the failure info from its PKI status is put into
    // the exception text.
    if(tspTimeStampToken==null) {
      throw new TimeStampException("Failed to receive time-stamp, " + timeStampResp.getPKIStatusInfo().getPKIFailureInfo().getFailureInfo());
    }

    return new TSPTimeStampTokenImpl(tspTimeStampToken);
  }
}
