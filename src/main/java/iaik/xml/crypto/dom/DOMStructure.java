package iaik.xml.crypto.dom;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class of all DOM structures of the library. It holds the registry that maps element names
 * to the classes that unmarshal them, and the unmarshal and marshal lifecycle of a structure:
 * attributes, Id attributes, child structures in order and the links to the parent structure.
 */
public abstract class DOMStructure extends javax.xml.crypto.dom.DOMStructure {

    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    /** (namespace, local name) to class name. */
    private static final Map registry = new HashMap();

    /** The node handed to the javax constructor, which rejects null. */
    private static final Node PLACEHOLDER;

    private static boolean xadesRegistered;

    static {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // One element shared by every instance; getNode returns node_, so the javax field
            // holding this element is not used.
            PLACEHOLDER = dbf.newDocumentBuilder().newDocument().createElement("placeholder");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // Keys are namespace + " " + local name. Each listed class needs a public
        // (DOMCryptoContext, Node) constructor, as getInstance calls it by reflection.
        putImplClass(DSIG, "Signature", "iaik.xml.crypto.dsig.XMLSignatureImpl");
        putImplClass(DSIG, "SignedInfo", "iaik.xml.crypto.dsig.SignedInfoImpl");
        putImplClass(DSIG, "CanonicalizationMethod", "iaik.xml.crypto.dsig.CanonicalizationMethodImpl");
        putImplClass(DSIG, "SignatureMethod", "iaik.xml.crypto.dsig.SignatureMethodImpl");
        putImplClass(DSIG, "Reference", "iaik.xml.crypto.dsig.ReferenceImpl");
        putImplClass(DSIG, "Transforms", "iaik.xml.crypto.dsig.TransformsImpl");
        putImplClass(DSIG, "Transform", "iaik.xml.crypto.dsig.TransformImpl");
        putImplClass(DSIG, "DigestMethod", "iaik.xml.crypto.dsig.DigestMethodImpl");
        putImplClass(DSIG, "KeyInfo", "iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl");
        putImplClass(DSIG, "Object", "iaik.xml.crypto.dsig.XMLObjectImpl");
    }

    /** 0 while the structure has no node; 1 once it is bound by unmarshal or marshal. */
    protected int state_;

    private Node node_;

    private DOMStructure parent_;

    /**
     * For structures built from values; node_ stays null until marshal binds it.
     */
    protected DOMStructure() {
        super(PLACEHOLDER);
    }

    /**
     * Stores the node only; the subclass constructor unmarshals once its own fields are set.
     */
    protected DOMStructure(Node node) {
        super(PLACEHOLDER);
        node_ = node;
    }

    protected static void putImplClass(String namespace, String localName, String className) {
        synchronized (registry) {
            registry.put(namespace + " " + localName, className);
        }
    }

    /**
     * Creates the structure registered for the given element through its public
     * (DOMCryptoContext, Node) constructor, or returns null if none is registered.
     */
    protected static DOMStructure getInstance(Node node, DOMCryptoContext context) throws MarshalException {
        // Loading the XAdES class once lets its static initializer register the XAdES elements
        // before the first lookup; if it is absent, plain signatures still unmarshal.
        if (!xadesRegistered) {
            xadesRegistered = true;
            try {
                Class.forName("iaik.xml.crypto.xades.dom.XadesDOMStructure");
            } catch (ClassNotFoundException e) {
                // no XAdES structures on the class path
            }
        }
        String className;
        synchronized (registry) {
            className = (String) registry.get(node.getNamespaceURI() + " " + node.getLocalName());
        }
        if (className == null) {
            return null;
        }
        try {
            Constructor constructor = Class.forName(className).getConstructor(
                    new Class[] { DOMCryptoContext.class, Node.class });
            return (DOMStructure) constructor.newInstance(new Object[] { context, node });
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof MarshalException) {
                throw (MarshalException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new MarshalException("Cannot unmarshal element " + node.getLocalName(), cause);
        } catch (ReflectiveOperationException e) {
            throw new MarshalException("Cannot create structure " + className, e);
        }
    }

    public Node getNode() {
        return node_;
    }

    public abstract String getLocalName();

    public abstract String getNamespace();

    protected DOMStructure getParentStructure() {
        return parent_;
    }

    protected static DOMStructure getParentStructureOf(DOMStructure structure) {
        return structure.parent_;
    }

    /**
     * The node a same-document URI of this structure is resolved from: its URI attribute if it
     * has one, otherwise its element.
     */
    protected Node getHere() {
        if (node_ instanceof Element) {
            Attr uri = ((Element) node_).getAttributeNodeNS(null, "URI");
            if (uri != null) {
                return uri;
            }
        }
        return node_;
    }

    // ####################################################
    // unmarshaling
    // ####################################################

    public void unmarshal(DOMCryptoContext context) throws MarshalException {
        // The node must be an Element. Attributes come first, so Ids and the Algorithm are known
        // before the content and child structures; state_ becomes 1 only if all three steps
        // succeed.
        Element element = (Element) node_;
        unmarshalAttributes(element.getAttributes(), context);
        unmarshalElement(context, element);
        unmarshalStructures(element.getChildNodes(), context);
        state_ = 1;
    }

    protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    }

    /**
     * Reads the given Id attribute, registers it as an ID with the context and registers this
     * structure under {@link #newIDforLookUp(String)}.
     */
    protected String unmarshalIDAttribute(NamedNodeMap attributes, DOMCryptoContext context, String name) throws MarshalException {
        // Only an unqualified attribute of that name counts.
        Attr attr = (Attr) attributes.getNamedItemNS(null, name);
        if (attr == null) {
            return null;
        }
        // Declaring it as an ID lets same-document references such as "#signed-properties" find
        // the element.
        context.setIdAttributeNS(attr.getOwnerElement(), null, name);
        context.put(newIDforLookUp(attr.getValue()), this);
        return attr.getValue();
    }

    protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
    }

    protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context) throws MarshalException {
        // Children are taken in document order; text, comments and elements with no registered
        // class are skipped, so unknown elements do not fail unmarshalling.
        for (int i = 0; i < nodes.getLength(); i++) {
            Node child = nodes.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                DOMStructure structure = getInstance(child, context);
                if (structure != null) {
                    putChildStructure(structure);
                }
            }
        }
    }

    // ####################################################
    // marshaling
    // ####################################################

    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        // The element is inserted into the tree before anything else, so the namespace check can
        // see its ancestors; the Id is registered before the children are marshalled, and the
        // children are appended in list order.
        Element element = marshalElement(context, parent, nextSibling);
        marshalAttributes(context, element);
        Attr id = marshalIDAttribute(context, element);
        if (id != null) {
            element.setAttributeNodeNS(id);
            context.setIdAttributeNS(element, null, id.getLocalName());
            context.put(newIDforLookUp(id.getValue()), this);
        }
        List children = getChildStructures();
        for (int i = 0; i < children.size(); i++) {
            Object child = children.get(i);
            if (child instanceof DOMStructure) {
                DOMStructure structure = (DOMStructure) child;
                // The link is set before the child marshals, so the child can reach its parent
                // meanwhile.
                structure.parent_ = this;
                structure.marshal(context, element, null);
            } else if (child instanceof javax.xml.crypto.dom.DOMStructure) {
                Node childNode = ((javax.xml.crypto.dom.DOMStructure) child).getNode();
                // A node from another document is deep-copied by importNode, because appendChild
                // rejects foreign nodes; a node of the same document is moved, not copied.
                if (childNode.getOwnerDocument() != element.getOwnerDocument()) {
                    childNode = element.getOwnerDocument().importNode(childNode, true);
                }
                element.appendChild(childNode);
            } else if (child != null) {
                throw new MarshalException("Only DOM structures can be marshalled: " + child);
            }
        }
        state_ = 1;
        return element;
    }

    /**
     * Creates the element of this structure, inserts it before nextSibling (appends it if
     * nextSibling is null or no child of parent) and binds it to this structure.
     */
    protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        // The parent may be the Document itself.
        Document doc = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
        String ns = getNamespace();
        String prefix = context.getNamespacePrefix(ns, context.getDefaultNamespacePrefix());
        Element element = doc.createElementNS(ns, getQualifiedName(prefix, getLocalName()));
        // A nextSibling that is not a child of parent falls back to appending rather than failing
        // in insertBefore.
        if (nextSibling != null && nextSibling.getParentNode() == parent) {
            parent.insertBefore(element, nextSibling);
        } else {
            parent.appendChild(element);
        }
        // Declared after insertion, so an ancestor that already binds the prefix makes the
        // declaration unnecessary.
        declareNamespace(element, prefix, ns);
        node_ = element;
        return element;
    }

    protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    }

    protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
        return null;
    }

    /**
     * Returns a new, empty list; subclasses add their children in marshal order.
     */
    protected List getChildStructures() {
        return new ArrayList();
    }

    /**
     * Links the given child to this structure. Subclasses keep it in their own fields.
     */
    protected void putChildStructure(DOMStructure child) throws MarshalException {
        child.parent_ = this;
    }

    // ####################################################
    // helpers
    // ####################################################

    /**
     * Creates an element in the given namespace with the prefix that the context maps it to, and
     * declares that prefix on it.
     */
    public static Element createElement(DOMCryptoContext context, Document doc, String namespace, String localName) {
        String prefix = context.getNamespacePrefix(namespace, context.getDefaultNamespacePrefix());
        Element element = doc.createElementNS(namespace, getQualifiedName(prefix, localName));
        declareNamespace(element, prefix, namespace);
        return element;
    }

    /**
     * Adds an xmlns declaration for prefix unless an ancestor attribute already binds it to the
     * namespace; canonicalization sees declarations only as attributes.
     */
    private static void declareNamespace(Element element, String prefix, String namespace) {
        // A null or empty prefix means the default namespace, declared as "xmlns". The walk stops
        // at the nearest element ancestor declaring the same prefix: the same namespace needs no
        // new declaration, a different one is overridden here. A detached element always gets the
        // declaration.
        String name = prefix == null || prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix;
        for (Node n = element.getParentNode(); n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            // The local name of "xmlns" is "xmlns"; that of "xmlns:p" is p.
            Attr decl = ((Element) n).getAttributeNodeNS(XMLNS, name.equals("xmlns") ? "xmlns" : prefix);
            if (decl != null) {
                if (decl.getValue().equals(namespace)) {
                    return;
                }
                break;
            }
        }
        element.setAttributeNS(XMLNS, name, namespace);
    }

    /**
     * A key under which a structure with the given Id is put into the context; equal for equal Ids.
     */
    protected static Object newIDforLookUp(String id) {
        // Wrapping the Id in a private key type keeps it from colliding with String keys in the
        // context.
        return new IDKey(id);
    }

    protected static String getQualifiedName(String prefix, String localName) {
        return prefix == null || prefix.length() == 0 ? localName : prefix + ":" + localName;
    }

    /** Decodes the base64 text of the element. */
    protected static byte[] getBytesFromElement(Element element) {
        // Only direct text and CDATA children count; the MIME decoder skips line breaks, and
        // invalid base64 throws IllegalArgumentException. Example: "AQID" gives {1, 2, 3}.
        StringBuilder text = new StringBuilder();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        return Base64.getMimeDecoder().decode(text.toString());
    }

    /** Appends the bytes as base64 text to the element. */
    protected static void addBytesToElement(Element element, byte[] bytes, DOMCryptoContext context) {
        // The basic encoder adds no line breaks; {1, 2, 3} becomes "AQID".
        element.appendChild(element.getOwnerDocument().createTextNode(Base64.getEncoder().encodeToString(bytes)));
    }

    private static final class IDKey {
        private final String id;

        IDKey(String id) {
            this.id = id;
        }

        public boolean equals(Object o) {
            // Equal exactly when the Id strings are equal.
            return o instanceof IDKey && ((IDKey) o).id.equals(id);
        }

        public int hashCode() {
            return id.hashCode() ^ 0x1D;
        }
    }
}
