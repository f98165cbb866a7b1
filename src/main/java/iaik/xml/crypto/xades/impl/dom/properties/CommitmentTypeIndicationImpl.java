/*
 * Models the XAdES CommitmentTypeIndication element. It holds a required commitment type
 * identifier, either a list of object references or the AllSignedDataObjects marker, and optional
 * qualifiers. When parsed, unmarshal passes each recognised child to putChildStructure, which
 * fills the fields. When built from values, the constructor wraps each reference string in an
 * ObjectReferenceImpl. In both paths a null or empty reference list stands for
 * AllSignedDataObjects, and marshal writes the identifier, then the references or the marker, then
 * the qualifiers.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommitmentTypeIndicationImpl extends XadesDOMStructure implements CommitmentTypeIndication {

  /**
   * Set by the value constructor or by putChildStructure while parsing; the DOM constructor
   * rejects the element if this stays null.
   */
  private ObjectIdentifierImpl commitmentTypeId;
  
  /**
   * Holds ObjectReferenceImpl entries; null or empty means the commitment covers all signed data
   * objects.
   */
  private List objectReferences;
  
  private CommitmentTypeQualifiersImpl qualifiers; 
  
  public CommitmentTypeIndicationImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
    // Checked after unmarshal because the identifier is the one child this element cannot lack.
    if (commitmentTypeId == null) throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  public CommitmentTypeIndicationImpl(ObjectIdentifierImpl commitmentTypeId, List objectReferences,
      List qualifiers) {
    if (commitmentTypeId == null) throw new NullPointerException("Argument 'commitmentTypeId' must not be null.");
    this.commitmentTypeId = commitmentTypeId;
    // Renames the identifier so it marshals as a CommitmentTypeId element, whatever local name it
    // had before.
    this.commitmentTypeId.setLocalName("CommitmentTypeId");
    if ((objectReferences == null) || objectReferences.isEmpty()) {
      this.objectReferences = null;
    } else {
      this.objectReferences = new ArrayList(objectReferences.size());
      Iterator entries = objectReferences.iterator();
      while(entries.hasNext()) {
        // Each entry must be a String; any other type fails the cast with ClassCastException.
        this.objectReferences.add(new ObjectReferenceImpl((String)entries.next()));
      }  
    }
    // An empty qualifier list is dropped, so no empty CommitmentTypeQualifiers element is written.
    if ((qualifiers != null) && !qualifiers.isEmpty()) {
      this.qualifiers = new CommitmentTypeQualifiersImpl(qualifiers);
    }
  }
  
  public ObjectIdentifier getCommitmentTypeId() {
    return commitmentTypeId;
  }

  public List getObjectReferences() {
    // Returns null instead of an empty list when no references are held, in step with
    // isAllSignedDataObjects.
    return (isAllSignedDataObjects()) ? null : Collections.unmodifiableList(objectReferences);
  }

  public boolean isAllSignedDataObjects() {
    return (objectReferences == null) || objectReferences.isEmpty();
  }

  public List getCommitmentTypeQualifiers() {
    return (qualifiers == null) ? null : qualifiers.getQualifiers();
  }

  public String getLocalName() {
    return "CommitmentTypeIndication";
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node node = super.marshal(context, parent, nextSibling);
    // Each child is registered with the base structure and then marshalled under this element's
    // node, so the order of these calls fixes the child element order.
    super.putChildStructure(commitmentTypeId);
    commitmentTypeId.marshal(context, getNode(), null);
    if (isAllSignedDataObjects()) {
      // Writes an empty AllSignedDataObjects element in the XAdES 1.3.2 namespace, using the
      // context's prefix for that namespace or else its default prefix.
      node.appendChild(
        DOMUtils.getOwnerDocument(parent).createElementNS("http://uri.etsi.org/01903/v1.3.2#", 
          getQualifiedName(
            context.getNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", context.getDefaultNamespacePrefix()), 
            "AllSignedDataObjects"
          )
        )
      );  
    } else {
      Iterator references = objectReferences.iterator();
      while (references.hasNext()) {
        ObjectReferenceImpl reference = (ObjectReferenceImpl) references.next();
        super.putChildStructure(reference);
        reference.marshal(context, getNode(), null);    
      }
    }
    if (qualifiers != null) {
      super.putChildStructure(qualifiers);
      qualifiers.marshal(context, getNode(), null);
    }
    return node;
  }

  protected void unmarshalStructures(NodeList children, DOMCryptoContext context) throws MarshalException {
    if (children == null) return;
    for (int index = 0; index < children.getLength(); index++) {
      Node child = children.item(index);
      if (child.getNodeType() != Node.ELEMENT_NODE) continue;
      // Elements in any other namespace are skipped without error.
      if (!"http://uri.etsi.org/01903/v1.3.2#".equals(child.getNamespaceURI())) continue;
      String localName = child.getLocalName();
      if (localName.equals("AllSignedDataObjects")) {
        // no explicit references: the commitment covers all signed data objects
        objectReferences = null;
      } else {
        // Other XAdES children are turned into structures by getInstance; a null result is
        // ignored.
        DOMStructure structure = getInstance(child, context);
        if (structure != null) putChildStructure(structure);
      }
    }    
  }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    if (structure instanceof ObjectIdentifierImpl) {
      commitmentTypeId = (ObjectIdentifierImpl)structure;
    } else if (structure instanceof ObjectReferenceImpl) {
      // The list is created lazily, so a parsed element with no ObjectReference children keeps it
      // null.
      if (objectReferences == null) objectReferences = new ArrayList();
      objectReferences.add(structure);
    } else if (structure instanceof CommitmentTypeQualifiersImpl) {
      qualifiers = (CommitmentTypeQualifiersImpl)structure;       
    }
  }
  
  
}
