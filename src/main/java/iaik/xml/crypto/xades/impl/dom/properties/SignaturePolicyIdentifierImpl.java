package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.SignaturePolicyId;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

/** An implementation of a <code>SignaturePolicyIdentifier</code>.
 *
 */
public class SignaturePolicyIdentifierImpl extends XadesDOMStructure implements SignaturePolicyIdentifier
{

  /**
   * A null id means the policy is implied; isImplied relies on this rather than on
   * signaturePolicyImplied.
   */
  private SignaturePolicyId signaturePolicyId = null;
  private SignaturePolicyImpliedImpl signaturePolicyImplied;

  /**
   * Creates a SignaturePolicyIdentifierImpl from a DOM node.
   * @param context The <code>DOMCryptoContext</code> for this structure.
   * @param node The unmarshaled node of this structure.
   * @throws MarshalException If the content is not valid according to the schema.
   */
  public SignaturePolicyIdentifierImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
  }

  /**
   * Creates a SignaturePolicyIdentifierImpl from the specified <code>SignaturePolicyId</code>.
   * @param signaturePolicyId the <code>SignaturePolicyId</code> of this <code>SignaturePolicyIdentifier</code>.
   * May be <code>null</code>, if the policy is implicitly identified within the application context.
   */
  public SignaturePolicyIdentifierImpl(SignaturePolicyId signaturePolicyId)
  {
      if (signaturePolicyId != null) {
          this.signaturePolicyId = signaturePolicyId;
      }
      else {
          // With no id an empty SignaturePolicyImplied child is created, so exactly one of the two
          // alternatives is marshalled.
          signaturePolicyImplied = new SignaturePolicyImpliedImpl();
      }
  }

  /* (non-Javadoc)
   * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
   */
  public String getLocalName()
  {
    return "SignaturePolicyIdentifier";
  }

  /*
   * (non-Javadoc)
   * @see iaik.xml.crypto.xades.SignaturePolicyIdentifier#isImplied()
   */
  public boolean isImplied()
  {
    return signaturePolicyId == null;
  }

  /*
   * (non-Javadoc)
   * @see iaik.xml.crypto.xades.SignaturePolicyIdentifier#getSignaturePolicyId()
   */
  public SignaturePolicyId getSignaturePolicyId()
  {
    return signaturePolicyId;
  }

  public String toString()
  {
    if (isImplied()) return "SignaturePolicyIdentifier : SignaturePolicyImplied";
    return "SignaturePolicyIdentifier : " + signaturePolicyId.toString();
  }

  /*
   * (non-Javadoc)
   * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
   */
  @SuppressWarnings("unchecked")
  protected List getChildStructures()
  {
    List childStructures = super.getChildStructures();
    if (signaturePolicyId != null) childStructures.add(signaturePolicyId); else
      childStructures.add(signaturePolicyImplied);
    return childStructures;
  }

  /*
   * (non-Javadoc)
   * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
   */
  protected void putChildStructure(DOMStructure childStructure) throws MarshalException
  {
    super.putChildStructure(childStructure);
    if (childStructure instanceof SignaturePolicyId)
    {
      signaturePolicyId = (SignaturePolicyId) childStructure;
    }
    // Parsing a SignaturePolicyImplied clears any id, so the element read last decides whether the
    // policy is implied.
    if (childStructure instanceof SignaturePolicyImpliedImpl)
    {
      signaturePolicyId = null;
    }
  }

  public XAdESSignature getPolicedSignature() throws XMLSignatureException
  {
    // The cast assumes the enclosing signature is a XAdESSignature.
    return (XAdESSignature) getParentSignatureOf(this);
  }

}
