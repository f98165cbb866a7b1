package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.DigestMethodImpl;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/** An implementation of a <code>SigPolicyHash</code>.
 *
 */
public class SigPolicyHashImpl extends DigestAlgAndValueImpl
{

  /**
   * Creates a SigPolicyHashImpl from a DOM node.
   * @param context The <code>DOMCryptoContext</code> for this structure.
   * @param node The unmarshaled node of this structure.
   * @throws MarshalException If the content is not valid according to the schema.
   */
  public SigPolicyHashImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);

    // Both DigestMethod and DigestValue are required when parsing; only the programmatic
    // constructor may leave the value empty to be computed later.
    if (digestMethod_ == null || digestValue_ == null)
      throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  /**
   * Creates a SigPolicyHashImpl from the specified digest method.
   * @param digestMethod the digest method of this policy hash
   */
  public SigPolicyHashImpl(DigestMethodImpl digestMethod)
  {
    // Without a digest value the hash is computed during marshalling by the owning
    // SignaturePolicyId.
    super(digestMethod);
  }

  /**
   * Creates a SigPolicyHashImpl from the specified digest method and digest value.
   * @param digestMethod the digest method to use when computing the <code>DigestValue</code>
   * @param digestValue the digest value of the policy hash
   */
  public SigPolicyHashImpl(DigestMethodImpl digestMethod, byte [] digestValue)
  {
    super(digestMethod, digestValue);
  }

  /* (non-Javadoc)
   * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
   */
  public String getLocalName()
  {
    return "SigPolicyHash";
  }
}
