// Stand-in for the maker's iaik.tsp library: sends time-stamp requests over TLS.
package iaik.tsp.transport.ssl;

import iaik.security.ssl.SSLClientContext;
import iaik.tsp.transport.tcpip.TspClientSocket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends a time-stamp request with the RFC 3161 TCP framing inside a TLS connection.
 */
public class TspSSLClientSocket extends TspClientSocket {

  private final Socket socket_;

  private final SSLClientContext context_;

  /**
   * Connects to the TSA at host and port.
   */
  public TspSSLClientSocket(String host, int port, int timeout, SSLClientContext context) {
    this(null, host, port, timeout, context);
  }

  /**
   * Runs TLS over an already connected socket (e.g. through a proxy) to the TSA at host and port.
   */
  public TspSSLClientSocket(Socket socket, String host, int port, int timeout, SSLClientContext context) {
    super(host, port, timeout);
    socket_ = socket;
    context_ = context;
  }

  protected Socket connect() throws IOException {
    SSLSocketFactory factory;
    try {
      factory = context_.getSSLContext().getSocketFactory();
    } catch (GeneralSecurityException e) {
      throw new IOException("Cannot set up TLS: " + e.getMessage(), e);
    }
    SSLSocket socket;
    if (socket_ != null) {
      socket = (SSLSocket) factory.createSocket(socket_, host_, port_, true);
    } else {
      socket = (SSLSocket) factory.createSocket();
      socket.connect(new InetSocketAddress(host_, port_), timeout_);
    }
    socket.setSoTimeout(timeout_);
    socket.startHandshake();
    return socket;
  }
}
