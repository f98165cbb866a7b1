package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * ETSI TS 101 903 - V1.3.2 7. XAdES data objects ---> 7.4 Unsigned properties
 * ---> 7.4.2 Unsigned signature properties
 * 
 * <pre>
 *       &lt;element name=&quot;RefsOnlyTimeStamp&quot; type=&quot;etsi:XAdESTimeStampType&quot;/&gt;
 * </pre>
 * 
 */
public class RefsOnlyTimeStampImpl extends XAdESTimeStampImpl implements
		RefsOnlyTimeStamp {

	/**
	 * Constructor. Parses the 'RefsOnlyTimeStamp' element and prepares it for
	 * further unmarshalling.
	 * 
	 * @param context
	 * @param node The 'RefsOnlyTimeStamp' element.
	 * @throws MarshalException
	 */
	public RefsOnlyTimeStampImpl(DOMCryptoContext context, Node node)
			throws MarshalException {

		super(node);

		if (context == null) {
			throw new NullPointerException(
					"Argument 'context' must not be null");
		}

		// The context must be non-null before unmarshal, which reads the element through it.
		unmarshal(context);
	}

	/**
	 * Constructor. Sets passed parameters. Timestamps shall be created as
	 * specified by RFC 3161.
	 * 
	 * @param encapsulatedTimeStamps A non-void list of EncapsulatedTimeStamps.
	 * 
	 * @param canonicalizationMethod The canonicalization method shall be one of
	 * specified in the XML Digital Signature specification (version 1.0 or
	 * amended version 1.1). This parameter may be null.
	 * 
	 * @param id The optional ID attribute of this TimeStamp,
	 * 
	 * @param encoding The optional Encoding of the EncapsulatedTimeStamp created
	 * at marshal time.
	 */
	public RefsOnlyTimeStampImpl(List encapsulatedTimeStamps,
			CanonicalizationMethodImpl canonicalizationMethod, String id, String encoding) {

		super(encapsulatedTimeStamps, canonicalizationMethod, id, encoding);
	}

	/*
	 * @see iaik.xml.crypto.xades.impl.dom.properties.TimeStampType#getLocalName()
	 */
	public String getLocalName() {

		return "RefsOnlyTimeStamp";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#c()
	 */
	boolean c() {

		// c, d, e and f all return true for this timestamp type; XAdESTimeStampImpl uses these
		// hooks to choose which parts the timestamp covers.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#d()
	 */
	boolean d() {

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#e()
	 */
	boolean e() {

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#f()
	 */
	boolean f() {

		return true;
	}

}
