package iaik.xml.crypto.dsig;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;

import org.w3c.dom.Node;

/**
 * A ds:CanonicalizationMethod; <code>transform</code> canonicalizes any node-set (e.g. a
 * <code>DOMNodeSetData</code>) into <code>OctetStreamData</code> without further set-up.
 */
public class CanonicalizationMethodImpl extends TransformImpl implements CanonicalizationMethod {

  /**
   * The algorithm URI selects the canonicalizer; here only the element name differs from the
   * superclass, "CanonicalizationMethod" instead of "Transform".
   */
  public CanonicalizationMethodImpl(String algorithm) {
    super(algorithm);
  }

  public CanonicalizationMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public String getLocalName() {
    return "CanonicalizationMethod";
  }
}
