// Stand-in for the maker's iaik.x509 library: the typed content of an OCSP response.
package iaik.x509.ocsp;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

/**
 * The response type and response of an OCSP response.
 */
public class ResponseBytes {

  private final org.bouncycastle.asn1.ocsp.ResponseBytes bytes_;

  private Object response_;

  ResponseBytes(org.bouncycastle.asn1.ocsp.ResponseBytes bytes) {
    bytes_ = bytes;
  }

  /**
   * Returns the object identifier of the response type, e.g. {@link BasicOCSPResponse#responseType}.
   */
  public String getResponseType() {
    return bytes_.getResponseType().getId();
  }

  /**
   * Returns the response, a {@link BasicOCSPResponse} (OCSPResponse accepts only that type).
   */
  public synchronized Object getResponse() {
    if (response_ == null) {
      response_ = new BasicOCSPResponse(new BasicOCSPResp(
          org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(bytes_.getResponse().getOctets())));
    }
    return response_;
  }
}
