// Stand-in for the maker's iaik.tsp library: sends time-stamp requests over HTTP (RFC 3161, 3.4).
package iaik.tsp.transport.http;

import iaik.asn1.CodingException;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts time-stamp requests to a TSA URL.
 */
public class TspHttpClient {

  private final URL url_;

  public TspHttpClient(URL url) {
    url_ = url;
  }

  /**
   * Sends the request and returns the answer of the TSA.
   *
   * @throws IOException if the connection fails
   * @throws CodingException if the answer is no time-stamp response
   */
  public TspHttpResponse sendRequest(TimeStampReq request) throws IOException, CodingException {
    byte[] encoded = request.getEncoded();
    HttpURLConnection connection = (HttpURLConnection) url_.openConnection();
    try {
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/timestamp-query");
      connection.setFixedLengthStreamingMode(encoded.length);
      OutputStream out = connection.getOutputStream();
      out.write(encoded);
      out.close();
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        return new TspHttpResponse(null, "HTTP " + code + " " + connection.getResponseMessage());
      }
      InputStream in = connection.getInputStream();
      try {
        return new TspHttpResponse(new TimeStampResp(in.readAllBytes()), null);
      } finally {
        in.close();
      }
    } finally {
      connection.disconnect();
    }
  }
}
