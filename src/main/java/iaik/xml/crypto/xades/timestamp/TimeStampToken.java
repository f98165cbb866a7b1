package iaik.xml.crypto.xades.timestamp;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.crypto.OctetStreamData;

/**
 * This interface represents a time-stamp token. This time-stamp token could be
 * used with the <code>XAdES/T</code> and <code>XAdES/X</code> signature.
 */

public interface TimeStampToken {

  /**
   * Returns representation of the Time Stamping Authority.
   * 
   * @return The time stamping authority identifer.
   */
  String getTSAIdentifier();

  /**
   * Returns the TSA certificate.
   * 
   * @return X509Certificate of the TSA.
   */
  X509Certificate getTSACertificate();

  /**
   * Returns the serial number of the time stamp token , given by the TSA.
   * 
   * @return Serial number of the time stamp token
   */
  BigInteger getSerialNumber();

  /**
   * Returns the time the time stamp token was generated.
   * 
   * @return Generation time of the time stamp token.
   */
  Date getTime();

  /**
   * Returns the accuracy value of the time stamp.
   * 
   * @return Accuracy of the time stamp, or <CODE>-1</CODE> of none specified.
   */
  long getAccuracy();

  /**
   * This method validates the time-stamp token signature. It is valid if it was
   * generated with the given certificate.
   * 
   * @param cert
   *          X509Certificate used for generating the time-stamp token
   *          signature.
   * @return true - if the signature of the time stamp token is valid, or false
   *         otherwise.
   * @throws TimeStampTokenException
   *           Error checking signature of time-stamp token.
   */
  boolean validateSignature(X509Certificate cert) throws TimeStampTokenException;

  /**
   * This method validates the hash value of the time-stamp token.
   * 
   * @param data
   *          The data to be time stamped.
   * @return true - if the hash value of the time-stamp token is valid, or false
   *         otherwise.
   * @throws TimeStampTokenException
   *           Error validating hash value of the time-stamp token.
   */
  boolean validateHashValue(OctetStreamData data) throws TimeStampTokenException;

}
