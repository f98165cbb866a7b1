package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML ClaimedRole element.
 */
public interface ClaimedRole extends XMLStructure {

    /**
     * Returns the content as a list of XML structures.
     */
    public List getContent();

}
