package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML Include element.
 */
public interface Include extends XMLStructure {

    /**
     * Returns the URI attribute.
     */
    public String getURI();

    /**
     * Returns the referencedData attribute.
     */
    public boolean isReferencedData();

}
