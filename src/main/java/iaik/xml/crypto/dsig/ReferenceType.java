package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.util.Collections;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The ds:ReferenceType content shared by ds:Reference and its look-alikes: Id, URI and Type
 * attributes and the optional ds:Transforms.
 */
public abstract class ReferenceType extends DOMStructure implements DOMURIReference {

  protected String uri_;

  protected String type_;

  protected String id_;

  protected TransformsImpl transforms_;

  protected ReferenceType(Node node) {
    super(node);
  }

  /**
   * @param uri the URI, may be null
   * @param transforms the transforms, may be null or empty
   * @param type the Type attribute, may be null
   * @param id the Id attribute, may be null
   */
  protected ReferenceType(String uri, List transforms, String type, String id) {
    uri_ = uri;
    // An empty list is treated like null. No empty ds:Transforms is marshaled, and dereference
    // skips transforming.
    if (transforms != null && !transforms.isEmpty()) transforms_ = new TransformsImpl(transforms);
    type_ = type;
    id_ = id;
  }

  public String getNamespace() {
    return XMLSignature.XMLNS;
  }

  public String getURI() {
    return uri_;
  }

  public String getType() {
    return type_;
  }

  public String getId() {
    return id_;
  }

  /** @return the {@link TransformImpl}s, never null. */
  public List getTransforms() {
    // Never null. An absent ds:Transforms gives the shared empty list.
    return transforms_ == null ? Collections.EMPTY_LIST : transforms_.getTransforms();
  }

  /** @return the URI attribute node while bound (the element if it has none), else null. */
  public Node getHere() {
    return super.getHere();
  }

  /**
   * Dereferences the URI with the context's dereferencer (or a {@link URIDereferencerImpl}),
   * without applying the transforms.
   */
  public Data dereferenceButDontTransform(XMLCryptoContext context) throws URIReferenceException {
    URIDereferencer dereferencer = context.getURIDereferencer();
    // Falls back to the library's dereferencer when the context has none.
    if (dereferencer == null) dereferencer = new URIDereferencerImpl();
    // Node-sets from any dereferencer are wrapped as DOMNodeSetData where they can be enumerated,
    // so later transforms can iterate them.
    return TransformImpl.toDOMNodeSetData(dereferencer.dereference(this, context));
  }

  /** Dereferences the URI and applies the transforms. */
  public Data dereference(XMLCryptoContext context) throws URIReferenceException, TransformException {
    Data data = dereferenceButDontTransform(context);
    return transforms_ == null ? data : transforms_.applyTransforms(context, data);
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    id_ = unmarshalIDAttribute(attributes, context, "Id");
    // URI and Type are read without a namespace. An absent attribute becomes null, which is kept
    // apart from a present one.
    Attr uri = (Attr) attributes.getNamedItemNS(null, "URI");
    uri_ = uri == null ? null : uri.getValue();
    Attr type = (Attr) attributes.getNamedItemNS(null, "Type");
    type_ = type == null ? null : type.getValue();
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    // Null attributes are left out instead of being written.
    if (uri_ != null) element.setAttributeNS(null, "URI", uri_);
    if (type_ != null) element.setAttributeNS(null, "Type", type_);
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    return XMLSignatureImpl.createIdAttribute(element, id_);
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    if (transforms_ != null) children.add(transforms_);
    return children;
  }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    // A later ds:Transforms replaces an earlier one.
    if (structure instanceof TransformsImpl) transforms_ = (TransformsImpl) structure;
  }
}
