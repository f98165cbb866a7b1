// Stand-in for the maker's iaik.utils library: a distinguished name that is not valid RFC 2253 text.
package iaik.utils;

public class RFC2253NameParserException extends Exception {

  private static final long serialVersionUID = 1L;

  public RFC2253NameParserException(String message) {
    super(message);
  }

  public RFC2253NameParserException(String message, Throwable cause) {
    super(message, cause);
  }
}
