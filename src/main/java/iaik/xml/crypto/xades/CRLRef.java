package iaik.xml.crypto.xades;

import javax.xml.crypto.Data;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignatureException;

/**
 * A representation of a XML CRLRef element.
 */
public interface CRLRef extends XMLStructure {

    /**
     * Returns the digest of the referenced CRL.
     */
    public DigestAlgAndValue getDigestAlgAndValue();

    /**
     * Returns the CRL identifier, possibly null.
     */
    public CRLIdentifier getCRLIdentifier();

    /**
     * Validates the digest of this reference against the given data; if data is null, the URI is dereferenced.
     */
    public boolean validate(XMLCryptoContext context, Data data) throws XMLSignatureException;

}
