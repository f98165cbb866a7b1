package iaik.xml.crypto.utils;

/**
 * Thrown if a text is not a valid URI.
 */
public class URIException extends Exception {

  private static final long serialVersionUID = 1L;

  public URIException(String message) {
    super(message);
  }

  public URIException(String message, Throwable cause) {
    super(message, cause);
  }
}
