// Stand-in for the maker's iaik.utils library: assorted helper functions.
package iaik.utils;

import org.bouncycastle.util.encoders.Base64;

/**
 * Helper functions.
 */
public class Util {

  private Util() {
  }

  /**
   * Base64 encodes the given bytes (without line breaks).
   */
  public static byte[] Base64Encode(byte[] data) {
    return Base64.encode(data);
  }
}
