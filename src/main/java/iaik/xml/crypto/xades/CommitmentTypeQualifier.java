package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML CommitmentTypeQualifier element.
 */
public interface CommitmentTypeQualifier extends XMLStructure {

    /**
     * Returns the content as a list of XML structures.
     */
    public List getContent();

}
