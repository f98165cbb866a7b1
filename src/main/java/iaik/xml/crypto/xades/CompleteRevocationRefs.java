package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML CompleteRevocationRefs element.
 */
public interface CompleteRevocationRefs extends XMLStructure {

    /**
     * Returns the Id of this element, possibly null.
     */
    public String getId();

    /**
     * Returns the list of CRLRef objects, never null.
     */
    public List getCRLRefs();

    /**
     * Returns the list of OCSPRef objects, never null.
     */
    public List getOCSPRefs();

    /**
     * Returns the list of OtherRef objects, never null.
     */
    public List getOtherRefs();

}
