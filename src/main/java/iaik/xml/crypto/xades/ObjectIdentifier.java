package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML ObjectIdentifier element.
 */
public interface ObjectIdentifier extends XMLStructure {

    /**
     * Returns the identifier.
     */
    public Identifier getIdentifier();

    /**
     * Returns the description, possibly null.
     */
    public String getDescription();

    /**
     * Returns the documentation references as a list of String objects, or null.
     */
    public List getDocumentationReferences();

}
