// Stand-in for the maker's iaik.tsp library: a time-stamp token (RFC 3161).
package iaik.tsp;

import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.util.encoders.Hex;

/**
 * A time-stamp token: CMS SignedData over a {@link TSTInfo}.
 */
public class TimeStampToken {

  private final org.bouncycastle.tsp.TimeStampToken token_;

  /**
   * Parses a DER encoded time-stamp token.
   *
   * @throws CMSParsingException if the data is no CMS SignedData
   * @throws CodingException if the SignedData holds no valid TSTInfo
   */
  public TimeStampToken(byte[] encoded) throws CMSParsingException, CodingException {
    CMSSignedData signedData;
    try {
      signedData = new CMSSignedData(encoded);
    } catch (org.bouncycastle.cms.CMSException | IllegalArgumentException e) {
      throw new CMSParsingException("Invalid CMS SignedData: " + e.getMessage(), e);
    }
    try {
      token_ = new org.bouncycastle.tsp.TimeStampToken(signedData);
    } catch (TSPException | IOException | IllegalArgumentException e) {
      throw new CodingException("Invalid time-stamp token: " + e.getMessage(), e);
    }
  }

  TimeStampToken(org.bouncycastle.tsp.TimeStampToken token) {
    token_ = token;
  }

  /**
   * Returns the DER encoding of this token.
   */
  public byte[] getEncoded() throws CMSException {
    try {
      return token_.getEncoded();
    } catch (IOException e) {
      throw new CMSException("Cannot encode time-stamp token: " + e.getMessage(), e);
    }
  }

  public TSTInfo getTSTInfo() {
    return new TSTInfo(token_.getTimeStampInfo());
  }

  /**
   * Returns the certificate of the signer, or null if the token does not contain it.
   */
  public X509Certificate getSigningCertificate() {
    Collection matches = token_.getCertificates().getMatches(token_.getSID());
    return matches.isEmpty() ? null : toCertificate((X509CertificateHolder) matches.iterator().next());
  }

  /**
   * Returns all certificates in this token; an empty array if there are none.
   */
  public X509Certificate[] getCertificates() {
    Collection holders = token_.getCertificates().getMatches(null);
    X509Certificate[] certs = new X509Certificate[holders.size()];
    int i = 0;
    for (Iterator it = holders.iterator(); it.hasNext();) {
      certs[i++] = toCertificate((X509CertificateHolder) it.next());
    }
    return certs;
  }

  /**
   * Verifies the signature of this token with the given TSA certificate. The certificate
   * must also be the one the token names (ESSCertID) and be a time-stamping certificate.
   *
   * @throws TspVerificationException if the token is not validly signed with the certificate
   */
  public void verifyTimeStampToken(java.security.cert.X509Certificate cert) throws TspVerificationException {
    try {
      token_.validate(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
    } catch (TSPException | OperatorCreationException e) {
      throw new TspVerificationException(e.getMessage(), e);
    }
  }

  private static X509Certificate toCertificate(X509CertificateHolder holder) {
    try {
      return new X509Certificate(holder.getEncoded());
    } catch (IOException | CertificateException e) {
      throw new IllegalStateException("Invalid certificate in time-stamp token", e);
    }
  }

  /**
   * Returns the content of this token as a small XML document.
   */
  public String toString() {
    TSTInfo info = getTSTInfo();
    StringBuffer sb = new StringBuffer("<TimeStampToken>");
    append(sb, "Version", "1");
    append(sb, "Policy", info.getPolicy());
    MessageImprint imprint = info.getMessageImprint();
    sb.append("<MessageImprint>");
    append(sb, "HashAlgorithm", imprint.getHashAlgorithm().getName());
    append(sb, "HashedMessage", Hex.toHexString(imprint.getHashedMessage()));
    sb.append("</MessageImprint>");
    append(sb, "SerialNumber", info.getSerialNumber().toString());
    append(sb, "GenTime", info.getGenTime().toString());
    if (info.getAccuracy() != null) {
      append(sb, "Accuracy", info.getAccuracy().toString());
    }
    if (info.getNonce() != null) {
      append(sb, "Nonce", info.getNonce().toString());
    }
    if (info.getTsa() != null) {
      append(sb, "TSA", info.getTsa().toString());
    }
    return sb.append("</TimeStampToken>").toString();
  }

  private static void append(StringBuffer sb, String element, String text) {
    String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    sb.append('<').append(element).append('>').append(escaped).append("</").append(element).append('>');
  }
}
