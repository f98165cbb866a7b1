/*
 * Requests time-stamp tokens from a server over a plain TCP socket. Each timeStamp call digests
 * the data into a message imprint and builds a request with the inherited helpers. The request is
 * sent through a new client socket to the stored host and port with a timeout of 60000. The token
 * from the response is returned wrapped for XAdES use. The TLS processors extend this class and
 * reuse host_ and port_.
 */
package iaik.xml.crypto.xades.impl;

import iaik.asn1.CodingException;
import iaik.tsp.MessageImprint;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;
import iaik.tsp.transport.tcpip.TspClientSocket;
import iaik.tsp.transport.tcpip.TspTcpIpFormatException;
import iaik.tsp.transport.tcpip.TspTcpIpResponse;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.xml.crypto.OctetStreamData;

public class TCPTSPTimeStampProcessor extends TSPTimeStampProcessor implements TimeStampProcessor {

  /**
   * Offered to callers as a port value; the constructor has no default and uses only the port it
   * is given.
   */
  public final static int DEFAULT_TSP_TCP_PORT = 318;

  protected int port_;

  protected String host_;

  /**
   * Only stores the address; nothing is resolved or connected until timeStamp.
   */
  public TCPTSPTimeStampProcessor(String host, int port) {
    host_ = host;
    port_ = port;
  }

  public TimeStampToken timeStamp(OctetStreamData data) throws TimeStampException {
    if(data==null) {
      throw new NullPointerException("Argument 'data' must not be null");
    }

    MessageImprint messageImprint = calculateMessageImprint(data);
    TimeStampReq timeStampReq = createTimeStampReq(messageImprint);

    TspTcpIpResponse tspResponse;
    try {
      // A fresh socket is made per request, so no connection state carries over between calls.
      TspClientSocket tspClient = new TspClientSocket(host_, port_, 60000);
      tspResponse = tspClient.sendRequest(timeStampReq);
    } catch (UnknownHostException e) {
      throw new TimeStampException("Failed to receive time-stamp, " + e.getMessage());
    } catch (IOException e) {
      throw new TimeStampException("Failed to receive time-stamp, " + e.getMessage());
    } catch (CodingException e) {
      throw new TimeStampException("Failed to receive time-stamp, " + e.getMessage());
    } catch (TspTcpIpFormatException e) {
      throw new TimeStampException("Failed to receive time-stamp, " + e.getMessage());
    }

    // An error response from the transport is rejected before the token is read.
    if (tspResponse.isErrorResponse()) {
      throw new TimeStampException("Failed to receive time-stamp, " + tspResponse.getErrorMsg());
    }

    TimeStampResp timeStampResp = tspResponse.getTimeStampResp();
    iaik.tsp.TimeStampToken tspTimeStampToken = timeStampResp.getTimeStampToken();
    // A response without a token carries its reason in the PKI failure info, which goes into the
    // exception text.
    if(tspTimeStampToken==null) {
      throw new TimeStampException("Failed to receive time-stamp, " + timeStampResp.getPKIStatusInfo().getPKIFailureInfo().getFailureInfo());
    }

    return new TSPTimeStampTokenImpl(tspTimeStampToken);
  }


}
