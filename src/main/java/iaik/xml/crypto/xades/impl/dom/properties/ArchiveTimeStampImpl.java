/*
 * Base for the archive time-stamp versions. getTimeStampInput joins, in a fixed order, the
 * reference data, the canonical SignedInfo, SignatureValue and optional KeyInfo, the
 * previous-sibling or explicit-include input, and the version-specific covered objects. The
 * covers* methods all return true.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.dsig.SignedInfoImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

public abstract class ArchiveTimeStampImpl extends XAdESTimeStampImpl implements ArchiveTimeStamp
{
  protected ArchiveTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    super(node);
    // Checked before unmarshal so that a null context fails with a message naming the argument.
    if (context == null)
    {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }
  
  protected ArchiveTimeStampImpl(List includes, CanonicalizationMethodImpl c14nMethod,
    String id, String encoding)
  {
    super(includes, c14nMethod, id, encoding);
  }
  
  public String getLocalName()
  {
	    return "ArchiveTimeStamp";
  }
  
  
  /**
   * The order of the parts fixes the byte sequence given to the time-stamp, so reordering these
   * steps changes the input.
   */
  InputStream getTimeStampInput(DOMCryptoContext context) throws XMLSignatureException
  {
      Vector concatenatedData = new Vector();

      // Passing false keeps SignedProperties references, unlike AllDataObjectsTimeStamp.
      concatenatedData.add(AllDataObjectsTimeStampImpl.buildInput(this, false, context));

      // The qualifying properties are found through this property's position in the DOM, so this
      // must already sit inside them.
      QualifyingPropertiesImpl qPropertiesImpl = XadesDOMStructure.getParentQualifyingPropertiesOf(this);
      // the qualifying properties parent of this

      // SignedInfo
      Node signedInfoNode = ((SignedInfoImpl)qPropertiesImpl.getTargetSignature().getSignedInfo()).getNode();
      Data data;
      try {
          data = getCanonicalizationMethod().transform(new DOMNodeSetData(new Traverser(signedInfoNode, true, true)), context);
      } catch (NoSuchAlgorithmException e) {
          throw new XMLSignatureException("Failed to build time-stamp input. "
          + e.getMessage(), e);
      } catch (TransformException e) {
          throw new XMLSignatureException("Failed to build time-stamp input. "
          + e.getMessage(), e);
      }
      concatenatedData.add(((OctetStreamData) data).getOctetStream());

      // ds:SignatureValue
      concatenatedData.add(canonicalizeTargetSignatureValueElement(context));

      // ds:KeyInfo, which is optional
      KeyInfoImpl keyInfo = (KeyInfoImpl) qPropertiesImpl.getTargetSignature().getKeyInfo();
      // KeyInfo is optional; when it is absent, nothing is added for it.
      if (keyInfo != null) {
          concatenatedData.add(canonicalize(keyInfo.getNode(), context));
      }
      
      // add the input for the previous siblings, or for the explicit includes
      if (includes_.isEmpty()) {
         concatenatedData.add(getPreviousSiblingsInput(context));
      } else {
         concatenatedData.add(super.getTimeStampInput(context));
      }
      concatenatedData.add(getCoveredInput(context, qPropertiesImpl));
      
      return new SequenceInputStream(concatenatedData.elements());
  }
  
  // the covered input differs between 1.3.2 and 1.4.1
  abstract InputStream getCoveredInput(DOMCryptoContext context, QualifyingPropertiesImpl qPropertiesImpl)
		  throws XMLSignatureException;
  
  /**
   * Every covers* flag here returns true.
   */
  boolean coversCounterSignature() {
      return true;
  }

  boolean coversSignatureTimeStamp() {
      return true;
  }

  boolean coversCompleteCertificateRefs() {
    return true;
  }

  boolean coversCompleteRevocationRefs() {
    return true;
  }

  boolean coversAttributeCertificateRefs() {
    return true;
  }

  boolean coversAttributeRevocationRefs() {
    return true;
  }

  boolean coversSigAndRefsTimeStamp() {
    return true;
  }

  boolean coversRefsOnlyTimeStamp() {
    return true;
  }

  boolean coversCertificateValues() {
      return true;
  }
  
  boolean coversRevocationValues() {
      return true;
}
  
  boolean coversAttrAuthoritiesCertValues() {
    return true;
  }

  boolean coversAttributeRevocationValues() {
    return true;
  }

  boolean coversArchiveTimeStamp() {
    return true;
  }

}
