package iaik.xml.crypto.xades.timestamp;

/**
 * This interface represents a TSP time-stamp token as defined in the RFC
 * 3161. This TSP time-stamp token could be used with the <code>XAdES/T</code>
 * and <code>XAdES/X</code> signature.
 */

public interface TSPTimeStampToken extends TimeStampToken {
  /**
   * Returns the time stamp token as DER encoded byte array.
   * 
   * @return DER encoded time-stamp token.
   * @throws TimeStampTokenException
   *           Error encoding the time stamp token.
   */
  byte[] getDEREncoded() throws TimeStampTokenException;

}
