package iaik.xml.crypto.xades.timestamp.impl;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.tsp.Accuracy;
import iaik.tsp.MessageImprint;
import iaik.tsp.TSTInfo;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.xml.crypto.xades.timestamp.TSPTimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.crypto.OctetStreamData;

/**
 * This class represents a TSP time-stamp token as defined in the RFC 3161.
 * This TSP time-stamp token could be used with the <code>XAdES/T</code> and
 * <code>XAdES/X</code> signature.
 */

public class TSPTimeStampTokenImpl extends TimeStampTokenImpl implements
    TSPTimeStampToken {

  /**
   * The underlying time-stamp token.
   */
  protected TimeStampToken token_;

  /**
   * Creates a new instance of <code>TSPTimeStampToken</code> from given
   * <code>TimeStampToken</code> object.
   * 
   * @param token
   *          The underlying time-stamp token.
   */
  public TSPTimeStampTokenImpl(TimeStampToken token) {
    if (token == null) {
      throw new NullPointerException("Argument 'token' must not be null");
    }
    token_ = token;
  }

  /**
   * Creates a new instance of <code>TSPTimeStampToken</code> from given
   * byte array representing the time-stamp token. If the token contains the
   * signing certificate, its signature is verified with it.
   * 
   * @param token
   *          DER encoded byte array representing the time-stamp token.
   * @throws TimeStampTokenException
   *           Error parsing time-stamp token or invalid signature.
   */
  public TSPTimeStampTokenImpl(byte[] token) throws TimeStampTokenException {
    if (token == null) {
      throw new NullPointerException("Argument 'token' must not be null");
    }
    try {
      token_ = new TimeStampToken(token);
      // The signature is checked only when the token carries its own signing certificate, so a
      // token without one is accepted unverified.
      X509Certificate cert = token_.getSigningCertificate();
      if (cert != null) {
        token_.verifyTimeStampToken(cert);
      }
    } catch (CMSParsingException e) {
      throw new TimeStampTokenException(
          "Failed to parse time-stamp token, " + e.getMessage(), e);
    } catch (CodingException e) {
      throw new TimeStampTokenException(
          "Failed to parse time-stamp token, " + e.getMessage(), e);
    } catch (TspVerificationException e) {
      throw new TimeStampTokenException(
          "Signature of time-stamp token is invalid, " + e.getMessage(), e);
    }
  }

  /**
   * Returns the time stamp token as DER encoded byte array.
   * 
   * @return DER encoded time-stamp token.
   * @throws TimeStampTokenException
   *           Error encoding the time stamp token.
   */
  public byte[] getDEREncoded() throws TimeStampTokenException {
    try {
      return token_.getEncoded();
    } catch (CMSException e) {
      throw new TimeStampTokenException(
          "Failed to encode time-stamp token , " + e.getMessage(), e);
    }
  }

  /**
   * Returns the <code>TimeStampToken</code> representing this time-stamp
   * token.
   * 
   * @return Wrapped <code>TimeStampToken</code>.
   */
  public TimeStampToken getTimeStampToken() {
    return token_;
  }

  /**
   * Returns representation of the Time Stamping Authority (TSA). Derived from
   * TSTInfo which is signed within the timestamp.
   * 
   * @return The TSA name as string, an empty string if the TSTInfo names no
   *         TSA, or <CODE>null</CODE> if there is no TSTInfo.
   */
  public String getTSAIdentifier() {
    TSTInfo info = token_.getTSTInfo();
    if (info != null) {
      GeneralName name = info.getTsa();
      // An empty string means a TSTInfo that names no TSA, while null further down means there is
      // no TSTInfo at all; callers can tell the two apart.
      return name == null ? "" : name.toString();
    } else {
      return null;
    }
  }

  /**
   * Returns the signers certificate.
   * 
   * @return The signers certificate or <CODE>null</CODE>, if not part of the
   *         token.
   */
  public X509Certificate getTSACertificate() {
    return token_.getSigningCertificate();
  }

  /**
   * Returns the serial number of the time stamp token , given by the TSA.
   * 
   * @return Serial number of the time stamp token
   */
  public BigInteger getSerialNumber() {
    TSTInfo info = token_.getTSTInfo();
    if (info != null) {
      return info.getSerialNumber();
    } else {
      return null;
    }
  }

  /**
   * Returns the time the time stamp token was generated. Derived from TSTInfo
   * which is signed within the timestamp.
   * 
   * @return Generation time of the time stamp
   */
  public Date getTime() {
    TSTInfo info = token_.getTSTInfo();
    if (info != null) {
      return info.getGenTime();
    } else {
      return null;
    }
  }

  /**
   * Returns the accuracy value of the time stamp.
   * 
   * @return Accuracy of the time stamp, or <CODE>-1</CODE> of none specified.
   */
  public long getAccuracy() {
    TSTInfo info = token_.getTSTInfo();
    if (info != null) {
      Accuracy accuracy = info.getAccuracy();
      if (accuracy == null) {
        // -1 marks that no accuracy was given, which keeps it apart from a real accuracy of 0.
        return -1;
      }
      // Accuracy is folded into milliseconds, with microseconds truncated; for example 2 s, 5 ms
      // and 1500 us give 2000 + 5 + 1 = 2006.
      return accuracy.getSeconds() * 1000
          + accuracy.getMillis() + accuracy.getMicros() / 1000;
    } else {
      return -1;
    }
  }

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
  public boolean validateSignature(X509Certificate cert)
      throws TimeStampTokenException {

    if (cert == null) {
      throw new NullPointerException("Argument 'cert' must not be null");
    }
    try {
      // A verification failure reports as false rather than as an exception; other errors from the
      // call are not caught here.
      token_.verifyTimeStampToken(cert);
    } catch (TspVerificationException e) {
      return false;
    }
    return true;
  }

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
  public boolean validateHashValue(OctetStreamData data)
      throws TimeStampTokenException {

    TSTInfo info = token_.getTSTInfo();
    if (info != null) {
      // The digest algorithm comes from the token's own message imprint, so the data is hashed the
      // same way the TSA hashed it.
      MessageImprint imprint = info.getMessageImprint();
      AlgorithmID id = imprint.getHashAlgorithm();
      try {
        MessageDigest digest = id.getMessageDigestInstance();

        DigestInputStream dis = new DigestInputStream(data.getOctetStream(),
            digest);
        byte buff[] = new byte[4096];
        try {
          while (dis.read(buff) != -1);
        } catch (IOException e) {
          throw new TimeStampTokenException(
              "Failed to calculate digest from given input", e);
        }
        byte[] hash = digest.digest();

        // isEqual compares the whole arrays, so hashes of different lengths never match.
        return MessageDigest.isEqual(hash, imprint.getHashedMessage());

      } catch (NoSuchAlgorithmException e) {
        throw new TimeStampTokenException("The hash algorithm '"
            + id.getName() + " is not supported.", e);
      }

    } else {
      // A token without TSTInfo has no imprint to compare against, so it counts as a mismatch
      // rather than an error.
      return false;
    }
  }

  /**
   * Returns <code>String</code> representation of this time-stamp token.
   * 
   * @return String representation of this time-stamp token
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return token_.toString();
  }

}
