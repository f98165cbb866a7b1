package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.DigestMethod;

/**
 * A representation of a XML DigestAlgAndValue element.
 */
public interface DigestAlgAndValue extends XMLStructure {

    /**
     * Returns the digest method.
     */
    public DigestMethod getDigestMethod();

    /**
     * Returns the digest value, or null if not yet calculated.
     */
    public byte[] getDigestValue();

}
