package iaik.xml.crypto.xades;

import java.math.BigInteger;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML IssuerSerial element.
 */
public interface IssuerSerial extends XMLStructure {

    /**
     * Returns the issuer distinguished name (RFC 2253).
     */
    public String getIssuerName();

    /**
     * Returns the serial number.
     */
    public BigInteger getSerialNumber();

}
