/*
 * Keeps an ordered list of TransformImpl steps, built either from any Transform list or from the
 * DOM children of a Transforms element, and applies them as a pipeline.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Node;

/**
 * A ds:Transforms list of {@link TransformImpl}s.
 */
public class TransformsImpl extends DOMStructure {

  /**
   * Order matters: applyTransforms runs the entries in list order.
   */
  private List transforms_ = new ArrayList();

  /**
   * @param transforms the transforms; other <code>Transform</code> implementations are converted to
   *          {@link TransformImpl} by algorithm and parameters.
   */
  public TransformsImpl(List transforms) {
    // A null list throws NullPointerException, and a non-Transform entry throws
    // ClassCastException.
    for (Iterator it = transforms.iterator(); it.hasNext();) {
      Transform t = (Transform) it.next();
      if (!(t instanceof TransformImpl)) {
        // A spec that is not a TransformParameterSpec throws ClassCastException here.
        t = new TransformImpl(t.getAlgorithm(), (TransformParameterSpec) t.getParameterSpec());
      }
      // TransformImpl instances are added as they are, not copied.
      transforms_.add(t);
    }
  }

  public TransformsImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "Transforms";
  }

  public String getNamespace() {
    return XMLSignature.XMLNS;
  }

  /** @return the unmodifiable list of {@link TransformImpl}s. */
  public List getTransforms() {
    return Collections.unmodifiableList(transforms_);
  }

  /** Applies the transforms in order. */
  public Data applyTransforms(XMLCryptoContext context, Data data) throws TransformException {
    for (Iterator it = transforms_.iterator(); it.hasNext();) {
      // Each result feeds the next step, and an empty list returns the data unchanged. For
      // example, enveloped then C14N gives a node-set without the Signature, then octets.
      data = ((Transform) it.next()).transform(data, context);
    }
    return data;
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    children.addAll(transforms_);
    return children;
  }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    // The contains check keeps a transform that is put again from being added twice.
    if (structure instanceof TransformImpl && !transforms_.contains(structure)) transforms_.add(structure);
  }
}
