/*
 * Represents an OCSP responder identifier that is either a distinguished name or a key hash,
 * stored in one iaik.x509.ocsp.ResponderID. A name string is parsed as RFC 2253 and a byte array
 * is taken as the key hash. Parsing a ResponderID element accepts exactly one ByName or ByKey
 * child and feeds it to the same two setters. byName and byKey read the stored value back, and
 * marshal writes it as a ResponderID element with one matching child. toString prefers the name
 * and falls back to Base64 of the key hash.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.ResponderID;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.io.IOException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ETSI TS 102 778 V1.1.1
 * 
 * 4 OCSP specific definitions
 * 
 * <pre>
 *     &lt;element name=&quot;ResponderID&quot; type=&quot;etsi:ResponderIDType&quot;/&gt;
 * 	&lt;complexType name=&quot;ResponderIDType&quot;&gt;
 * 	  &lt;choice&gt;
 * 	    &lt;element ref=&quot;ByName&quot;/&gt;
 * 	    &lt;element ref=&quot;ByKey&quot;/&gt;
 * 	  &lt;/choice&gt;
 * 	&lt;/complexType&gt;
 * 	&lt;element name=&quot;ByName&quot; type=&quot;etsi:ByNameType&quot;/&gt;
 * 	&lt;complexType name=&quot;ByNameType&quot;&gt; &lt;!-- RFC 2253 compliant STRING!!! --&gt;
 * 	  &lt;simpleContent&gt;
 * 	    &lt;extension base=&quot;string&quot;/&gt;
 * 	  &lt;/simpleContent&gt;
 * 	&lt;/complexType&gt;
 * 	&lt;element name=&quot;ByKey&quot; type=&quot;etsi:ByKeyType&quot;/&gt;
 * 	&lt;simpleType name=&quot;ByKeyType&quot;&gt; &lt;!-- Base64 compliant STRING!!! --&gt;
 * 	 &lt;restriction base=&quot;base64Binary&quot;/&gt;
 * 	&lt;/simpleType&gt;
 * </pre>
 */
public final class ResponderIDImpl extends XadesDOMStructure implements
		ResponderID {

	/**
	 * Null only until a setter runs; the DOM constructor rejects the element if it is still null
	 * after unmarshal.
	 */
	private iaik.x509.ocsp.ResponderID responderId;

	/**
	 * Constructor. Sets passed parameters.
	 * 
	 * ETSI TS 102 778 V1.1.1, 4 OCSP specific definitions
	 * 
	 * @param responderID
	 *            A unique identifier for the respective OCSP responder
	 *            certificate. This shall be created according RFC 2253 if
	 *            distinguished name is used.
	 */
	public ResponderIDImpl(final String responderID) {

		setByName(responderID);
	}

	public ResponderIDImpl(final byte[] responderID) {
		setByKey(responderID);
	}

	private void setByKey(final byte[] hashValue) {
		responderId = new iaik.x509.ocsp.ResponderID(hashValue);
	}

	/**
	 * This is used as a factory method for the parsed XML-String representation
	 * of this bean.
	 * 
	 * @param responderID
	 */
	private void setByName(final String responderID) {
		try {
			final RFC2253NameParser parser = new RFC2253NameParser(responderID);

			responderId = new iaik.x509.ocsp.ResponderID(parser.parse());
		} catch (final RFC2253NameParserException e) {
			// Turns the parser's checked exception into an unchecked IllegalArgumentException; the
			// anonymous subclass overrides getCause so the parser exception stays reachable.
			throw new IllegalArgumentException("ResponderId '" + responderID
					+ "' is not RFC 2253 complaint. " + e.getMessage()) {

				private final RFC2253NameParserException cause = e;

				public Throwable getCause() {
					return cause;
				}
			};
		}
	}

	/**
	 * Constructor. Parses the 'ResponderID' element.
	 * 
	 * @param context
	 * @param node
	 *            The 'ResponderID' element.
	 * @throws MarshalException
	 */
	public ResponderIDImpl(DOMCryptoContext context, Node node)
			throws MarshalException {

		super(node);

		if (context == null) {
			throw new NullPointerException(
					"Argument 'context' must not be null");
		}

		unmarshal(context);

		// Reached when the element had no element child at all, since unmarshalStructures only
		// fails on extra or unknown children.
		if (responderId == null) {
			throw new MarshalException("The content of element '" + node
					+ "' is not complete.");
		}
	}

	/*
	 * @see iaik.xml.crypto.xades.impl.dom.properties.ResponderID#byName()
	 */
	public String byName() {

		String responderID = null;

		if (responderId == null) {
			throw new NullPointerException("Failed to parse ResponderID.");
		}

		final Name name = responderId.getName();

		// A null name means the identifier is key-based, and this returns null; toString relies on
		// that to choose the key hash.
		if (name != null) {
			try {
				responderID = name.getRFC2253String();

			} catch (final RFC2253NameParserException e) {
				throw new RuntimeException(
						"Data invariant of valid RFC2253 Strings was violated") {

					private final RFC2253NameParserException cause = e;

					public Throwable getCause() {
						return cause;
					}
				};
			}
		}

		return responderID;
	}

	/*
	 * @see iaik.xml.crypto.xades.impl.dom.properties.ResponderID#byKey()
	 */
	public byte[] byKey() {

		if (responderId == null) {
			throw new NullPointerException("Failed to parse ResponderID.");
		}

		return responderId.getKeyHash();
	}

	public String getLocalName() {

		return "ResponderID";
	}

	// Its a leaf
	public boolean isFeatureSupported(String feature) {
		return false;
	}

	private static void throwParseFailure() throws MarshalException {
		throw new MarshalException("Failed to parse ResponderID.");
	}

	/*
	 * @see iaik.xml.crypto.XMLStructureImpl#unmarshalStructures(org.w3c.dom.NodeList,
	 *      javax.xml.crypto.dom.DOMCryptoContext)
	 */
	protected void unmarshalStructures(NodeList childNodes,
			DOMCryptoContext context) throws MarshalException {

		// No child list at all counts as malformed input.
		if (childNodes == null) {
			throwParseFailure();
		}

		for (int i = 0; i < childNodes.getLength(); i++) {

			Node child = childNodes.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {

				// A second element child finds responderId already set and fails, so exactly one
				// of ByName or ByKey is accepted; for example, ByName followed by ByKey throws on
				// ByKey.
				if (responderId != null) {
					throwParseFailure();
				}
				// ByName text is parsed as RFC 2253, so a bad name escapes from setByName as
				// IllegalArgumentException rather than MarshalException.
				if ("ByName".equals(child.getLocalName())) {
					setByName(DOMUtils.getAllTextFromChildren(Element.class
							.cast(child)));
				} else if ("ByKey".equals(child.getLocalName())) {
					setByKey(getBytesFromElement(Element.class.cast(child)));
				} else {
					// Any other element name is rejected; text and comment children never get here
					// because of the node type check above.
					throwParseFailure();
				}
			}
		}
	}

	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
			throws MarshalException {

		Document document = DOMUtils.getOwnerDocument(parent);
		// Uses the prefix bound to the XAdES 1.3.2 namespace in the context, or the context
		// default when none is bound.
		String namespacePrefix = context.getNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#",
				context.getDefaultNamespacePrefix());

		Element element = document.createElementNS("http://uri.etsi.org/01903/v1.3.2#",
				getQualifiedName(namespacePrefix, getLocalName()));

		// The stored ResponderID decides which single child is written, matching the choice
		// enforced by unmarshalStructures.
		if (responderId.byName()) {
			Element byName = document.createElementNS("http://uri.etsi.org/01903/v1.3.2#",
					getQualifiedName(namespacePrefix, "ByName"));
			DOMUtils.addTextToElement(byName, byName());
			element.appendChild(byName);

		} else {
			Element byKey = document.createElementNS("http://uri.etsi.org/01903/v1.3.2#",
					getQualifiedName(namespacePrefix, "ByKey"));
			addBytesToElement(byKey, byKey(), context);
			element.appendChild(byKey);
		}

		return element;
	}

	public String toString() {
		// byName returns null for a key-based identifier, which selects the Base64 form of byKey.
		String name = byName();

		try {
			return name != null ? name : DOMUtils.bytesToBase64String(byKey(),
					null);
		} catch (IOException e) {
			// The IOException is wrapped in an unchecked exception whose getCause returns it,
			// since toString cannot declare checked exceptions.
			throw new RuntimeException() {
				private static final long serialVersionUID = 7675405300441177472L;

				private final IOException cause = e;

				public Throwable getCause() {
					return cause;
				}
			};
		}
	}
}
