/*
 * Holds an optional Id and an ordered list of certificate structures for a certificate-values
 * element, and connects them to the base marshalling hooks. On reading, unmarshalAttributes takes
 * the Id and putChildStructure collects the certificate children. On writing, getChildStructures
 * returns the certificates after the parent's own children, and marshalIDAttribute supplies the
 * Id. Subclasses only fix the element name.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Shared content of the XAdES CertificateValuesType elements: an optional Id attribute and any
 * number of EncapsulatedX509Certificate and OtherCertificate children. Subclasses supply the
 * element name.
 */
public abstract class CertificateValuesTypeImpl extends XadesDOMStructure {

  /**
   * Value of the Id attribute; when null, marshalIDAttribute returns null instead of an attribute.
   */
  private String id;

  /**
   * EncapsulatedX509CertificateImpl and OtherCertificateImpl structures in document order.
   */
  private List certificates = new ArrayList();

  public CertificateValuesTypeImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    // The context is checked before unmarshal fills id and certificates from the node.
    unmarshal(context);
  }

  /**
   * @param certificates EncapsulatedX509Certificate and OtherCertificate structures, may be null.
   * @param id the optional Id attribute.
   */
  public CertificateValuesTypeImpl(List certificates, String id) {
    // A null list leaves the certificates empty. The elements are copied into this object's own
    // list, so adding to or removing from the caller's list later has no effect here.
    if (certificates != null) {
      this.certificates.addAll(certificates);
    }
    this.id = id;
  }

  public List getCertificates() {
    return Collections.unmodifiableList(certificates);
  }

  public abstract String getLocalName();

  protected List getChildStructures() {
    List children = super.getChildStructures();
    children.addAll(certificates);
    return children;
  }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    // Only the two certificate structure types are kept. A structure equal to one already in the
    // list is skipped, so repeated calls for the same child do not add it twice.
    if ((structure instanceof EncapsulatedX509CertificateImpl || structure instanceof OtherCertificateImpl)
        && !certificates.contains(structure)) {
      certificates.add(structure);
    }
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    // The parent's result is discarded. The Id attribute is created in the empty namespace and
    // returned, not set on the element by this method.
    super.marshalIDAttribute(context, element);
    if (id != null) {
      Attr idAttr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Id");
      idAttr.setValue(id);
      return idAttr;
    } else return null;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    // The Id is read before the parent handles the remaining attributes.
    id = unmarshalIDAttribute(attributes, context, "Id");
    super.unmarshalAttributes(attributes, context);
  }
}
