package iaik.xml.crypto.utils;

import java.net.URISyntaxException;

/**
 * A URI reference (RFC 2396), e.g. "#id" or "http://host/a.xml".
 */
public class URI {

  private final String text_;
  private final java.net.URI uri_;

  public URI(String uri) throws URIException {
    if (uri == null) {
      throw new URIException("URI cannot be null");
    }
    try {
      uri_ = new java.net.URI(uri);
    }
    catch (URISyntaxException e) {
      throw new URIException(e.getMessage(), e);
    }
    text_ = uri;
  }

  /**
   * Whether this is a same-document reference consisting of a fragment only, e.g. "#id".
   */
  public boolean isReference() {
    return uri_.getScheme() == null && uri_.getRawSchemeSpecificPart().length() == 0 && uri_.getRawFragment() != null;
  }

  /**
   * Returns the fragment without '#', or null.
   */
  public String getReference() {
    return uri_.getFragment();
  }

  public String toString() {
    return text_;
  }
}
