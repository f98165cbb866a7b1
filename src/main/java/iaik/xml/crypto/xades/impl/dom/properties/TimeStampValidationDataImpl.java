package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.crypto.xades.AllDataObjectsTimeStamp;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.TimeStampValidationData;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of the XAdES-xadesv141:TimeStampValidationData
 * 
 */
public class TimeStampValidationDataImpl extends XadesDOMStructure implements TimeStampValidationData, DOMURIReference {

  /**
   * The CertificateValues property
   */
  private CertificateValues certificateValues;

  /**
   * The RevocationValues property
   */
  private RevocationValues revocationValues;

  /**
   * A reference to the object implementing {@link XAdESTimeStamp} to which this instance is associated.
   */
  private XAdESTimeStamp timeStamp;

  /** Optional ID attribute */
  private String id;

  /** The URI attribute decoded to a bare name XPointer */
  private String uriReference;

  /**
   * Creates a <code>TimeStampValidationData</code> by unmarshalling the given node.
   * 
   * @param context
   *          used context
   * @param node
   *          element holding the <code>TimeStampValidationData</code> structure.
   * @throws MarshalException
   *           if parsing dom fails.
   */
  public TimeStampValidationDataImpl(DOMCryptoContext context, Node node) throws MarshalException {
    // The node is handed to the superclass before the null check, so a null context fails only
    // after the base structure is set up.
    super(node);

    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null");

    // Parsing happens here; attributes and child structures are filled in through the overridden
    // unmarshalAttributes and putChildStructure.
    unmarshal(context);
  }

  /**
   * Creates a <code>TimeStampValidationData</code>.
   * 
   * @param certificates
   *          the list of the used certificates.
   * @param crls
   *          the list of the used CRLs.
   * @param ocsps
   *          the list of the used OCSPs.
   * @param others
   *          the list of other used revocation info.
   * @param uri
   *          a barename XPointer to be used as the URI attribute.
   * @param id
   *          the optional ID attribute.
   */
  public TimeStampValidationDataImpl(List certificates, List crls, List ocsps, List others, String uri, String id) {
    // Both property wrappers are always created, even when every list is null, so
    // getChildStructures will always hold both children.
    this(new CertificateValuesImpl(certificates, null), new RevocationValuesImpl(crls, ocsps, others, null), uri, id);
  }

  /**
   * Creates an <code>TimeStampValidationData</code>.
   * 
   * @param certificateValues
   *          the <code>CertificateValues</code> property.
   * @param revocationValues
   *          the <code>RevocationValues</code> property.
   * @param uri
   *          a barename XPointer to be used as the URI attribute.
   * @param id
   *          the optional ID attribute.
   */
  public TimeStampValidationDataImpl(CertificateValues certificateValues, RevocationValues revocationValues,
      String uri, String id) {
    this.certificateValues = certificateValues;
    this.revocationValues = revocationValues;

    // setURI rejects null or any URI that is not a bare-name fragment, so this constructor throws
    // IllegalArgumentException for a missing URI.
    setURI(uri);
    this.id = id;
  }

  public String getType() {
    return null;
  }

  public Node getHere() {
    return super.getHere();
  }

  public String getLocalName() {
    return "TimeStampValidationData";
  }

  public String getNamespace() {
    return "http://uri.etsi.org/01903/v1.4.1#";
  }

  public String getId() {
    return id;
  }

  /**
   * The stored reference has no leading '#'; it is put back here, e.g. "ts-1" is returned as
   * "#ts-1".
   */
  public String getURI() {
    return uriReference != null ? "#" + uriReference : null;
  }

  public CertificateValues getCertificateValues() {
    return certificateValues;
  }

  public RevocationValues getRevocationValues() {
    return revocationValues;
  }

  protected List getChildStructures() {
    List structures = super.getChildStructures();

    if (certificateValues != null)
      structures.add(certificateValues);
    if (revocationValues != null)
      structures.add(revocationValues);

    return structures;
  }

  protected void putChildStructure(DOMStructure newStructure) throws MarshalException {
    super.putChildStructure(newStructure);

    if (newStructure instanceof CertificateValues)
      certificateValues = (CertificateValues) newStructure;
    else if (newStructure instanceof RevocationValues)
      revocationValues = (RevocationValues) newStructure;
    else
      return;
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element elem) {
    super.marshalIDAttribute(context, elem);

    // marshal ID
    if (id != null) {
      // The attribute is only returned, not set on the element; the caller is expected to attach
      // it.
      Attr attr = elem.getOwnerDocument().createAttributeNS("", "Id");
      attr.setValue(id);
      return attr;
    }

    return null;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element elem) throws MarshalException {
    super.marshalAttributes(context, elem);

    Document doc = DOMUtils.getOwnerDocument(elem);
    Attr attr;

    // marshal URI
    if (uriReference != null) {
      attr = doc.createAttributeNS("", "URI");
      attr.setValue(getURI());
      elem.setAttributeNodeNS(attr);

      // look up the referenced time-stamp
      this.timeStamp = (XAdESTimeStamp) context.get(DOMStructure.newIDforLookUp(this.uriReference));
    }
  }

  protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attrs, context);

    // An attribute named "UR" is read as a fallback; "URI" wins when both are present.
    Attr urAttr = (Attr) attrs.getNamedItemNS(null, "UR");
    Attr uriAttr = (Attr) attrs.getNamedItemNS(null, "URI");
    Attr uri2resolve = uriAttr == null ? urAttr : uriAttr;

    if (uri2resolve != null) {
      try {
        // Invalid URI syntax surfaces as IllegalArgumentException and is turned into a
        // MarshalException below.
        setURI(uri2resolve.getValue());

        // look up the referenced time-stamp; a null result from the context leaves timeStamp null,
        // so resolveTimeStamp can still fill it in later.
        this.timeStamp = (XAdESTimeStamp) context.get(DOMStructure.newIDforLookUp(this.uriReference));
      } catch (final ClassCastException cc) {
        throw new MarshalException(getLocalName()
            + " element doesn't contain a valid URI-attribute. It MUST refer to a TimeStamp."){

          /**
           * {@inheritDoc}
           */
          @Override
          public Throwable getCause() {
            return cc;
          };
        };
      } catch (final IllegalArgumentException iae) {
        throw new MarshalException(getLocalName() + " element doesn't contain a valid URI-attribute.");
      }
    }

    // The Id attribute is read after the URI, so a failing URI aborts before Id is taken.
    id = unmarshalIDAttribute(attrs, context, "Id");
  }

  public void setURI(String uri) {
    URI tmpUri;

    try {
      tmpUri = new URI(uri);
    } catch (URIException iue) {
      throw new IllegalArgumentException(iue.getMessage());
    }

    // Only fragment references are accepted; a URI with scheme or path, e.g. "doc.xml#a", is
    // rejected.
    if (!tmpUri.isReference())
      throw new IllegalArgumentException("URI '" + uri + "' is not a valid barename XPointer.");

    String ref = tmpUri.getReference();

    // XPointer scheme forms such as "#xpointer(id('a'))" are refused; only a plain name like "#a"
    // is kept.
    if (ref.startsWith("xpointer(") || ref.startsWith("xmlns("))
      throw new IllegalArgumentException("URI '" + uri + "' is not a valid barename XPointer.");

    this.uriReference = ref;
  }

  @Override
  public String toString() {
    StringBuffer result = new StringBuffer();

    result.append("  " + getLocalName() + ":\n");
    result.append("    CertificateValues : " + getCertificateValues() + "\n");
    result.append("    DigestValue : " + getRevocationValues() + "\n");

    return result.toString();
  }

  /**
   * Returns a cached time-stamp first. Otherwise the enclosing structure is taken as the target
   * for signature, refs-only, sig-and-refs and archive time-stamps; data-object time-stamps
   * require an explicit URI and throw. Any other context leaves the result null.
   */
  XAdESTimeStamp resolveTimeStamp(DOMStructure context) throws MarshalException {

    if (this.timeStamp != null) {
      return this.timeStamp;
    } else if (context instanceof XAdESTimeStamp) {
      if (context instanceof SignatureTimeStamp || context instanceof RefsOnlyTimeStamp
          || context instanceof SigAndRefsTimeStamp || context instanceof ArchiveTimeStamp) {
        this.timeStamp = (XAdESTimeStamp) context;
      } else if (context instanceof IndividualDataObjectsTimeStamp || context instanceof AllDataObjectsTimeStamp) {
        throw new MarshalException(
            "For IndividualDataObjectsTimeStamp or AllDataObjectTimeStamp the URI attribute within the corresponding xadesv141:TimeStampValidationData element SHALL be used to reference the specific signed container embedding time-stamp tokens whose validation data that element actually contains.");
      }
    }

    return this.timeStamp;
  }

  /**
   * Resolves through the context's ID lookup and caches the result; without a URI and no cached
   * value it returns null.
   */
  XAdESTimeStamp resolveTimeStamp(DOMCryptoContext context) throws MarshalException {

    if (this.timeStamp != null) {
      return this.timeStamp;
    } else if (this.uriReference != null) {
      try {
        this.timeStamp = (XAdESTimeStamp) context.get(DOMStructure.newIDforLookUp(this.uriReference));
      } catch (final ClassCastException cc) {
        throw new MarshalException(getLocalName()
            + " element doesn't contain a valid URI-attribute. It MUST refer to a TimeStamp."){

          /**
           * {@inheritDoc}
           */
          @Override
          public Throwable getCause() {
            return cc;
          };
        };
      }
    }

    return this.timeStamp;
  }
}
