// Stand-in for the maker's iaik.tsp.transport.tcpip library: a TSP-over-TCP message that breaks the RFC 3161 framing.
package iaik.tsp.transport.tcpip;

public class TspTcpIpFormatException extends Exception {

  private static final long serialVersionUID = 1L;

  public TspTcpIpFormatException(String message) {
    super(message);
  }
}
