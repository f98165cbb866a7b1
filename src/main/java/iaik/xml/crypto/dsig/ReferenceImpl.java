/*
 * Digests one signature reference by dereferencing its URI, running its transforms, canonicalizing
 * a node-set result, and hashing the resulting bytes. Both digest and validate go through
 * calculateDigest, which stores the digest input and the computed value so the getters can return
 * them afterwards. Once the reference is bound to a DigestValue element, by unmarshalling or by
 * marshal, digest rewrites that element's text. validate caches its outcome, so later calls return
 * the first result without recomputing.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.alg.transform.C14NTransformService;
import iaik.xml.crypto.dom.DOMStructure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A ds:Reference. The digest input (after the transforms, a node-set canonicalized with inclusive
 * C14N 1.0) is kept after digesting or validating.
 */
public class ReferenceImpl extends ReferenceType implements Reference {

  /**
   * Never null once either constructor returns: the first throws NullPointerException and the
   * second throws MarshalException when no digest method was set by putChildStructure.
   */
  private DigestMethodImpl digestMethod_;

  /**
   * The expected value: read from the DigestValue element, or set by digest; validate compares
   * against it.
   */
  private byte[] digestValue_;

  /**
   * Null until digest or validate has run; holds the most recently computed hash.
   */
  private byte[] calculatedDigestValue_;

  /**
   * The exact bytes that were hashed, kept so the input of a failed validation can be inspected.
   */
  private byte[] digestInput_;

  /**
   * Assigned before the transforms run, so it holds the untransformed data even if a later
   * transform throws.
   */
  private Data dereferencedData_;

  /**
   * The last DigestValue child found on unmarshal, or the one created by marshal; digest writes
   * into it.
   */
  private Element digestValueElement_;

  /**
   * Set on the first validate call; together with validity_ it caches the result.
   */
  private boolean validated_;

  private boolean validity_;

  /**
   * @param uri the URI, may be null
   * @param digestMethod the digest method
   * @param transforms the transforms, may be null or empty
   * @param type the Type attribute, may be null
   * @param id the Id attribute, may be null
   */
  public ReferenceImpl(String uri, DigestMethodImpl digestMethod, List transforms, String type, String id) {
    super(uri, transforms, type, id);
    // The null check follows super because the constructor call must come first.
    if (digestMethod == null) throw new NullPointerException("Argument 'digestMethod' must not be null");
    digestMethod_ = digestMethod;
  }

  public ReferenceImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    // Reading the element sets both fields through putChildStructure and unmarshalElement, so a
    // missing DigestMethod or DigestValue child is caught here.
    if (digestMethod_ == null || digestValue_ == null) throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  public String getLocalName() {
    return "Reference";
  }

  public DigestMethod getDigestMethod() {
    return digestMethod_;
  }

  public byte[] getDigestValue() {
    // Returns a copy, so callers cannot change the stored value through the array.
    return digestValue_ == null ? null : digestValue_.clone();
  }

  public byte[] getCalculatedDigestValue() {
    return calculatedDigestValue_ == null ? null : calculatedDigestValue_.clone();
  }

  public Data getDereferencedData() {
    return dereferencedData_;
  }

  public InputStream getDigestInputStream() {
    // A new stream over the same bytes each time, so every caller reads from the start.
    return digestInput_ == null ? null : new ByteArrayInputStream(digestInput_);
  }

  /** Returns the digest input: the transformed data, a node-set canonicalized with C14N 1.0. */
  public InputStream dereferenceAndCanonicalize(DOMCryptoContext context) throws NoSuchAlgorithmException, URIReferenceException, TransformException {
    // Unlike calculateDigest, this updates dereferencedData_ but leaves digestInput_ untouched.
    return new ByteArrayInputStream(digestInput(context));
  }

  private byte[] digestInput(XMLCryptoContext context) throws URIReferenceException, TransformException {
    Data data = dereferenceButDontTransform(context);
    dereferencedData_ = data;
    // The transforms run in document order; each one's output feeds the next.
    if (transforms_ != null) data = transforms_.applyTransforms(context, data);
    // Only a node-set is canonicalized here. Octet output, for example from a final
    // canonicalization transform, is hashed as it is.
    if (data instanceof NodeSetData) data = new C14NTransformService.Inclusive().transform(data, context);
    if (!(data instanceof OctetStreamData)) throw new TransformException("Unsupported digest input " + data);
    try {
      // Reads the whole stream into memory.
      return ((OctetStreamData) data).getOctetStream().readAllBytes();
    } catch (IOException e) {
      throw new TransformException(e);
    }
  }

  private byte[] calculateDigest(XMLCryptoContext context) throws XMLSignatureException {
    try {
      digestInput_ = digestInput(context);
      // Both fields are stored before returning, so they are available even when validate then
      // reports a mismatch.
      calculatedDigestValue_ = digestMethod_.getMessageDigest().digest(digestInput_);
      return calculatedDigestValue_;
    } catch (URIReferenceException | TransformException | NoSuchAlgorithmException e) {
      throw new XMLSignatureException(e);
    }
  }

  /** Calculates the digest value and writes it into the bound ds:DigestValue. */
  public void digest(XMLCryptoContext context) throws XMLSignatureException {
    // The computed value replaces the stored one. The cast below requires a DOMCryptoContext
    // whenever a DigestValue element is bound.
    digestValue_ = calculateDigest(context);
    if (digestValueElement_ != null) {
      // Removes every existing child so the old text does not sit beside the new value.
      while (digestValueElement_.getFirstChild() != null) {
        digestValueElement_.removeChild(digestValueElement_.getFirstChild());
      }
      addBytesToElement(digestValueElement_, digestValue_, (DOMCryptoContext) context);
    }
  }

  public boolean validate(XMLValidateContext context) throws XMLSignatureException {
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    if (!validated_) {
      // Arrays.equals returns false when digestValue_ is null, for example on a reference built
      // from arguments that was never digested.
      validity_ = Arrays.equals(digestValue_, calculateDigest(context));
      validated_ = true;
    }
    return validity_;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
    super.unmarshalElement(context, element);
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Children are matched by namespace and local name; if several DigestValue elements are
      // present, the last one wins.
      if (n.getNodeType() == Node.ELEMENT_NODE && XMLSignature.XMLNS.equals(n.getNamespaceURI()) && "DigestValue".equals(n.getLocalName())) {
        digestValueElement_ = (Element) n;
        digestValue_ = getBytesFromElement(digestValueElement_);
      }
    }
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node node = super.marshal(context, parent, nextSibling);
    // A fresh DigestValue element is created and appended after whatever super.marshal placed in
    // the node.
    digestValueElement_ = createElement(context, node.getOwnerDocument(), XMLSignature.XMLNS, "DigestValue");
    node.appendChild(digestValueElement_);
    // Before digest has run, the element stays empty; digest fills it later through
    // digestValueElement_.
    if (digestValue_ != null) addBytesToElement(digestValueElement_, digestValue_, context);
    return node;
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    // The DigestMethod comes after the children the superclass adds, such as the transforms.
    children.add(digestMethod_);
    return children;
  }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    if (structure instanceof DigestMethodImpl) digestMethod_ = (DigestMethodImpl) structure;
  }
}
