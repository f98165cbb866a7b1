package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/** An implementation of a <code>SigAndRefsTimeStamp</code>.
 *
 */
public class SigAndRefsTimeStampImpl extends XAdESTimeStampImpl implements SigAndRefsTimeStamp
{

  /**
   * Creates a SigAndRefsTimeStampImpl from a DOM node.
   * @param context The <code>DOMCryptoContext</code> for this structure.
   * @param node The unmarshaled node of this structure.
   * @throws MarshalException If the content is not valid according to the schema.
   */
  public SigAndRefsTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
  }

  /**
   * Creates a SigAndRefsTimeStampImpl from the specified content.
   * 
   * @param timeStamps the <code>Include</code>s and/or
   *  <code>EncapsulatedTimeStamp</code>s of this <code>SigAndRefsTimeStamp</code>.
   * @param c14nMethod the canonicalization method of this time stamp.
   * @param id the optional Id attribute of this time stamp.
   * @param encoding the Encoding of the EncapsulatedTimeStamp created at marshal time.
   */
  public SigAndRefsTimeStampImpl(List timeStamps, CanonicalizationMethodImpl c14nMethod, 
      String id, String encoding)
  {
    super(timeStamps, c14nMethod, id, encoding);
  }

  /* (non-Javadoc)
   * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
   */
  public String getLocalName()
  {
    return "SigAndRefsTimeStamp";
  }

  /**
   * These flags all return true: this time stamp covers the signature, the references,
   * certificates, earlier time stamps and digests, and is treated as refs-only.
   */
  boolean isSignatureIncluded()
  {
    return true;
  }

  boolean isRefsOnly()
  {
    return true;
  }

  boolean isRefsIncluded()
  {
    return true;
  }

  boolean isCertificatesIncluded()
  {
    return true;
  }

  boolean isTimeStampIncluded()
  {
    return true;
  }

  boolean isDigestIncluded()
  {
    return true;
  }
}
