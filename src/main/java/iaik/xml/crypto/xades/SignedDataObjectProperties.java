package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML SignedDataObjectProperties structure.
 *
 * <p>A <code>SignedDataObjectProperties</code> should only be created by using a
 * {@link QualifyingPropertiesFactory}
 *
 * @see QualifyingPropertiesFactory
 */
public interface SignedDataObjectProperties extends XMLStructure 
{
    /**
     * Returns the Id of this element, possibly null.
     */
    public String getId();
    
    /**
     * The lists hold DataObjectFormat, CommitmentTypeIndication and time stamp objects
     * respectively.
     */
    public List getDataObjectFormats();
    
    public List getCommitmentTypeIndications();
    
    public List getAllDataObjectsTimeStamps();
    
    public List getIndividualDataObjectsTimeStamps();
    
}
