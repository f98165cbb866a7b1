/*
 * Builds the DOM objects for XAdES qualifying properties: signing time, certificate and policy
 * identifiers, time stamps, validation references and values, and the containers that nest them.
 * Each one is built by handing the arguments to the matching implementation class from the
 * properties package. Arguments typed by a public interface are usually cast to that
 * implementation class, so an object from another implementation fails with ClassCastException
 * before anything is built. Overloads without a content list pass null in its place.
 * newUnsignedSignatureProperties merges its separate arguments into one ordered list through the
 * private add and addAll helpers. The class has no fields, so no state carries from one call to
 * the next.
 */
package iaik.xml.crypto.xades.impl.dom;

import iaik.x509.ocsp.OCSPResponse;
import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.xades.AllDataObjectsTimeStamp;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;
import iaik.xml.crypto.xades.AttributeCertificateRefs;
import iaik.xml.crypto.xades.AttributeRevocationRefs;
import iaik.xml.crypto.xades.AttributeRevocationValues;
import iaik.xml.crypto.xades.CRLIdentifier;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CertifiedRole;
import iaik.xml.crypto.xades.ClaimedRole;
import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.CommitmentTypeQualifier;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.EncapsulatedCRLValue;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.EncapsulatedX509Certificate;
import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.Include;
import iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp;
import iaik.xml.crypto.xades.IssuerSerial;
import iaik.xml.crypto.xades.NoticeRef;
import iaik.xml.crypto.xades.OCSPIdentifier;
import iaik.xml.crypto.xades.OCSPRef;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.OtherCertificate;
import iaik.xml.crypto.xades.OtherRef;
import iaik.xml.crypto.xades.OtherValue;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.QualifyingPropertiesReference;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SPURI;
import iaik.xml.crypto.xades.SPUserNotice;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SigPolicyQualifier;
import iaik.xml.crypto.xades.SignaturePolicyId;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.TimeStampValidationData;
import iaik.xml.crypto.xades.UnsignedDataObjectProperties;
import iaik.xml.crypto.xades.UnsignedDataObjectProperty;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.impl.dom.properties.AllDataObjectsTimeStampImpl;
import iaik.xml.crypto.xades.impl.dom.properties.ArchiveTimeStamp141Impl;
import iaik.xml.crypto.xades.impl.dom.properties.AttrAuthoritiesCertValuesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.AttributeCertificateRefsImpl;
import iaik.xml.crypto.xades.impl.dom.properties.AttributeRevocationRefsImpl;
import iaik.xml.crypto.xades.impl.dom.properties.AttributeRevocationValuesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CRLIdentifierImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CRLRefImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CertIDImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CertificateValuesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CertifiedRoleImpl;
import iaik.xml.crypto.xades.impl.dom.properties.ClaimedRoleImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CommitmentTypeIndicationImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CommitmentTypeQualifierImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CompleteCertificateRefsImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CompleteRevocationRefsImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl;
import iaik.xml.crypto.xades.impl.dom.properties.DataObjectFormatImpl;
import iaik.xml.crypto.xades.impl.dom.properties.DigestAlgAndValueImpl;
import iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedCRLValueImpl;
import iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedOCSPValueImpl;
import iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedX509CertificateImpl;
import iaik.xml.crypto.xades.impl.dom.properties.IncludeImpl;
import iaik.xml.crypto.xades.impl.dom.properties.IndividualDataObjectsTimeStampImpl;
import iaik.xml.crypto.xades.impl.dom.properties.IssuerSerialImpl;
import iaik.xml.crypto.xades.impl.dom.properties.NoticeRefImpl;
import iaik.xml.crypto.xades.impl.dom.properties.OCSPIdentifierImpl;
import iaik.xml.crypto.xades.impl.dom.properties.OCSPRefImpl;
import iaik.xml.crypto.xades.impl.dom.properties.ObjectIdentifierImpl;
import iaik.xml.crypto.xades.impl.dom.properties.OtherCertificateImpl;
import iaik.xml.crypto.xades.impl.dom.properties.OtherRefImpl;
import iaik.xml.crypto.xades.impl.dom.properties.OtherValueImpl;
import iaik.xml.crypto.xades.impl.dom.properties.QualifyingPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.QualifyingPropertiesReferenceImpl;
import iaik.xml.crypto.xades.impl.dom.properties.RefsOnlyTimeStampImpl;
import iaik.xml.crypto.xades.impl.dom.properties.RevocationValuesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SPURIImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SPUserNoticeImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SigAndRefsTimeStampImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SigPolicyHashImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SigPolicyQualifierImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignaturePolicyIdImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignaturePolicyIdentifierImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignatureProductionPlaceImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignatureTimeStampImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignedDataObjectPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignedPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignedSignaturePropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignerRoleImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SigningCertificateImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SigningTimeImpl;
import iaik.xml.crypto.xades.impl.dom.properties.TimeStampValidationDataImpl;
import iaik.xml.crypto.xades.impl.dom.properties.UnsignedDataObjectPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.UnsignedDataObjectPropertyImpl;
import iaik.xml.crypto.xades.impl.dom.properties.UnsignedPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.UnsignedSignaturePropertiesImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;

/**
 * The DOM implementation of the QualifyingPropertiesFactory. Arguments typed by an interface must
 * be instances of this library's implementation classes.
 */
public class QualifyingPropertiesFactoryImpl extends QualifyingPropertiesFactory {

    /**
     * No fields are set, so one instance can serve any number of calls; all state lives in the
     * objects it returns.
     */
    public QualifyingPropertiesFactoryImpl() {
    }

    /**
     * Reports no optional feature as supported: false comes back for every feature string,
     * including null, without the string being examined.
     */
    public boolean isFeatureSupported(String feature) {
        return false;
    }

    /**
     * Returns a fresh URIDereferencerImpl on each call, so two callers never receive the same
     * instance.
     */
    public URIDereferencer getURIDereferencer() {
        return new URIDereferencerImpl();
    }

    /**
     * The Date is passed on unchanged; the overload below passes no Date at all.
     */
    public SigningTime newSigningTime(Date signingTime) {
        return new SigningTimeImpl(signingTime);
    }

    /**
     * Uses the no-argument constructor of SigningTimeImpl, so no time is supplied by the caller
     * here.
     */
    public SigningTime newSigningTime() {
        return new SigningTimeImpl();
    }

    /**
     * The list of CertID entries is handed on as is, with no cast or copy made in this method.
     */
    public SigningCertificate newSigningCertificate(List certIDs) {
        return new SigningCertificateImpl(certIDs);
    }

    /**
     * Builds a CertID from a certificate; the digest method must be a DigestMethodImpl or the cast
     * throws ClassCastException. Unlike the two overloads below, no digest value is supplied, so
     * CertIDImpl works from the certificate alone.
     */
    public CertID newCertID(String id, X509Certificate certificate, DigestMethod digestMethod) {
        return new CertIDImpl(id, certificate, (DigestMethodImpl) digestMethod);
    }

    /**
     * Takes a precomputed digest as a stream; issuerSerial must be an IssuerSerialImpl and
     * digestMethod a DigestMethodImpl, or the casts throw ClassCastException.
     */
    public CertID newCertID(String id, IssuerSerial issuerSerial, DigestMethod digestMethod,
            InputStream digestValue) {
        return new CertIDImpl(id, (IssuerSerialImpl) issuerSerial, (DigestMethodImpl) digestMethod, digestValue);
    }

    /**
     * Byte-array variant of the overload above with its parameters in a different order; Java
     * picks the overload by argument types, so a stream digest goes to the one above and a byte
     * array comes here.
     */
    public CertID newCertID(String id, DigestMethod digestMethod, byte[] digestValue, IssuerSerial issuerSerial) {
        return new CertIDImpl(id, (DigestMethodImpl) digestMethod, digestValue, (IssuerSerialImpl) issuerSerial);
    }

    /**
     * The issuer is a string name and the serial a BigInteger; both are passed straight through.
     */
    public IssuerSerial newIssuerSerial(String x500Principal, BigInteger serialNumber) {
        return new IssuerSerialImpl(x500Principal, serialNumber);
    }

    /**
     * The qualifier and the documentation reference list are passed through without a cast.
     */
    public ObjectIdentifier newObjectIdentifier(String identifier, Identifier.Qualifier qualifier,
            String description, List documentationRefs) {
        return new ObjectIdentifierImpl(identifier, qualifier, description, documentationRefs);
    }

    /**
     * The policy id is passed through as the interface type, without the cast most other methods
     * here apply.
     */
    public SignaturePolicyIdentifier newSignaturePolicyIdentifier(SignaturePolicyId signaturePolicyId) {
        return new SignaturePolicyIdentifierImpl(signaturePolicyId);
    }

    public SignaturePolicyIdentifier newSignaturePolicyIdentifier() {
        // Passes null as the policy id; what an identifier without one means is left to
        // SignaturePolicyIdentifierImpl.
        return new SignaturePolicyIdentifierImpl(null);
    }

    public SignaturePolicyId newSignaturePolicyId(ObjectIdentifier sigPolicyId, List transforms,
            DigestMethod digestMethod, Data hash, List qualifierContent) {
        // Both sigPolicyId and digestMethod are cast to their implementation classes; the hash
        // arrives as Data, and the transforms and qualifier lists pass through unchanged.
        return new SignaturePolicyIdImpl((ObjectIdentifierImpl) sigPolicyId, transforms,
                (DigestMethodImpl) digestMethod, hash, qualifierContent);
    }

    public SignaturePolicyId newSignaturePolicyId(ObjectIdentifier sigPolicyId, List transforms,
            DigestAlgAndValue sigPolicyHash, List qualifierContent) {
        // A SigPolicyHashImpl is reused as is; any other DigestAlgAndValue is rebuilt from its
        // digest method and value. Its digest method must therefore still be a DigestMethodImpl.
        // For example, an object from another implementation whose method is a DigestMethodImpl
        // takes the copy path, and one whose method is not throws ClassCastException.
        SigPolicyHashImpl hash = (sigPolicyHash instanceof SigPolicyHashImpl) ? (SigPolicyHashImpl) sigPolicyHash
                : new SigPolicyHashImpl((DigestMethodImpl) sigPolicyHash.getDigestMethod(), sigPolicyHash.getDigestValue());
        return new SignaturePolicyIdImpl((ObjectIdentifierImpl) sigPolicyId, transforms, hash, qualifierContent);
    }

    /**
     * The qualifier content list is handed on unchanged.
     */
    public SigPolicyQualifier newSigPolicyQualifier(List content) {
        return new SigPolicyQualifierImpl(content);
    }

    /**
     * The policy URI string is wrapped exactly as given.
     */
    public SPURI newSPURI(String spuri) {
        return new SPURIImpl(spuri);
    }

    /**
     * The NoticeRef is passed through as the interface type, with no cast here.
     */
    public SPUserNotice newSPUserNotice(String explicitText, NoticeRef noticeRef) {
        return new SPUserNoticeImpl(explicitText, noticeRef);
    }

    /**
     * The organization name and the list of notice numbers are passed straight through.
     */
    public NoticeRef newNoticeRef(String organization, List noticeNumbers) {
        return new NoticeRefImpl(organization, noticeNumbers);
    }

    public SignatureProductionPlace newSignatureProductionPlace(String city, String stateOrProvince,
            String postalCode, String countryName) {
        // The four address parts keep the order city, state or province, postal code, country;
        // reordering them here would put values into the wrong elements.
        return new SignatureProductionPlaceImpl(city, stateOrProvince, postalCode, countryName);
    }

    public SignerRole newSignerRole(List claimedRoles, List certifiedRoles) {
        // Both role lists go through unchanged, claimed roles first and certified roles second.
        return new SignerRoleImpl(claimedRoles, certifiedRoles);
    }

    public ClaimedRole newClaimedRole(List content) {
        return new ClaimedRoleImpl(content);
    }

    /**
     * The role details are raw bytes, with a separate encoding string and certificate id passed
     * alongside.
     */
    public CertifiedRole newCertifiedRole(byte[] roleDetails, String encoding, String idCert) {
        return new CertifiedRoleImpl(roleDetails, encoding, idCert);
    }

    /**
     * The last parameter is the ObjectReference, the URI of the ds:Reference the format describes.
     */
    public DataObjectFormat newDataObjectFormat(String description, ObjectIdentifier objectIdentifier,
            String mimeType, String encoding, String objectReference) {
        // Only the ObjectIdentifier is cast; the four strings go straight through in the same
        // order.
        return new DataObjectFormatImpl(description, (ObjectIdentifierImpl) objectIdentifier, mimeType, encoding, objectReference);
    }

    public CommitmentTypeIndication newCommitmentTypeIndication(ObjectIdentifier commitmentTypeId,
            List commitmentObjectRefs, List commitmentFilters) {
        // The commitment type id is cast to ObjectIdentifierImpl; the object reference and filter
        // lists pass through unchanged.
        return new CommitmentTypeIndicationImpl((ObjectIdentifierImpl) commitmentTypeId, commitmentObjectRefs,
                commitmentFilters);
    }

    public CommitmentTypeQualifier newCommitmentTypeQualifer(List content) {
        // The content list is passed on unchanged.
        return new CommitmentTypeQualifierImpl(content);
    }

    public Include newInclude(String URI, boolean referencedData) {
        // The referenced-data flag is carried alongside the URI.
        return new IncludeImpl(URI, referencedData);
    }

    public Include newInclude(String URI) {
        // URI-only variant; no flag is passed, so IncludeImpl decides its value.
        return new IncludeImpl(URI);
    }

    public AllDataObjectsTimeStamp newAllDataObjectsTimeStamp(List timeStampContent,
            CanonicalizationMethod timeStampCanonicalizationMethod, String timeStampId, String timeStampEncoding) {
        // The canonicalization method must be a CanonicalizationMethodImpl; the content list, id
        // and encoding pass through unchanged.
        return new AllDataObjectsTimeStampImpl(timeStampContent,
                (CanonicalizationMethodImpl) timeStampCanonicalizationMethod, timeStampId, timeStampEncoding);
    }

    public AllDataObjectsTimeStamp newAllDataObjectsTimeStamp(CanonicalizationMethod timeStampCanonicalizationMethod,
            String timeStampId, String timeStampEncoding) {
        // Delegates with null content, so the same cast and constructor apply as in the full
        // overload above.
        return newAllDataObjectsTimeStamp(null, timeStampCanonicalizationMethod, timeStampId, timeStampEncoding);
    }

    public IndividualDataObjectsTimeStamp newIndividualDataObjectsTimeStamp(List content,
            CanonicalizationMethod timeStampCanonicalizationMethod, String timeStampId, String timeStampEncoding) {
        // Same cast rule as for the other time stamps: the canonicalization method must be a
        // CanonicalizationMethodImpl.
        return new IndividualDataObjectsTimeStampImpl(content,
                (CanonicalizationMethodImpl) timeStampCanonicalizationMethod, timeStampId, timeStampEncoding);
    }

    public CounterSignature newCounterSignature(XMLSignature counterSignature) {
        // The signature must be an XMLSignatureImpl. It is only wrapped here;
        // XAdESSignatureImpl.appendCounterSignature calls sign on it later.
        return new CounterSignatureImpl((XMLSignatureImpl) counterSignature);
    }

    public CounterSignature newCounterSignature(XMLSignature counterSignature, KeySelector ks) {
        // Also hands a KeySelector to CounterSignatureImpl along with the signature.
        return new CounterSignatureImpl((XMLSignatureImpl) counterSignature, ks);
    }

    public SignatureTimeStamp newSignatureTimeStamp(List timeStampContent,
            CanonicalizationMethod timeStampCanonicalizationMethod, String timeStampId, String timeStampEncoding) {
        // The canonicalization method must be a CanonicalizationMethodImpl, or the cast throws
        // ClassCastException.
        return new SignatureTimeStampImpl(timeStampContent,
                (CanonicalizationMethodImpl) timeStampCanonicalizationMethod, timeStampId, timeStampEncoding);
    }

    public SignatureTimeStamp newSignatureTimeStamp(CanonicalizationMethod timeStampCanonicalizationMethod,
            String timeStampId, String timeStampEncoding) {
        // Delegates with null content to the full overload above.
        return newSignatureTimeStamp(null, timeStampCanonicalizationMethod, timeStampId, timeStampEncoding);
    }

    public CompleteCertificateRefs newCompleteCertificateRefs(List certRefs, String certRefsId) {
        // The reference list and its id are passed through unchanged.
        return new CompleteCertificateRefsImpl(certRefs, certRefsId);
    }

    public CompleteRevocationRefs newCompleteRevocationRefs(List crlRefs, List ocspRefs, List otherRefs, String id) {
        // The CRL, OCSP and other reference lists and the id are passed in that order.
        return new CompleteRevocationRefsImpl(crlRefs, ocspRefs, otherRefs, id);
    }

    public CRLRef newCRLRef(X509CRL crl, DigestMethod digestMethod, String crlURI) {
        // Builds a reference from the CRL object itself, with the digest method cast to
        // DigestMethodImpl and the CRL URI passed along.
        return new CRLRefImpl(crl, (DigestMethodImpl) digestMethod, crlURI);
    }

    public CRLRef newCRLRef(CRLIdentifier crlIdentifier, DigestAlgAndValue digestAlgAndValue) {
        // Both arguments are cast, so a CRLIdentifier or DigestAlgAndValue from another
        // implementation throws ClassCastException.
        return new CRLRefImpl((CRLIdentifierImpl) crlIdentifier, (DigestAlgAndValueImpl) digestAlgAndValue);
    }

    public CRLRef newCRLRef(CRLIdentifier crlIdentifier, DigestMethod digestMethod, InputStream digestValue) {
        // Stream variant of the overload above: the digest arrives as an InputStream together with
        // a separate method.
        return new CRLRefImpl((CRLIdentifierImpl) crlIdentifier, (DigestMethodImpl) digestMethod, digestValue);
    }

    /**
     * The last parameter is the URI attribute of the CRLIdentifier.
     */
    public CRLIdentifier newCRLIdentifier(String issuer, Date issueTime, BigInteger number, String uri) {
        return new CRLIdentifierImpl(issuer, issueTime, number, uri);
    }

    /**
     * The bytes are the DER encoded OCSP response.
     */
    public OCSPRef newOCSPRef(byte[] ocspResponse, DigestMethod digestMethod, String ocspRefURI) {
        OCSPResponse response;
        try {
            // Parses the bytes up front, so a malformed response fails here rather than inside
            // OCSPRefImpl; the stream reads from memory, so nothing needs closing.
            response = new OCSPResponse(new ByteArrayInputStream(ocspResponse));
        } catch (Exception e) {
            // Any parse failure, checked or unchecked, is rethrown as IllegalArgumentException
            // with the original kept as cause. A null array also ends up here, because the
            // ByteArrayInputStream constructor throws NullPointerException when reading the length
            // of a null array.
            throw new IllegalArgumentException("Cannot parse OCSP response: " + e.getMessage(), e);
        }
        // The parsed response, not the raw bytes, is handed to OCSPRefImpl.
        return new OCSPRefImpl(response, (DigestMethodImpl) digestMethod, ocspRefURI);
    }

    public OCSPRef newOCSPRef(OCSPIdentifier ocspIdentifier, DigestAlgAndValue digestAlgAndValue) {
        // Both arguments must be the implementation classes, or the casts throw
        // ClassCastException.
        return new OCSPRefImpl((OCSPIdentifierImpl) ocspIdentifier, (DigestAlgAndValueImpl) digestAlgAndValue);
    }

    public OCSPRef newOCSPRef(OCSPIdentifier ocspIdentifier, DigestMethod digestMethod, InputStream digestValue) {
        // Stream variant: the digest value is read from an InputStream with a separately given
        // method.
        return new OCSPRefImpl((OCSPIdentifierImpl) ocspIdentifier, (DigestMethodImpl) digestMethod, digestValue);
    }

    public OCSPIdentifier newOCSPIdentifier(String responderId, Date producedAt, String ocspRefURI) {
        // The responder is named by a string here; the overload below identifies it by raw bytes
        // instead.
        return new OCSPIdentifierImpl(responderId, producedAt, ocspRefURI);
    }

    public OCSPIdentifier newOCSPIdentifier(byte[] responderId, Date producedAt, String ocspRefURI) {
        // Byte-array responder id variant; the time and URI are handled the same way as above.
        return new OCSPIdentifierImpl(responderId, producedAt, ocspRefURI);
    }

    public OtherRef newOtherRef(List content) {
        // The content list is passed on unchanged.
        return new OtherRefImpl(content);
    }

    public AttributeCertificateRefs newAttributeCertificateRefs(List certRefs, String id) {
        // The certificate reference list and the id are passed straight through.
        return new AttributeCertificateRefsImpl(certRefs, id);
    }

    public AttributeRevocationRefs newAttributeRevocationRefs(List crlRefs, List ocspRefs, List otherRefs, String id) {
        // Same argument order as newCompleteRevocationRefs: CRL, OCSP and other references, then
        // the id.
        return new AttributeRevocationRefsImpl(crlRefs, ocspRefs, otherRefs, id);
    }

    public SigAndRefsTimeStamp newSigAndRefsTimeStamp(List timeStampContent,
            CanonicalizationMethod sigTstCanonicalizationMethod, String sigAndRefsTimeStampId,
            String sigAndRefsTimeStampEncoding) {
        // The canonicalization method must be a CanonicalizationMethodImpl; the id and encoding
        // pass through.
        return new SigAndRefsTimeStampImpl(timeStampContent, (CanonicalizationMethodImpl) sigTstCanonicalizationMethod,
                sigAndRefsTimeStampId, sigAndRefsTimeStampEncoding);
    }

    public SigAndRefsTimeStamp newSigAndRefsTimeStamp(CanonicalizationMethod sigTstCanonicalizationMethod,
            String sigAndRefsTimeStampId, String sigAndRefsTimeStampEncoding) {
        // Delegates with null content to the full overload above.
        return newSigAndRefsTimeStamp(null, sigTstCanonicalizationMethod, sigAndRefsTimeStampId,
                sigAndRefsTimeStampEncoding);
    }

    public RefsOnlyTimeStamp newRefsOnlyTimeStamp(List timeStampContent,
            CanonicalizationMethod sigRTstCanonicalizationMethod, String refsOnlyTimeStampId,
            String refsOnlyTimeStampEncoding) {
        // Same cast rule as the other time stamps: the canonicalization method must be a
        // CanonicalizationMethodImpl.
        return new RefsOnlyTimeStampImpl(timeStampContent, (CanonicalizationMethodImpl) sigRTstCanonicalizationMethod,
                refsOnlyTimeStampId, refsOnlyTimeStampEncoding);
    }

    public RefsOnlyTimeStamp newRefsOnlyTimeStamp(CanonicalizationMethod sigRTstCanonicalizationMethod,
            String refsOnlyTimeStampId, String refsOnlyTimeStampEncoding) {
        // Delegates with null content to the full overload above.
        return newRefsOnlyTimeStamp(null, sigRTstCanonicalizationMethod, refsOnlyTimeStampId, refsOnlyTimeStampEncoding);
    }

    /**
     * The lists hold the certificate and revocation values (EncapsulatedX509Certificate,
     * EncapsulatedCRLValue, ...); URI names the time stamp the data belongs to.
     */
    public TimeStampValidationData newTimeStampValidationData(List certValues, List crlValues, List ocspValues,
            List otherValues, String id, String URI) {
        // The constructor takes URI before id, the reverse of this method's parameter order;
        // changing this order would write the time stamp URI into the Id attribute.
        return new TimeStampValidationDataImpl(certValues, crlValues, ocspValues, otherValues, URI, id);
    }

    public TimeStampValidationData newTimeStampValidationData(CertificateValues certificateValues,
            RevocationValues revocationValues, String id, String URI) {
        // Keeps the same reversed URI and id order as above, with the values given as ready-made
        // containers.
        return new TimeStampValidationDataImpl(certificateValues, revocationValues, URI, id);
    }

    public CertificateValues newCertificateValues(List certValues, String id) {
        // The certificate value list and the id are passed straight through.
        return new CertificateValuesImpl(certValues, id);
    }

    public AttrAuthoritiesCertValues newAttrAuthoritiesCertValues(List attrCertValues, String id) {
        // The attribute authority certificate list and the id are passed straight through.
        return new AttrAuthoritiesCertValuesImpl(attrCertValues, id);
    }

    public EncapsulatedX509Certificate newEncapsulatedX509Certificate(X509Certificate encapsulatedCert,
            String encapsulatedCertId, String encapsulatedCertURI) {
        // The certificate object, its id and its URI are passed through unchanged.
        return new EncapsulatedX509CertificateImpl(encapsulatedCert, encapsulatedCertId, encapsulatedCertURI);
    }

    public OtherCertificate newOtherCerificate(List otherCert) {
        // The content list is passed on unchanged.
        return new OtherCertificateImpl(otherCert);
    }

    public RevocationValues newRevocationValues(List crlValues, List ocspValues, List otherValues, String id) {
        // The CRL, OCSP and other value lists are passed in that order, followed by the id.
        return new RevocationValuesImpl(crlValues, ocspValues, otherValues, id);
    }

    public AttributeRevocationValues newAttributeRevocationValues(List attrCrlValues, List ocspValues,
            List otherValues, String id) {
        // Same argument order as newRevocationValues, with attribute CRL values first.
        return new AttributeRevocationValuesImpl(attrCrlValues, ocspValues, otherValues, id);
    }

    public EncapsulatedCRLValue newEncapsulatedCRLValue(X509CRL encapsulatedCRLValue, String id, String uri) {
        // The CRL object is passed through unchanged together with its id and URI.
        return new EncapsulatedCRLValueImpl(encapsulatedCRLValue, id, uri);
    }

    public EncapsulatedOCSPValue newEncapsulatedOCSPValue(byte[] encapsulatedOCSPValue, String id, String uri) {
        // Unlike newOCSPRef, the OCSP bytes are not parsed here; they go straight to
        // EncapsulatedOCSPValueImpl.
        return new EncapsulatedOCSPValueImpl(encapsulatedOCSPValue, id, uri);
    }

    public OtherValue newOtherValue(List other) {
        // The content list is passed on unchanged.
        return new OtherValueImpl(other);
    }

    /**
     * Creates a XAdES 1.4.1 ArchiveTimeStamp.
     */
    public ArchiveTimeStamp newArchiveTimeStamp(List timeStampContent,
            CanonicalizationMethod timeStampCanonicalizationMethod, String timeStampId, String timeStampEncoding) {
        // The canonicalization method must be a CanonicalizationMethodImpl, or the cast throws
        // ClassCastException.
        return new ArchiveTimeStamp141Impl(timeStampContent,
                (CanonicalizationMethodImpl) timeStampCanonicalizationMethod, timeStampId, timeStampEncoding);
    }

    public ArchiveTimeStamp newArchiveTimeStamp(CanonicalizationMethod timeStampCanonicalizationMethod,
            String archiveTimeStampId, String archiveTimeStampEncoding) {
        // Delegates with null content to the full overload above.
        return newArchiveTimeStamp(null, timeStampCanonicalizationMethod, archiveTimeStampId, archiveTimeStampEncoding);
    }

    public DigestAlgAndValue newDigestAlgAndValue(DigestMethod digestMethod, byte[] digestValue) {
        // The digest value is passed as bytes; the method must be a DigestMethodImpl.
        return new DigestAlgAndValueImpl((DigestMethodImpl) digestMethod, digestValue);
    }

    public UnsignedDataObjectProperty newUnsignedDataObjectProperty(List content) {
        // The content list is passed on unchanged.
        return new UnsignedDataObjectPropertyImpl(content);
    }

    public QualifyingProperties newQualifyingProperties(SignedProperties signedProperties, String id,
            String target) throws NullPointerException {
        // Delegates with null unsigned properties; when XAdESSignatureImpl later finds none, it
        // adds UnsignedProperties through appendUnsignedProperties.
        return newQualifyingProperties(signedProperties, null, id, target);
    }

    public QualifyingProperties newQualifyingProperties(SignedProperties signedProperties,
            UnsignedProperties unsignedProperties, String id, String target) throws NullPointerException {
        // The target and id go to QualifyingPropertiesImpl in the reverse of this method's
        // parameter order. A null unsignedProperties casts without error, since casting null
        // always succeeds.
        return new QualifyingPropertiesImpl((SignedPropertiesImpl) signedProperties,
                (UnsignedPropertiesImpl) unsignedProperties, target, id);
    }

    public SignedProperties newSignedProperties(SignedSignatureProperties signedSignatureProperties,
            SignedDataObjectProperties signedDataObjectProperties, String id) {
        // Either part may be null without a cast error; a non-null part from another
        // implementation throws ClassCastException.
        return new SignedPropertiesImpl((SignedSignaturePropertiesImpl) signedSignatureProperties,
                (SignedDataObjectPropertiesImpl) signedDataObjectProperties, id);
    }

    public UnsignedProperties newUnsignedProperties(UnsignedSignatureProperties unsignedSignatureProperties,
            UnsignedDataObjectProperties unsignedDataObjectProperties, String id) {
        // As above, either part may be null; non-null parts must be the implementation classes.
        return new UnsignedPropertiesImpl((UnsignedSignaturePropertiesImpl) unsignedSignatureProperties,
                (UnsignedDataObjectPropertiesImpl) unsignedDataObjectProperties, id);
    }

    public SignedSignatureProperties newSignedSignatureProperties(SigningTime signingTime,
            SigningCertificate signingCertificate, SignaturePolicyIdentifier signaturePolicyIdentifier,
            SignatureProductionPlace signatureProductionPlace, SignerRole signerRole, String id) {
        // All six arguments are passed through without casts.
        return new SignedSignaturePropertiesImpl(signingTime, signingCertificate, signaturePolicyIdentifier,
                signatureProductionPlace, signerRole, id);
    }

    public SignedDataObjectProperties newSignedDataObjectProperties(List dataObjectFormats,
            List commitmentTypeIndications, List allDataObjectsTimeStamps, List individualDataObjectsTimeStamps,
            String id) {
        // The four lists and the id are passed straight through in the same order.
        return new SignedDataObjectPropertiesImpl(dataObjectFormats, commitmentTypeIndications,
                allDataObjectsTimeStamps, individualDataObjectsTimeStamps, id);
    }

    /**
     * The arguments are put into one content list in schema order; null arguments are skipped.
     */
    public UnsignedSignatureProperties newUnsignedSignatureProperties(List counterSignatures, List sigTst,
            CompleteCertificateRefs completeCertificateRefs, CompleteRevocationRefs completeRevocationRefs,
            AttributeCertificateRefs attributeCertificateRefs, AttributeRevocationRefs attributeRevocationRefs,
            List sigAndRefsTst, CertificateValues certificateValues, RevocationValues revocationValues,
            AttrAuthoritiesCertValues attrAuthoritiesCertValues, AttributeRevocationValues attributeRevocationValues,
            List archiveTimeStamps, String id) {
        // The calls below fix the order of the content list, so moving one changes the element
        // order of the result. For example, with only sigTst holding two stamps and
        // certificateValues set, the list becomes [stamp1, stamp2, certificateValues].
        List content = new ArrayList();
        addAll(content, counterSignatures);
        addAll(content, sigTst);
        add(content, completeCertificateRefs);
        add(content, completeRevocationRefs);
        add(content, attributeCertificateRefs);
        add(content, attributeRevocationRefs);
        addAll(content, sigAndRefsTst);
        add(content, certificateValues);
        add(content, revocationValues);
        add(content, attrAuthoritiesCertValues);
        add(content, attributeRevocationValues);
        addAll(content, archiveTimeStamps);
        // The id is passed separately and is not part of the content list.
        return new UnsignedSignaturePropertiesImpl(content, id);
    }

    public UnsignedSignatureProperties newUnsignedSignatureProperties(List content, String id) {
        // Takes a ready-made content list, so its order is whatever the caller supplied; nothing
        // is filtered or reordered here.
        return new UnsignedSignaturePropertiesImpl(content, id);
    }

    public UnsignedDataObjectProperties newUnsignedDataObjectProperties(List value, String id) {
        // The value list and the id are passed straight through.
        return new UnsignedDataObjectPropertiesImpl(value, id);
    }

    public QualifyingPropertiesReference newQualifyingPropertiesReference(String URI, List transforms, String id) {
        // The URI, transform list and id are passed straight through.
        return new QualifyingPropertiesReferenceImpl(URI, transforms, id);
    }

    private static void add(List content, Object property) {
        // Skips null, so optional single properties can be passed as null.
        if (property != null) {
            content.add(property);
        }
    }

    private static void addAll(List content, List properties) {
        // Skips a null list, adds nothing for an empty one, and otherwise adds every element,
        // including any nulls inside the list.
        if (properties != null) {
            content.addAll(properties);
        }
    }
}
