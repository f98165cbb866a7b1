package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ResponderID;
import iaik.x509.ocsp.ResponseBytes;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.OCSPIdentifier;
import iaik.xml.crypto.xades.OCSPRef;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML Marshaling of OCSPRef element to DOM.
 */
public class OCSPRefImpl extends XadesDOMStructure implements OCSPRef {

  /**
   * OCSPIdentifier
   */
  private OCSPIdentifierImpl ocspIdentifier;

  /**
   * DigestAlgAndValue
   */
  private DigestAlgAndValueImpl digestAlgAndValue;

  /**
   * InputStream in case according OCSP response should neither be referenced or
   * embedded in the XML document.
   */
  private InputStream inputStream;

  /**
   * Holds the digest value calculated during validation.
   */
  private byte[] digestValue;

  /**
   * Creates a OCSPRef with the given OCSPIdentifier and digest specific values.
   * 
   * @param ocspIdentifier
   *          the ocspIdentifier.
   * @param digestMethod
   *          the digestMethod.
   * @param inputStream
   *          the inputStream providing the OCSP response bytes.
   * @throws NullPointerException
   *           if ocspIdentifier or digestMethod is <code>null</code>.
   */
  public OCSPRefImpl(OCSPIdentifierImpl ocspIdentifier, DigestMethodImpl digestMethod, InputStream inputStream) {
    if (ocspIdentifier == null) {
      throw new NullPointerException("Argument 'ocspIdentifier' must not be null");
    }
    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be null.");
    }
    // The digest value is left empty here. marshal computes it from inputStream, or from the URI
    // if inputStream is null.
    this.digestAlgAndValue = new DigestAlgAndValueImpl(digestMethod);
    this.ocspIdentifier = ocspIdentifier;
    // A null inputStream means the digest input is fetched through the identifier's URI when
    // marshal runs.
    this.inputStream = inputStream;
  }

  /**
   * Creates an OCSPRef from given OCSP response bytes.
   * 
   * @param ocspResponse
   *          the OCSP response bytes.
   * @param digestMethod
   *          the digestMethod to use for digest computation.
   * @param uri
   *          the URI to the respective OCSP response or <code>null</code> is the
   *          response should be embedded.
   */
  public OCSPRefImpl(OCSPResponse ocspResponse, DigestMethodImpl digestMethod, String uri) {
    // digestMethod may be null here. digestAlgAndValue then stays null and getChildStructures
    // leaves it out.
    if (digestMethod != null) {
      this.digestAlgAndValue = new DigestAlgAndValueImpl(digestMethod);
    }
    if (ocspResponse == null) {
      throw new NullPointerException("Argument 'ocspResponse' must not be null");
    }
    // 0 is the 'successful' response status
    if (ocspResponse.getResponseStatus() != 0) {
      throw new IllegalArgumentException("Argument 'ocspResponse', response status must be 'successful'");
    }
    ResponseBytes responseBytes = ocspResponse.getResponseBytes();
    // Only basic responses are accepted, because producedAt and the responder ID for the
    // identifier are taken from them.
    if (responseBytes.getResponseType().equals(BasicOCSPResponse.responseType)) {
      BasicOCSPResponse basicResponse = (BasicOCSPResponse) responseBytes.getResponse();
      Date producedAt = basicResponse.getProducedAt();
      ResponderID responderID = basicResponse.getResponderID();
      // byName selects the name-based identifier. Otherwise the responder's key hash is used.
      if (responderID.byName()) {
        ocspIdentifier = new OCSPIdentifierImpl(basicResponse.getResponderID().getName().getName(), producedAt, uri);
      } else {
        ocspIdentifier = new OCSPIdentifierImpl(responderID.getKeyHash(), producedAt, uri);
      }
      // The complete encoded OCSPResponse, not only the basic response, becomes the digest input
      // at marshal time.
      this.inputStream = new ByteArrayInputStream(ocspResponse.getEncoded());
    } else {
      throw new IllegalArgumentException("Argument 'ocspResponse', response type must be 'BasicOCSPResponse'");
    }
  }

  /**
   * Creates an OCSPRef from the given OCSPIdentifier and DigestAlgAndValue.
   * 
   * @param ocspIdentifier
   *          the OCSPIdentifier.
   * @param digestAlgAndValue
   *          the DigestAlgAndValue.
   */
  public OCSPRefImpl(OCSPIdentifierImpl ocspIdentifier, DigestAlgAndValueImpl digestAlgAndValue) {
    if (ocspIdentifier == null) {
      throw new NullPointerException("Argument 'ocspIdentifier' must not be null");
    }
    this.ocspIdentifier = ocspIdentifier;
    // digestAlgAndValue may be null. If it already holds a digest value, marshal writes that value
    // without recomputing it.
    this.digestAlgAndValue = digestAlgAndValue;
  }

  /**
   * Constructs an OCSPRef from a given XML Element in the DOM. In order to
   * validate the OCSPRef digest value, the referenced OCSP response is used.
   * 
   * @param context
   *          the DOMCrytoContext.
   * @param element
   *          the OCSPRef Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public OCSPRefImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    // Fields are set through putChildStructure during unmarshal. Unlike OCSPIdentifierImpl, there
    // is no completeness check, so either field may stay null.
    unmarshal(context);
  }

  /**
   * Returns the digest algorithm and the according digest value.
   * 
   * @return the DigestAlgAndValue object.
   */
  public DigestAlgAndValue getDigestAlgAndValue() {
    return digestAlgAndValue;
  }

  /**
   * This element contains the identifier to the OCSP response that contains the
   * certificate revocation data that have been really used to validate one
   * XAdES signature.
   * 
   * @return the OCSPIdentifier object.
   */
  public OCSPIdentifier getOCSPIdentifier() {
    return ocspIdentifier;
  }

  public String getLocalName() {
    return "OCSPRef";
  }

  protected List getChildStructures() {
    List result = super.getChildStructures();
    // OCSPIdentifier is added before DigestAlgAndValue, matching the element order of OCSPRef.
    result.add(ocspIdentifier);
    if (digestAlgAndValue != null) {
      result.add(digestAlgAndValue);
    }
    return result;
  }

  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    if (childStructure instanceof OCSPIdentifierImpl) {
      ocspIdentifier = (OCSPIdentifierImpl) childStructure;
    } else if (childStructure instanceof DigestAlgAndValueImpl) {
      digestAlgAndValue = (DigestAlgAndValueImpl) childStructure;
    }
  }

  // ####################################################
  // DOM marshaling methods
  // ####################################################

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node ocspRefElement = super.marshal(context, parent, nextSibling);
    // The digest is computed only if none is present yet, so a value supplied at construction is
    // kept unchanged. Without a DigestAlgAndValue there is nothing to compute.
    if (digestAlgAndValue != null && digestAlgAndValue.getDigestValue() == null) {
      try {
        InputStream inStream = inputStream;
        if (inStream == null) {
          // Without a stream, the response is fetched through the identifier's URI. Only octet
          // data can be hashed.
          Data data = getDigestInputData(context);
          if (data instanceof OctetStreamData) {
            inStream = ((OctetStreamData) data).getOctetStream();
          } else {
            throw new MarshalException("Failed to calculate OCSP response digest. Digest input must be octets.");
          }
        }
        // The stream is read to its end to compute the digest, which is then appended to the
        // DigestAlgAndValue element.
        digestAlgAndValue.calculateAndAppendDigestValue(context, inStream);
      } catch (XMLSignatureException e) {
        throw new MarshalException("Failed to calculate OCSP response digest.", e);
      } catch (IOException e) {
        throw new MarshalException("Failed to calculate OCSP response digest.", e);
      }
    }
    return ocspRefElement;
  }

  /**
   * Returns the Data for calculating the OCSP response digest.
   * 
   * @param context
   *          the appropriate XMLCryptoContext.
   * @return the data to be used for hashing.
   * @throws XMLSignatureException
   *           if the data can't be computed.
   */
  public Data getDigestInputData(XMLCryptoContext context) throws XMLSignatureException {
    // The context's dereferencer takes precedence, and URIDereferencerImpl is the fallback.
    URIDereferencer dereferencer = (context.getURIDereferencer() != null) ? context.getURIDereferencer() : new URIDereferencerImpl();
    if (dereferencer == null) {
      throw new XMLSignatureException("No URIDereferencer set in provider");
    }
    try {
      // The identifier itself serves as the URIReference, so its URI attribute and here-node drive
      // the lookup.
      return dereferencer.dereference(ocspIdentifier, context);
    } catch (URIReferenceException e) {
      throw new XMLSignatureException("Failed to dereference URI '" + ocspIdentifier.getURI() + "'. ", e);
    }
  }

  // ####################################################
  // DOM unmarshaling methods
  // ####################################################

  public boolean validate(XMLCryptoContext context, Data data) throws XMLSignatureException {
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    // Without a DigestAlgAndValue there is no digest to compare, so the reference never validates.
    if (digestAlgAndValue == null) {
      return false;
    }

    // The digest is recomputed when the caller passes data, or when no digest is cached. Otherwise
    // the digestValue from an earlier call is reused.
    if (data != null || digestValue == null) {
      // The declarations distributed here are withdrawn once hashing has finished or failed.
      List prefixList = DOMUtils.distributeNSDeclarations((Element) getNode());
      try {
        if (data == null) {
          data = getDigestInputData(context);
        }
        if (data instanceof OctetStreamData) {
          try {
            digestValue = digestAlgAndValue.calculateDigestValue(((OctetStreamData) data).getOctetStream(), context);
          } catch (IOException ex) {
            throw new XMLSignatureException("Failed to calculate certificate digest.", ex);
          }
        } else {
          throw new XMLSignatureException("Failed to calculate certificate digest. Digest input must be octets.");
        }
      } finally {
        DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), prefixList);
      }
    }

    // Without a stored digest value the reference never validates. Otherwise the stored and
    // computed bytes must be equal.
    if (digestAlgAndValue.getDigestValue() != null) {
      return Arrays.equals(digestAlgAndValue.getDigestValue(), digestValue);
    }
    return false;
  }
}
