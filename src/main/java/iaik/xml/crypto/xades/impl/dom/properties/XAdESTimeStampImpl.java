package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.dsig.ReferenceImpl;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import iaik.xml.crypto.xades.timestamp.TSPTimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * ETSI TS 101 903 XAdESTimeStampType: Include*, ds:CanonicalizationMethod?,
 * EncapsulatedTimeStamp+. Subclasses choose the time-stamp input through the package-private
 * hooks below. A time stamp marshalled without a token fetches one from a
 * {@link TimeStampProcessor}.
 */
public abstract class XAdESTimeStampImpl extends XadesDOMStructure implements XAdESTimeStamp
{
  /**
   * Local names of the UnsignedSignatureProperties choice in schema order; index + 1 is the
   * case of the matching coversMember hook.
   */
  private static final String[] USP_MEMBERS = { "CounterSignature", "SignatureTimeStamp",
      "CompleteCertificateRefs", "CompleteRevocationRefs", "AttributeCertificateRefs",
      "AttributeRevocationRefs", "SigAndRefsTimeStamp", "RefsOnlyTimeStamp", "CertificateValues",
      "RevocationValues", "AttrAuthoritiesCertValues", "AttributeRevocationValues",
      "ArchiveTimeStamp" };

  /** The Include children (IncludeImpl), never null. */
  protected List includes_ = new ArrayList();

  /** The EncapsulatedTimeStamp children (EncapsulatedTimeStampImpl). */
  protected List timeStamps_ = new ArrayList();

  /** The explicit canonicalization method, or null. */
  protected CanonicalizationMethodImpl c14nMethod_;

  /** The Id attribute. */
  protected String id_;

  /** The Encoding of an EncapsulatedTimeStamp created at marshal time. */
  protected String encoding_;

  /** The input of the last time-stamp creation or validation. */
  private byte[] timeStampInput_;

  /**
   * Stores the node only; subclasses unmarshal.
   */
  protected XAdESTimeStampImpl(Node node)
  {
    super(node);
  }

  /**
   * @param content Include and EncapsulatedTimeStamp structures, may be null.
   * @param c14nMethod the canonicalization method, null for the default (inclusive C14N 1.0).
   * @param id the optional Id attribute.
   * @param encoding the Encoding of an EncapsulatedTimeStamp created at marshal time, may be null.
   */
  protected XAdESTimeStampImpl(List content, CanonicalizationMethodImpl c14nMethod, String id,
      String encoding)
  {
    // Include and EncapsulatedTimeStamp items may be mixed in content; each kind keeps its own
    // order, and getChildStructures writes them back as Includes first, then the tokens.
    super();
    if (content != null)
    {
      for (Iterator iter = content.iterator(); iter.hasNext();)
      {
        Object o = iter.next();
        if (o instanceof IncludeImpl)
        {
          includes_.add(o);
        }
        else if (o instanceof EncapsulatedTimeStampImpl)
        {
          timeStamps_.add(o);
        }
        else
        {
          // Anything else is rejected, null items included, since null is no instance of either
          // type.
          throw new IllegalArgumentException("Unsupported time-stamp content: " + o);
        }
      }
    }
    c14nMethod_ = c14nMethod;
    id_ = id;
    encoding_ = encoding;
  }

  public String getId()
  {
    return id_;
  }

  public List getIncludes()
  {
    return Collections.unmodifiableList(includes_);
  }

  /**
   * Returns the token of the first EncapsulatedTimeStamp, or null if there is none.
   */
  public TimeStampToken getTimeStampToken()
  {
    // Only the first token is used for validation; further tokens are only marshalled.
    return timeStamps_.isEmpty() ? null
        : ((EncapsulatedTimeStampImpl) timeStamps_.get(0)).getTimeStampToken();
  }

  public String getTokenId()
  {
    return timeStamps_.isEmpty() ? null : ((EncapsulatedTimeStampImpl) timeStamps_.get(0)).getId();
  }

  /**
   * Returns the canonicalization method; inclusive C14N 1.0 if none is given, never null.
   */
  public CanonicalizationMethod getCanonicalizationMethod() throws NoSuchAlgorithmException
  {
    // When no method is set, a fresh default is built on each call and c14nMethod_ stays null, so
    // no CanonicalizationMethod element is marshalled.
    return c14nMethod_ != null ? c14nMethod_
        : new CanonicalizationMethodImpl(CanonicalizationMethod.INCLUSIVE);
  }

  /**
   * Returns the octets used at the last creation or validation of this time stamp, or null.
   */
  public InputStream getTimeStampInputStream()
  {
    // Each call gets a new stream over the same bytes, so the input can be read any number of
    // times.
    return timeStampInput_ == null ? null : new ByteArrayInputStream(timeStampInput_);
  }

  /**
   * Recomputes the time-stamp input and checks it against the hash in the token.
   */
  public boolean validate(XMLCryptoContext context) throws XMLSignatureException
  {
    if (!(context instanceof DOMCryptoContext))
    {
      throw new XMLSignatureException("A DOMCryptoContext is required");
    }
    TimeStampToken token = getTimeStampToken();
    if (token == null)
    {
      throw new XMLSignatureException(getLocalName() + " contains no time-stamp token");
    }
    try
    {
      // The input is buffered so the same bytes are kept and hashed. The field is set even when
      // the hash does not match; if reading fails, the previous value stays.
      timeStampInput_ = readAll(getTimeStampInput((DOMCryptoContext) context));
      return token.validateHashValue(new OctetStreamData(new ByteArrayInputStream(timeStampInput_)));
    }
    catch (IOException e)
    {
      throw new XMLSignatureException("Failed to read time-stamp input. " + e.getMessage(), e);
    }
    catch (TimeStampTokenException e)
    {
      throw new XMLSignatureException("Failed to validate time-stamp token. " + e.getMessage(), e);
    }
  }

  // ####################################################
  // input selection hooks, overridden in the subclasses
  // ####################################################

  /** Implicit input (a): the ds:SignatureValue element. */
  boolean a()
  {
    return isSignatureIncluded();
  }

  /** Implicit input (b): the preceding SignatureTimeStamps. */
  boolean b()
  {
    return isTimeStampIncluded();
  }

  /** Implicit input (c): the preceding CompleteCertificateRefs. */
  boolean c()
  {
    // A RefsOnlyTimeStamp always takes the certificate refs, whatever isCertificatesIncluded says.
    return isRefsOnly() || isCertificatesIncluded();
  }

  /** Implicit input (d): the preceding CompleteRevocationRefs. */
  boolean d()
  {
    return isRefsOnly() || isRefsIncluded();
  }

  /** Implicit input (e): the preceding AttributeCertificateRefs. */
  boolean e()
  {
    // Attribute certificate refs follow the same switches as the plain certificate refs.
    return c();
  }

  /** Implicit input (f): the preceding AttributeRevocationRefs. */
  boolean f()
  {
    // Attribute revocation refs follow the same switches as the plain revocation refs.
    return d();
  }

  boolean isSignatureIncluded()
  {
    return false;
  }

  boolean isRefsOnly()
  {
    return false;
  }

  boolean isRefsIncluded()
  {
    return false;
  }

  boolean isCertificatesIncluded()
  {
    return false;
  }

  boolean isTimeStampIncluded()
  {
    return false;
  }

  /**
   * The covers hooks select the preceding unsigned signature properties of the named
   * schema member (CounterSignature ... ArchiveTimeStamp) for {@link #getPreviousSiblingsInput}.
   */
  boolean coversCounterSignature() { return false; }
  boolean coversSignatureTimeStamp() { return false; }
  boolean coversCompleteCertificateRefs() { return false; }
  boolean coversCompleteRevocationRefs() { return false; }
  boolean coversAttributeCertificateRefs() { return false; }
  boolean coversAttributeRevocationRefs() { return false; }
  boolean coversSigAndRefsTimeStamp() { return false; }
  boolean coversRefsOnlyTimeStamp() { return false; }
  boolean coversCertificateValues() { return false; }
  boolean coversRevocationValues() { return false; }
  boolean coversAttrAuthoritiesCertValues() { return false; }
  boolean coversAttributeRevocationValues() { return false; }
  boolean coversArchiveTimeStamp() { return false; }

  private boolean coversMember(int n)
  {
    // n is 1-based, matching USP_MEMBERS index + 1; anything outside 1 to 13 selects nothing.
    switch (n)
    {
      case 1: return coversCounterSignature();
      case 2: return coversSignatureTimeStamp();
      case 3: return coversCompleteCertificateRefs();
      case 4: return coversCompleteRevocationRefs();
      case 5: return coversAttributeCertificateRefs();
      case 6: return coversAttributeRevocationRefs();
      case 7: return coversSigAndRefsTimeStamp();
      case 8: return coversRefsOnlyTimeStamp();
      case 9: return coversCertificateValues();
      case 10: return coversRevocationValues();
      case 11: return coversAttrAuthoritiesCertValues();
      case 12: return coversAttributeRevocationValues();
      case 13: return coversArchiveTimeStamp();
      default: return false;
    }
  }

  // ####################################################
  // time-stamp input
  // ####################################################

  /**
   * The signature this time stamp belongs to.
   */
  XAdESSignature getTargetSignature(DOMCryptoContext context) throws XMLSignatureException
  {
    return (XAdESSignature) getParentSignatureOf(this);
  }

  /**
   * With includes, the explicit input: for each Include the processed data of the referenced
   * ds:Reference (referencedData="true") or the canonical referenced element. Without includes,
   * the implicit input chosen by a() to f(): the canonical ds:SignatureValue, then the selected
   * preceding unsigned signature properties in document order.
   */
  InputStream getTimeStampInput(DOMCryptoContext context) throws XMLSignatureException
  {
    Vector input = new Vector();
    // Any Include replaces the implicit input completely; a() to f() are not consulted.
    if (!includes_.isEmpty())
    {
      for (Iterator iter = includes_.iterator(); iter.hasNext();)
      {
        input.add(getIncludeInput((IncludeImpl) iter.next(), context));
      }
      // The Include inputs are concatenated in Include order, with no separator.
      return new SequenceInputStream(input.elements());
    }
    // The SignatureValue octets always come first. Changing this order changes the hashed bytes.
    if (a())
    {
      input.add(canonicalizeTargetSignatureValueElement(context));
    }
    // Siblings are looked up only when one of b() to f() is set, so a stamp covering only the
    // SignatureValue needs no UnsignedSignatureProperties parent.
    if (b() || c() || d() || e() || f())
    {
      // Only properties before this stamp count; later ones never enter the input. Each match is
      // canonicalized on its own and appended in document order.
      List siblings = getUnsignedSignatureProperties().getPreviousSiblingsOf(this);
      for (Iterator iter = siblings.iterator(); iter.hasNext();)
      {
        DOMStructure sibling = (DOMStructure) iter.next();
        String name = sibling.getLocalName();
        if (("SignatureTimeStamp".equals(name) && b())
            || ("CompleteCertificateRefs".equals(name) && c())
            || ("CompleteRevocationRefs".equals(name) && d())
            || ("AttributeCertificateRefs".equals(name) && e())
            || ("AttributeRevocationRefs".equals(name) && f()))
        {
          input.add(canonicalize(sibling.getNode(), context));
        }
      }
    }
    // With nothing selected, the stream is empty and hits end of stream on the first read.
    return new SequenceInputStream(input.elements());
  }

  /**
   * Canonicalizes the preceding unsigned signature properties selected by the covers hooks,
   * in document order.
   */
  InputStream getPreviousSiblingsInput(DOMCryptoContext context) throws XMLSignatureException
  {
    Vector input = new Vector();
    List siblings = getUnsignedSignatureProperties().getPreviousSiblingsOf(this);
    for (Iterator iter = siblings.iterator(); iter.hasNext();)
    {
      DOMStructure sibling = (DOMStructure) iter.next();
      // Matching is by local name only. A sibling whose name is not in USP_MEMBERS adds nothing,
      // and break stops at the first matching entry.
      for (int i = 0; i < USP_MEMBERS.length; i++)
      {
        if (USP_MEMBERS[i].equals(sibling.getLocalName()))
        {
          if (coversMember(i + 1))
          {
            input.add(canonicalize(sibling.getNode(), context));
          }
          break;
        }
      }
    }
    return new SequenceInputStream(input.elements());
  }

  /**
   * Canonicalizes the ds:SignatureValue element of the target signature.
   */
  InputStream canonicalizeTargetSignatureValueElement(DOMCryptoContext context)
      throws XMLSignatureException
  {
    XMLSignatureImpl signature = getParentSignatureOf(this);
    Node signatureNode = signature.getNode();
    // A signature without a DOM node falls through to the exception below. Only direct children in
    // the XMLDSig namespace are searched.
    if (signatureNode != null)
    {
      for (Node n = signatureNode.getFirstChild(); n != null; n = n.getNextSibling())
      {
        if (n.getNodeType() == Node.ELEMENT_NODE && "SignatureValue".equals(n.getLocalName())
            && XMLSignature.XMLNS.equals(n.getNamespaceURI()))
        {
          return canonicalize(n, context);
        }
      }
    }
    throw new XMLSignatureException("The target signature has no ds:SignatureValue element");
  }

  private UnsignedSignaturePropertiesImpl getUnsignedSignatureProperties()
      throws XMLSignatureException
  {
    DOMStructure parent = getParentStructure();
    if (parent instanceof UnsignedSignaturePropertiesImpl)
    {
      return (UnsignedSignaturePropertiesImpl) parent;
    }
    throw new XMLSignatureException(getLocalName() + " is not inside UnsignedSignatureProperties");
  }

  /**
   * Canonicalizes the subtree of the given node with this time stamp's canonicalization method.
   */
  InputStream canonicalize(Node node, DOMCryptoContext context) throws XMLSignatureException
  {
    if (node == null)
    {
      throw new XMLSignatureException("Failed to build time-stamp input. Structure not yet marshalled.");
    }
    // The whole subtree, attributes and comments included, is passed on; the canonicalization
    // method decides which of them end up in the octets.
    return canonicalize(new DOMNodeSetData(new Traverser(node, true, true)), context);
  }

  private InputStream canonicalize(Data data, DOMCryptoContext context) throws XMLSignatureException
  {
    try
    {
      // The cast relies on the canonicalization transform producing octets, not a node set.
      return ((OctetStreamData) getCanonicalizationMethod().transform(data, context)).getOctetStream();
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new XMLSignatureException("Failed to build time-stamp input. " + e.getMessage(), e);
    }
    catch (TransformException e)
    {
      throw new XMLSignatureException("Failed to build time-stamp input. " + e.getMessage(), e);
    }
  }

  private InputStream getIncludeInput(IncludeImpl include, DOMCryptoContext context)
      throws XMLSignatureException
  {
    String uri = include.getURI();
    ReferenceImpl reference = null;
    // Only a same-document fragment is matched against the Ids of the target signature's
    // ds:Reference elements; "#r1" finds the Reference with Id "r1". Other URIs, and fragments
    // that match no Id, go to the dereferencer.
    if (uri != null && uri.startsWith("#"))
    {
      List references = getTargetSignature(context).getSignedInfo().getReferences();
      for (Iterator iter = references.iterator(); iter.hasNext();)
      {
        ReferenceImpl r = (ReferenceImpl) iter.next();
        if (uri.substring(1).equals(r.getId()))
        {
          reference = r;
          break;
        }
      }
    }
    try
    {
      if (reference != null)
      {
        if (include.isReferencedData())
        {
          InputStream in = reference.getDigestInputStream();
          // The digest input kept from signing or validation is preferred; if there is none, the
          // Reference is dereferenced and canonicalized again.
          return in != null ? in : reference.dereferenceAndCanonicalize(context);
        }
        // Without referencedData, the ds:Reference element itself is canonicalized.
        return canonicalize(reference.getNode(), context);
      }
      URIDereferencer dereferencer = context.getURIDereferencer();
      if (dereferencer == null)
      {
        dereferencer = new URIDereferencerImpl();
      }
      Data data = dereferencer.dereference(include, context);
      if (data instanceof NodeSetData)
      {
        return canonicalize(data, context);
      }
      // Octet-stream data is used as it is, without canonicalization.
      return ((OctetStreamData) data).getOctetStream();
    }
    catch (URIReferenceException e)
    {
      throw new XMLSignatureException("Failed to dereference Include '" + uri + "'. " + e.getMessage(), e);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new XMLSignatureException("Failed to build time-stamp input. " + e.getMessage(), e);
    }
    catch (TransformException e)
    {
      throw new XMLSignatureException("Failed to build time-stamp input. " + e.getMessage(), e);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException
  {
    try
    {
      // The stream is closed even when reading fails.
      return in.readAllBytes();
    }
    finally
    {
      in.close();
    }
  }

  // ####################################################
  // DOM marshaling methods
  // ####################################################

  /**
   * Marshals the Includes, the CanonicalizationMethod and the tokens; without a token, one is
   * requested from the time-stamp processor over {@link #getTimeStampInput} and appended.
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException
  {
    // A token is requested only when there is none, so unmarshalled or explicitly given tokens are
    // kept unchanged.
    Node node = super.marshal(context, parent, nextSibling);
    if (timeStamps_.isEmpty())
    {
      TimeStampProcessor processor = getTimeStampProcessor(context);
      TimeStampToken token;
      try
      {
        timeStampInput_ = readAll(getTimeStampInput(context));
        token = processor.timeStamp(new OctetStreamData(new ByteArrayInputStream(timeStampInput_)));
      }
      catch (XMLSignatureException e)
      {
        throw new MarshalException("Failed to build time-stamp input. " + e.getMessage(), e);
      }
      catch (IOException e)
      {
        throw new MarshalException("Failed to build time-stamp input. " + e.getMessage(), e);
      }
      catch (TimeStampException e)
      {
        throw new MarshalException("Failed to get a time-stamp. " + e.getMessage(), e);
      }
      // Only TSP tokens can be encapsulated. The check also rejects a null token.
      if (!(token instanceof TSPTimeStampToken))
      {
        throw new MarshalException("The time-stamp processor returned no TSP time-stamp token");
      }
      EncapsulatedTimeStampImpl encapsulated =
          new EncapsulatedTimeStampImpl((TSPTimeStampToken) token, null, encoding_);
      // Registering the token fills timeStamps_, so a second marshal finds it and requests no new
      // time stamp.
      putChildStructure(encapsulated);
      // nextSibling null appends the token as the last child, after any Include and
      // CanonicalizationMethod.
      encapsulated.marshal(context, node, null);
    }
    return node;
  }

  /**
   * The processor is the context property {@link TimeStampProcessor#PROPERTY} (an instance), or
   * else an instance of the class named by the System property of that name.
   */
  static TimeStampProcessor getTimeStampProcessor(DOMCryptoContext context) throws MarshalException
  {
    // The context property wins. A value there that is not a TimeStampProcessor is ignored, and
    // the System property is tried instead.
    Object processor = context.getProperty(TimeStampProcessor.PROPERTY);
    if (processor instanceof TimeStampProcessor)
    {
      return (TimeStampProcessor) processor;
    }
    String className = System.getProperty(TimeStampProcessor.PROPERTY);
    if (className == null)
    {
      throw new MarshalException("No time-stamp processor: set a TimeStampProcessor as context property '"
          + TimeStampProcessor.PROPERTY + "' or its class name as System property of that name");
    }
    try
    {
      // This needs an accessible no-argument constructor. Any failure, including a class of the
      // wrong type, becomes a MarshalException.
      return (TimeStampProcessor) Class.forName(className).getDeclaredConstructor().newInstance();
    }
    catch (Exception e)
    {
      throw new MarshalException("Cannot create time-stamp processor '" + className + "'. " + e, e);
    }
  }

  protected List getChildStructures()
  {
    // Order is fixed by the schema: Include*, CanonicalizationMethod?, EncapsulatedTimeStamp+.
    List children = super.getChildStructures();
    children.addAll(includes_);
    if (c14nMethod_ != null)
    {
      children.add(c14nMethod_);
    }
    children.addAll(timeStamps_);
    return children;
  }

  protected void putChildStructure(DOMStructure child) throws MarshalException
  {
    super.putChildStructure(child);
    if (child instanceof IncludeImpl)
    {
      // The contains check keeps a child that is put again from appearing twice.
      if (!includes_.contains(child))
      {
        includes_.add(child);
      }
    }
    else if (child instanceof EncapsulatedTimeStampImpl)
    {
      if (!timeStamps_.contains(child))
      {
        timeStamps_.add(child);
      }
    }
    else if (child instanceof CanonicalizationMethodImpl)
    {
      // A later CanonicalizationMethod replaces an earlier one.
      c14nMethod_ = (CanonicalizationMethodImpl) child;
    }
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element)
  {
    super.marshalIDAttribute(context, element);
    if (id_ != null)
    {
      Attr attr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Id");
      attr.setValue(id_);
      return attr;
    }
    return null;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException
  {
    id_ = unmarshalIDAttribute(attributes, context, "Id");
    super.unmarshalAttributes(attributes, context);
  }
}
