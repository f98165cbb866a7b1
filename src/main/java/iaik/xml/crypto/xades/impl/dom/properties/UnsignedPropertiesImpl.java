package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.UnsignedDataObjectProperties;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of the XAdES UnsignedProperties
 * 
 */
public class UnsignedPropertiesImpl extends XadesDOMStructure implements UnsignedProperties {

  /**
   * The UnsignedSignatureProperties object.
   */
  protected UnsignedSignaturePropertiesImpl unsignedSignatureProperties_;

  /**
   * The UnsignedDataObjectProperties object.
   */
  protected UnsignedDataObjectPropertiesImpl unsignedDataObjectProperties_;

  /**
   * The Id attribute.
   */
  protected String id_;

  /**
   * Create a new UnsignedProperties element.
   * 
   * @param context
   *          is DOMCryptoContext used during unmarshalling.
   * @param node
   *          Root node of the element
   * @throws MarshalException
   *           when unmarshalling failed
   */
  public UnsignedPropertiesImpl(DOMCryptoContext context,
      Node node)
    throws MarshalException
  {
    // Child elements are routed into the two fields by putChildStructure during unmarshal.
    super(node);

    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null");

    unmarshal(context);
  }

  /**
   * Create a new UnsignedProperties element.
   * 
   * @param unsignedSignatureProperties
   *          the UnsignedSignatureProperties child.
   * @param unsignedDataObjectProperties
   *          the UnsignedDataObjectProperties child.
   * @param id
   *          the optional Id attribute.
   */
  public UnsignedPropertiesImpl(UnsignedSignaturePropertiesImpl unsignedSignatureProperties,
      UnsignedDataObjectPropertiesImpl unsignedDataObjectProperties, String id)
  {
    super();

    unsignedSignatureProperties_ = unsignedSignatureProperties;
    unsignedDataObjectProperties_ = unsignedDataObjectProperties;

    id_ = id;
  }

  public String getId()
  {
    return id_;
  }

  public UnsignedSignatureProperties getUnsignedSignatureProperties()
  {
    return unsignedSignatureProperties_;
  }

  public UnsignedDataObjectProperties getUnsignedDataObjectProperties()
  {
    return unsignedDataObjectProperties_;
  }

  public String getLocalName()
  {
    return "UnsignedProperties";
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
    id_ = unmarshalIDAttribute(attrs, context, "Id");
    super.unmarshalAttributes(attrs, context);
  }

  protected List getChildStructures() {
    List structures = super.getChildStructures();

    // Signature properties are listed before data-object properties, which fixes their marshalled
    // order.
    if (unsignedSignatureProperties_ != null)
      structures.add(unsignedSignatureProperties_);
    if (unsignedDataObjectProperties_ != null)
      structures.add(unsignedDataObjectProperties_);

    return structures;
  }

  protected void putChildStructure(DOMStructure newStructure) throws MarshalException {
    super.putChildStructure(newStructure);

    if (newStructure instanceof UnsignedSignaturePropertiesImpl)
      unsignedSignatureProperties_ = (UnsignedSignaturePropertiesImpl) newStructure;
    else if (newStructure instanceof UnsignedDataObjectPropertiesImpl)
      unsignedDataObjectProperties_ = (UnsignedDataObjectPropertiesImpl) newStructure;
  }

  /**
   * Append a UnsignedSignatureProperties child to this objects DOM
   * representation. If the object structure is already marshalled, the
   * corresponding DOM representation is also updated.
   * 
   * @param unsignedSignatureProperties
   *          To be added UnsignedSignatureProperties
   * @param context
   *          Used for automatic marshalling
   * @throws MarshalException
   *           when marshalling failed
   * @throws XMLSignatureException
   *           if there is already a UnsignedSignatureProperties element present.
   */
  public void appendUnsignedSignatureProperties(
      UnsignedSignaturePropertiesImpl unsignedSignatureProperties,
      DOMCryptoContext context)
    throws MarshalException, XMLSignatureException
  {
    // At most one UnsignedSignatureProperties child is allowed; a second append throws without
    // changing anything.
    if (unsignedSignatureProperties_ != null)
      throw new XMLSignatureException(
          "UnsignedSignatureProperties are already present");

    putChildStructure(unsignedSignatureProperties);

    if (state_ >= 1) {
      // Inserted before the first existing child so it precedes any UnsignedDataObjectProperties
      // already in the DOM.
      unsignedSignatureProperties_.marshal(context, getNode(),
          getNode().getFirstChild());
    }
  }

  /**
   * Append a UnsignedDataObjectProperties child to this objects DOM
   * representation. If the object structure is already marshalled, the
   * corresponding DOM representation is also updated.
   * 
   * @param unsignedDataObjectProperties
   *          To be added UnsignedDataObjectProperties
   * @param context
   *          Used for automatic marshalling.
   * @throws MarshalException
   *           when marshalling failed
   * @throws XMLSignatureException
   *           if there is already a UnsignedDataObjectProperties element present.
   */
  public void appendUnsignedDataObjectProperties(
      UnsignedDataObjectPropertiesImpl unsignedDataObjectProperties,
      DOMCryptoContext context)
    throws MarshalException, XMLSignatureException
  {
    if (unsignedDataObjectProperties_ != null)
      throw new XMLSignatureException(
          "There is already a UnsignedDataObjectProperties element present in this UnsigendProperties element");

    // The field is set directly, bypassing putChildStructure, so the superclass is not told of
    // this child.
    unsignedDataObjectProperties_ = unsignedDataObjectProperties;

    if (state_ >= 1) {
      // Appended as the last child, after any UnsignedSignatureProperties.
      unsignedDataObjectProperties_.marshal(context, getNode(), null);
    }
  }

}
