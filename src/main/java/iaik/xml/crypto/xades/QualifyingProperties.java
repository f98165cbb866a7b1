package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML QualifyingProperties element.
 */
public interface QualifyingProperties extends XMLStructure {

    /**
     * Returns the signed properties.
     */
    public SignedProperties getSignedProperties();

    /**
     * Returns the unsigned properties, possibly null.
     */
    public UnsignedProperties getUnsignedProperties();

    /**
     * Returns the Target attribute.
     */
    public String getTarget();

    /**
     * Returns the Id of this element, possibly null.
     */
    public String getId();

}
