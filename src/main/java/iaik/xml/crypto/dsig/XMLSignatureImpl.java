/*
 * Models a ds:Signature that is either assembled from its parts for signing or read from an
 * existing DOM element for validation. Signing marshals the element if needed, digests each
 * reference, canonicalizes SignedInfo, asks the context's key selector for a SIGN key and writes
 * the resulting value into the ds:SignatureValue element. Validation checks the signature value
 * against the canonical SignedInfo with a VERIFY key, then every reference. The inner
 * SignatureValueImpl uses the enclosing signature's signedInfo_ and selectKey, so each value
 * belongs to exactly one signature, and each key selection overwrites keySelectorResult_.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;

import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A ds:Signature. SignedInfo, SignatureValue, KeyInfo and the Objects are linked child
 * structures.
 */
public class XMLSignatureImpl extends DOMStructure implements XMLSignature {

  /**
   * Set by the building constructor or, when reading, by putChildStructure; the reading
   * constructor rejects the element if it is still null afterwards.
   */
  protected SignedInfoImpl signedInfo_;

  /**
   * Created empty by the building constructor and filled by sign; when reading, it is set from the
   * ds:SignatureValue child.
   */
  protected SignatureValueImpl signatureValue_;

  /**
   * May stay null; selectKey then passes null to the key selector.
   */
  protected KeyInfoImpl keyInfo_;

  /**
   * Objects in document order; putChildStructure skips one that is already contained, by equals.
   */
  protected List objects_ = new ArrayList();

  protected String id_;

  /**
   * Null until a key is selected; each sign or value validation replaces it with the newest
   * selection.
   */
  protected KeySelectorResult keySelectorResult_;

  /**
   * @param signedInfo a {@link SignedInfoImpl}
   * @param keyInfo a {@link KeyInfoImpl}, may be null
   * @param objects the {@link XMLObjectImpl}s, may be null
   * @param id the Id attribute, may be null
   * @param signatureValueId the Id attribute of the ds:SignatureValue, may be null
   */
  public XMLSignatureImpl(SignedInfo signedInfo, KeyInfo keyInfo, List objects, String id, String signatureValueId) {
    // Throws before the casts below, which accept only this package's own implementations and
    // throw ClassCastException for any other.
    if (signedInfo == null) throw new NullPointerException("Argument 'signedInfo' must not be null");
    signedInfo_ = (SignedInfoImpl) signedInfo;
    keyInfo_ = (KeyInfoImpl) keyInfo;
    // Copies the caller's list, so later changes to it do not reach this signature; null means no
    // objects.
    if (objects != null) objects_.addAll(objects);
    id_ = id;
    // Built as an inner instance, so it shares this signature's SignedInfo and key selection.
    signatureValue_ = new SignatureValueImpl(signatureValueId);
  }

  public XMLSignatureImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    // Reading succeeds only if the children included both a SignedInfo and a SignatureValue, as
    // collected by putChildStructure.
    if (signedInfo_ == null || signatureValue_ == null) throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  public String getLocalName() {
    return "Signature";
  }

  public String getNamespace() {
    return XMLSignature.XMLNS;
  }

  public SignedInfo getSignedInfo() {
    return signedInfo_;
  }

  public SignatureValue getSignatureValue() {
    return signatureValue_;
  }

  public KeyInfo getKeyInfo() {
    return keyInfo_;
  }

  public List getObjects() {
    // Read-only view backed by objects_, so it also shows objects added later.
    return Collections.unmodifiableList(objects_);
  }

  public String getId() {
    return id_;
  }

  public KeySelectorResult getKeySelectorResult() {
    return keySelectorResult_;
  }

  /**
   * Marshals this signature under the context's parent unless it is already bound, digests the
   * references in order and computes the signature value.
   */
  public void sign(XMLSignContext signContext) throws MarshalException, XMLSignatureException {
    DOMSignContext context = (DOMSignContext) signContext;
    // A signature that is already bound to a node, whether read or marshalled before, is not
    // marshalled again.
    if (getNode() == null) marshal(context, context.getParent(), context.getNextSibling());
    // Reference digests go into SignedInfo, so they must all be computed before SignedInfo is
    // canonicalized and signed.
    for (Iterator it = signedInfo_.getReferences().iterator(); it.hasNext();) {
      ((ReferenceImpl) it.next()).digest(context);
    }
    byte[] data = signedInfo_.canonicalize(context);
    // Throws XMLSignatureException if no usable key is found, leaving the value unset.
    KeySelectorResult result = selectKey(KeySelector.Purpose.SIGN, context);
    // The canonical SignedInfo bytes are signed by the signature method and replace whatever the
    // value element held.
    signatureValue_.setValue(((SignatureMethodImpl) signedInfo_.getSignatureMethod()).sign(result.getKey(), data), context);
  }

  /** Core validation: the signature value, then every reference. */
  public boolean validate(XMLValidateContext validateContext) throws XMLSignatureException {
    if (validateContext == null) throw new NullPointerException("Argument 'validateContext' must not be null");
    // The value is checked first and every reference is still validated after a failure, so each
    // one gets its own status; for example, a valid value with two references where the second
    // fails returns false.
    boolean valid = signatureValue_.validate(validateContext);
    for (Iterator it = signedInfo_.getReferences().iterator(); it.hasNext();) {
      if (!((Reference) it.next()).validate(validateContext)) valid = false;
    }
    return valid;
  }

  private KeySelectorResult selectKey(KeySelector.Purpose purpose, XMLCryptoContext context) throws XMLSignatureException {
    try {
      // The selector sees the KeyInfo, which may be null, and the signature method, so it can
      // choose a matching key.
      keySelectorResult_ = context.getKeySelector().select(keyInfo_, purpose, signedInfo_.getSignatureMethod(), context);
    } catch (KeySelectorException e) {
      throw new XMLSignatureException("Cannot find " + purpose + " key", e);
    }
    // A result without a key counts as failure just like a null result.
    if (keySelectorResult_ == null || keySelectorResult_.getKey() == null) throw new XMLSignatureException("The key selector did not find a " + purpose + " key");
    return keySelectorResult_;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }

  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      // Text, comments and other non-element children are skipped.
      if (node.getNodeType() != Node.ELEMENT_NODE) continue;
      DOMStructure structure;
      // SignatureValueImpl is an inner class, so it is created here with this signature as its
      // enclosing instance; all other children go through getInstance, and a null from it is
      // ignored.
      if (XMLSignature.XMLNS.equals(node.getNamespaceURI()) && "SignatureValue".equals(node.getLocalName())) {
        structure = new SignatureValueImpl(context, node);
      } else {
        structure = getInstance(node, context);
      }
      if (structure != null) putChildStructure(structure);
    }
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    return createIdAttribute(element, id_);
  }

  /**
   * Static so the inner class can use it too; a null value produces no attribute, and a non-null
   * one gets an Id attribute with no namespace.
   */
  static Attr createIdAttribute(Element element, String value) {
    if (value == null) return null;
    Attr id = element.getOwnerDocument().createAttributeNS(null, "Id");
    id.setValue(value);
    return id;
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    // Added in the ds:Signature schema order: SignedInfo, SignatureValue, optional KeyInfo, then
    // the Objects.
    children.add(signedInfo_);
    children.add(signatureValue_);
    if (keyInfo_ != null) children.add(keyInfo_);
    children.addAll(objects_);
    return children;
  }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    // Dispatches by type; a later SignedInfo, SignatureValue or KeyInfo replaces an earlier one,
    // while objects accumulate.
    if (structure instanceof SignedInfoImpl) {
      signedInfo_ = (SignedInfoImpl) structure;
    } else if (structure instanceof SignatureValueImpl) {
      signatureValue_ = (SignatureValueImpl) structure;
    } else if (structure instanceof KeyInfoImpl) {
      keyInfo_ = (KeyInfoImpl) structure;
    } else if (structure instanceof XMLObjectImpl && !objects_.contains(structure)) {
      objects_.add(structure);
    }
  }

  /**
   * The ds:SignatureValue of the enclosing signature.
   */
  public class SignatureValueImpl extends DOMStructure implements SignatureValue {

    private String id_;

    private byte[] value_;

    /**
     * Once true, validate returns the cached validity_ without selecting a key or verifying again,
     * even for a different context.
     */
    private boolean validated_;

    private boolean validity_;

    public SignatureValueImpl(String id) {
      id_ = id;
    }

    public SignatureValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
      super(node);
      unmarshal(context);
    }

    public String getLocalName() {
      return "SignatureValue";
    }

    public String getNamespace() {
      return XMLSignature.XMLNS;
    }

    public String getId() {
      return id_;
    }

    public byte[] getValue() {
      // Returns a copy, so callers cannot alter the stored value; null before signing.
      return value_ == null ? null : value_.clone();
    }

    /** Verifies the value over the canonical SignedInfo with the key the context selects. */
    public boolean validate(XMLValidateContext validateContext) throws XMLSignatureException {
      if (validateContext == null) throw new NullPointerException("Argument 'validateContext' must not be null");
      if (!validated_) {
        // Uses the enclosing signature's selectKey, which also records the selection in its
        // keySelectorResult_.
        Key key = selectKey(KeySelector.Purpose.VERIFY, validateContext).getKey();
        byte[] data = signedInfo_.canonicalize(validateContext);
        validity_ = ((SignatureMethodImpl) signedInfo_.getSignatureMethod()).verify(key, data, value_);
        validated_ = true;
      }
      return validity_;
    }

    void setValue(byte[] value, DOMCryptoContext context) {
      value_ = value;
      // Requires the value to be bound to an element, as it is after marshal or reading; all old
      // children are removed before the new bytes are written.
      Element e = (Element) getNode();
      while (e.getFirstChild() != null) {
        e.removeChild(e.getFirstChild());
      }
      addBytesToElement(e, value, context);
    }

    protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
      super.unmarshalAttributes(attributes, context);
      id_ = unmarshalIDAttribute(attributes, context, "Id");
    }

    protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
      super.unmarshalElement(context, element);
      // The value is taken from the element's content when it is read.
      value_ = getBytesFromElement(element);
    }

    protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
      return createIdAttribute(element, id_);
    }

    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
      Node node = super.marshal(context, parent, nextSibling);
      // An unsigned value is written as an empty element.
      if (value_ != null) addBytesToElement((Element) node, value_, context);
      return node;
    }
  }
}
