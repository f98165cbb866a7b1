/*
 * Holds a non-empty list of DocumentationReferenceImpl children, built either from URI strings or
 * from a parsed element, and hands them out as URI strings. On marshal, getChildStructures appends
 * the references after the children the superclass supplies. On unmarshal, putChildStructure
 * collects each DocumentationReferenceImpl it is given, and the DOM constructor rejects the
 * element if none arrived.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Container for one or more DocumentationReference elements.
 */
public class DocumentationReferencesImpl extends XadesDOMStructure {

  /**
   * Only DocumentationReferenceImpl instances are added, in argument or document order;
   * getReferences relies on this for its cast.
   */
  private List references = new ArrayList();

  /**
   * Creates a DocumentationReferences element from a list of URI strings.
   * 
   * @param references
   *          the references (List of <code>String</code>s).
   * @throws IllegalArgumentException
   *           if the list is empty.
   */
  public DocumentationReferencesImpl(List references) {
    // An empty list fails with IllegalArgumentException, and a null list fails with
    // NullPointerException from isEmpty; duplicate URIs are kept.
    if (references.isEmpty()) throw new IllegalArgumentException("Argument 'references' must not be empty");
    for (Iterator iter = references.iterator(); iter.hasNext();) {
      this.references.add(new DocumentationReferenceImpl((String) iter.next()));
    }
  }

  public DocumentationReferencesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
    if (references.isEmpty()) throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  /**
   * Returns the references as a list of URI strings.
   */
  public List getReferences() {
    List uris = new ArrayList(references.size());
    for (Iterator iter = references.iterator(); iter.hasNext();) {
      uris.add(((DocumentationReferenceImpl) iter.next()).getURI());
    }
    return Collections.unmodifiableList(uris);
  }

  public String getLocalName() {
    return "DocumentationReferences";
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    // Superclass children come first, then the references in list order, which fixes their order
    // in the output.
    children.addAll(references);
    return children;
  }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    if (structure instanceof DocumentationReferenceImpl) references.add(structure);
  }
}
