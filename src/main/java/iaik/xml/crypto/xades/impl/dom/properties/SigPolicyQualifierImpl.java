package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SigPolicyQualifier;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/** A SigPolicyQualifierImpl class.
 *
 */
public class SigPolicyQualifierImpl extends AnyType implements SigPolicyQualifier
{
  
  /**
   * Creates a <code>SigPolicyQualifierImpl</code> from the specified list of content.
   * @param content The content of this <code>SigPolicyQualifier</code>.
   */
  public SigPolicyQualifierImpl(List content)
  {
    // The content list may mix arbitrary nodes and structures such as SPURI entries, as the
    // generic AnyType base allows.
    super(content);
  }

  /**
   * Creates a <code>SigPolicyQualifierImpl</code> from a DOM node.
   * @param context The <code>DOMCryptoContext</code> for this structure.
   * @param node The unmarshaled node of this structure.
   * @throws MarshalException If the content is not valid according to the schema.
   */
  public SigPolicyQualifierImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    // Parsing is delegated to the AnyType base, which keeps whatever content the qualifier holds.
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
  }

  /* (non-Javadoc)
   * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
   */
  public String getLocalName()
  {
    return "SigPolicyQualifier";
  }
}
