package iaik.xml.crypto.xades;

import javax.xml.crypto.URIReference;
import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML DataObjectFormat element.
 */
public interface DataObjectFormat extends XMLStructure {

    /**
     * Returns the ObjectReference attribute as a reference to a ds:Reference, possibly null.
     */
    public URIReference getObjectReference();

    /**
     * Returns the description, possibly null.
     */
    public String getDescription();

    /**
     * Returns the object identifier, possibly null.
     */
    public ObjectIdentifier getObjectIdentifier();

    /**
     * Returns the MIME type, possibly null.
     */
    public String getMIMEType();

    /**
     * Returns the encoding, possibly null.
     */
    public String getEncoding();

}
