package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.UnsignedProperties;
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
 * ETSI TS 101 903 - V1.3.2
 * 
 * 7. XAdES data objects
 * 
 * <pre>
 *  	&lt;element name=&quot;QualifyingProperties&quot;&gt;
 * 	    &lt;complexType&gt;
 * 	        &lt;sequence&gt;
 * 	            &lt;element ref=&quot;SignedProperties&quot;/&gt;
 * 	            &lt;element ref=&quot;UnsignedProperties&quot; minOccurs=&quot;0&quot;/&gt;
 * 	        &lt;/sequence&gt;
 * 	        &lt;attribute name=&quot;Target&quot; type=&quot;anyURI&quot; use=&quot;required&quot;/&gt;
 * 	        &lt;attribute name=&quot;Id&quot; type=&quot;ID&quot; use=&quot;optional&quot;/&gt;
 * 	    &lt;/complexType&gt;
 * 	&lt;/element&gt;
 * </pre>
 */
public class QualifyingPropertiesImpl extends XadesDOMStructure implements
		QualifyingProperties {

	/**
	 * 7.2.2 SignedProperties
	 * 
	 * <pre>
	 *  	&lt;element name=&quot;SignedProperties&quot; type=&quot;etsi:SignedPropertiesType&quot;/&gt;
	 * 	&lt;complexType name=&quot;SignedPropertiesType&quot;&gt;
	 * 	    &lt;sequence&gt;
	 * 	        &lt;element ref=&quot;SignedSignatureProperties&quot; minOccurs=&quot;0&quot;/&gt;
	 * 	        &lt;element ref=&quot;SignedDataObjectProperties&quot; minOccurs=&quot;0&quot;/&gt;
	 * 	    &lt;/sequence&gt;
	 * 	    &lt;attribute name=&quot;Id&quot; type=&quot;ID&quot; use=&quot;optional&quot;/&gt;
	 * 	&lt;/complexType&gt;
	 * 	&lt;element name=&quot;SignedSignatureProperties&quot; type=&quot;etsi:SignedSignaturePropertiesType&quot;/&gt;
	 * 	&lt;complexType name=&quot;SignedSignaturePropertiesType&quot;&gt;
	 * 	   &lt;sequence&gt;
	 * 	        &lt;element ref=&quot;SigningTime&quot; minOccurs=&quot;0&quot;/&gt;
	 * 	        &lt;element ref=&quot;SigningCertificate&quot; minOccurs=&quot;0&quot;/&gt;
	 * 	        &lt;element ref=&quot;SignaturePolicyIdentifier&quot; minOccurs=&quot;0&quot;/&gt;
	 * 	        &lt;element ref=&quot;SignatureProductionPlace&quot; minOccurs=&quot;0&quot;/&gt;
	 * 	        &lt;element ref=&quot;SignerRole&quot; minOccurs=&quot;0&quot;/&gt;
	 * 	    &lt;/sequence&gt;
	 * 	&lt;/complexType&gt;
	 * 	&lt;element name=&quot;SignedDataObjectProperties&quot; type=&quot;etsi:SignedDataObjectPropertiesType&quot;/&gt;
	 * 	&lt;complexType name=&quot;SignedDataObjectPropertiesType&quot;&gt;
	 * 	    &lt;sequence&gt;
	 * 	        &lt;element ref=&quot;DataObjectFormat&quot; minOccurs=&quot;0&quot; 
	 * 				maxOccurs=&quot;unbounded&quot;/&gt;
	 * 	        &lt;element ref=&quot;CommitmentTypeIndication&quot; minOccurs=&quot;0&quot;
	 *                  maxOccurs=&quot;unbounded&quot;/&gt;
	 * 	        &lt;element ref=&quot;AllDataObjectsTimeStamp&quot; minOccurs=&quot;0&quot;
	 *                  maxOccurs=&quot;unbounded&quot;/&gt;
	 * 	        &lt;element ref=&quot;IndividualDataObjectsTimeStamp&quot; minOccurs=&quot;0&quot;
	 *                  maxOccurs=&quot;unbounded&quot;/&gt;
	 * 	    &lt;/sequence&gt;
	 * 	&lt;/complexType&gt;
	 * </pre>
	 */
	private SignedPropertiesImpl signedProperties;

	/**
	 * 7.3 UnsignedProperties
	 * 
	 * <pre>
	 *  	&lt;element name=&quot;UnsignedProperties&quot; type=&quot;etsi:UnsignedPropertiesType&quot;/&gt;
	 * 	&lt;complexType name=&quot;UnsignedPropertiesType&quot;&gt;
	 * 	    &lt;sequence&gt;
	 * 	        &lt;element ref=&quot;UnsignedSignatureProperties&quot; minOccurs=&quot;0&quot;/&gt;
	 * 	        &lt;element ref=&quot;UnsignedDataObjectProperties&quot; minOccurs=&quot;0&quot;/&gt;
	 * 	    &lt;/sequence&gt;
	 * 	    &lt;attribute name=&quot;Id&quot; type=&quot;ID&quot; use=&quot;optional&quot;/&gt;
	 * 	&lt;/complexType&gt;
	 * 	&lt;element name=&quot;UnsignedSignatureProperties&quot; type=&quot;etsi:UnsignedSignaturePropertiesType&quot;/&gt;
	 * 	&lt;complexType name=&quot;UnsignedSignaturePropertiesType&quot;&gt;
	 * 	    &lt;choice maxOccurs=&quot;unbounded&quot;&gt;
	 * 	        &lt;element ref=&quot;CounterSignature&quot;/&gt;
	 * 	        &lt;element ref=&quot;SignatureTimeStamp&quot;/&gt;
	 * 	        &lt;element ref=&quot;CompleteCertificateRefs&quot;/&gt;
	 * 	        &lt;element ref=&quot;CompleteRevocationRefs&quot;/&gt;
	 * 	        &lt;element ref=&quot;AttributeCertificateRefs&quot;/&gt;
	 * 	        &lt;element ref=&quot;AttributeRevocationRefs&quot;/&gt;
	 * 	        &lt;element ref=&quot;SigAndRefsTimeStamp&quot;/&gt;
	 * 	        &lt;element ref=&quot;RefsOnlyTimeStamp&quot;/&gt;
	 * 	        &lt;element name=&quot;CertificateValues&quot; type=&quot;etsi:CertificateValuesType&quot;/&gt;
	 * 	        &lt;element name=&quot;RevocationValues&quot; type=&quot;etsi:RevocationValuesType&quot;/&gt;
	 * 	        &lt;element name=&quot;AttrAuthoritiesCertValues&quot; type=&quot;etsi:CertificateValuesType&quot;/&gt;
	 * 	        &lt;element name=&quot;AttributeRevocationValues&quot; type=&quot;etsi:RevocationValuesType&quot;/&gt;
	 * 	        &lt;element name=&quot;ArchiveTimeStamp&quot; type=&quot;etsi:ArchiveTimeStampType&quot;/&gt;
	 * 	    &lt;/choice&gt;
	 * 	&lt;/complexType&gt;
	 * 	&lt;element name=&quot;UnsignedDataObjectProperties&quot; type=&quot;etsi:UnsignedDataObjectPropertiesType&quot;/&gt;
	 * 	&lt;complexType name=&quot;UnsignedDataObjectPropertiesType&quot;&gt;
	 * 	    &lt;choice maxOccurs=&quot;unbounded&quot;&gt;
	 * 	        &lt;element ref=&quot;DataObjectTimeStamp&quot;/&gt;
	 * 	        &lt;element ref=&quot;IndividualDataObjectsTimeStamp&quot;/&gt;
	 * 	    &lt;/choice&gt;
	 * 	&lt;/complexType&gt;
	 * </pre>
	 */
	private UnsignedPropertiesImpl unsignedProperties;

	/**
	 * Cached target signature; if not set, the parent signature is looked up.
	 */
	private XMLSignatureImpl targetSignature;

	/**
	 * The optional ID of this instance;
	 */
	private String id;

	/**
	 * <pre>
	 *    &lt;complexType&gt;
	 *        &lt;attribute name=&quot;Target&quot; type=&quot;anyURI&quot; use=&quot;required&quot;/&gt;
	 *           &lt;annotation&gt;
	 *               &lt;documentation&gt;
	 *                   Reference to the signed signature that the qualifying properties target.
	 *                   The type "anyURI" is in fact "XSD indirected URI" according to XPointer
	 * 					 specification and RFC 2396. Therefore we can treat it as "xsd:anyURI".
	 *               &lt;/documentation&gt;
	 *           &lt;/annotation&gt;
	 *       &lt;/attribute&gt;
	 * </pre>
	 */
	private URI uri;

	/**
	 * Constructor. Sets passed parameters.
	 * 
	 * <pre>
	 *           &lt;element name=&quot;SignedProperties&quot; type=&quot;xsd:SignedPropertiesType&quot;/&gt;
	 *           &lt;element name=&quot;UnsignedProperties&quot; type=&quot;xsd:UnsignedPropertiesType&quot;/&gt;
	 * </pre>
	 * 
	 * @param signedProperties
	 *            The signed properties.
	 * @param unsignedProperties
	 *            The unsigned properties.
	 * @param target
	 *            A same-document URI per RFC2396 is required. Ids, XPointer
	 *            expressions or relative URIs are allowed.
	 * @param id
	 *            Ident may be null.
	 */
	public QualifyingPropertiesImpl(SignedPropertiesImpl signedProperties,
			UnsignedPropertiesImpl unsignedProperties, String target, String id) {

		this.signedProperties = signedProperties;
		this.unsignedProperties = unsignedProperties;

		// Target is required by the schema, so null is rejected before it is parsed.
		if (target == null) {
			throw new NullPointerException("Argument 'target' must not be null");
		}
		// Parsing happens at construction, so a bad Target fails here rather than at marshal time.
		setTarget(target);

		this.id = id;
	}

	private void setTarget(String target) {

		try {
			uri = new URI(target);
			// Only a same-document reference is accepted; a URI that parses but is absolute is
			// still rejected.
			if (!uri.isReference()) {
				throw new IllegalArgumentException(
						target
								+ " has to be a same-document URI. "
								+ "cf. ETSI TS 101 903 V1.3.2 section 6.2");
			}

		} catch (URIException e) {
			// The URIException is not kept as the cause; only the target text is reported.
			throw new IllegalArgumentException(target
					+ " is not a valid Target URI");
		}
	}

	/**
	 * Constructor. Parses the 'QualifyingProperties' element and prepares it
	 * for further unmarshalling. Extensions to this specification may be
	 * specified elsewhere.
	 * 
	 * At the moment the extension defined by HTTP://uri.etsi.org/01903/v1.3.2#
	 * QualifyingPropertiesReference element is not known to iaik.xades.
	 * 
	 * @param context
	 * @param node
	 *            The 'QualifyingProperties' element.
	 * @throws MarshalException
	 */
	public QualifyingPropertiesImpl(DOMCryptoContext context, Node node)
			throws MarshalException {

		super(node);

		if (context == null) {
			throw new NullPointerException(
					"Argument 'context' must not be null");
		}

		// unmarshal fills id, uri and the child properties through unmarshalAttributes and
		// putChildStructure.
		unmarshal(context);
	}

	/*
	 * @see iaik.xml.crypto.xades.QualifyingProperties#getSignedProperties()
	 */
	public SignedProperties getSignedProperties() {

		return signedProperties;
	}

	/*
	 * @see iaik.xml.crypto.xades.QualifyingProperties#getUnsignedProperties()
	 */
	public UnsignedProperties getUnsignedProperties() {

		return unsignedProperties;
	}

	/*
	 * @see iaik.xml.crypto.xades.QualifyingProperties#getTarget()
	 */
	public String getTarget() {

		return uri.toString();
	}

	/*
	 * @see iaik.xml.crypto.xades.QualifyingProperties#getId()
	 */
	public String getId() {

		return id;
	}

	/**
	 * @return the XAdES parent
	 * @throws XMLSignatureException
	 *             if the parent can not be found
	 */
	protected XMLSignatureImpl getTargetSignature()
			throws XMLSignatureException {

		// The cached value is preferred; otherwise the signature is found from this element's
		// position in the tree.
		return targetSignature == null ? getParentSignatureOf(this)
				: targetSignature;
	}

	public String getLocalName() {

		return "QualifyingProperties";
	}

	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
			throws MarshalException {

		return super.marshal(context, parent, nextSibling);
	}

	protected void marshalAttributes(DOMCryptoContext context, Element element)
			throws MarshalException {

		super.marshalAttributes(context, element);

		Document document = DOMUtils.getOwnerDocument(element);
		// The attribute is unqualified (empty namespace), as the schema declares Target with no
		// namespace.
		Attr attribute = document.createAttributeNS("", "Target");
		attribute.setValue(uri.toString());

		element.setAttributeNodeNS(attribute);
	}

	protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {

		super.marshalIDAttribute(context, element);

		// Id is optional, so no attribute is produced when it is null.
		if (id != null) {

			Document document = DOMUtils.getOwnerDocument(element);
			Attr attribute = document.createAttributeNS("", "Id");
			attribute.setValue(id);

			return attribute;
		}

		return null;
	}

	protected void unmarshalAttributes(NamedNodeMap attributes,
			DOMCryptoContext context) throws MarshalException {

		id = unmarshalIDAttribute(attributes, context, "Id");

		// On parsing a missing Target, setTarget receives null, and the URI constructor decides
		// the outcome; a Target that is missing or not a same-document URI is malformed input.
		Attr attribute = (Attr) attributes.getNamedItemNS(null, "Target");
		try {
			setTarget(attribute != null ? attribute.getValue() : null);
		} catch (IllegalArgumentException e) {
			throw new MarshalException(e.getMessage(), e);
		}

		super.unmarshalAttributes(attributes, context);
	}

	/*
	 * @see iaik.xml.crypto.XMLStructureImpl#getChildStructures()
	 */
	protected List getChildStructures() {

		List list = super.getChildStructures();

		// The order here, SignedProperties then UnsignedProperties, is the schema sequence order
		// used when marshaling.
		if (signedProperties != null) {
			list.add(signedProperties);
		}

		if (unsignedProperties != null) {
			list.add(unsignedProperties);
		}

		return list;
	}

	/*
	 * @see iaik.xml.crypto.XMLStructureImpl#putChildStructure(iaik.xml.crypto.XMLStructure)
	 */
	protected void putChildStructure(DOMStructure childStructure)
			throws MarshalException {

		super.putChildStructure(childStructure);

		// Children of any other type are registered with the superclass but not kept in a field.
		if (childStructure instanceof SignedPropertiesImpl) {

			signedProperties = (SignedPropertiesImpl) childStructure;

		} else if (childStructure instanceof UnsignedPropertiesImpl) {

			unsignedProperties = (UnsignedPropertiesImpl) childStructure;
		}
	}

	/**
	 * This is a convenience method that appends an UnsignedProperties part.
	 * 
	 * @param unsignedProperties
	 *            The UnsignedProperties part to be appended.
	 * @param context
	 * @throws XMLSignatureException
	 * @throws MarshalException
	 */
	public void appendUnsignedProperties(
			UnsignedPropertiesImpl unsignedProperties, DOMCryptoContext context)
			throws XMLSignatureException, MarshalException {

		// Only one UnsignedProperties is allowed, so a second append is refused instead of
		// replacing the first.
		if (this.unsignedProperties != null) {
			throw new XMLSignatureException("UnsignedProperties are already"
					+ " present");
		}

		putChildStructure(unsignedProperties);

		// A state of 1 or more means this element is already in the DOM, so the new part is
		// marshaled into it at once and appended last.
		if (state_ >= 1) {

			/*
			 * Already marshaled: marshal the appended part directly.
			 */
			this.unsignedProperties.marshal(context, getNode(), null);
		}
	}

}
