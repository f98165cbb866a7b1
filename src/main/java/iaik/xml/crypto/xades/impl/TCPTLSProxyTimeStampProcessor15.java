/*
 * Requests time-stamp tokens over TLS, either through a socket that reaches the server via a SOCKS
 * proxy or through a socket the caller supplies. The connection is opened in the constructor and
 * stored. Each timeStamp call then hands that socket to a new TLS client together with the shared
 * SSLClientContext. Client credentials and trusted server certificates can be added to that
 * context. Request building and response checks follow the plain TCP processor.
 */
package iaik.xml.crypto.xades.impl;

import iaik.asn1.CodingException;
import iaik.security.ssl.KeyAndCert;
import iaik.security.ssl.SSLClientContext;
import iaik.tsp.MessageImprint;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;
import iaik.tsp.transport.ssl.TspSSLClientSocket;
import iaik.tsp.transport.tcpip.TspTcpIpFormatException;
import iaik.tsp.transport.tcpip.TspTcpIpResponse;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.PrivateKey;

import javax.xml.crypto.OctetStreamData;

public class TCPTLSProxyTimeStampProcessor15 extends TCPTSPTimeStampProcessor {

  public TCPTLSProxyTimeStampProcessor15(String proxyHost, int proxyPort, int proxyTimeout,
                                       String host, int port, int timeout)
      throws TimeStampException {
    // The superclass keeps host and port, and timeStamp reuses them for the TLS layer.
    super(host, port);
    this.timeout = timeout;

    try {
      InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost, proxyPort);

      Proxy proxy = new Proxy(Proxy.Type.SOCKS, proxyAddress);

      socket = new Socket(proxy);
      // proxyTimeout becomes the socket's read timeout; the separate timeout is passed to the TLS
      // socket only later.
      socket.setSoTimeout(proxyTimeout);

      InetSocketAddress serverAddress = new InetSocketAddress(host, port);
      // The connection through the proxy is made here, so an unreachable proxy or server shows up
      // as a TimeStampException from the constructor.
      socket.connect(serverAddress);
      clientContext = new SSLClientContext();
    } catch (SocketException e) {
      throw new TimeStampException("Error creating proxy socket.", e);
    } catch (IOException e) {
      throw new TimeStampException("Error connecting proxy socket.", e);
    }
  }

  /**
   * The socket is used as given; whether and where it is connected is left to the caller.
   */
  public TCPTLSProxyTimeStampProcessor15(Socket socket, String host, int port, int timeout) {
    super(host, port);
    this.socket = socket;
    this.timeout = timeout;
    this.clientContext = new SSLClientContext();
  }

  public TimeStampToken timeStamp(OctetStreamData data) throws TimeStampException {
    // The check is made here so a null argument fails with a clear message before any digesting.
    if(data==null) {
      throw new NullPointerException("Argument 'data' must not be null.");
    }

    MessageImprint messageImprint = calculateMessageImprint(data);
    TimeStampReq timeStampReq = createTimeStampReq(messageImprint);

    TspTcpIpResponse tspResponse;
    try {
      // Every call hands the same stored socket to a new TLS client, so all requests on this
      // instance share that one underlying connection.
      TspSSLClientSocket tspClient = new TspSSLClientSocket(socket, host_, port_, timeout, clientContext);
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

    if (tspResponse.isErrorResponse()) {
      throw new TimeStampException("Failed to receive time-stamp, " + tspResponse.getErrorMsg());
    }

    TimeStampResp timeStampResp = tspResponse.getTimeStampResp();
    iaik.tsp.TimeStampToken tspTimeStampToken = timeStampResp.getTimeStampToken();
    if(tspTimeStampToken==null) {
      throw new TimeStampException("Failed to receive time-stamp, " + timeStampResp.getPKIStatusInfo().getPKIFailureInfo().getFailureInfo());
    }

    return new TSPTimeStampTokenImpl(tspTimeStampToken);
  }

  /**
   * Credentials added before a timeStamp call are part of the context that the call hands to the
   * TLS socket.
   */
  public void addClientKeyAndCert(X509Certificate certificates[], PrivateKey privateKey) {
    KeyAndCert keyAndCert = new KeyAndCert(certificates, privateKey);
    clientContext.addClientCredentials(keyAndCert);
  }

  /**
   * Adds a certificate that the TLS handshake may accept for the server.
   */
  public void addTrustedServerCert(X509Certificate serverCertificate) {
    clientContext.addTrustedCertificate(serverCertificate);
  }

  Socket socket;
  SSLClientContext clientContext;
  /**
   * Passed to TspSSLClientSocket on each request, separately from the socket's own read timeout.
   */
  int timeout;
}
