package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/** A SignaturePolicyImpliedImpl class.
 *
 */
public class SignaturePolicyImpliedImpl extends XadesDOMStructure
{

  /**
   * Creates a SignaturePolicyImpliedImpl from a DOM node.
   * @param context The <code>DOMCryptoContext</code> for this structure.
   * @param node The unmarshaled node of this structure.
   * @throws MarshalException If the content is not valid according to the schema.
   */
  public SignaturePolicyImpliedImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    // The implied element carries no content; unmarshalling only binds the node.
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
  }

  /**
   * Creates an empty SignaturePolicyImpliedImpl.
   */
  public SignaturePolicyImpliedImpl()
  {
  }

  /* (non-Javadoc)
   * @see iaik.xml.crypto.xades.dom.XadesDOMStructure#getLocalName()
   */
  public String getLocalName()
  {
    return "SignaturePolicyImplied";
  }
}
