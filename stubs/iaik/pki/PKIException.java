// Stand-in for the maker's iaik.pki library: an error of the PKI (certificate path) services.
package iaik.pki;

public class PKIException extends Exception {

  private static final long serialVersionUID = 1L;
}
