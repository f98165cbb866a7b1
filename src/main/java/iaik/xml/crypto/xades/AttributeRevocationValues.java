package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML AttributeRevocationValues element.
 */
public interface AttributeRevocationValues extends XMLStructure {

    /**
     * Returns the Id of this element, possibly null.
     */
    public String getId();

    /**
     * Returns the list of EncapsulatedCRLValue objects.
     */
    public List getCRLValues();

    /**
     * Returns the list of EncapsulatedOCSPValue objects.
     */
    public List getOCSPValues();

    /**
     * Returns the list of OtherValue objects.
     */
    public List getOtherValues();

}
