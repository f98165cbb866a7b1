package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.SPURI;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ETSI TS 101 903 - V1.3.2
 * 
 * 7. XAdES data objects ---> 7.4 Unsigned properties ---> 7.4.1 Incorporation
 * mechanism ---> 7.4.1.3 Structure modification mechanism
 * 
 * <pre>
 * 		&lt;element name=&quot;SPURI&quot; type=&quot;SPURIType&quot;/&gt;
 * 	&lt;simpleType name=&quot;SPURIType&quot;&gt;
 * 	&lt;restriction base=&quot;string&quot;/&gt;
 * 	&lt;/simpleType&gt;
 * </pre>
 * 
 * ETSI TS 101 903 V1.3.2 section 7.4.1.3 makes special requirements to a
 * URI-Referenced object's syntax (RFC-compliant) and Type attribute.
 * 
 * This specification requires only one SPURI element per
 * SignatureProductionPlace, but this implementation has no restriction that
 * prevents adding multiple elements.
 * 
 */
public class SPURIImpl extends XadesDOMStructure implements SPURI,
		DOMURIReference {

	protected String uri_;

	/**
	 * Constructor. Parses the 'SPURI' element and prepares it for further
	 * unmarshalling.
	 * 
	 * @param context
	 * @param node
	 *            The 'SPURI' element.
	 * @throws MarshalException
	 */
	public SPURIImpl(DOMCryptoContext context, Node node)
			throws MarshalException {

		super(node);

		if (context == null) {
			throw new NullPointerException(
					"Argument 'context' must not be null");
		}

		unmarshal(context);
	}

	/*
	 * Sets the URI to <code>spuri</code>. No further constraints.
	 */
	public SPURIImpl(String spuri) {

		// The string is stored as given and is not parsed or checked as a URI.
		this.uri_ = spuri;
	}

	/*
	 * @see iaik.xml.crypto.xades.SPURI#getURI()
	 */
	public String getURI() {

		return uri_;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.xml.crypto.dom.DOMURIReference#getHere()
	 */
	public Node getHere() {

		return super.getHere();
	}

	public String getType() {

		// SPURI has no Type attribute, so the type is always null.
		return null;
	}

	public String getLocalName() {

		return "SPURI";
	}

	protected Element marshalElement(DOMCryptoContext context, Node parent,
			Node nextSibling) throws MarshalException {

		Element spuri = super.marshalElement(context, parent, nextSibling);
		// The URI is written as the element's text content, which is null when built from a null
		// string.
		DOMUtils.addTextToElement(spuri, uri_);

		return spuri;
	}

	protected void unmarshalElement(DOMCryptoContext context, Element element)
			throws MarshalException {

		super.unmarshalElement(context, element);
		// All child text is joined into one string, so a value split across several text nodes is
		// read back whole.
		uri_ = DOMUtils.getAllTextFromChildren(element);
	}

}
