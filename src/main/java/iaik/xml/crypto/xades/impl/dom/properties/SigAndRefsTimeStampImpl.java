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
   * @param timeStamps the <code>EncapsulatedTimeStamp</code>s and/or
   *  <code>XMLTimeStamp</code>s of this <code>SigAndRefsTimeStamp</code>.
   * @param refsOnlyC14n The refs-only canonicalization method of this time stamp.
   * @param refsOnlyAlgUri the refs-only canonicalization method of this time stamp.
   * @param c14N the canonicalization method for this time stamp.
   */
  public SigAndRefsTimeStampImpl(List timeStamps, CanonicalizationMethodImpl refsOnlyC14n, 
      String refsOnlyAlgUri, String c14N)
  {
    super(timeStamps, refsOnlyC14n, refsOnlyAlgUri, c14N);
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
