/*
 * Shared base for elements that hold optional CRLRefs, OCSPRefs and OtherRefs containers and an
 * optional Id attribute. When parsing, unmarshal reads the Id and passes children to
 * putChildStructure, which keeps the last container seen of each type; no child is required. The
 * getters return an empty list for an absent container, and getChildStructures lists the
 * containers that are present for marshalling.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class CompleteRevocationRefsTypeImpl extends XadesDOMStructure {

  private String id;
  
  private CRLRefsImpl crlRefs;
  
  private OCSPRefsImpl ocspRefs;
  
  private OtherRefsImpl otherRefs;
  
  public CompleteRevocationRefsTypeImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
  }

  /**
   * Stores the containers as given; any of them may be null.
   */
  public CompleteRevocationRefsTypeImpl(CRLRefsImpl crlRefs, OCSPRefsImpl ocspRefs, 
      OtherRefsImpl otherRefs, String id ) {
    this.crlRefs = crlRefs;
    this.ocspRefs = ocspRefs;
    this.otherRefs = otherRefs;
    this.id= id;
  }
  
  public CompleteRevocationRefsTypeImpl(List crlRefs, List ocspRefs, List otherRefs, String id) {
    // A null or empty list leaves its container null, so no empty child element is written.
    if ((crlRefs != null) && !crlRefs.isEmpty()) this.crlRefs = new CRLRefsImpl(crlRefs);
    if ((ocspRefs != null) && !ocspRefs.isEmpty()) this.ocspRefs = new OCSPRefsImpl(ocspRefs);
    if ((otherRefs != null) && !otherRefs.isEmpty()) this.otherRefs = new OtherRefsImpl(otherRefs);
    this.id= id;
  }

  public String getId() {
    return id;
  }

  public List getCRLRefs() {
    // Yields an immutable empty list when no CRLRefs child is held, so callers need no null check.
    return (crlRefs == null) ? Collections.EMPTY_LIST : crlRefs.getCRLRefs();
  }

  public List getOCSPRefs() {
    return (ocspRefs == null) ? Collections.EMPTY_LIST : ocspRefs.getOCSPRefs();
  }

  public List getOtherRefs() {
    return (otherRefs == null) ? Collections.EMPTY_LIST : otherRefs.getOtherRefs();
  }

  public abstract String getLocalName();
  
  protected List getChildStructures() {
    List children = super.getChildStructures();
    // The order of these checks fixes the child element order on marshalling: CRLRefs, then
    // OCSPRefs, then OtherRefs.
    if (crlRefs != null) children.add(crlRefs);
    if (ocspRefs != null) children.add(ocspRefs);
    if (otherRefs != null) children.add(otherRefs);
    return children;
  }
  
  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    if (structure instanceof CRLRefsImpl) {
      crlRefs = (CRLRefsImpl)structure;
    } else if (structure instanceof OCSPRefsImpl) {
      ocspRefs = (OCSPRefsImpl)structure; 
    }  else if (structure instanceof OtherRefsImpl) {
      otherRefs = (OtherRefsImpl)structure; 
    }
  }
  
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    super.marshalIDAttribute(context, element);
    if (id != null) {
      // Creates an unqualified Id attribute carrying the stored value; without an id, null is
      // returned.
      Attr idAttr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Id");
      idAttr.setValue(id);
      return idAttr;
    } else return null;
  }
  
  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    // The Id is taken out before the base class processes the other attributes.
    id = unmarshalIDAttribute(attributes, context, "Id");
    super.unmarshalAttributes(attributes, context);
  }

  
}
