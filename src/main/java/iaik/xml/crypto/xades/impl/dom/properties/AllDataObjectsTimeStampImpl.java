/*
 * Implements the AllDataObjectsTimeStamp property, whose time-stamp input is the concatenated
 * digest input of the target signature's SignedInfo references, in reference order, with
 * SignedProperties references skipped. Explicit includes are refused twice: when building from a
 * list (noIncludes) and again when the input is requested. The static buildInput is also called by
 * ArchiveTimeStampImpl, which passes skipSignedProperties as false so that SignedProperties is
 * kept.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.dsig.ReferenceImpl;
import iaik.xml.crypto.xades.AllDataObjectsTimeStamp;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

public class AllDataObjectsTimeStampImpl extends XAdESTimeStampImpl implements AllDataObjectsTimeStamp
{
  /**
   * Shared by the constructor guard and by getTimeStampInput, so both refusals report the same
   * reason.
   */
  private static String message = "According to XAdES ETSI TS 101 903 V1.3.2 section 7.2.9 this property" +
                                  " uses the implicit mechanism only.";
  
  public AllDataObjectsTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    super(node);
    // Checked before unmarshal so that a null context fails with a message naming the argument.
    if (context == null)
    {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }
  
  /**
   * Returns null for a null or empty list and throws for anything else; it is written as a method
   * because no statement can come before the super(...) call in a constructor.
   */
  private static List noIncludes(List l)
  {
    if(l != null && (!l.isEmpty()) )
    {
      throw new IllegalArgumentException(message);
    }
    return null;
  }
  
  public AllDataObjectsTimeStampImpl(List includes, CanonicalizationMethodImpl c14nMethod,
      String id, String encoding)
  {
    super(noIncludes(includes), c14nMethod, id, encoding);
  }

  public String getLocalName()
  {
    return "AllDataObjectsTimeStamp";
  }

  /**
   * Each reference's stream is added lazily, and a SequenceInputStream reads them back to back.
   * For example, references [data1, SignedProperties, data2] with skipSignedProperties true give
   * data1's bytes followed by data2's. With no references the result is an empty stream. The three
   * checked failures are all wrapped in XMLSignatureException.
   */
  static InputStream buildInput(XAdESTimeStampImpl timeStamp, boolean skipSignedProperties, DOMCryptoContext context) throws XMLSignatureException
  {
    Vector concatenatedData = new Vector();
    List references = timeStamp.getTargetSignature(context).getSignedInfo().getReferences();

    for (Iterator iter = references.iterator(); iter.hasNext();)
    {
      ReferenceImpl reference = (ReferenceImpl) iter.next();
      
      // We skip the SignedProperties
      if (skipSignedProperties 
          && reference.getType() != null
          && reference.getType().equals("http://uri.etsi.org/01903#SignedProperties")) {
        
        continue;
      }
      try
      {
        InputStream digestInputStream = reference.getDigestInputStream();
        // Uses the reference's cached digest input when it has one; when it has none, the
        // reference is dereferenced and canonicalized here.
        if (digestInputStream == null)
        {
          digestInputStream = reference.dereferenceAndCanonicalize(context);  
        }
        concatenatedData.add(digestInputStream);
      }
      catch (NoSuchAlgorithmException nsae)
      {
        throw new XMLSignatureException("Failed to build time-stamp input. "
            + nsae.getMessage(), nsae);
      }
      catch (URIReferenceException ure)
      {
        throw new XMLSignatureException("Failed to build time-stamp input. "
            + ure.getMessage(), ure);
      }
      catch (TransformException te)
      {
        throw new XMLSignatureException("Failed to build time-stamp input. "
            + te.getMessage(), te);
      }
    }
    // SequenceInputStream takes an Enumeration, which Vector.elements() supplies directly.
    return new SequenceInputStream(concatenatedData.elements());
  }
  
  InputStream getTimeStampInput(DOMCryptoContext context) throws XMLSignatureException {
      // includes_ comes from the superclass, and a non-empty value means includes arrived by some
      // route other than the guarded constructor.
      if (!includes_.isEmpty()) {
          throw new XMLSignatureException(AllDataObjectsTimeStampImpl.message);
      } else {
          return AllDataObjectsTimeStampImpl.buildInput(this, true, context);
      }
  }
}
