// Stand-in for the maker's iaik.x509 library: a basic OCSP response (RFC 6960).
package iaik.x509.ocsp;

import java.util.Date;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

/**
 * A basic OCSP response.
 */
public class BasicOCSPResponse {

  /** The response type of basic OCSP responses, id-pkix-ocsp-basic. */
  public static final String responseType = "1.3.6.1.5.5.7.48.1.1";

  private final BasicOCSPResp response_;

  BasicOCSPResponse(BasicOCSPResp response) {
    response_ = response;
  }

  public Date getProducedAt() {
    return response_.getProducedAt();
  }

  public ResponderID getResponderID() {
    return new ResponderID(org.bouncycastle.asn1.ocsp.ResponderID.getInstance(response_.getResponderId().toASN1Primitive()));
  }

  public String toString() {
    return "BasicOCSPResponse: producedAt " + getProducedAt() + ", responder " + getResponderID();
  }
}
