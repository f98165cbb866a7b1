// Stand-in for the maker's iaik.asn1 library: an error encoding or decoding ASN.1 data.
package iaik.asn1;

public class CodingException extends Exception {

  private static final long serialVersionUID = 1L;

  public CodingException(String message, Throwable cause) {
    super(message, cause);
  }
}
