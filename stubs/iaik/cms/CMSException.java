// Stand-in for the maker's iaik.cms library: an error processing CMS data.
package iaik.cms;

public class CMSException extends Exception {

  private static final long serialVersionUID = 1L;

  public CMSException(String message, Throwable cause) {
    super(message, cause);
  }
}
