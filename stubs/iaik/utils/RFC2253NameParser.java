// Stand-in for the maker's iaik.utils library: parses RFC 2253 distinguished names.
package iaik.utils;

import iaik.asn1.structures.Name;

import javax.security.auth.x500.X500Principal;

/**
 * Parses the RFC 2253 text form of a distinguished name.
 */
public class RFC2253NameParser {

  private final String name_;

  public RFC2253NameParser(String name) {
    name_ = name;
  }

  /**
   * Parses the name given to the constructor.
   *
   * @throws RFC2253NameParserException if the text is not a valid RFC 2253 name
   */
  public Name parse() throws RFC2253NameParserException {
    if (name_ == null) {
      throw new RFC2253NameParserException("No name given");
    }
    try {
      return new Name(new X500Principal(name_).getEncoded());
    } catch (IllegalArgumentException e) {
      throw new RFC2253NameParserException("Invalid RFC 2253 name '" + name_ + "': " + e.getMessage(), e);
    }
  }
}
