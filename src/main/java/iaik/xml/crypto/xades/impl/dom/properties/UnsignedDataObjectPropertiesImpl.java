package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.UnsignedDataObjectProperties;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of the XAdES UnsignedDataObjectProperties
 * 
 */
public class UnsignedDataObjectPropertiesImpl extends XadesDOMStructure implements UnsignedDataObjectProperties {

  /**
   * The list of child nodes.
   */
  protected List /* <UnsignedDataObjectPropertyImpl> */unsignedDataObjectProperties_;

  /**
   * The Id attribute.
   */
  protected String id_;

  /**
   * Create a new UnsignedDataObjectProperties element.
   * 
   * @param context
   *          is DOMCryptoContext used during unmarshalling.
   * @param node
   *          Root node of the element
   * @throws MarshalException
   *           when unmarshalling failed
   */
  public UnsignedDataObjectPropertiesImpl(DOMCryptoContext context,
      Node node)
    throws MarshalException
  {
    super(node);

    // Created before the null check so putChildStructure during unmarshal always has a list to
    // append to.
    unsignedDataObjectProperties_ = new ArrayList();

    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null");

    unmarshal(context);
  }

  /**
   * Create a new UnsignedDataObjectProperties element.
   * 
   * @param unsignedDataObjectProperties
   *          List of objects representing qualifying properties.
   * @param id
   *          the optional Id attribute.
   */
  public UnsignedDataObjectPropertiesImpl(
    List unsignedDataObjectProperties, String id)
  {
    super();

    unsignedDataObjectProperties_ = new ArrayList();

    if (unsignedDataObjectProperties != null) {
      // The caller's list is kept without copying, so later changes by the caller show up in this
      // structure.
      unsignedDataObjectProperties_ = unsignedDataObjectProperties;
    }

    id_ = id;
  }

  public String getId()
  {
    return id_;
  }

  public List getUnsignedDataObjectProperties()
  {
    // Read-only view; additions must go through appendUnsignedDataObjectProperty.
    return Collections.unmodifiableList(unsignedDataObjectProperties_);
  }

  public String getLocalName()
  {
    return "UnsignedDataObjectProperties";
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    // reject an empty element for XAdES 1.4.2 and later
    if (context != null) {
      if (unsignedDataObjectProperties_ == null || unsignedDataObjectProperties_.size() == 0) {
        Object v = context.getProperty("iaik.xml.crypto.xades.VERSION");
  
        // The version property is cast to String, so another type in the context throws
        // ClassCastException.
        if (v != null && DOMUtils.isAtLeastVersion((String) v, "1.4.2"))
          throw new MarshalException(
              "It is strongly recommended not to include empty xades:SignedProperties or empty xades:UnsignedProperties elements within the signature. XAdES 1.4.2 clause 6.2");
      }
    }

    return super.marshal(context, parent, nextSibling);
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element elem) {
    super.marshalIDAttribute(context, elem);

    // marshal Id
    if (id_ != null) {
      Document doc = DOMUtils.getOwnerDocument(elem);
      Attr attr = doc.createAttributeNS("", "Id");
      attr.setValue(id_);
      return attr;
    }

    return null;
  }

  protected void unmarshalAttributes(NamedNodeMap attrs,
      DOMCryptoContext context)
    throws MarshalException
  {
    // Unlike TimeStampValidationDataImpl, the Id is read before the superclass attributes.
    id_ = unmarshalIDAttribute(attrs, context, "Id");
    super.unmarshalAttributes(attrs, context);
  }

  protected List getChildStructures() {
    List structures = super.getChildStructures();
    structures.addAll(unsignedDataObjectProperties_);
    return structures;
  }

  protected void putChildStructure(DOMStructure newStructure) throws MarshalException {
    super.putChildStructure(newStructure);

    // Children of other types are passed to the superclass but not kept in the list.
    if (newStructure instanceof UnsignedDataObjectPropertyImpl)
      unsignedDataObjectProperties_.add(newStructure);
  }

  /**
   * Append a UnsignedDataObjectProperty child to this objects DOM
   * representation. If the object structure is already marshalled, the
   * corresponding DOM representation is also updated.
   * 
   * @param unsignedDataObjectProperty
   *          To be added UnsignedDataObjectProperty
   * @param context
   *          Used for automatic marshalling
   * @throws MarshalException
   *           when marshalling failed
   */
  public void appendUnsignedDataObjectProperty(
      UnsignedDataObjectPropertyImpl unsignedDataObjectProperty, DOMCryptoContext context)
    throws MarshalException
  {
    // Once marshalled, the new child is appended as the last DOM child, matching its place at the
    // end of the list.
    if (state_ >= 1) {
      unsignedDataObjectProperty.marshal(context, getNode(), null);
    }

    putChildStructure(unsignedDataObjectProperty);
  }

}
