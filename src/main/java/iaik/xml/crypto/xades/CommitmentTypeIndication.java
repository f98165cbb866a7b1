package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML CommitmentTypeIndication element.
 */
public interface CommitmentTypeIndication extends XMLStructure {

    /**
     * Returns the commitment type id.
     */
    public ObjectIdentifier getCommitmentTypeId();

    /**
     * Returns the list of object references (URIReference), or null if all signed data objects are covered.
     */
    public List getObjectReferences();

    /**
     * Returns whether the commitment covers all signed data objects.
     */
    public boolean isAllSignedDataObjects();

    /**
     * Returns the list of CommitmentTypeQualifier objects, possibly null.
     */
    public List getCommitmentTypeQualifiers();

}
