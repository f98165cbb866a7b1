// Stand-in for the maker's iaik.tsp library: sends time-stamp requests over TCP (RFC 3161, 3.3).
package iaik.tsp.transport.tcpip;

import iaik.asn1.CodingException;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends a time-stamp request to a TSA with the RFC 3161 TCP framing: a 4-byte length,
 * a 1-byte flag and the message.
 */
public class TspClientSocket {

  /** Flag of a request. */
  protected static final int TSA_MSG = 0;

  /** Flag of a time-stamp response. */
  protected static final int FINAL_MSG_REP = 5;

  /** Flag of an error message. */
  protected static final int ERROR_MSG_REP = 6;

  protected final String host_;

  protected final int port_;

  protected final int timeout_;

  /**
   * @param timeout connect and read timeout in milliseconds
   */
  public TspClientSocket(String host, int port, int timeout) {
    host_ = host;
    port_ = port;
    timeout_ = timeout;
  }

  /**
   * Opens the connection to the TSA.
   */
  protected Socket connect() throws IOException {
    Socket socket = new Socket();
    socket.connect(new InetSocketAddress(host_, port_), timeout_);
    socket.setSoTimeout(timeout_);
    return socket;
  }

  /**
   * Sends the request and returns the answer of the TSA.
   *
   * @throws IOException if the connection fails
   * @throws CodingException if the answer is no time-stamp response
   * @throws TspTcpIpFormatException if the answer breaks the framing
   */
  public TspTcpIpResponse sendRequest(TimeStampReq request)
      throws IOException, CodingException, TspTcpIpFormatException {
    byte[] encoded = request.getEncoded();
    Socket socket = connect();
    try {
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      out.writeInt(encoded.length + 1);
      out.writeByte(TSA_MSG);
      out.write(encoded);
      out.flush();
      DataInputStream in = new DataInputStream(socket.getInputStream());
      int length = in.readInt();
      if (length < 1) {
        throw new TspTcpIpFormatException("Invalid message length " + length);
      }
      int flag = in.readUnsignedByte();
      byte[] message = new byte[length - 1];
      in.readFully(message);
      switch (flag) {
      case FINAL_MSG_REP:
        return new TspTcpIpResponse(new TimeStampResp(message), null);
      case ERROR_MSG_REP:
        return new TspTcpIpResponse(null, new String(message, StandardCharsets.UTF_8));
      default:
        throw new TspTcpIpFormatException("Unsupported message flag " + flag);
      }
    } finally {
      socket.close();
    }
  }
}
