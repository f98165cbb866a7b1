/*
 * Groups CommitmentTypeQualifierImpl objects under a CommitmentTypeQualifiers element. When
 * parsing, unmarshal routes each child through putChildStructure, which keeps only qualifier
 * structures, and an element that yields none is rejected.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class CommitmentTypeQualifiersImpl extends XadesDOMStructure {

  private List qualifiers;
  
  public CommitmentTypeQualifiersImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    // Must exist before unmarshal runs, because putChildStructure adds to it during parsing.
    qualifiers = new ArrayList();
    unmarshal(context);
    if (qualifiers.isEmpty()) throw new MarshalException("The content of elment '" + node + "' is not complete.");
  }
  
  public CommitmentTypeQualifiersImpl(List qualifiers) {
    // Copies the caller's list through Utils.copyList, which is given CommitmentTypeQualifierImpl
    // as the element type.
    this.qualifiers = Utils.copyList(qualifiers, CommitmentTypeQualifierImpl.class, "qualifiers", false, false);
  }
  
  public List getQualifiers() {
    return Collections.unmodifiableList(qualifiers);
  }

  public String getLocalName() {
    return "CommitmentTypeQualifiers";
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    // Appends the qualifiers after the base class's children, so they are marshalled as child
    // elements in list order.
    children.addAll(qualifiers);
    return children;
  }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    if (structure instanceof CommitmentTypeQualifierImpl) qualifiers.add(structure);
  }

  
}
