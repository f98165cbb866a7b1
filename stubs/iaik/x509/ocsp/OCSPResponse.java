// Stand-in for the maker's iaik.x509 library: an OCSP response (RFC 6960).
package iaik.x509.ocsp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;

/**
 * An OCSP response; equal responses have equal encodings.
 */
public class OCSPResponse {

  private final byte[] encoded_;

  private final org.bouncycastle.asn1.ocsp.OCSPResponse response_;

  private final ResponseBytes responseBytes_;

  /**
   * Reads a DER encoded OCSP response (the stream is read to its end).
   *
   * @throws IOException if the data is no OCSP response
   * @throws UnknownResponseException if the response is not a basic OCSP response
   */
  public OCSPResponse(InputStream in) throws IOException, UnknownResponseException {
    encoded_ = in.readAllBytes();
    try {
      response_ = org.bouncycastle.asn1.ocsp.OCSPResponse.getInstance(encoded_);
    } catch (IllegalArgumentException e) {
      throw new IOException("Invalid OCSP response: " + e.getMessage(), e);
    }
    if (response_ == null) {
      throw new IOException("No OCSP response");
    }
    org.bouncycastle.asn1.ocsp.ResponseBytes bytes = response_.getResponseBytes();
    if (bytes != null && !OCSPObjectIdentifiers.id_pkix_ocsp_basic.equals(bytes.getResponseType())) {
      throw new UnknownResponseException("Unknown response type " + bytes.getResponseType());
    }
    responseBytes_ = bytes == null ? null : new ResponseBytes(bytes);
  }

  /**
   * Returns the response status; 0 means successful.
   */
  public int getResponseStatus() {
    return response_.getResponseStatus().getIntValue();
  }

  /**
   * Returns the response bytes, or null if the response carries none (status not successful).
   */
  public ResponseBytes getResponseBytes() {
    return responseBytes_;
  }

  /**
   * Returns the DER encoding this response was parsed from.
   */
  public byte[] getEncoded() {
    return encoded_.clone();
  }

  public boolean equals(Object o) {
    return o instanceof OCSPResponse && Arrays.equals(encoded_, ((OCSPResponse) o).encoded_);
  }

  public int hashCode() {
    return Arrays.hashCode(encoded_);
  }

  public String toString() {
    return "OCSPResponse: status " + getResponseStatus() + (responseBytes_ == null ? "" : ", " + responseBytes_.getResponse());
  }
}
