package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;
import iaik.xml.crypto.xades.AttributeCertificateRefs;
import iaik.xml.crypto.xades.AttributeRevocationRefs;
import iaik.xml.crypto.xades.AttributeRevocationValues;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.TimeStampValidationData;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of the XAdES UnsignedSignatureProperties. All children (the unbounded choice of
 * QualifyingPropertiesImpl's schema comment, the v1.4.1 additions and unknown elements) are kept
 * in one list in document and append order.
 */
public class UnsignedSignaturePropertiesImpl extends XadesDOMStructure implements
    UnsignedSignatureProperties
{
  /** The children (DOMStructures) in document order. */
  protected List content_ = new ArrayList();

  /** The Id attribute. */
  protected String id_;

  public UnsignedSignaturePropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    super(node);
    if (context == null)
    {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
  }

  /**
   * @param content the unsigned signature properties (DOMStructures) in document order, may be
   *          null.
   * @param id the optional Id attribute.
   */
  public UnsignedSignaturePropertiesImpl(List content, String id)
  {
    super();
    if (content != null)
    {
      // Added as given, without the duplicate check that putChildStructure applies.
      content_.addAll(content);
    }
    id_ = id;
  }

  public String getLocalName()
  {
    return "UnsignedSignatureProperties";
  }

  public List getCounterSignatures()
  {
    return all(CounterSignatureImpl.class, null);
  }

  public List getSignatureTimeStamps()
  {
    return all(SignatureTimeStampImpl.class, null);
  }

  /**
   * Returns the SigAndRefsTimeStamps and RefsOnlyTimeStamps in document order.
   */
  public List getRefsTimeStamps()
  {
    // One pass over both classes keeps their relative document order. Example: [SigAndRefs A,
    // RefsOnly B, SigAndRefs C] gives [A, B, C].
    return all(SigAndRefsTimeStampImpl.class, RefsOnlyTimeStampImpl.class);
  }

  /**
   * Returns the ArchiveTimeStamps of both namespaces in document order.
   */
  public List getArchiveTimeStamps()
  {
    return all(ArchiveTimeStampImpl.class, null);
  }

  public CompleteCertificateRefs getCompleteCertificateRefs()
  {
    // first() returns the earliest match only. Later children of the same type are reachable only
    // through the content list.
    return (CompleteCertificateRefs) first(CompleteCertificateRefsImpl.class);
  }

  public AttributeCertificateRefs getAttributeCertificateRefs()
  {
    return (AttributeCertificateRefs) first(AttributeCertificateRefsImpl.class);
  }

  public CompleteRevocationRefs getCompleteRevocationRefs()
  {
    return (CompleteRevocationRefs) first(CompleteRevocationRefsImpl.class);
  }

  public AttributeRevocationRefs getAttributeRevocationRefs()
  {
    return (AttributeRevocationRefs) first(AttributeRevocationRefsImpl.class);
  }

  public CertificateValues getCertificateValues()
  {
    return (CertificateValues) first(CertificateValuesImpl.class);
  }

  public AttrAuthoritiesCertValues getAttrAuthoritiesCertValues()
  {
    return (AttrAuthoritiesCertValues) first(AttrAuthoritiesCertValuesImpl.class);
  }

  public RevocationValues getRevocationValues()
  {
    return (RevocationValues) first(RevocationValuesImpl.class);
  }

  public AttributeRevocationValues getAttributeRevocationValues()
  {
    return (AttributeRevocationValues) first(AttributeRevocationValuesImpl.class);
  }

  /**
   * Returns the TimeStampValidationData bound to the given time stamp: by its URI, or else to the
   * time stamp right before it. Null if there is none.
   */
  public TimeStampValidationData getTimestampValidationData(XAdESTimeStamp timeStamp)
  {
    for (int i = 0; i < content_.size(); i++)
    {
      Object o = content_.get(i);
      if (o instanceof TimeStampValidationDataImpl)
      {
        // The preceding sibling is offered as the implicit target. For the first child there is
        // none, and null is passed.
        DOMStructure previous = i > 0 ? (DOMStructure) content_.get(i - 1) : null;
        try
        {
          // Compared by identity: the argument must be the very instance held in this list, not an
          // equal copy. Example: [SigTS A, TSVD x, SigTS B, TSVD y] without URIs binds y to B.
          if (((TimeStampValidationDataImpl) o).resolveTimeStamp(previous) == timeStamp)
          {
            return (TimeStampValidationData) o;
          }
        }
        catch (MarshalException e)
        {
          // not bound to a time stamp of this list
        }
      }
    }
    return null;
  }

  /**
   * Returns the children before the given one, in document order; all children if it is not a
   * child of this structure.
   */
  public List getPreviousSiblingsOf(DOMStructure structure)
  {
    int index = -1;
    for (int i = 0; i < content_.size(); i++)
    {
      // Matched by identity. Example: for [a, b, c], c gives [a, b], a gives an empty list, and an
      // unknown structure gives [a, b, c].
      if (content_.get(i) == structure)
      {
        index = i;
        break;
      }
    }
    // Always a new list, so changes by the caller do not reach content_.
    return new ArrayList(index < 0 ? content_ : content_.subList(0, index));
  }

  /**
   * Appends an unsigned signature property as the last child. If this structure is already
   * marshalled, the property is marshalled into it.
   */
  public void appendProperty(DOMStructure property, DOMCryptoContext context) throws MarshalException
  {
    // The child is recorded first. When already marshalled, a null next sibling places it after
    // the existing children, the same position it takes at the end of content_.
    putChildStructure(property);
    if (state_ >= 1)
    {
      property.marshal(context, getNode(), null);
    }
  }

  private DOMStructure first(Class type)
  {
    for (Iterator iter = content_.iterator(); iter.hasNext();)
    {
      Object o = iter.next();
      if (type.isInstance(o))
      {
        return (DOMStructure) o;
      }
    }
    return null;
  }

  /**
   * type2 may be null to match one class only.
   */
  private List all(Class type1, Class type2)
  {
    List result = new ArrayList();
    for (Iterator iter = content_.iterator(); iter.hasNext();)
    {
      Object o = iter.next();
      if (type1.isInstance(o) || (type2 != null && type2.isInstance(o)))
      {
        result.add(o);
      }
    }
    return result;
  }

  // ####################################################
  // DOM marshaling methods
  // ####################################################

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException
  {
    // reject an empty element for XAdES 1.4.2 and later
    if (context != null && content_.isEmpty())
    {
      // Same rule as SignedProperties. Only a context carrying a String version of 1.4.2 or later
      // rejects an empty element; without a context it is written.
      Object v = context.getProperty("iaik.xml.crypto.xades.VERSION");
      if (v != null && DOMUtils.isAtLeastVersion((String) v, "1.4.2"))
        throw new MarshalException(
            "It is strongly recommended not to include empty xades:SignedProperties or empty xades:UnsignedProperties elements within the signature. XAdES 1.4.2 clause 6.2");
    }
    return super.marshal(context, parent, nextSibling);
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element)
  {
    // The superclass result is dropped; the returned Attr is this element's Id, or null when none
    // is set.
    super.marshalIDAttribute(context, element);
    if (id_ != null)
    {
      Attr attr = DOMUtils.getOwnerDocument(element).createAttributeNS("", "Id");
      attr.setValue(id_);
      return attr;
    }
    return null;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException
  {
    // id_ is replaced on every unmarshal, including by the result for an element without Id.
    id_ = unmarshalIDAttribute(attributes, context, "Id");
    super.unmarshalAttributes(attributes, context);
  }

  /**
   * Keeps every element child; unregistered ones are wrapped so they stay in document order.
   */
  protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException
  {
    for (int i = 0; i < nodes.getLength(); i++)
    {
      // final so the anonymous wrapper below can read it.
      final Node child = nodes.item(i);
      // Text and comment nodes between the properties are not kept.
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        // A null result means no structure type is registered for this element. The wrapper
        // reports the child's own name and namespace and keeps its place in content_, so later
        // lookups such as getPreviousSiblingsOf see it.
        DOMStructure structure = getInstance(child, context);
        if (structure == null)
        {
          structure = new DOMStructure(child) {
            public String getLocalName()
            {
              return child.getLocalName();
            }

            public String getNamespace()
            {
              return child.getNamespaceURI();
            }
          };
        }
        putChildStructure(structure);
      }
    }
  }

  protected List getChildStructures()
  {
    List children = super.getChildStructures();
    children.addAll(content_);
    return children;
  }

  protected void putChildStructure(DOMStructure child) throws MarshalException
  {
    super.putChildStructure(child);
    // A child already in the list is not added twice, so putting the same structure again keeps a
    // single entry at its first position.
    if (!content_.contains(child))
    {
      content_.add(child);
    }
  }
}
