// Stand-in for the maker's iaik.x509 library: an extension that cannot be decoded.
package iaik.x509;

public class X509ExtensionInitException extends Exception {

  private static final long serialVersionUID = 1L;

  public X509ExtensionInitException(String message) {
    super(message);
  }

  public X509ExtensionInitException(String message, Throwable cause) {
    super(message, cause);
  }
}
