/*
 * Holds the canonicalization method, the signature method and the ordered references of a
 * SignedInfo, built either from arguments or by unmarshalling a DOM element. canonicalize turns
 * the bound element into bytes with the chosen canonicalization method and keeps them for
 * getCanonicalizedData. Because it reads the element itself, the object must be marshalled or
 * unmarshalled first. Child structures are given in this order: canonicalization method, signature
 * method, then the references.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A ds:SignedInfo; its references are {@link ReferenceImpl}s.
 */
public class SignedInfoImpl extends DOMStructure implements SignedInfo {

  /**
   * Required; the unmarshalling constructor rejects an element without it.
   */
  private CanonicalizationMethodImpl canonicalizationMethod_;

  /**
   * Required, like the canonicalization method.
   */
  private SignatureMethodImpl signatureMethod_;

  /**
   * Document order is kept, and putChildStructure prevents duplicates.
   */
  private List references_ = new ArrayList();

  private String id_;

  /**
   * Null until canonicalize succeeds; holds the bytes that the signature covers.
   */
  private byte[] canonicalizedData_;

  /**
   * @param canonicalizationMethod a {@link CanonicalizationMethodImpl}
   * @param signatureMethod a {@link SignatureMethodImpl}
   * @param references the {@link ReferenceImpl}s
   * @param id the Id attribute, may be null
   */
  public SignedInfoImpl(CanonicalizationMethod canonicalizationMethod, SignatureMethod signatureMethod, List references, String id) {
    // These casts accept only this library's implementations; any other implementation throws
    // ClassCastException.
    canonicalizationMethod_ = (CanonicalizationMethodImpl) canonicalizationMethod;
    signatureMethod_ = (SignatureMethodImpl) signatureMethod;
    // The references are copied, so later changes to the caller's list have no effect here; a null
    // list throws NullPointerException.
    references_.addAll(references);
    id_ = id;
  }

  public SignedInfoImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    // The references are not checked, so a SignedInfo with none still unmarshals.
    if (canonicalizationMethod_ == null || signatureMethod_ == null) throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  public String getLocalName() {
    return "SignedInfo";
  }

  public String getNamespace() {
    return XMLSignature.XMLNS;
  }

  public CanonicalizationMethod getCanonicalizationMethod() {
    return canonicalizationMethod_;
  }

  public SignatureMethod getSignatureMethod() {
    return signatureMethod_;
  }

  public List getReferences() {
    // A read-only view that still reflects references added later.
    return Collections.unmodifiableList(references_);
  }

  public String getId() {
    return id_;
  }

  public InputStream getCanonicalizedData() {
    // A new stream over the same bytes on each call.
    return canonicalizedData_ == null ? null : new ByteArrayInputStream(canonicalizedData_);
  }

  /** Canonicalizes the bound ds:SignedInfo element with its canonicalization method. */
  public byte[] canonicalize(XMLCryptoContext context) throws XMLSignatureException {
    try {
      // The bound node is wrapped as a node-set through Traverser and handed to the
      // canonicalization method.
      Data data = canonicalizationMethod_.transform(new DOMNodeSetData(new Traverser(getNode(), true, true)), context);
      // The cast relies on the canonicalization method returning octet data.
      canonicalizedData_ = ((OctetStreamData) data).getOctetStream().readAllBytes();
      return canonicalizedData_;
    } catch (TransformException | IOException e) {
      throw new XMLSignatureException(e);
    }
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    return XMLSignatureImpl.createIdAttribute(element, id_);
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    children.add(canonicalizationMethod_);
    children.add(signatureMethod_);
    // The references come last and keep their order.
    children.addAll(references_);
    return children;
  }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    if (structure instanceof CanonicalizationMethodImpl) {
      canonicalizationMethod_ = (CanonicalizationMethodImpl) structure;
    } else if (structure instanceof SignatureMethodImpl) {
      signatureMethod_ = (SignatureMethodImpl) structure;
    } else if (structure instanceof ReferenceImpl && !references_.contains(structure)) {
      references_.add(structure);
    }
  }
}
