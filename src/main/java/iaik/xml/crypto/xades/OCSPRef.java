package iaik.xml.crypto.xades;

import javax.xml.crypto.Data;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignatureException;

/**
 * A representation of a XML OCSPRef element.
 */
public interface OCSPRef extends XMLStructure {

    /**
     * Returns the OCSP identifier.
     */
    public OCSPIdentifier getOCSPIdentifier();

    /**
     * Returns the digest of the referenced OCSP response.
     */
    public DigestAlgAndValue getDigestAlgAndValue();

    /**
     * Validates the digest of this reference against the given data; if data is null, the URI is dereferenced.
     */
    public boolean validate(XMLCryptoContext context, Data data) throws XMLSignatureException;

}
