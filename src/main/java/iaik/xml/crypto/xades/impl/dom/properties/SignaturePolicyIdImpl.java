package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.TransformsImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.SPURI;
import iaik.xml.crypto.xades.SigPolicyQualifier;
import iaik.xml.crypto.xades.SignaturePolicyId;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A SignaturePolicyIdImpl class.
 *
 */
public class SignaturePolicyIdImpl extends XadesDOMStructure implements SignaturePolicyId
{

  private ObjectIdentifierImpl sigPolicyId;
  private TransformsImpl transforms;
  private SigPolicyHashImpl sigPolicyHash;
  private SigPolicyQualifiersListImpl sigPolicyQualifiers;
  private Data policyData;
  private byte [] digestValue;

  /**
   * Creates a SignaturePolicyIdImpl from a DOM node.
   * @param context The <code>DOMCryptoContext</code> for this structure.
   * @param node The unmarshaled node of this structure.
   * @throws MarshalException If the content is not valid according to the schema.
   */
  public SignaturePolicyIdImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);

    // SigPolicyId and SigPolicyHash are mandatory; Transforms and qualifiers are optional.
    if (sigPolicyId == null || sigPolicyHash == null)
      throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  /**
   * Creates a SignaturePolicyIdImpl from the specified content.
   * @param sigPolicyId the object identifier of this signature policy.
   * @param transforms the transforms for this signature policy. May be <code>null</code>.
   * @param sigPolicyHash the signature policy hash.
   * @param sigPolicyQualifiers the qualifiers for this signature policy. May be <code>null</code>.
   */
  public SignaturePolicyIdImpl(ObjectIdentifierImpl sigPolicyId, List transforms,
      SigPolicyHashImpl sigPolicyHash, List sigPolicyQualifiers)
  {
    if (sigPolicyId == null) throw new NullPointerException("Argument 'sigPolicyId' must not be null.");
    this.sigPolicyId = sigPolicyId;
    // The identifier is renamed so it marshals as SigPolicyId rather than its default element
    // name.
    this.sigPolicyId.setLocalName("SigPolicyId");
    // An empty transform or qualifier list is treated like null, so no empty element is written.
    if (transforms != null && !transforms.isEmpty()) this.transforms = new TransformsImpl(transforms);
    if (sigPolicyHash == null) throw new NullPointerException("Argument 'sigPolicyHash' must not be null.");
    this.sigPolicyHash = sigPolicyHash;
    if (sigPolicyQualifiers != null && !sigPolicyQualifiers.isEmpty())
      this.sigPolicyQualifiers = new SigPolicyQualifiersListImpl(sigPolicyQualifiers);
  }

  /**
   * Creates a SignaturePolicyIdImpl from the specified content, automatically computes
   * the SigPolicyHash of the given policy data.
   * @param sigPolicyId the object identifier of this signature policy.
   * @param transforms the transforms for this signature policy. May be <code>null</code>.
   * @param digestMethod the digest method to use for computing the signature policy hash.
   * @param policyData the data of this policy, may be <code>null</code>. If <code>null</code>,
   * the policy data is dereferenced from the identifier of <code>sigPolicyId</code> or from any
   * SPURI in <code>sigPolicyQualifiers</code>.
   * @param sigPolicyQualifiers the qualifiers for this signature policy. May be <code>null</code>.
   */
  public SignaturePolicyIdImpl(ObjectIdentifierImpl sigPolicyId, List transforms,
      DigestMethodImpl digestMethod, Data policyData, List sigPolicyQualifiers)
  {
    if (sigPolicyId == null) throw new NullPointerException("Argument 'sigPolicyId' must not be null");
    this.sigPolicyId = sigPolicyId;
    this.sigPolicyId.setLocalName("SigPolicyId");
    if (transforms != null && !transforms.isEmpty()) this.transforms = new TransformsImpl(transforms);
    if (digestMethod == null) throw new NullPointerException("Argument 'digestMethod' must not be null");
    // The hash starts with no value; marshal fills it in from policyData or dereferenced data.
    sigPolicyHash = new SigPolicyHashImpl(digestMethod);
    this.policyData = policyData;
    if (sigPolicyQualifiers != null && !sigPolicyQualifiers.isEmpty())
      this.sigPolicyQualifiers = new SigPolicyQualifiersListImpl(sigPolicyQualifiers);
  }

  /*
   * (non-Javadoc)
   * @see iaik.xml.crypto.xades.SignaturePolicyId#getSigPolicyId()
   */  
  public ObjectIdentifier getSigPolicyId()
  {
    return sigPolicyId;
  }

  /*
   * (non-Javadoc)
   * @see iaik.xml.crypto.xades.SignaturePolicyId#getTransforms()
   */  
  @SuppressWarnings("unchecked")
  public List getTransforms()
  {
    return (transforms != null) ? transforms.getTransforms()
        : Collections.unmodifiableList(new ArrayList(0));
  }

  /*
   * (non-Javadoc)
   * @see iaik.xml.crypto.xades.SignaturePolicyId#getSigPolicyHash()
   */  
  public DigestAlgAndValue getSigPolicyHash()
  {
    return sigPolicyHash;
  }

  /*
   * (non-Javadoc)
   * @see iaik.xml.crypto.xades.SignaturePolicyId#getSignaturePolicyQualifiers()
   */  
  @SuppressWarnings("unchecked")
  public List getSignaturePolicyQualifiers()
  {
    return (sigPolicyQualifiers != null) ? sigPolicyQualifiers.getSigPolicyQualifiers() 
        : Collections.unmodifiableList(new ArrayList());
  }

  /* (non-Javadoc)
   * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
   */
  public String getLocalName()
  {
    return "SignaturePolicyId";
  }

  /*
   * (non-Javadoc)
   * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
   */
  @SuppressWarnings("unchecked")
  protected List getChildStructures()
  {
    List childStructures = super.getChildStructures();
    childStructures.add(sigPolicyId);
    if (transforms != null) childStructures.add(transforms);
    if (sigPolicyHash != null) childStructures.add(sigPolicyHash);
    if (sigPolicyQualifiers != null) childStructures.add(sigPolicyQualifiers);
    return childStructures;
  }

  /*
   * (non-Javadoc)
   * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
   */
  protected void putChildStructure(DOMStructure childStructure) throws MarshalException
  {
    super.putChildStructure(childStructure);
    if (childStructure instanceof ObjectIdentifierImpl)
    {
      sigPolicyId = (ObjectIdentifierImpl) childStructure;
    } else
    if (childStructure instanceof TransformsImpl)
    {
      transforms = (TransformsImpl) childStructure;
    }  else
    if (childStructure instanceof SigPolicyHashImpl)
    {
      sigPolicyHash = (SigPolicyHashImpl) childStructure;
    }  else
    if (childStructure instanceof SigPolicyQualifiersListImpl)
    {
      sigPolicyQualifiers = (SigPolicyQualifiersListImpl) childStructure;
    }
  }

  /*
   * (non-Javadoc)
   * @see iaik.xml.crypto.dom.DOMStructure#marshal(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Node, org.w3c.dom.Node)
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException
  {
    Node ret = super.marshal(context, parent, nextSibling);
    //  automatic generation of the sig policy hash 
    if (sigPolicyHash.getDigestValue() == null)
    {
      try
      {
        if (policyData == null)
        {
          // dereference SigPolicyId
          Data data = null;
          URIDereferencer uriDeref = (context.getURIDereferencer() != null)
              ? context.getURIDereferencer() : new URIDereferencerImpl();
          try
          {
            // A failure to dereference the identifier is not fatal; the SPURI qualifiers are tried
            // next.
            data = uriDeref.dereference((IdentifierImpl) sigPolicyId.getIdentifier(), context);
          } catch (URIReferenceException ure)
          {
            // omit exception, just try to dereference any SPURIs
          }
          if (data == null)
          {
            data = dereferenceSPURIs(context);
          }
          if (data == null) throw new MarshalException("Failed to calculate signature policy hash. " +
              "Could not dereference any SPURI(s).");
          // apply transformations
          if (transforms != null)
          {
            // Transforms apply to dereferenced data and to policyData supplied to the constructor
            // alike, as validate applies them.
            data = transforms.applyTransforms(context, data);
          }
          policyData = data;
        } else if (transforms != null)
        {
          policyData = transforms.applyTransforms(context, policyData);
        }
        // Node-set results are canonicalised with inclusive C14N 1.0 so the digest is taken over
        // octets.
        if (!(policyData instanceof OctetStreamData))
        {
          TransformService c14n = TransformService.getInstance(
              "http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "DOM");
          policyData = c14n.transform(policyData, context);
        }
        sigPolicyHash.calculateAndAppendDigestValue(context, ((OctetStreamData) policyData).getOctetStream());
      } catch (XMLSignatureException xse)
      {
        throw new MarshalException("Failed to calculate signature policy hash. " + xse.getMessage(), xse);
      } catch (TransformException te)
      {
        throw new MarshalException("Failed to calculate signature policy hash. " + te.getMessage(), te);
      } catch (NoSuchAlgorithmException nsae)
      {
        throw new MarshalException("Failed to calculate signature policy hash. " + nsae.getMessage(), nsae);
      } catch (MarshalException me)
      {
        // Every failure, including one raised inside this block, is rewrapped with the same prefix
        // so callers see one message style.
        throw new MarshalException("Failed to calculate signature policy hash. " + me.getMessage(), me);
      } catch (IOException ioe)
      {
        throw new MarshalException("Failed to calculate signature policy hash. " + ioe.getMessage(), ioe);
      }
    }

    return ret;
  }

  /**
   * Returns the data of the first SPURI that dereferences, or null if there are no qualifiers, no
   * SPURIs or none resolve.
   */
  protected Data dereferenceSPURIs(XMLCryptoContext context) throws XMLSignatureException
  {
    if (sigPolicyQualifiers == null) return null;
    
    // find any SPURI
    List spuris = new ArrayList();
    Iterator iter = sigPolicyQualifiers.getSigPolicyQualifiers().iterator();
    while (iter.hasNext())
    {
      Object obj = iter.next();
      if (!(obj instanceof SigPolicyQualifier)) continue;
      SigPolicyQualifier sigPolicyQualifier = (SigPolicyQualifier) obj;
      Iterator iiter = sigPolicyQualifier.getContent().iterator();
      while (iiter.hasNext())
      {
        Object o = iiter.next();
        if (o instanceof SPURI)
        {
          spuris.add(o);
        }
      }
    }
    if (spuris.isEmpty())
    {
      return null;
    }
    // try to dereference any SPURI
    URIDereferencer uriDeref = (context.getURIDereferencer() != null)
      ? context.getURIDereferencer() : new URIDereferencerImpl();
    if (uriDeref != null)
    {
      Data data = null;
      iter = spuris.iterator();
      // SPURIs are tried in order and the loop stops at the first success; dereferencing errors
      // are swallowed.
      while (iter.hasNext() && data == null)
      {
        SPURIImpl spuri = (SPURIImpl) iter.next();
        try
        {
          data = uriDeref.dereference(spuri, context);
        } catch (URIReferenceException ure)
        {
          // omit exception, just try to dereference next SPURI
        }
      }
      return data;
    } else throw new XMLSignatureException("No URIDereferencer set in provider");
  }
  
  /**
   * Compares the stored SigPolicyHash value with a digest recomputed from the given data, or from
   * the SPURIs when data is null. A computed digest is cached, so later calls with null data reuse
   * it.
   */
  public boolean validate(XMLCryptoContext context, Data data) throws XMLSignatureException
  {
    // the digest value is (re)calculated if policy data is given or if it has not been calculated yet
    if (data != null || digestValue == null)
    {
      // Namespace declarations are pushed down onto this node for transforms and then withdrawn,
      // also when a step throws.
      List ancestors = DOMUtils.distributeNSDeclarations((Element) getNode());
      try
      {
        if (data == null)
        {
          // dereference any SPURI
          data = dereferenceSPURIs(context);
          if (data == null) throw new XMLSignatureException("Failed to validate signature policy hash. " +
                "Could not dereference any SPURI.");
        }

        // calculate digest value
        try
        {
          if (transforms != null) data = transforms.applyTransforms(context, data);
          if (!(data instanceof OctetStreamData))
          {
            TransformService c14n = TransformService.getInstance(
                "http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "DOM");
            data = c14n.transform(data, context);
          }
          digestValue = sigPolicyHash.calculateDigestValue(((OctetStreamData) data).getOctetStream(), context);
        } catch (NoSuchAlgorithmException e)
        {
          throw new XMLSignatureException(e);
        } catch (TransformException e)
        {
          throw new XMLSignatureException(e);
        } catch (IOException e)
        {
          throw new XMLSignatureException(e);
        }
      } finally
      {
        DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), ancestors);
      }
    }

    // A policy hash without a value never validates.
    if (sigPolicyHash.getDigestValue() != null)
      return Arrays.equals(sigPolicyHash.getDigestValue(), digestValue); else
        return false;
  }

  
}
