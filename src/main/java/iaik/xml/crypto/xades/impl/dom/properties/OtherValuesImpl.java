/*
 * Holds the OtherValue entries of a revocation values structure, either supplied by the caller or
 * collected while parsing an element. Parsing turns each OtherValue child into a DOMStructure and
 * passes it to putChildStructure. That method registers the child with the base class and appends
 * it to otherValues_. Marshalling writes every entry of that same list below the new element.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ETSI TS 101 903 - V1.3.2
 * 
 * 7. XAdES data objects ---> 7.4 Unsigned properties ---> 7.4.1 Incorporation
 * mechanism ---> 7.4.1.2 Incorporating unsigned properties
 * 
 * <pre>
 *     &lt;complexType name=&quot;OtherValuesType&quot;&gt;
 *         &lt;element name=&quot;OtherValue&quot; maxOccurs="unbound"&gt;
 *     &lt;/complexType&gt;
 * </pre>
 */
public class OtherValuesImpl extends XadesDOMStructure {

	/**
	 * Other values
	 */
	protected List otherValues_;

	/**
	 * Constructor. Sets passed parameters.
	 * 
	 * @param otherValues
	 *            List containing Other values. This may be null.
	 */
	public OtherValuesImpl(List otherValues) {

		// A null argument leaves an empty list; otherwise the caller's list itself is kept, not
		// copied, so later changes to it show up here and in marshal.
		otherValues_ = new ArrayList();
		if (otherValues != null) {
			this.otherValues_ = otherValues;
		}
	}

	/**
	 * Returns unmodifiable list of otherValues or empty list.
	 * 
	 * @return
	 */
	public List getOtherValues() {

		return Collections.unmodifiableList(otherValues_);
	}

	/**
	 * Constructor. Parses and unmarshals contained otherValues.
	 * 
	 * @param context
	 * @param node
	 *            The 'OtherValues' element.
	 * @throws MarshalException
	 */
	public OtherValuesImpl(DOMCryptoContext context, Node node)
			throws MarshalException {

		super(node);

		if (context == null) {
			throw new NullPointerException(
					"Argument 'context' must not be null");
		}

		// Must exist before unmarshal runs, because putChildStructure appends each parsed child to
		// it.
		otherValues_ = new ArrayList();
		unmarshal(context);
	}

	public String getLocalName() {

		return "OtherValues";
	}

	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
			throws MarshalException {

		/*
		 * Sets the XMLStructures on this OtherValues.
		 */
		Node node = super.marshal(context, parent, nextSibling);

		for (Iterator it = otherValues_.iterator(); it.hasNext();) {

			XMLStructure xmlStructure = (XMLStructure) it.next();

			if (xmlStructure instanceof DOMStructure) {

				DOMStructure structure = (DOMStructure) xmlStructure;
				// Calls the base putChildStructure directly, not this class's override, so the
				// entry is not appended again to otherValues_ while that list is being iterated.
				super.putChildStructure(structure);
				structure.marshal(context, getNode(), null);

			} else if (xmlStructure instanceof javax.xml.crypto.dom.DOMStructure) {

				javax.xml.crypto.dom.DOMStructure structure = (javax.xml.crypto.dom.DOMStructure) xmlStructure;
				Node importedNode = structure.getNode();

				// A node from another document is deep-copied into this one with importNode; a
				// node already in this document is moved by appendChild from wherever it sits.
				if (importedNode.getOwnerDocument() != node
						.getOwnerDocument()) {
					importedNode = node.getOwnerDocument().importNode(
							importedNode, true);
				}
				node.appendChild(importedNode);

			} else {
				// Any entry that is neither DOM structure type aborts marshalling; entries before
				// it have already been appended.
				throw new MarshalException(
						"XMLObject supports the DOM marshaling mechanism only");
			}
		}

		return node;
	}

	/*
	 * @see iaik.xml.crypto.XMLStructureImpl#unmarshalStructures(org.w3c.dom.NodeList,
	 *      javax.xml.crypto.dom.DOMCryptoContext)
	 */
	protected void unmarshalStructures(NodeList childNodes,
			DOMCryptoContext context) throws MarshalException {

		if (childNodes == null) {
			return;
		}

		for (int i = 0; i < childNodes.getLength(); i++) {

			Node child = childNodes.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {

				// Element children with any other local name are skipped, as are text and comment
				// nodes.
				if (child.getLocalName().equals("OtherValue")) {

					DOMStructure structure = getInstance(child, context);

					if (structure != null) {
						putChildStructure(structure);
					} else {
						// When getInstance yields no structure, this wrapper keeps the raw node
						// and reports that node's own local name and namespace rather than fixed
						// ones.
						DOMStructure fallBack = new DOMStructure(child) {
							private final Node valueNode = child;

							public String getLocalName() {
								return valueNode.getLocalName();
							}
							
							public String getNamespace(){
								return valueNode.getNamespaceURI();
							}
							
						};
						putChildStructure(fallBack);
					}
				}
			}
		}
	}

	/*
	 * @see iaik.xml.crypto.XMLStructureImpl#putChildStructure(iaik.xml.crypto.XMLStructure)
	 */
	protected void putChildStructure(DOMStructure childStructure)
			throws MarshalException {

		super.putChildStructure(childStructure);
		otherValues_.add(childStructure);
	}
}
