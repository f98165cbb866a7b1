package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.SigPolicyQualifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/** A SigPolicyQualifiersListImpl class.
 *
 */
public class SigPolicyQualifiersListImpl extends XadesDOMStructure
{

  /**
   * Initialised to an empty list so that unmarshalling can append qualifiers through
   * putChildStructure.
   */
  protected List sigPolicyQualifiers_ = new ArrayList();

  /**
   * Creates a <code>SigPolicyQualifiersListImpl</code> from a DOM node.
   * @param context The <code>DOMCryptoContext</code> for this structure.
   * @param node The unmarshaled node of this structure.
   * @throws MarshalException If the content is not valid according to the schema.
   */
  public SigPolicyQualifiersListImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
  }
  
  /**
   * Creates a <code>SigPolicyQualifiersListImpl</code> from the specified list <code>SigPolicyQualifier</code>s.
   * @param sigPolicyQualifiers The list of the <code>SigPolicyQualifier</code>s of this <code>SigPolicyQualifiersList</code>.
   */
  public SigPolicyQualifiersListImpl(List sigPolicyQualifiers)
  {
    // The given list is stored as is, not copied, so later changes by the caller show through
    // here.
    sigPolicyQualifiers_ = sigPolicyQualifiers;
  }

  /* (non-Javadoc)
   * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
   */
  public String getLocalName()
  {
    return "SigPolicyQualifiers";
  }

  /**
   * Returns an unmodifiable view of the <code>SigPolicyQualifier</code>s of this list.
   */
  public List getSigPolicyQualifiers()
  {
    return Collections.unmodifiableList(sigPolicyQualifiers_);
  }

  /*
   * (non-Javadoc)
   * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
   */
  @SuppressWarnings("unchecked")
  protected List getChildStructures()
  {
    List childStructures = super.getChildStructures();
    // Qualifiers are appended after the base children so they are marshalled in list order.
    if (!sigPolicyQualifiers_.isEmpty()) childStructures.addAll(sigPolicyQualifiers_);
    return childStructures;
  }

  /*
   * (non-Javadoc)
   * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
   */
  protected void putChildStructure(DOMStructure childStructure) throws MarshalException
  {
    super.putChildStructure(childStructure);
    if (childStructure instanceof SigPolicyQualifier)
    {
      // Only SigPolicyQualifier children are collected; the cast assumes every such child is a
      // SigPolicyQualifierImpl.
      sigPolicyQualifiers_.add((SigPolicyQualifierImpl) childStructure);
      return;
    }
  }
}
