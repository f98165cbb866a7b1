package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML Marshaling of DigestAlgAndValue element (ds:DigestMethod, ds:DigestValue) to DOM. Base of
 * elements of the same type such as SigPolicyHash and CertDigest.
 */
public class DigestAlgAndValueImpl extends XadesDOMStructure implements DigestAlgAndValue {

  /**
   * The digest method.
   */
  protected DigestMethodImpl digestMethod_;

  /**
   * The digest value, null until it is calculated.
   */
  protected byte[] digestValue_;

  /**
   * Creates a DigestAlgAndValueImpl from a DOM node. Subclasses unmarshal themselves.
   * 
   * @param node
   *          the node of this structure.
   */
  protected DigestAlgAndValueImpl(Node node) {
    // This constructor does no null check and no unmarshalling. The subclass must unmarshal and
    // validate the fields itself.
    super(node);
  }

  /**
   * Creates a DigestAlgAndValueImpl from a DOM node.
   * 
   * @param context
   *          the DOMCryptoContext.
   * @param node
   *          the DigestAlgAndValue element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public DigestAlgAndValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
    // Both children are required. An element with only one of them cannot be unmarshalled.
    if (digestMethod_ == null || digestValue_ == null)
      throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  /**
   * Creates a DigestAlgAndValueImpl whose value is calculated later.
   * 
   * @param digestMethod
   *          the digest method.
   */
  public DigestAlgAndValueImpl(DigestMethodImpl digestMethod) {
    // The value stays null until calculateAndAppendDigestValue sets it. Until then, marshal writes
    // no DigestValue.
    this(digestMethod, null);
  }

  /**
   * Creates a DigestAlgAndValueImpl with the given digest method and value.
   * 
   * @param digestMethod
   *          the digest method.
   * @param digestValue
   *          the digest value, may be <code>null</code> if calculated later.
   */
  public DigestAlgAndValueImpl(DigestMethodImpl digestMethod, byte[] digestValue) {
    // Only the method is required. The value may be null until it is calculated.
    if (digestMethod == null) throw new NullPointerException("Argument 'digestMethod' must not be null");
    digestMethod_ = digestMethod;
    digestValue_ = digestValue;
  }

  public DigestMethod getDigestMethod() {
    return digestMethod_;
  }

  public byte[] getDigestValue() {
    return digestValue_;
  }

  public String getLocalName() {
    return "DigestAlgAndValue";
  }

  /**
   * Calculates the digest of the given input with the digest method of this structure. This
   * structure is not changed.
   * 
   * @param input
   *          the data to digest, read to its end.
   * @param context
   *          the context (not used).
   * @return the digest value.
   */
  public byte[] calculateDigestValue(InputStream input, XMLCryptoContext context) throws XMLSignatureException, IOException {
    MessageDigest digest;
    try {
      // An algorithm the provider does not support is reported as an XMLSignatureException.
      digest = digestMethod_.getMessageDigest();
    } catch (NoSuchAlgorithmException e) {
      throw new XMLSignatureException(e);
    }
    // The input is read in 4096-byte chunks until end of stream and is not closed here. For
    // example, 10000 bytes take reads of 4096, 4096 and 1808 bytes. An empty stream gives the
    // digest of zero bytes.
    byte[] buffer = new byte[4096];
    int read;
    while ((read = input.read(buffer)) != -1) {
      digest.update(buffer, 0, read);
    }
    return digest.digest();
  }

  /**
   * Calculates the digest of the given input, stores it as the digest value and, if this
   * structure is already marshalled, appends the ds:DigestValue element.
   * 
   * @param context
   *          the context used for marshalling.
   * @param input
   *          the data to digest.
   */
  public void calculateAndAppendDigestValue(DOMCryptoContext context, InputStream input) throws XMLSignatureException, IOException, MarshalException {
    // Any earlier value is replaced.
    digestValue_ = calculateDigestValue(input, context);
    // If this is called before marshalling, only the field is set, and a later marshal appends the
    // element.
    if (getNode() != null) {
      appendDigestValue(context, (Element) getNode());
    }
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node node = super.marshal(context, parent, nextSibling);
    // The DigestMethod child is marshalled by super; the value follows it if already known.
    if (digestValue_ != null) {
      appendDigestValue(context, (Element) node);
    }
    return node;
  }

  private void appendDigestValue(DOMCryptoContext context, Element element) {
    Element value = createElement(context, DOMUtils.getOwnerDocument(element), XMLSignature.XMLNS, "DigestValue");
    addBytesToElement(value, digestValue_, context);
    element.appendChild(value);
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    // Returning the method here is what makes the base class marshal ds:DigestMethod.
    if (digestMethod_ != null) children.add(digestMethod_);
    return children;
  }

  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    if (childStructure instanceof DigestMethodImpl) digestMethod_ = (DigestMethodImpl) childStructure;
  }

  protected void unmarshalStructures(NodeList children, DOMCryptoContext context) throws MarshalException {
    // ds:DigestMethod is a registered structure, ds:DigestValue is base64 text.
    super.unmarshalStructures(children, context);
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      // Only ds:DigestValue in the XML Signature namespace is read. If it is repeated, the last
      // one wins.
      if (child.getNodeType() == Node.ELEMENT_NODE && XMLSignature.XMLNS.equals(child.getNamespaceURI())
          && "DigestValue".equals(child.getLocalName())) {
        try {
          digestValue_ = getBytesFromElement((Element) child);
        } catch (IllegalArgumentException e) {
          // Invalid base64 is reported as a MarshalException instead of escaping as an
          // IllegalArgumentException.
          throw new MarshalException("Invalid base64 in DigestValue", e);
        }
      }
    }
  }
}
