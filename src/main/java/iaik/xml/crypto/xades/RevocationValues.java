package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML RevocationValues element.
 */
public interface RevocationValues extends XMLStructure {
    
    /**
     * The local name of this structure.
     */
    public static final String LOCAL_NAME = "RevocationValues";

    /**
     * Returns the Id of this RevocationValues structure.
     *
     * @return revocationValuesId or null
     */
    public String getId();

    /**
     * Returns the List of EncapsulatedCRLValue objects.
     *
     * @return List
     */
    public List getCRLValues();

    /**
     * Returns the List of EncapsulatedOCSPValue objects.
     *
     * @return List
     */
    public List getOCSPValues();

    /**
     * Returns the List of OtherValue objects.
     *
     * @return List
     */
    public List getOtherValues();

}
