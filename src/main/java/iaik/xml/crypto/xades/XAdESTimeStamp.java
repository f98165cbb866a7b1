package iaik.xml.crypto.xades;

import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureException;

/**
 * Base interface of a XAdES time-stamp elements.
 */
public interface XAdESTimeStamp extends XMLStructure {

    /**
     * Return the XMLReferences
     * 
     * @return the list of referenced URIs
     */
    List getIncludes();

    /**
     * Return the TimeStampToken.
     * 
     * @return the time-stamp token
     */
    TimeStampToken getTimeStampToken();

    /**
     * Returns the Canonicalization Method.
     * 
     * @return the {@link CanonicalizationMethod}. Or null, if none is set.
     * 
     * @throws NoSuchAlgorithmException if the algorithm is not supported.
     */
    CanonicalizationMethod getCanonicalizationMethod() throws NoSuchAlgorithmException;

    
    /**
     * Returns the Id for this <tt>XAdESTimeStamp</tt>.
     *
     * <p>The <code>Id</code> maps to the <code>Id</code> attribute of the generic
     * <code>xades:XYZTimeStamp</code> element.
     * 
     * @return the id specified for this object, or <code>null</code> if none.
     * @see #getTokenId()
     */
    String getId();

    /**
     * Returns the Id of the contained <tt>TimeStampToken</tt>.
     *
     * <p>This maps to the <code>Id</code> attribute of the signed <code>TimeStampToken</code> element.
     * 
     * @return the id of the time-stamp token, or <code>null</code> if none was given.
     * @see #getId()
     */
    String getTokenId();

    /**
     * Return an InputStream for octets to be used in calculation of this action time-stamps.
     *
     * @return the octets to be used for the time-stamp calculation.
     */
    InputStream getTimeStampInputStream();

    /**
     * Validates this time-stamp within the given context. The boolean result reports whether
     * validation succeeded; an XMLSignatureException signals that validation could not be carried
     * out at all.
     */
    boolean validate(XMLCryptoContext context) throws XMLSignatureException;
}
