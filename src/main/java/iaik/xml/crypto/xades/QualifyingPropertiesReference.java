package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.TransformException;

/**
 * A representation of a XML QualifyingPropertiesReference element.
 * <p>
 * A <code>QualifyingPropertiesReference</code> should only be created by using a
 * QualifyingPropertiesFactory
 *
 * @see QualifyingPropertiesFactory
 */
public interface QualifyingPropertiesReference extends XMLStructure {
    
    /**
     * Return the list of Transform objects that represents the XML Signature Transforms element that is associated with
     * this QualifyingPropertiesReference.
     *
     * @return the list of Transform objects
     */
    List getTransforms();

    /**
     * Return the URI of the QualifyingPropertiesReference.
     *
     * @return the URI
     */
    String getURI();

    /**
     * Return the Id of the QualifyingPropertiesReference.
     *
     * @return the Id
     */
    String getId();

    /**
     * Dereferences this QualifyingPropertiesReference object and returns the resulting<br>
     * Data object.
     *
     * @param context the XMLCryptoContext containing the context information needed to dereference
     *     the URI and to transform the data
     * @return the dereferenced Data
     * @throws URIReferenceException if an exception occurs while dereferencing
     * @throws TransformException if an exception occurs while transforming the document
     */
    Data dereference(XMLCryptoContext context) throws URIReferenceException, TransformException;

}
