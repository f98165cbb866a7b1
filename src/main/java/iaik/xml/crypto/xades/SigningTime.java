package iaik.xml.crypto.xades;

import java.util.Date;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML SigningTime element.
 * <p>
 * Instances of this type must be of the form "<xades:SigningTime>".
 */
public interface SigningTime extends XMLStructure {
    
    /**
     * Returns the signing time held by the element.
     */
    public Date getDate();
    
}
