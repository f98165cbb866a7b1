package iaik.xml.crypto.utils;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/**
 * Compares distinguished names by value.
 */
public class MatchDistinguishedName {

  private MatchDistinguishedName() {
  }

  /**
   * Whether the principal and the RFC 2253 name denote the same distinguished name (compared in
   * canonical form, so case and spacing do not matter). Unparsable names never match.
   */
  public static boolean equals(Principal principal, String rfc2253Name) {
    if (principal == null || rfc2253Name == null) {
      return false;
    }
    try {
      X500Principal p = principal instanceof X500Principal ? (X500Principal) principal : new X500Principal(principal.getName());
      return p.getName(X500Principal.CANONICAL).equals(new X500Principal(rfc2253Name).getName(X500Principal.CANONICAL));
    }
    catch (IllegalArgumentException e) {
      return false;
    }
  }
}
