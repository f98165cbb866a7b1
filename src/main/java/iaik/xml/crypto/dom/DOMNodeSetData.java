package iaik.xml.crypto.dom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.NodeSetData;

/**
 * A node-set held as a list of DOM nodes in document order; it can be iterated repeatedly.
 */
public class DOMNodeSetData implements NodeSetData {

    private final List nodes_;

    public DOMNodeSetData(Iterator nodes) {
        // The iterator is copied at once, so the set can be iterated again; the source iterator is
        // left exhausted.
        nodes_ = new ArrayList();
        while (nodes.hasNext()) {
            nodes_.add(nodes.next());
        }
    }

    public DOMNodeSetData(Collection nodes) {
        this(nodes.iterator());
    }

    public Iterator iterator() {
        // An unmodifiable view: remove throws UnsupportedOperationException.
        return Collections.unmodifiableList(nodes_).iterator();
    }
}
