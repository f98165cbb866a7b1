package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * XAdES IndividualDataObjectsTimeStamp property: time-stamps the data of the ds:References named
 * by its Include elements (explicit mechanism only).
 */
public class IndividualDataObjectsTimeStampImpl extends XAdESTimeStampImpl implements
    IndividualDataObjectsTimeStamp
{
  public IndividualDataObjectsTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    super(node);
    if (context == null)
    {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    // At least one Include is required. includes_ is only known after unmarshal has filled it.
    if (includes_.isEmpty())
    {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * @param includes the Include structures (at least one), optionally with EncapsulatedTimeStamps.
   * @param c14nMethod the canonicalization method, null for inclusive C14N 1.0.
   * @param id the optional Id attribute.
   * @param encoding the Encoding of the EncapsulatedTimeStamp created at marshal time.
   * @throws IllegalArgumentException if there is no Include.
   */
  public IndividualDataObjectsTimeStampImpl(List includes, CanonicalizationMethodImpl c14nMethod,
      String id, String encoding)
  {
    super(includes, c14nMethod, id, encoding);
    // The same minimum applies to construction in memory. The check reads includes_ as stored by
    // the superclass constructor.
    if (includes_.isEmpty())
    {
      throw new IllegalArgumentException("IndividualDataObjectsTimeStamp requires at least one Include");
    }
  }

  public String getLocalName()
  {
    return "IndividualDataObjectsTimeStamp";
  }
}
