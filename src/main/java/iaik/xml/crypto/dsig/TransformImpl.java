/*
 * Runs one transform step. The enveloped-signature algorithm is handled locally by walking up to
 * the enclosing Signature element and filtering the node-set. Every other algorithm goes to a
 * lazily created TransformService, looked up first in this library's provider and then among
 * installed providers. The service is cached after the first successful lookup, and constructor
 * parameters are passed to its init once. Unmarshalling initializes the service from the element's
 * content, marshal writes the service's parameters into the new element, and node-set results are
 * rewrapped for the next step.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XMLCryptoProvider;
import iaik.xml.crypto.dom.DOMNodeSetData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A ds:Transform. The enveloped-signature transform is done here on the node-set; all others go to a
 * <code>TransformService</code>, the ones of {@link XMLCryptoProvider} (canonicalization, base64)
 * first, then any installed provider. Node-set results are {@link DOMNodeSetData}.
 */
public class TransformImpl extends AlgorithmMethodImpl implements Transform {

  /**
   * A single shared instance, passed explicitly to getInstance rather than installed.
   */
  static final Provider PROVIDER = new XMLCryptoProvider();

  /**
   * Used only when the service is first created, and as the fallback for getParameterSpec.
   */
  private TransformParameterSpec params_;

  /**
   * Stays null for the enveloped-signature transform and after a failed lookup.
   */
  private TransformService service_;

  public TransformImpl(String algorithm) {
    this(algorithm, null);
  }

  public TransformImpl(String algorithm, TransformParameterSpec params) {
    super(algorithm);
    params_ = params;
  }

  public TransformImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "Transform";
  }

  public AlgorithmParameterSpec getParameterSpec() {
    TransformService ts = getTransformService();
    // Prefers the service's own spec, which may have been read from the element.
    return ts != null ? ts.getParameterSpec() : params_;
  }

  /**
   * Returns the service doing this transform, or null for the enveloped-signature transform or an
   * unknown algorithm.
   */
  public TransformService getTransformService() {
    // Because a failed lookup leaves service_ null, the lookup is tried again on every call.
    if (service_ == null && !Transform.ENVELOPED.equals(algorithm_)) {
      try {
        try {
          service_ = TransformService.getInstance(algorithm_, "DOM", PROVIDER);
        } catch (NoSuchAlgorithmException e) {
          // Falls back to any installed provider that offers this algorithm for DOM.
          service_ = TransformService.getInstance(algorithm_, "DOM");
        }
        // Parameters are applied once, right after the service is created.
        if (params_ != null) service_.init(params_);
      } catch (NoSuchAlgorithmException e) {
        // Callers handle null differently: unmarshal and transform throw, while marshal writes no
        // parameters.
        return null;
      } catch (InvalidAlgorithmParameterException e) {
        // Rethrown unchecked because none of the callers declare this exception.
        throw new IllegalArgumentException(e.getMessage(), e);
      }
    }
    return service_;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
    super.unmarshalElement(context, element);
    // The enveloped-signature transform has no parameters to read.
    if (Transform.ENVELOPED.equals(algorithm_)) return;
    TransformService ts = getTransformService();
    if (ts == null) throw new MarshalException("Unsupported algorithm " + algorithm_);
    try {
      // The service reads its parameters from the element's content.
      ts.init(new javax.xml.crypto.dom.DOMStructure(element), context);
    } catch (InvalidAlgorithmParameterException e) {
      throw new MarshalException(e);
    }
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node node = super.marshal(context, parent, nextSibling);
    TransformService ts = getTransformService();
    // Nothing is written for the enveloped-signature transform or an unknown algorithm.
    if (ts != null) ts.marshalParams(new javax.xml.crypto.dom.DOMStructure(node), context);
    return node;
  }

  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    if (Transform.ENVELOPED.equals(algorithm_)) return envelopedTransform(data, context);
    TransformService ts = getTransformService();
    if (ts == null) throw new TransformException("Unsupported algorithm " + algorithm_);
    return toDOMNodeSetData(ts.transform(data, context));
  }

  public Data transform(Data data, XMLCryptoContext context, OutputStream os) throws TransformException {
    Data result = transform(data, context);
    // Octet results go into os and null is returned; node-set results are returned and nothing is
    // written.
    if (result instanceof OctetStreamData) {
      try {
        InputStream in = ((OctetStreamData) result).getOctetStream();
        // transferTo leaves os open.
        in.transferTo(os);
      } catch (IOException e) {
        throw new TransformException(e);
      }
      return null;
    }
    return result;
  }

  /**
   * Wraps a foreign node-set into a {@link DOMNodeSetData}. A JDK node-set that cannot be
   * enumerated (one filtered by an XPath transform) is returned as it is; the JDK's own transforms
   * and canonicalizers still read it.
   */
  static Data toDOMNodeSetData(Data data) {
    if (data instanceof NodeSetData && !(data instanceof DOMNodeSetData)) {
      try {
        return new DOMNodeSetData(((NodeSetData) data).iterator());
      } catch (RuntimeException e) {
        return data;
      }
    }
    return data;
  }

  /** Drops the ds:Signature holding this transform, and everything in it, from the node-set. */
  private Data envelopedTransform(Data data, XMLCryptoContext context) throws TransformException {
    if (!(data instanceof NodeSetData)) throw new TransformException("enveloped-signature needs a node-set");
    Node signature = getNode();
    // Walks up the ancestors of this transform's own element to the nearest Signature element.
    while (signature != null && !(XMLSignature.XMLNS.equals(signature.getNamespaceURI()) && "Signature".equals(signature.getLocalName()))) {
      signature = signature.getParentNode();
    }
    // If the transform is not bound inside a Signature, the validate context's node is used
    // instead.
    if (signature == null && context instanceof DOMValidateContext) signature = ((DOMValidateContext) context).getNode();
    if (signature == null) throw new TransformException("No enveloping ds:Signature found");
    List nodes = new ArrayList();
    for (Iterator it = ((NodeSetData) data).iterator(); it.hasNext();) {
      Node n = (Node) it.next();
      // In DOM an attribute has no parent node, so its owner element is used to test ancestry.
      Node a = n.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) n).getOwnerElement() : n;
      // The walk includes the node itself, so the Signature element is also dropped.
      while (a != null && a != signature) {
        a = a.getParentNode();
      }
      // Only nodes whose walk reached the root without meeting the signature are kept. For
      // example, SignatureValue text is dropped while a sibling element of the Signature stays.
      // The cost grows with node count times depth.
      if (a == null) nodes.add(n);
    }
    // The kept nodes stay in the input order.
    return new DOMNodeSetData(nodes);
  }
}
