package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

/**
 * This interface represents a XAdES signature, which are "regular" XMLSignatures enriched with a QualifyingProperties
 * element and maybe more elements from the XAdES signature namespace.
 *
 */
public interface XAdESSignature extends XMLSignature {

    /**
     * Namespace URIs of the supported XAdES versions; XMLNS_no_version is the same prefix used by
     * SignedProperties.REFERENCE_TYPE.
     */
    public static final String
            XMLNS_no_version = "http://uri.etsi.org/01903#",
            XMLNS_1_2_2 = "http://uri.etsi.org/01903/v1.2.2#",
            XMLNS_1_3_2 = "http://uri.etsi.org/01903/v1.3.2#",
            XMLNS_1_4_1 = "http://uri.etsi.org/01903/v1.4.1#";

    /**
     * Appends a CounterSignature to this XAdESSignature.
     *
     * @param counterSignature the counter signature to append
     */
    public void appendCounterSignature(
            CounterSignature counterSignature, 
            XMLExtendContext extendSignatureContext
           ) throws MarshalException, XMLSignatureException;
    
    
    /**
     * Each append method adds one unsigned property to an existing signature, using the extend
     * context for marshalling, and reports marshalling and signature failures separately.
     */
    public void appendSignatureTimeStamp(
            SignatureTimeStamp signatureTimeStamp,
            XMLExtendContext extendSignatureContext
           ) throws MarshalException, XMLSignatureException;
    
    /**
     * All four reference groups are passed together; the validation references are then available
     * for appendValidationRefsTimeStamp to cover.
     */
    public void appendValidationRefs(
            CompleteCertificateRefs completeCertRefs,
            CompleteRevocationRefs completeRevocationRefs,
            AttributeCertificateRefs attrCertificateRefs,
            AttributeRevocationRefs attrRevocationRefs,
            XMLExtendContext extendSignatureContext
    ) throws MarshalException, XMLSignatureException;

    /**
     * Two overloads distinguish the time stamp kind: SigAndRefsTimeStamp covers signature and
     * references, RefsOnlyTimeStamp covers the references only.
     */
    public void appendValidationRefsTimeStamp(
            SigAndRefsTimeStamp sigAndRefsTimeStamp,
            XMLExtendContext extendSignatureContext
    ) throws MarshalException, XMLSignatureException;

    public void appendValidationRefsTimeStamp(
            RefsOnlyTimeStamp refsOnlyTimeStamp,
            XMLExtendContext extendSignatureContext
    ) throws MarshalException, XMLSignatureException;

    /**
     * The full certificate and revocation data are appended as values, complementing the
     * references added by appendValidationRefs.
     */
    public void appendValidationValues(
            CertificateValues certificateValues,
            RevocationValues revocationValues,
            AttrAuthoritiesCertValues attrAuthoritiesCertValues,
            AttributeRevocationValues attributeRevocationValues,
            XMLExtendContext extendSignatureContext
    ) throws MarshalException, XMLSignatureException;

    /**
     * An archive time stamp covers the signature together with the unsigned properties already
     * appended, so it should come after the validation data it is meant to cover.
     */
    public void appendArchiveTimeStamp(
            ArchiveTimeStamp archiveTimeStamp,
            XMLExtendContext extendSignatureContext
    ) throws MarshalException, XMLSignatureException;

    /**
     * Supplies validation material for a previously appended time stamp; it can be read back
     * through UnsignedSignatureProperties.getTimestampValidationData.
     */
    public void appendTimeStampValidationData(
            TimeStampValidationData timeStampValidationData,
            XMLExtendContext extendSignatureContext
    ) throws MarshalException, XMLSignatureException;

    /**
     * Appends a UnsignedDataObjectProperty to this XAdESSignature.
     *
     * @param udop the UnsignedDataObjectProperty to append
     */
    void appendUnsignedDataObjectProperty(
        UnsignedDataObjectProperty udop,
           XMLExtendContext extendSignatureContext
    ) throws MarshalException, XMLSignatureException;
    
    
    /**
     * Returns the QualifyingProperties of this XAdESSignature.
     *
     * @return the QualifyingProperties of this XAdESSignature
     */
    QualifyingProperties getQualifyingProperties();
    
    
    /**
     * Returns the List of QualifyingPropertiesReference objects of this XAdESSignature.
     *
     * @return the QualifyingPropertiesReference objects
     */
    List getQualifyingPropertiesReferences();
    
    
    /**
     * Signs this XAdESSignature using the given signing context.
     * @param signingContext The XMLSignContext that will used for
     * signing.
     */
    public void sign(javax.xml.crypto.dsig.XMLSignContext signingContext) 
    throws MarshalException, XMLSignatureException;
    
    
    /**
     * Validates this xades signature using the ValidationContext provided.
     * @param verificationContext the XML validation context used
     */
    public boolean validate(XMLValidateContext verificationContext) throws XMLSignatureException;
}
