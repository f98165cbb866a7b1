/*
 * Base for ds elements that are identified by an Algorithm attribute. When built from a URI for
 * signing, the URI is stored directly. When built from a node, the subclass constructor
 * unmarshals, and unmarshalAttributes fills the algorithm from the attribute. Marshalling writes
 * it back after the base attributes.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;

import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base of the ds: elements identified by their required Algorithm attribute.
 */
public abstract class AlgorithmMethodImpl extends DOMStructure {

  /**
   * Null only between node construction and unmarshal.
   */
  protected String algorithm_;

  protected AlgorithmMethodImpl(String algorithm) {
    // Rejected at construction so that marshalling never writes a null Algorithm attribute.
    if (algorithm == null) throw new NullPointerException("Argument 'algorithm' must not be null");
    algorithm_ = algorithm;
  }

  /** Stores the node only; the subclass constructor unmarshals. */
  protected AlgorithmMethodImpl(Node node) {
    super(node);
  }

  public String getNamespace() {
    return XMLSignature.XMLNS;
  }

  public String getAlgorithm() {
    return algorithm_;
  }

  /** Returns null; there are no parameters unless a subclass has some. */
  public AlgorithmParameterSpec getParameterSpec() {
    return null;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    Attr alg = (Attr) attributes.getNamedItemNS(null, "Algorithm");
    // A missing attribute aborts unmarshalling and leaves algorithm_ null.
    if (alg == null) throw new MarshalException("Missing Algorithm attribute of " + getLocalName());
    algorithm_ = alg.getValue();
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    element.setAttributeNS(null, "Algorithm", algorithm_);
  }
}
