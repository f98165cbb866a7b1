package iaik.xml.crypto.xades;

import javax.xml.crypto.Data;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignatureException;

/**
 * A representation of a XML Cert element (CertIDType).
 */
public interface CertID extends XMLStructure {

    /**
     * Returns the URI attribute, possibly null.
     */
    public String getURI();

    /**
     * Returns the digest of the referenced certificate.
     */
    public DigestAlgAndValue getCertDigest();

    /**
     * Returns the issuer and serial number of the referenced certificate.
     */
    public IssuerSerial getIssuerSerial();

    /**
     * Validates the digest of this reference against the given data; if data is null, the URI is dereferenced.
     */
    public boolean validate(XMLCryptoContext context, Data data) throws XMLSignatureException;

}
