// Stand-in for the maker's iaik.tsp library: a time-stamp token whose signature does not verify.
package iaik.tsp;

public class TspVerificationException extends Exception {

  private static final long serialVersionUID = 1L;

  public TspVerificationException(String message, Throwable cause) {
    super(message, cause);
  }
}
