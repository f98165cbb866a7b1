package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.RevocationValues;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * ETSI TS 101 903 - V1.3.2
 * 
 * 7. XAdES data objects ---> 7.4 Unsigned properties ---> 7.4.2 Unsigned
 * signature properties
 * 
 * <pre>
 *     &lt;element name=&quot;RevocationValues&quot; type=&quot;etsi:RevocationValuesType&quot;/&gt;
 * </pre>
 * 
 * Note: other occurrences of
 * <code>&lt;element name=&quot;RevocationValues&quot; type=&quot;etsi:RevocationValuesType&quot;/&gt;
 * </code> and the corresponding
 * <code>&lt;complexType name=&quot;CertificateValuesType&quot;&gt;</code> may
 * effectively be named differently.
 */
public class RevocationValuesImpl extends RevocationValuesTypeImpl implements
		RevocationValues {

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
	 *            A list containing zero or more elements containing other
	 *            types not yet factored out. This may be null.
	 * 
	 * @param id
	 *            The optional id attribute may be null.
	 */
	public RevocationValuesImpl(CRLValuesImpl crlValues,
			OCSPValuesImpl ocspValues, OtherValuesImpl otherValues, String id) {

		// This takes already-built parts; the List constructor below builds them and drops empty
		// lists.
		super(crlValues, ocspValues, otherValues, id);
	}

	public RevocationValuesImpl(DOMCryptoContext context, Node node)
			throws MarshalException {

		super(context, node);
	}

	public RevocationValuesImpl(List crlValues, List ocspValues,
			List otherValues, String id) {

		// A null or empty list leaves the matching child element out.
		super(crlValues, ocspValues, otherValues, id);
	}

	/*
	 * @see iaik.xml.crypto.xades.impl.dom.properties.RevocationValuesType#getLocalName()
	 */
	public String getLocalName() {

		// The same type is used under other element names, so subclasses give the name here.
		return "RevocationValues";
	}

}
