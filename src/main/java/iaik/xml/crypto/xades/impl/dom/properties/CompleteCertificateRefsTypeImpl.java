/*
 * Shared base for elements holding one CertRefs child and an optional Id attribute. When parsing,
 * unmarshalAttributes reads the Id and putChildStructure keeps the CertRefsImpl child, while
 * subclasses give the element name.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class CompleteCertificateRefsTypeImpl extends XadesDOMStructure {

  private String id;
  private CertRefsImpl  certRefs;
  
  public CompleteCertificateRefsTypeImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
    // The CertRefs child is required; a parsed element without it is rejected.
    if (certRefs == null) throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  public CompleteCertificateRefsTypeImpl(List certRefs, String id) {
     this.certRefs = new CertRefsImpl(certRefs);
     this.id= id;
  }

  public String getId() {
    return id;
  }

  public List getCertRefs() {
    // For parsed objects certRefs is set here, because the DOM constructor throws otherwise.
    return certRefs.getCertIDs();
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    super.marshalIDAttribute(context, element);
    if (id != null) {
      // Creates an unqualified Id attribute holding the stored value; without an id, null is
      // returned.
      Attr idAttr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Id");
      idAttr.setValue(id);
      return idAttr;
    } else return null;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    // The Id is read before the base class handles the remaining attributes.
    id = unmarshalIDAttribute(attributes, context, "Id");
    super.unmarshalAttributes(attributes, context);
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    // The null check keeps an absent child out of the list used for marshalling.
    if (certRefs != null) children.add(certRefs);
    return children;
  }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    if (structure instanceof CertRefsImpl) certRefs = (CertRefsImpl)structure;
  }

  public abstract String getLocalName();
  
}
