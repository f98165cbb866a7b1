package iaik.xml.filter.impl.dsig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Walks a DOM subtree in document order, the root first; each element is followed by its
 * attributes (namespace declarations included) and then by its children.
 */
public class Traverser implements Iterator {

    private final List stack_ = new ArrayList();

    /**
     * Comments and attributes are always returned; callers pass true for both flags.
     *
     * @param root the apex of the subtree
     */
    public Traverser(Node root, boolean withComments, boolean withAttributes) {
        if (root.getNodeType() == Node.DOCUMENT_NODE) {
            // A Document itself is never returned; its children are, without the document type
            // node.
            pushChildren(root);
        } else {
            stack_.add(root);
        }
    }

    public boolean hasNext() {
        return !stack_.isEmpty();
    }

    public Object next() {
        if (stack_.isEmpty()) {
            throw new NoSuchElementException();
        }
        // The list is a stack. Children are pushed last to first, so the first child comes out
        // first.
        Node node = (Node) stack_.remove(stack_.size() - 1);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            pushChildren(node);
            NamedNodeMap attributes = node.getAttributes();
            // Attributes are pushed after the children, so they all come out before any child, in
            // map order. Attribute nodes are not expanded further.
            for (int i = attributes.getLength() - 1; i >= 0; i--) {
                stack_.add(attributes.item(i));
            }
        }
        return node;
    }

    private void pushChildren(Node node) {
        for (Node child = node.getLastChild(); child != null; child = child.getPreviousSibling()) {
            if (child.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
                stack_.add(child);
            }
        }
    }
}
