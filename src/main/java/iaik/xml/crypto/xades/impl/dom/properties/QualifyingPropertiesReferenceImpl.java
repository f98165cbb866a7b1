package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.ReferenceType;
import iaik.xml.crypto.xades.QualifyingPropertiesReference;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * ETSI TS 101 903 - V1.3.2
 * 
 * "
 * AdES itself does not define any extensions but other specifications make
 * extensions to XAdES." (ETSI TS 101 903 V1.3.2 section 1, last paragraph)
 * 
 * ETSI TS 102 904 is a specification for partial archiving. ETSI TS 101 903
 * incorporates these proposed extension as part of its "QualifyingProperties".
 * The extension defined by this element is called
 * HTTP://uri.etsi.org/01903/v1.3.2# QualifyingPropertiesReference and is
 * defined in section 4.1.2.1:
 * 
 * 
 * <pre>
 * 		&lt;element name=&quot;QualifyingPropertiesReference&quot; type=&quot;etsi:
 * 		QualifyingPropertiesReferenceType&quot; substitutionGroup=&quot;ds:Object&quot; /&gt;
 * 	&lt;complexType name=&quot;QualifyingPropertiesReferenceType &quot;&gt;
 * 	    &lt;sequence&gt;
 * 	        &lt;element name=&quot;Reference&quot; type=&quot;ds:ReferenceType&quot;/&gt;
 * 	    &lt;/sequence&gt;
 * 	    &lt;attribute name=&quot;Id&quot; type=&quot;ID&quot; use=&quot;optional&quot;/&gt;
 * 	&lt;/complexType&gt;
 * </pre>
 */
public class QualifyingPropertiesReferenceImpl extends ReferenceType implements
		QualifyingPropertiesReference {

	/**
	 * Feature qualifier URI
	 */
	public final static String FEATURE = "http://uri.etsi.org/01903/v1.3.2##QualifyingPropertiesReference";

	/*
	 * @see iaik.xml.crypto.xades.impl.dom.XAdESDOMStructure#isFeatureSupported(final
	 *      String)
	 */
	public boolean isFeatureSupported(final String feature) {

		// This extension is reported as unsupported, so both constructors below always throw after
		// their setup.
		if (feature.equals(QualifyingPropertiesReferenceImpl.FEATURE)) {
			return false;
		}

		return super.isFeatureSupported(feature);
	}

	/**
	 * Constructor. Parses the 'QualifyingPropertiesReference' element. Extracts
	 * the basic ETSI TS 101 903 v1.3.2 information that is no extension.
	 * 
	 * @param context
	 * @param node
	 *            The 'QualifyingPropertiesReference' element.
	 * @throws MarshalException
	 */
	public QualifyingPropertiesReferenceImpl(DOMCryptoContext context,
			Node node) throws MarshalException {

		super(node);

		if (context == null) {
			throw new NullPointerException(
					"Argument 'context' must not be null");
		}

		unmarshal(context);

		// Parsing runs before this check, so any parse error surfaces first; otherwise "Not
		// Supported" is thrown.
		if (!isFeatureSupported(QualifyingPropertiesReferenceImpl.FEATURE)) {
			throw new RuntimeException("Not Supported");
		}
	}

	/**
	 * This is a convenience constructor, that sets the reference for the
	 * QualifyingPropertiesReference, the list of transforms (is expected to be
	 * the empty list) and the optional ID. In fact, this information is
	 * technically redundant to the information present in
	 * {@link QualifyingPropertiesImpl}, however, it is required by section
	 * 4.1.2 of ETSI TS 101 903 V 1.3.2.
	 * 
	 * 
	 * @param uri
	 *            The reference URI.
	 * 
	 * @param transforms
	 *            A list of of Transform
	 * 
	 * @param id
	 *            An optional ID attribute.
	 */
	public QualifyingPropertiesReferenceImpl(String uri, List transforms,
			String id) {

		// The null passed goes to the superclass; only the URI, transforms and id come from the
		// caller.
		super(uri, transforms, null, id);

		if (!isFeatureSupported(QualifyingPropertiesReferenceImpl.FEATURE)) {
			throw new RuntimeException("Not Supported");
		}
	}

	public String getLocalName() {

		return "QualifyingPropertiesReference";
	}

	public String getNamespace() {

		return "http://uri.etsi.org/01903/v1.3.2#";
	}

	/*
	 * @see iaik.xml.crypto.xades.impl.dom.QualifyingPropertiesReference#getTransforms()
	 */
	public List getTransforms() {

		// The Transforms accessor always throws, whatever transforms were passed to the
		// constructor.
		throw new RuntimeException(
				"QualifyingPropertiesReference Transforms are not defined in http://uri.etsi.org/01903/v1.3.2#");
	}
}
