// Stand-in for the maker's iaik.x509.ocsp library: an OCSP response of an unsupported response type.
package iaik.x509.ocsp;

public class UnknownResponseException extends Exception {

  private static final long serialVersionUID = 1L;

  public UnknownResponseException(String message) {
    super(message);
  }
}
