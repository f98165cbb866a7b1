package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.xades.SignatureTimeStamp;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * XAdES SignatureTimeStamp property: time-stamps the canonical ds:SignatureValue element of the
 * target signature.
 */
public class SignatureTimeStampImpl extends XAdESTimeStampImpl implements SignatureTimeStamp
{
  public SignatureTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    // super(node) must run first, so the null check follows it; unmarshal then reads the bound
    // node with the checked context.
    super(node);
    if (context == null)
    {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  /**
   * @param content Include and EncapsulatedTimeStamp structures, may be null.
   * @param c14nMethod the canonicalization method, null for inclusive C14N 1.0.
   * @param id the optional Id attribute.
   * @param encoding the Encoding of the EncapsulatedTimeStamp created at marshal time.
   */
  public SignatureTimeStampImpl(List content, CanonicalizationMethodImpl c14nMethod, String id,
      String encoding)
  {
    // All arguments are passed on unchanged; a null content list or c14nMethod is handled by the
    // superclass.
    super(content, c14nMethod, id, encoding);
  }

  public String getLocalName()
  {
    return "SignatureTimeStamp";
  }

  boolean a()
  {
    return true;
  }
}
