/*
 * Models an Include element with a required URI attribute and an optional referencedData flag. It
 * implements DOMURIReference, with getType always null and getHere taken from the superclass. The
 * flag is a nullable Boolean so that an attribute absent from the input, or not given to the
 * one-argument constructor, is not written on marshal, while isReferencedData still reports false
 * for it.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.Include;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * XAdES Include element of a time stamp: <code>&lt;Include URI referencedData?/&gt;</code>.
 */
public class IncludeImpl extends XadesDOMStructure implements Include, DOMURIReference
{
  private String uri_;

  /** The referencedData attribute, null if absent. */
  private Boolean referencedData_;

  public IncludeImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    super(node);
    if (context == null)
    {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    // A missing URI attribute leaves uri_ null, which makes the element incomplete.
    if (uri_ == null)
    {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * @param uri the URI of the included element, usually "#" and a ds:Reference Id.
   * @param referencedData whether the processed data of the referenced ds:Reference is meant.
   */
  public IncludeImpl(String uri, boolean referencedData)
  {
    // Delegating first keeps the null check on uri in one place.
    this(uri);
    referencedData_ = Boolean.valueOf(referencedData);
  }

  /**
   * @param uri the URI of the included element; no referencedData attribute is written.
   */
  public IncludeImpl(String uri)
  {
    if (uri == null)
    {
      throw new NullPointerException("Argument 'uri' must not be null");
    }
    uri_ = uri;
  }

  public String getURI()
  {
    return uri_;
  }

  public boolean isReferencedData()
  {
    return referencedData_ != null && referencedData_.booleanValue();
  }

  public String getType()
  {
    return null;
  }

  public Node getHere()
  {
    return super.getHere();
  }

  public String getLocalName()
  {
    return "Include";
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException
  {
    super.marshalAttributes(context, element);
    Attr attr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "URI");
    attr.setValue(uri_);
    element.setAttributeNodeNS(attr);
    if (referencedData_ != null)
    {
      attr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "referencedData");
      // Boolean.toString writes "true" or "false", so a parsed "1" is written back as "true".
      attr.setValue(referencedData_.toString());
      element.setAttributeNodeNS(attr);
    }
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException
  {
    Attr uri = (Attr) attributes.getNamedItemNS(null, "URI");
    uri_ = uri != null ? uri.getValue() : null;
    Attr referencedData = (Attr) attributes.getNamedItemNS(null, "referencedData");
    if (referencedData != null)
    {
      // Whitespace is trimmed first, so " 1 " gives true; any other value, such as "yes" or
      // "TRUE", yields false rather than an error.
      String v = referencedData.getValue().trim();
      referencedData_ = Boolean.valueOf("true".equals(v) || "1".equals(v));
    }
    super.unmarshalAttributes(attributes, context);
  }
}
