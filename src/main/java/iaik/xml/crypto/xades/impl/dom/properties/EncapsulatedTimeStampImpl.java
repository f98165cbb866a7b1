package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.timestamp.TSPTimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * XAdES EncapsulatedTimeStamp element: a base64 DER encoded RFC 3161 time-stamp token with
 * optional Id and Encoding attributes.
 */
public class EncapsulatedTimeStampImpl extends EncapsulatedPKIDataImpl
{
  /**
   * Set by the constructor argument or by decode on unmarshal.
   */
  private TSPTimeStampToken token_;

  public EncapsulatedTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    super(node);
    if (context == null)
    {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  /**
   * @param token the time-stamp token.
   * @param id the optional Id attribute.
   * @param encoding the optional Encoding attribute.
   */
  public EncapsulatedTimeStampImpl(TSPTimeStampToken token, String id, String encoding)
  {
    super(id, encoding);
    if (token == null)
    {
      throw new NullPointerException("Argument 'token' must not be null");
    }
    // encoded stays null on this path; getEncoded derives the bytes from the token when
    // marshalling.
    token_ = token;
  }

  public TSPTimeStampToken getTimeStampToken()
  {
    return token_;
  }

  public String getLocalName()
  {
    return "EncapsulatedTimeStamp";
  }

  /**
   * The token is encoded when marshalled.
   */
  protected byte[] getEncoded() throws MarshalException
  {
    try
    {
      // The token is re-encoded on every marshal instead of returning the inherited bytes, so
      // marshal works after either constructor.
      return token_.getDEREncoded();
    }
    catch (TimeStampTokenException e)
    {
      throw new MarshalException("Failed to encode time-stamp token. " + e.getMessage(), e);
    }
  }

  protected void decode(byte[] encoded) throws MarshalException
  {
    try
    {
      // Replaces token_ with a TSPTimeStampTokenImpl parsed from the element's bytes. Only
      // TimeStampTokenException is converted to MarshalException.
      token_ = new TSPTimeStampTokenImpl(encoded);
    }
    catch (TimeStampTokenException e)
    {
      throw new MarshalException("Failed to parse EncapsulatedTimeStamp. " + e.getMessage(), e);
    }
  }
}
