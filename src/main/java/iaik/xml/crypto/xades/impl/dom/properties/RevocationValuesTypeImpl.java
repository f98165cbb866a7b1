package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * ETSI TS 101 903 - V1.3.2
 * 
 * 7. XAdES data objects ---> 7.4 Unsigned properties ---> 7.4.2 Unsigned
 * signature properties
 * 
 * <pre>
 * 		&lt;complexType name=&quot;CertificateValuesType&quot;&gt;
 * 	    &lt;choice maxOccurs=&quot;unbounded&quot;&gt;
 * 	        &lt;element ref=&quot;EncapsulatedX509Certificate&quot;/&gt;
 * 	        &lt;element ref=&quot;OtherCertificate&quot;/&gt;
 * 	    &lt;/choice&gt;
 * 	    &lt;attribute name=&quot;Id&quot; type=&quot;ID&quot; use=&quot;optional&quot;/&gt;
 * 	&lt;/complexType&gt;
 * 	&lt;element name=&quot;RevocationValues&quot; type=&quot;etsi:RevocationValuesType&quot;/&gt;
 * 	&lt;complexType name=&quot;RevocationValuesType&quot;&gt;
 * 	    &lt;sequence&gt;
 * 	        &lt;element ref=&quot;CRLValues&quot; minOccurs=&quot;0&quot;/&gt;
 * 	        &lt;element ref=&quot;OCSPValues&quot; minOccurs=&quot;0&quot;/&gt;
 * 	        &lt;element ref=&quot;OtherValues&quot; minOccurs=&quot;0&quot;/&gt;
 * 	    &lt;/sequence&gt;
 * 	    &lt;attribute name=&quot;Id&quot; type=&quot;ID&quot; use=&quot;optional&quot;/&gt;
 * 	&lt;/complexType&gt;
 * </pre>
 */
public abstract class RevocationValuesTypeImpl extends XadesDOMStructure {

	/**
	 * The optional ID attribute.
	 */
	private String id;

	/**
	 * See ETSI TS 101 903 - V1.3.2 7.4.2. UnsignedSignatureProperties.
	 */
	private CRLValuesImpl crlValues;

	/**
	 * See ETSI TS 101 903 - V1.3.2 7.4.2. UnsignedSignatureProperties.
	 */
	private OCSPValuesImpl ocspValues;

	/**
	 * See ETSI TS 101 903 - V1.3.2 7.4.1.2 Incorporating unsigned properties.
	 * OtherValues.
	 */
	private OtherValuesImpl otherValues;

	/**
	 * Constructor. Sets passed parameters.
	 * 
	 * @param crlValues
	 *            A structure containing zero or more encapsulated complete
	 *            version 2 X.509 Certificate Revocation Lists (CRLs). This may
	 *            be null.
	 * 
	 * @param ocspValues
	 *            A structure containing zero or more OCSP responses. This may
	 *            be null.
	 * 
	 * @param otherValues
	 *            A structure containing zero or more elements containing other
	 *            types not yet factored out. This may be null.
	 * 
	 * @param id
	 *            The optional id attribute may be null.
	 */
	public RevocationValuesTypeImpl(CRLValuesImpl crlValues,
			OCSPValuesImpl ocspValues, OtherValuesImpl otherValues, String id) {

		this.crlValues = crlValues;
		this.ocspValues = ocspValues;
		this.otherValues = otherValues;

		this.id = id;
	}

	/**
	 * Constructor that pre-processes contained objects.
	 * 
	 * @param crlValues
	 *            A list containing zero or more encapsulated complete version 2
	 *            X.509 Certificate Revocation Lists (CRLs). This may be null.
	 * 
	 * @param ocspValues
	 *            A list containing zero or more OCSP responses. This may be
	 *            null.
	 * 
	 * @param otherValues
	 *            A list containing zero or more elements containing other types
	 *            not yet factored out. This may be null.
	 * 
	 * @param id
	 *            The optional id attribute may be null.
	 */
	public RevocationValuesTypeImpl(List crlValues, List ocspValues,
			List otherValues, String id) {

		// A null or empty list leaves the child null, so no empty CRLValues element is marshaled;
		// the same holds below.
		if (crlValues != null && !crlValues.isEmpty()) {
			this.crlValues = new CRLValuesImpl(crlValues);
		}

		if (ocspValues != null && !ocspValues.isEmpty()) {
			this.ocspValues = new OCSPValuesImpl(ocspValues);
		}

		if (otherValues != null && !otherValues.isEmpty()) {
			this.otherValues = new OtherValuesImpl(otherValues);
		}

		this.id = id;
	}

	/**
	 * Constructor. Parses the revocation value type element and prepares it for
	 * further unmarshalling.
	 * 
	 * @param context
	 * @param node
	 *            The element to parse.
	 * @throws MarshalException
	 */
	public RevocationValuesTypeImpl(DOMCryptoContext context, Node node)
			throws MarshalException {

		super(node);

		if (context == null) {
			throw new NullPointerException(
					"Argument 'context' must not be null");
		}

		unmarshal(context);
	}

	/*
	 * @see iaik.xml.crypto.xades.impl.dom.UnsignedDataObjectProperty#getId()
	 */
	public String getId() {

		return id;
	}

	public List getCRLValues() {

		if (crlValues != null) {
			return crlValues.getCRLValues();
		}

		// A new, modifiable empty list is returned on each call when the part is absent.
		return new ArrayList();
	}

	public List getOCSPValues() {

		if (ocspValues != null) {
			return ocspValues.getOCSPValues();
		}

		return new ArrayList();
	}

	public List getOtherValues() {

		if (otherValues != null) {
			return otherValues.getOtherValues();
		}

		return new ArrayList();
	}

	/*
	 * @see iaik.xml.crypto.XMLStructureImpl#getChildStructures()
	 */
	protected List getChildStructures() {

		List list = super.getChildStructures();

		// The order CRL, OCSP, Other follows the schema sequence for marshaling.
		if (crlValues != null) {
			list.add(crlValues);
		}

		if (ocspValues != null) {
			list.add(ocspValues);
		}

		if (otherValues != null) {
			list.add(otherValues);
		}

		return list;
	}

	/*
	 * @see iaik.xml.crypto.XMLStructureImpl#putChildStructure(iaik.xml.crypto.XMLStructure)
	 */
	protected void putChildStructure(DOMStructure childStructure)
			throws MarshalException {

		super.putChildStructure(childStructure);

		// Parsed children are routed into the field of their type; a later child of the same type
		// replaces an earlier one.
		if (childStructure instanceof CRLValuesImpl) {

			crlValues = (CRLValuesImpl) childStructure;
		} else if (childStructure instanceof OCSPValuesImpl) {

			ocspValues = (OCSPValuesImpl) childStructure;

		} else if (childStructure instanceof OtherValuesImpl) {

			otherValues = (OtherValuesImpl) childStructure;
		}
	}

	protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {

		super.marshalIDAttribute(context, element);

		// Id is optional, so no attribute is made when it is null.
		if (id != null) {

			Document document = DOMUtils.getOwnerDocument(element);
			Attr attribute = document.createAttributeNS("", "Id");
			attribute.setValue(id);

			return attribute;
		}

		return null;
	}

	/*
	 * @see iaik.xml.crypto.xades.impl.dom.XAdESDOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap,
	 *      javax.xml.crypto.dom.DOMCryptoContext)
	 */
	protected void unmarshalAttributes(NamedNodeMap attributes,
			DOMCryptoContext context) throws MarshalException {

		id = unmarshalIDAttribute(attributes, context, "Id");

		super.unmarshalAttributes(attributes, context);
	}

}
