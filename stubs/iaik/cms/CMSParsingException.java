// Stand-in for the maker's iaik.cms library: CMS data that cannot be parsed.
package iaik.cms;

public class CMSParsingException extends CMSException {

  private static final long serialVersionUID = 1L;

  public CMSParsingException(String message, Throwable cause) {
    super(message, cause);
  }
}
