/*
 * Gives read access to the unsigned signature properties: countersignatures, time stamps, and
 * certificate and revocation references and values. XAdESSignature's append methods add these
 * items through an XMLExtendContext. The factory builds the set either field by field or from one
 * content list and an Id.
 */
package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

public interface UnsignedSignatureProperties extends XMLStructure {
    
    public List getCounterSignatures();

    public List getSignatureTimeStamps();
    
    public List getRefsTimeStamps();
    
    public List getArchiveTimeStamps();

    public CompleteCertificateRefs getCompleteCertificateRefs();

    public AttributeCertificateRefs getAttributeCertificateRefs();

    public CompleteRevocationRefs getCompleteRevocationRefs();

    public AttributeRevocationRefs getAttributeRevocationRefs();

    public CertificateValues getCertificateValues();
    
    public AttrAuthoritiesCertValues getAttrAuthoritiesCertValues();

    public RevocationValues getRevocationValues();

    public AttributeRevocationValues getAttributeRevocationValues();

    /**
     * Returns the validation data that belongs to the given time stamp.
     */
    public TimeStampValidationData getTimestampValidationData(XAdESTimeStamp timeStamp);

}
