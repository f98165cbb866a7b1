package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML Marshaling of ObjectIdentifier element to DOM.
 */
public class ObjectIdentifierImpl extends XadesDOMStructure implements ObjectIdentifier {

  /**
   * Identifier
   */
  private IdentifierImpl identifier;

  /**
   * Description
   */
  private String description;

  /**
   * DocumentationReferences
   */
  private DocumentationReferencesImpl documentationReferences;

  /**
   * The local name of the ObjectIdentifier element.
   */
  private String localName = "ObjectIdentifier";

  /**
   * Creates an ObjectIdentifier with the given data.
   * 
   * @param identifierValue
   *          the identifier value (URI or OIDAsURN).
   * @param qualifier
   *          the qualifier.
   * @param descr
   *          the descr.
   * @param references
   *          the references (List of <code>String</code>s).
   * @throws NullPointerException
   *           if identifierValue is <code>null</code>.
   */
  public ObjectIdentifierImpl(String identifierValue, Identifier.Qualifier qualifier, String descr, List references) {
    if (identifierValue == null) {
      throw new NullPointerException("Argument 'identifier' must not be null");
    }
    this.identifier = new IdentifierImpl(qualifier, identifierValue);
    this.description = descr;
    // A null or empty reference list produces no DocumentationReferences element at all.
    if (references != null && !references.isEmpty()) {
      documentationReferences = new DocumentationReferencesImpl(references);
    }
  }

  /**
   * Constructs an ObjectIdentifier from a given XML Element in the DOM.
   * 
   * @param context
   *          the DOMCrytoContext.
   * @param element
   *          the ObjectIdentifier Element.
   * @throws MarshalException
   *           if the structure cannot be unmarshalled.
   */
  public ObjectIdentifierImpl(DOMCryptoContext context, Node element) throws MarshalException {
    super(element);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    // unmarshal also copies the node's local name, so an element read as, say, CommitmentTypeId
    // keeps that name.
    unmarshal(context);
    // check for mandatory elements
    if (identifier == null) {
      throw new MarshalException("The content of element '" + element + "' is not complete.");
    }
  }

  /**
   * Returns a human readable description of what has been signed by this
   * signer. The AttributesRevealData of the signing certificate; the
   * value/state of some important document name fields, etc.
   * 
   * @return the description or <code>null</code> if none is set.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Returns a list of references to documents externals to the ETSI electronic
   * signature XML schema that may be provided to further identify the meaning
   * of the signature and/or the signer. This specification does not specify any
   * internal structure for this list.
   * 
   * @return the List of references or <code>null</code> if none are set.
   */
  public List getDocumentationReferences() {
    if (documentationReferences != null) {
      return documentationReferences.getReferences();
    }
    return null;
  }

  /**
   * Returns the identifier that uniquely identifies a signed object contextual
   * to that identifier (signer, role, ...).
   * 
   * @return the Identifier object.
   */
  public Identifier getIdentifer() {
    // This returns the same object as getIdentifier.
    return identifier;
  }

  public Identifier getIdentifier() {
    return identifier;
  }

  /**
   * Returns the qualifier.
   * 
   * @return the qualifier.
   */
  public Identifier.Qualifier getQualifier() {
    // This relies on identifier being non-null, which every constructor enforces.
    return identifier.getQualifier();
  }

  public String getLocalName() {
    return localName;
  }

  /**
   * Sets the local name of the ObjectIdentifier element (e.g.
   * ObjectIdentifier/CommitmentTypeId).
   * 
   * @param localName
   *          the local name of the ObjectIdentifier element.
   */
  public void setLocalName(String localName) {
    // marshal uses this name for the element. The default is "ObjectIdentifier".
    this.localName = localName;
  }

  // ####################################################
  // DOM marshaling methods
  // ####################################################

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node objectIdentifierElement = super.marshal(context, parent, nextSibling);
    // The base method is called directly, so only the base registration happens. The override
    // would merely reassign identifier.
    super.putChildStructure(identifier);
    // A null nextSibling appends at the end, so the children come out as Identifier, Description,
    // DocumentationReferences in call order.
    identifier.marshal(context, getNode(), null);
    if (description != null) {
      Document document = DOMUtils.getOwnerDocument(parent);
      String prefix = context.getNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", context.getDefaultNamespacePrefix());
      Element descElement = document.createElementNS("http://uri.etsi.org/01903/v1.3.2#", getQualifiedName(prefix, "Description"));
      DOMUtils.addTextToElement(descElement, description);
      objectIdentifierElement.appendChild(descElement);
    }
    if (documentationReferences != null) {
      super.putChildStructure(documentationReferences);
      documentationReferences.marshal(context, getNode(), null);
    }
    return objectIdentifierElement;
  }

  // ####################################################
  // DOM unmarshaling methods
  // ####################################################

  protected void unmarshalStructures(NodeList children, DOMCryptoContext context) throws MarshalException {
    if (children == null) {
      return;
    }
    Node currentChild = null;
    DOMStructure domStruct;

    for (int i = 0; i < children.getLength(); i++) {
      currentChild = children.item(i);

      if (currentChild.getNodeType() == Node.ELEMENT_NODE && "http://uri.etsi.org/01903/v1.3.2#".equals(currentChild.getNamespaceURI())) {
        if (currentChild.getLocalName().equals("Description")) {
          // Description is plain text, read straight from the element rather than built as a child
          // structure.
          description = DOMUtils.getAllTextFromChildren((Element) currentChild);
        } else {
          // Other XAdES children are built by getInstance. A null result is ignored.
          domStruct = getInstance(currentChild, context);
          if (domStruct != null) {
            putChildStructure(domStruct);
          }
        }
      }
    }
  }

  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    if (childStructure instanceof IdentifierImpl) {
      identifier = (IdentifierImpl) childStructure;
    } else if (childStructure instanceof DocumentationReferencesImpl) {
      documentationReferences = (DocumentationReferencesImpl) childStructure;
    }
  }

  public void unmarshal(DOMCryptoContext context) throws MarshalException {
    super.unmarshal(context);
    // The name is taken from the parsed node, so marshal writes the same element name back.
    setLocalName(getNode().getLocalName());
  }
}
