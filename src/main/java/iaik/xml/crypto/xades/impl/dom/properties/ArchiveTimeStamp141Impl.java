/*
 * Implements the XAdES 1.4.1 archive time-stamp. It reports the 1.4.1 namespace. It builds the
 * previous-siblings input from the unsigned signature properties that come before this one. Its
 * covered input is every ds:Object of the target signature except the one holding the qualifying
 * properties, with no check against references.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.dsig.XMLObjectImpl;
import iaik.xml.crypto.xades.ArchiveTimeStamp141;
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
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

public class ArchiveTimeStamp141Impl extends ArchiveTimeStampImpl implements ArchiveTimeStamp141
{
  public ArchiveTimeStamp141Impl(DOMCryptoContext context, Node node) throws MarshalException
  {
    super(context, node);
  }

  public ArchiveTimeStamp141Impl(List includes, CanonicalizationMethodImpl c14nMethod, String id, String encoding)
  {
    super(includes, c14nMethod, id, encoding);
  }

  public String getNamespace() {
    return "http://uri.etsi.org/01903/v1.4.1#";
  }
  
  /**
   * Asks the target signature's UnsignedSignatureProperties for the properties placed before this
   * one and canonicalizes each node in order. A property that has no node yet raises
   * NullPointerException, so the earlier properties must be marshalled or unmarshalled before this
   * is called.
   */
  InputStream getPreviousSiblingsInput(DOMCryptoContext context) throws XMLSignatureException
  {
    Vector concatenatedData = new Vector();
    UnsignedSignaturePropertiesImpl unsProperties = (UnsignedSignaturePropertiesImpl) getTargetSignature(
        context).getQualifyingProperties().getUnsignedProperties()
        .getUnsignedSignatureProperties();
    List previousSiblings = unsProperties.getPreviousSiblingsOf(this);
    for (Iterator iter = previousSiblings.iterator(); iter.hasNext();)
    {
      DOMStructure unsSignProperty = (DOMStructure) iter.next();
      if (unsSignProperty.getNode() == null) {
        throw new NullPointerException(unsSignProperty.getLocalName() + " not yet (un)marshalled");
      }
      try
      {
        Data data = getCanonicalizationMethod().transform(
          new DOMNodeSetData(
            new Traverser(
              unsSignProperty.getNode(), true, true)), context);
        // The transform result is cast to OctetStreamData, so the method relies on
        // canonicalization returning octets.
        concatenatedData.add(((OctetStreamData) data).getOctetStream());
      }
      catch (TransformException te)
      {
        throw new XMLSignatureException("Failed to build time-stamp input. "
            + te.getMessage(), te);
      }
      catch (NoSuchAlgorithmException nsae)
      {
        throw new XMLSignatureException("Failed to build time-stamp input. "
            + nsae.getMessage(), nsae);
      }
    }
    return new SequenceInputStream(concatenatedData.elements());
  }
  
  /**
   * Unlike the 1.3.2 variant, referenced objects are kept. Example: O1 (holding
   * QualifyingProperties), O2 (referenced) and O3 give the canonical bytes of O2 followed by O3.
   */
  InputStream getCoveredInput(DOMCryptoContext context, QualifyingPropertiesImpl qPropertiesImpl)
      throws XMLSignatureException
  {
    Vector concatenatedData = new Vector();
    List objects = new ArrayList();
    for (Iterator iter = getTargetSignature(context).getObjects().iterator(); iter.hasNext();)
    {
      Object xmlObject = iter.next();
      objects.add(xmlObject);
    }
    // Entries are replaced by their DOM nodes so that the remove below compares against the
    // qualifying properties' parent node.
    for (ListIterator iter = objects.listIterator(); iter.hasNext();)
    {
      XMLObjectImpl xmlObject = (XMLObjectImpl) iter.next();
      iter.set(xmlObject.getNode());
    }
    // Now the objects is a list of XMLObjectImpl.getNodes
    
    // remove the parent of the qualifying properties from the objects, throwing an exception if not present
    Node parent = qPropertiesImpl.getNode().getParentNode();
    // Fails when the object holding the qualifying properties is not one of the target signature's
    // objects.
    if (!objects.remove(parent)) {
      throw new XMLSignatureException("ArchiveTimestamp is not inside the covered Signature");
    }

    // Now put the ds:Objects not removed in the concatenatedData
    for (Iterator iter = objects.iterator(); iter.hasNext();) {
      Node node = (Node) iter.next();
      Data data;
      try {
        data = getCanonicalizationMethod().transform(new DOMNodeSetData(new Traverser(node, true, true)), context);
      } catch (NoSuchAlgorithmException e) {
        throw new XMLSignatureException("Could not canonicalize", e);
      } catch (TransformException e) {
        throw new XMLSignatureException("Could not canonicalize", e);
      }
      concatenatedData.add(((OctetStreamData) data).getOctetStream());
    }
    return new SequenceInputStream(concatenatedData.elements());
  }
  
}
