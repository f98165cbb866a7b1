/*
 * Gives the XAdES 1.3.2 archive time-stamp its covered input, the last part of the input that
 * ArchiveTimeStampImpl builds. Starting from the target signature's ds:Object nodes, it drops the
 * one holding these qualifying properties, then drops every node that any SignedInfo reference
 * resolves to, and canonicalizes what remains in the original order. It also checks that a
 * SignedProperties-typed reference points at this signature's own SignedProperties.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.dsig.ReferenceImpl;
import iaik.xml.crypto.dsig.XMLObjectImpl;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.xades.ArchiveTimeStamp132;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

public class ArchiveTimeStamp132Impl extends ArchiveTimeStampImpl implements ArchiveTimeStamp132
{
  public ArchiveTimeStamp132Impl(DOMCryptoContext context, Node node) throws MarshalException
  {
    super(context, node);
  }

  public ArchiveTimeStamp132Impl(List includes, CanonicalizationMethodImpl c14nMethod, String id, String encoding)
  {
    super(includes, c14nMethod, id, encoding);
  }
  
  /**
   * Example: objects O1 (holding QualifyingProperties), O2 (referenced) and O3 (unreferenced) give
   * only O3's canonical bytes.
   */
  InputStream getCoveredInput(DOMCryptoContext context, QualifyingPropertiesImpl qPropertiesImpl)
      throws XMLSignatureException
  {
    Vector concatenatedData = new Vector();
    // The list is copied first and each entry is then replaced by its DOM node, so that later
    // remove and indexOf calls compare against the nodes produced by dereferencing.
    List objects = new ArrayList();
    for (Iterator iter = getTargetSignature(context).getObjects().iterator(); iter.hasNext();)
    {
      Object xmlObject = iter.next();
      objects.add(xmlObject);
    }
    for (ListIterator iter = objects.listIterator(); iter.hasNext();)
    {
      XMLObjectImpl xmlObject = (XMLObjectImpl) iter.next();
      iter.set(xmlObject.getNode());
    }
    // Now the objects is a list of XMLObjectImpl.getNodes
    
    // remove the parent of the qualifying properties from the objects, throwing an exception if not present
    Node parent = qPropertiesImpl.getNode().getParentNode();
    // remove returns false when the qualifying properties' parent is not one of the signature's
    // objects, which is reported as an error.
    if (!objects.remove(parent)) {
      throw new XMLSignatureException("ArchiveTimestamp is not inside the covered Signature");
    }
    
    // remove each cited object from the list
    
    List references = getTargetSignature(context).getSignedInfo().getReferences();

    URIDereferencer dereferencer = context.getURIDereferencer();
    if (dereferencer == null)
    {
      // Falls back to the library's own dereferencer when the context supplies none.
      dereferencer = new URIDereferencerImpl();
    }
    for (ListIterator iter = references.listIterator(); iter.hasNext();)
    {
      ReferenceImpl reference = (ReferenceImpl) iter.next();
      Data uriContent;
      Data transformedContent;
      try
      {
        // Both the raw URI result and the result after transforms are kept: the raw result is
        // needed for the SignedProperties check, and it is also the fallback for removal when the
        // transformed result is not a node set.
        uriContent = dereferencer.dereference(reference, context);
        transformedContent = reference.dereference(context);
      }
      catch (URIReferenceException e)
      {
        throw new XMLSignatureException("Could not dereference", e);
      }
      catch (TransformException e)
      {
        throw new XMLSignatureException("Could not transform", e);
      }
      
      // two cases: SignedProperties and all the others
      if (reference.getType() != null && reference.getType().equals("http://uri.etsi.org/01903#SignedProperties")) {
        
        // the reference must point to the SignedProperties of this signature
        
        Node node = (Node) ((DOMNodeSetData) uriContent).iterator().next();
        // The first node of the URI result must be the very SignedProperties node of these
        // qualifying properties; comparing by identity rejects an equal-looking copy.
        Node signedProperties = ((SignedPropertiesImpl) qPropertiesImpl.getSignedProperties()).getNode();
        if (node != signedProperties) {
          throw new XMLSignatureException("ds:Reference with type=" +
                                          "http://uri.etsi.org/01903#SignedProperties" +
                                          "does not reference SignedProperties");
        }

        // find the parent ds:Object
        Node signedPropertiesParent = signedProperties.getParentNode();
        // Walks upward to the nearest ds:Object ancestor, which must be the same node as parent,
        // the object that holds the qualifying properties.
        while (! (signedPropertiesParent.getLocalName().equals("Object")
            && signedPropertiesParent.getNamespaceURI().equals(XMLSignature.XMLNS)) ) {
          signedPropertiesParent = signedPropertiesParent.getParentNode();
        }
        if (parent != signedPropertiesParent) {
          throw new XMLSignatureException("ds:Reference with type=" +
                                          "http://uri.etsi.org/01903#SignedProperties" +
                                          "references SignedProperties not in the signature");
        }
      }
      if (transformedContent instanceof DOMNodeSetData) {
        Iterator contentIter = ((DOMNodeSetData) transformedContent).iterator();
        while (contentIter.hasNext()) {
          // Nodes that are not objects, or that were already removed, give -1 and are ignored.
          int objIndex = objects.indexOf(contentIter.next()); 
          if (objIndex != -1) {
            objects.remove(objIndex);
          }
        }
      } else if (uriContent instanceof DOMNodeSetData) {
        Iterator contentIter = ((DOMNodeSetData) uriContent).iterator();
        while (contentIter.hasNext()) {
          int objIndex = objects.indexOf(contentIter.next()); 
          if (objIndex != -1) {
            objects.remove(objIndex);
          }
        }
      
      }
    }
    // Now put the ds:Objects not removed in the concatenatedData
    for (Iterator iter = objects.iterator(); iter.hasNext();) {
      Node node = (Node) iter.next();
      Data data;
      try {
        // Each remaining object is canonicalized as a node set rooted at that node, using this
        // time-stamp's own canonicalization method.
        data = getCanonicalizationMethod().transform(new DOMNodeSetData(new Traverser(node, true, true)), context);
      } catch (NoSuchAlgorithmException e) {
        throw new XMLSignatureException("Could not canonicalize", e);
      } catch (TransformException e) {
        throw new XMLSignatureException("Could not canonicalize", e);
      }
      concatenatedData.add(((OctetStreamData) data).getOctetStream());
    }
    // The streams follow the target signature's object order, and an empty list yields an empty
    // stream.
    return new SequenceInputStream(concatenatedData.elements());
  }
}
