package iaik.xml.crypto.xades;

import java.math.BigInteger;
import java.util.Date;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML CRLIdentifier element.
 */
public interface CRLIdentifier extends XMLStructure {

    /**
     * Returns the issuer distinguished name (RFC 2253).
     */
    public String getIssuer();

    /**
     * Returns the issue time of the CRL.
     */
    public Date getIssuerTime();

    /**
     * Returns the CRL number, possibly null.
     */
    public BigInteger getNumber();

    /**
     * Returns the URI attribute, or null if the CRL is embedded.
     */
    public String getURI();

}
