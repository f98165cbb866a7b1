package iaik.xml.crypto.xades;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;

/**
 * A factory for creating QualifyingProperties XML structures.
 * <p>
 * The <code>getInstance</code> methods without a provider search all installed Security Providers for the requested
 * mechanism type; the methods taking a provider only use that provider.
 * <p>
 * To create a QualifyingPropertiesFactory that supports the XMLSignature DOM mechanism from any of the installed Security Providers, do:
 * <pre>
 *
 *    QualifyingPropertiesFactory qpFactory = null;
 *    try {
 *      qpFactory = QualifyingPropertiesFactory.getInstance();
 *    } catch (NoSuchProviderException nspe) {
 *        ...
 *    } catch (NoSuchMechanismException nsme) {
 *        ...
 *    } catch (NullPointerException npe) {
 *        ...
 *     }
 * </pre>
 *
 * To create a QualifyingPropertiesFactory that supports the XMLSignature DOM mechanism from a given provider, else throw a NoSuchMechanismException, do:<br>
 * <pre>
 *
 *    Provider provider = Security.getProvider("MyProvider");
 *    QualifyingPropertiesFactory qpFactory = null;
 *    try {
 *      qpFactory = QualifyingPropertiesFactory.getInstance("DOM", provider);
 *    } catch (NoSuchMechanismException nsme) { 
 *        ...  
 *    } catch (NullPointerException npe) {
 *        ...  
 *     }
 * </pre>
 *
 * To create a QualifyingPropertiesFactory that supports the XMLSignature DOM mechanism from a provider named "MyProvider", else throw a NoSuchMechanismException, do:<br>
 * <pre>
 *
 *    QualifyingPropertiesFactory qpFactory = null;
 *    try {
 *      qpFactory = QualifyingPropertiesFactory.getInstance("DOM", "MyProvider");
 *    } catch (NoSuchMechanismException nsme) {
 *        ...  
 *    } catch (NullPointerException npe) {
 *        ...
 *    } catch (NoSuchProviderException nspe) {
 *        ...  
 *     }
 * </pre>
 *
 */
public abstract class QualifyingPropertiesFactory {

    /** Name of the service */
    private static String serviceName = "QualifyingPropertiesFactory";
    
    /**
     * Set only by createFactoryFromProvider after reflective instantiation; a subclass built
     * directly with its constructor leaves this and provider null.
     */
    private String mechanismType;
    private Provider provider;
    /**
     * Instantiates a new QualifyingPropertiesFactory that supports 
     * the specified mechanism type.
     * Searches any installed Security Providers for an implementation.
     *
     * @param mechanismType the type of QualifyingPropertiesFactory (eg "DOM")
     * @return a <code>QualifyingPropertiesFactory</code> that supports the requested mechanism
     * @exception NullPointerException if <code>mechanism</code> is <code>null</code>
     * @exception NoSuchMechanismException if <code>mechanism</code> is not available 
     */
    public static QualifyingPropertiesFactory getInstance(String mechanismType) 
        throws NullPointerException, NoSuchMechanismException {

        // Checked here because createFactory would otherwise build the lookup key
        // "QualifyingPropertiesFactory.null" and report a missing mechanism instead of a null
        // argument.
        if (mechanismType == null) {
            throw new NullPointerException("Argument 'mechanismType' must not be null");
        }
        return createFactory(mechanismType, null);
    }

    /**
     * Instantiates a new QualifyingPropertiesFactory that supports
     * the specified mechanism type.
     * Only the specified provider is used.
     *
     * @param mechanismType the type of QualifyingPropertiesFactory (eg "DOM")
     * @param provider the provider.
     * @return a <code>QualifyingPropertiesFactory</code> that supports the requested mechanism
     * @exception NullPointerException if <code>mechanism</code> or <code>provider</code> is <code>null</code>
     * @exception NoSuchMechanismException if <code>mechanism</code> is not available for the provider
     */
    public static QualifyingPropertiesFactory getInstance
        (String mechanismType, Provider provider) throws NullPointerException, NoSuchMechanismException {
        // Both arguments are checked before any lookup, so a null provider never falls through to
        // the search of all installed providers.
        if (mechanismType == null) {
            throw new NullPointerException("argument 'mechanismType' must not be null");
        }
        if (provider == null) {
            throw new NullPointerException("argument 'provider' must not be null");
        }
        return createFactory(mechanismType, provider);
    }

    /**
     * Instantiates a new QualifyingPropertiesFactory that supports 
     * the specified mechanism type and is from the specified provider.
     * Only the specified provider is used.
     *
     * @param mechanismType the type of QualifyingPropertiesFactory (eg "DOM")
     * @param providerName name of the provider to use.
     * @return a <code>QualifyingPropertiesFactory</code> that supports the requested mechanism
     * @exception NullPointerException if <code>mechanism</code> or <code>provider</code> is <code>null</code>
     * @exception NoSuchProviderException if no provider with the given name is installed
     * @exception NoSuchMechanismException if <code>mechanism</code> is not available for the provider
     */
    public static QualifyingPropertiesFactory getInstance
        (String mechanismType, String providerName) 
            throws NoSuchProviderException, NullPointerException {
        if (mechanismType == null) {
            throw new NullPointerException("argument 'mechanismType' must not be null");
        }
        // The message names 'provider' although the argument is providerName.
        if (providerName == null) {
            throw new NullPointerException("argument 'provider' must not be null");
        }
        
        // Security.getProvider returns null for an unknown name, which is turned into
        // NoSuchProviderException rather than a search of all providers.
        Provider provider = Security.getProvider(providerName);
        if (provider == null) {
            throw new NoSuchProviderException(
                new StringBuffer()
                    .append("cannot find provider '")
                    .append(providerName)
                    .append("'")
                    .toString()
            );
        }
        return createFactory(mechanismType, provider);
    }
    
    /**
     * Instantiates a new QualifyingPropertiesFactory that supports 
     * the "DOM" mechanism.
     * Searches any installed Security Providers for an implementation.
     *
     * @exception NoSuchMechanismException if the mechanism is not available 
     * @return QualifyingPropertiesFactory
     */
    public static QualifyingPropertiesFactory getInstance() 
        throws NullPointerException, NoSuchProviderException {

        // Uses the "DOM" mechanism and searches all installed providers; despite the throws
        // clause, failure surfaces as the unchecked NoSuchMechanismException from createFactory.
        return createFactory("DOM", null);
    }
    
    /**
     * Returns a new QualifyingPropertiesFactory.
     * <p>
     * If provider is <code>null</code>, all providers are searched for the specified mechanism type,
     * otherwise only the provider specified.
     *
     * @param mechanismType the type of QualifyingPropertiesFactory (eg "DOM")
     * @param provider the provider to use (can be <code>null</code>)
     */
    private static QualifyingPropertiesFactory createFactory(String mechanismType, Provider provider) {
        
        // Stays null when no provider has a class configured, which the final check turns into
        // NoSuchMechanismException.
        QualifyingPropertiesFactory factory = null;
        
        // With an explicit provider a configuration or loading error is reported with that
        // provider's name; without one, errors are swallowed and the next provider is tried.
        if (provider != null) {
            try {
                factory = createFactoryFromProvider(mechanismType, provider);
            } catch (XMLSignatureException xse) {
                throw new NoSuchMechanismException(
                    new StringBuffer()
                        .append("no such mechanism : ")
                        .append(mechanismType)
                        .append(" for provider ")
                        .append(provider.getName())
                        .toString(),
                    xse
                );
            }
        } else {
            // Providers are tried in their installed preference order, so the first one
            // configuring the mechanism wins.
            Provider[] providerList = Security.getProviders();
            int i = 0;
            // The loop stops at the first non-null factory; a provider with no configured class
            // yields null and the search continues.
            for (boolean foundFactory = false; i < providerList.length && !foundFactory; i++) {
                try {
                    factory = createFactoryFromProvider(mechanismType, providerList[i]);
                    foundFactory = (factory != null);
                } catch (XMLSignatureException ne) {
                    // try next provider
                }
            }
        }
        // Reached with null when a given provider has no class configured, or when no installed
        // provider produced a factory; both cases give the same message.
        if (factory == null) {
            throw new NoSuchMechanismException(
                new StringBuffer()
                    .append("mechanism : ")
                    .append(mechanismType)
                    .append(" not available")
                    .toString()
            );
        }
        
        return factory;
    }
    
    /**
     * returns a QualifyingPropertiesFactory for a single provider, or null if the
     * provider has no class configured for the mechanism type
     */
   private static QualifyingPropertiesFactory createFactoryFromProvider(
        String mechanismType, 
        Provider provider
    ) throws XMLSignatureException {
        
        // Lookup key is the service name, a dot and the mechanism type, for example
        // "QualifyingPropertiesFactory.DOM".
        String configKey = new StringBuffer()
            .append(serviceName)
            .append(".")
            .append(mechanismType)
            .toString();
        
        String className = provider.getProperty(configKey);
        
        if (className == null) {
            return null;
        }
        
        // The provider's own class loader is used so that implementation classes shipped with the
        // provider are found; a null loader means the bootstrap loader, so Class.forName is used
        // instead.
        ClassLoader loader = provider.getClass().getClassLoader();
        
        try {
            Class c;
            if (loader != null) {
                c = loader.loadClass(className);
            } else {
                c = Class.forName(className);
            }
            // Requires an accessible no-argument constructor; the cast fails with
            // ClassCastException when the configured class is not a subclass of this type.
            QualifyingPropertiesFactory factory = (QualifyingPropertiesFactory)c.newInstance();
            // Mechanism and provider are assigned after construction, so they are not yet set
            // while the subclass constructor runs.
            factory.mechanismType = mechanismType;
            factory.provider = provider;
            return factory;
        } catch (ClassNotFoundException ce) {
            throw new XMLSignatureException(
                new StringBuffer()
                    .append("class configured for : ")
                    .append(configKey)
                    .append(" not found")
                    .toString(),
                ce
            );
        } catch (InstantiationException ie) {
            throw new XMLSignatureException(
                new StringBuffer()
                    .append("class configured for : ")
                    .append(configKey)
                    .append(" cannot be instantiated")
                    .toString(),
                ie
            );
        } catch (IllegalAccessException iae) {
            throw new XMLSignatureException(
                new StringBuffer()
                    .append("class configured for : ")
                    .append(configKey)
                    .append(" cannot be accessed")
                    .toString(),
                iae
            );
        } catch (SecurityException se) {
            // A SecurityException while loading or instantiating is reported the same way as an
            // access failure.
            throw new XMLSignatureException(
                new StringBuffer()
                    .append("class configured for : ")
                    .append(configKey)
                    .append(" cannot be accessed")
                    .toString(),
                se
            );
        } catch (ClassCastException cce) {
            // Unlike the other branches, no cause is attached here.
            throw new XMLSignatureException(
                new StringBuffer()
                    .append("class configured for : ")
                    .append(configKey)
                    .append(" is not a ")
                    .append((factoryClass == null)? (factoryClass = QualifyingPropertiesFactory.classForName("iaik.xml.crypto.xades.QualifyingPropertiesFactory")) : factoryClass)
                    .toString()
            );
        }    
    }
    
    /**
     * Construct a new empty QualifyingPropertiesFactory.
     */
    protected QualifyingPropertiesFactory() {}
    
    /**
     * Returns the mechanism type of this QualifyingPropertiesFactory.
     *
     * @return the mechanism type
     */
    public final String getMechanismType() {
        // Null when the instance was not created through getInstance.
        return mechanismType;
    }
    
    /**
     * Returns the provider of this QualifyingPropertiesFactory.
     *
     * @return the provider
     */
    public final Provider getProvider() {
        return provider;
    }
    
    /**
     * Indicates whether a specified feature is supported.
     *
     * @param feature the feature
     * @return <code>true</code> if the specified feature is supported,
     *         <code>false</code> otherwise
     */
    public abstract boolean isFeatureSupported(String feature);
    
    /**
     * Returns the URIDereferencer of this QualifyingPropertiesFactory.
     *
     * @return URIDereferencer
     */
    public abstract URIDereferencer getURIDereferencer();
    
    /**
     * The no-argument variant creates a SigningTime without a supplied date.
     */
    public abstract SigningTime 
        newSigningTime(Date signingTime);
    
    public abstract SigningTime 
        newSigningTime();
    
    public abstract SigningCertificate 
        newSigningCertificate(List certIDs);
    
    /**
     * Builds a CertID from the certificate itself, hashing it with the given digest method; the
     * other variants take a precomputed digest value as stream or bytes.
     */
    public abstract CertID 
        newCertID(String id, X509Certificate certificate, DigestMethod digestMethod);
    
    public abstract CertID 
        newCertID(String id, IssuerSerial issuerSerial, DigestMethod digestMethod, InputStream digestValue);

    public abstract CertID 
        newCertID(String id, DigestMethod digestMethod, byte[] digestValue, IssuerSerial issuerSerial);
    
    public abstract IssuerSerial 
        newIssuerSerial(String x500Principal, BigInteger serialNumber);
    
    public abstract ObjectIdentifier 
        newObjectIdentifier(String identifier, Identifier.Qualifier qualifier, String description, List documentationRefs);
    
    public abstract SignaturePolicyIdentifier 
        newSignaturePolicyIdentifier(SignaturePolicyId signaturePolicyId);
    
    /**
     * Creates an identifier with no explicit policy id, the counterpart of isImplied returning
     * true.
     */
    public abstract SignaturePolicyIdentifier newSignaturePolicyIdentifier();
    
    public abstract SignaturePolicyId 
        newSignaturePolicyId(
            ObjectIdentifier sigPolicyId,
            java.util.List transforms,
            DigestMethod digestMethod, 
            Data hash,
            java.util.List qualifierContent
        );
    
    /**
     * Takes the policy hash as a ready digest pair, while the other variant computes it from the
     * given Data.
     */
    public abstract SignaturePolicyId 
        newSignaturePolicyId(ObjectIdentifier sigPolicyId, List transforms, DigestAlgAndValue sigPolicyHash, List qualifierContent);
    
    public abstract SigPolicyQualifier 
        newSigPolicyQualifier(List content);
    
    public abstract SPURI 
        newSPURI(String spuri);
    
    public abstract SPUserNotice 
        newSPUserNotice(String explicitText, NoticeRef noticeRef);
    
    public abstract NoticeRef 
        newNoticeRef(String organization, List noticeNumbers);
    
    public abstract SignatureProductionPlace 
        newSignatureProductionPlace(String city, String stateOrProvince, String postalCode, String countryName);
    
    public abstract SignerRole newSignerRole(List claimedRoles, List certifiedRoles);
    
    public abstract ClaimedRole 
        newClaimedRole(List content);
    
    public abstract CertifiedRole 
        newCertifiedRole(byte[] roleDetails, String encoding, String idCert);
    
    public abstract DataObjectFormat 
        newDataObjectFormat(String description, ObjectIdentifier objectIdentifier, String mimeType, String encoding, String objectReference);
    
    public abstract CommitmentTypeIndication 
        newCommitmentTypeIndication(ObjectIdentifier commitmentTypeId, List commitmentObjectRefs, List commitmentFilters);
    
    /**
     * The method name is spelled "Qualifer" and callers must use it as is.
     */
    public abstract CommitmentTypeQualifier 
        newCommitmentTypeQualifer(List content);
    
    public abstract Include newInclude(String URI, boolean referencedData);
    
    public abstract Include newInclude(String URI);
    
    public abstract AllDataObjectsTimeStamp 
        newAllDataObjectsTimeStamp(
            List timeStampContent,
            CanonicalizationMethod timeStampCanonicalizationMethod,
            String timeStampId, 
            String timeStampEncoding
        );
    
    /**
     * Variants without timeStampContent create the time stamp without explicit content.
     */
    public abstract AllDataObjectsTimeStamp 
        newAllDataObjectsTimeStamp(
            CanonicalizationMethod timeStampCanonicalizationMethod, 
            String timeStampId, 
            String timeStampEncoding
        );

    public abstract IndividualDataObjectsTimeStamp
        newIndividualDataObjectsTimeStamp(
            List content,
            CanonicalizationMethod timeStampCanonicalizationMethod,
            String timeStampId, 
            String timeStampEncoding
        );
    
    public abstract CounterSignature newCounterSignature(XMLSignature counterSignature);

    public abstract CounterSignature newCounterSignature(XMLSignature counterSignature, KeySelector ks);
    
    public abstract SignatureTimeStamp 
        newSignatureTimeStamp(
            List timeStampContent,
            CanonicalizationMethod timeStampCanonicalizationMethod,
            String timeStampId, 
            String timeStampEncoding
        );
    
    public abstract SignatureTimeStamp 
        newSignatureTimeStamp(
            CanonicalizationMethod timeStampCanonicalizationMethod, 
            String timeStampId, 
            String timeStampEncoding
        );
    
    public abstract CompleteCertificateRefs 
        newCompleteCertificateRefs(List certRefs, String certRefsId);
    
    public abstract CompleteRevocationRefs 
        newCompleteRevocationRefs(List crlRefs, List ocspRefs, List otherRefs, String id);
    
    public abstract CRLRef 
        newCRLRef(X509CRL crl, DigestMethod digestMethod, String crlURI);
    
    public abstract CRLRef 
        newCRLRef(CRLIdentifier crlIdentifier, DigestAlgAndValue digestAlgAndValue);

    public abstract CRLRef 
        newCRLRef(CRLIdentifier crlIdentifier, DigestMethod digestMethod, InputStream digestValue);
    
    public abstract CRLIdentifier 
        newCRLIdentifier(String issuer, Date issueTime, BigInteger number, String uri);
    
    public abstract OCSPRef 
        newOCSPRef(
            byte[] ocspResponse,
            DigestMethod digestMethod,
            String ocspRefURI
        );
    
    public abstract OCSPRef 
        newOCSPRef(
            OCSPIdentifier ocspIdentifier, 
            DigestAlgAndValue digestAlgAndValue
        );
    
    public abstract OCSPRef 
        newOCSPRef(
            OCSPIdentifier ocspIdentifier, 
            DigestMethod digestMethod,
            InputStream digestValue
        );
    
    public abstract OCSPIdentifier 
        newOCSPIdentifier(String responderId, Date producedAt, String ocspRefURI);

    public abstract OCSPIdentifier 
        newOCSPIdentifier(byte[] responderId, Date producedAt, String ocspRefURI);

    public abstract OtherRef 
        newOtherRef(List content);
    
    public abstract AttributeCertificateRefs 
        newAttributeCertificateRefs(List certRefs, String id);
    
    public abstract AttributeRevocationRefs 
        newAttributeRevocationRefs(List crlRefs, List ocspRefs, List otherRefs, String id);

    public abstract SigAndRefsTimeStamp 
    newSigAndRefsTimeStamp(
        List timeStampContent,
        CanonicalizationMethod sigTstCanonicalizationMethod,
        String sigAndRefsTimeStampId,
        String sigAndRefsTimeStampEncoding
    );

    public abstract SigAndRefsTimeStamp
        newSigAndRefsTimeStamp(
            CanonicalizationMethod sigTstCanonicalizationMethod,
            String sigAndRefsTimeStampId,
            String sigAndRefsTimeStampEncoding
        );

    public abstract RefsOnlyTimeStamp 
        newRefsOnlyTimeStamp(
            List timeStampContent,
            CanonicalizationMethod sigRTstCanonicalizationMethod,
            String refsOnlyTimeStampId,
            String refsOnlyTimeStampEncoding
        );

    public abstract RefsOnlyTimeStamp 
        newRefsOnlyTimeStamp(
            CanonicalizationMethod sigRTstCanonicalizationMethod,
            String refsOnlyTimeStampId,
            String refsOnlyTimeStampEncoding
        );

    public abstract TimeStampValidationData 
        newTimeStampValidationData(
            List certValues,
            List crlValues,
            List ocspValues,
            List otherValues,
            String id,
            String URI
        );

    public abstract TimeStampValidationData 
        newTimeStampValidationData(
            CertificateValues certificateValues, 
            RevocationValues revocationValues,
            String id,
            String URI
        );

    public abstract CertificateValues 
        newCertificateValues(List certValues, String id);

    public abstract AttrAuthoritiesCertValues 
        newAttrAuthoritiesCertValues(List attrCertValues, String id);
    
    public abstract EncapsulatedX509Certificate 
        newEncapsulatedX509Certificate(X509Certificate encapsulatedCert, String encapsulatedCertId, String encapsulatedCertURI);
    
    /**
     * The method name is spelled "Cerificate" and callers must use it as is.
     */
    public abstract OtherCertificate 
        newOtherCerificate(List otherCert);
    
    public abstract RevocationValues 
        newRevocationValues(List crlValues, List ocspValues, List otherValues, String id);
    
    public abstract AttributeRevocationValues 
        newAttributeRevocationValues(List attrCrlValues, List ocspValues, List otherValues, String id);
    
    public abstract EncapsulatedCRLValue 
        newEncapsulatedCRLValue(X509CRL encapsulatedCRLValue, String id, String uri);
    
    public abstract EncapsulatedOCSPValue 
        newEncapsulatedOCSPValue(byte[] encapsulatedOCSPValue, String id, String uri);
    
    public abstract OtherValue newOtherValue(List other);

    public abstract ArchiveTimeStamp 
        newArchiveTimeStamp(
            List timeStampContent,
            CanonicalizationMethod timeStampCanonicalizationMethod,
            String timeStampId, 
            String timeStampEncoding
        );
    
    public abstract ArchiveTimeStamp 
        newArchiveTimeStamp(CanonicalizationMethod timeStampCanonicalizationMethod, String archiveTimeStampId, String archiveTimeStampEncoding);
    
    public abstract DigestAlgAndValue 
        newDigestAlgAndValue(DigestMethod digestMethod, byte[] digestValue);
    
    public abstract UnsignedDataObjectProperty 
        newUnsignedDataObjectProperty(List content);
    
    public abstract QualifyingProperties 
        newQualifyingProperties(SignedProperties signedProperties, String id, String target) throws NullPointerException;
    
    public abstract QualifyingProperties 
        newQualifyingProperties(SignedProperties signedProperties, UnsignedProperties unsignedProperties, String id, String target) throws NullPointerException;

    public abstract SignedProperties 
        newSignedProperties(SignedSignatureProperties signedSignatureProperties, SignedDataObjectProperties signedDataObjectProperties, String id);
    
    public abstract UnsignedProperties 
        newUnsignedProperties(UnsignedSignatureProperties unsignedSignatureProperties, UnsignedDataObjectProperties unsignedDataObjectProperties, String id);
    
    public abstract SignedSignatureProperties 
        newSignedSignatureProperties(SigningTime signingTime, SigningCertificate signingCertificate, SignaturePolicyIdentifier signaturePolicyIdentifier, SignatureProductionPlace signatureProductionPlace, SignerRole signerRole, String id);
    
    public abstract SignedDataObjectProperties 
        newSignedDataObjectProperties(List dataObjectFormats, List commitmentTypeIndications, List allDataObjectsTimeStamps, List individualDataObjectsTimeStamps, String id);

    public abstract UnsignedSignatureProperties 
        newUnsignedSignatureProperties(
            List counterSignatures,
            List sigTst,
            CompleteCertificateRefs completeCertificateRefs,
            CompleteRevocationRefs completeRevocationRefs,
            AttributeCertificateRefs attributeCertificateRefs,
            AttributeRevocationRefs attributeRevocationRefs,
            List sigAndRefsTst,
            CertificateValues certificateValues,
            RevocationValues revocationValues,
            AttrAuthoritiesCertValues attrAuthoritiesCertValues,
            AttributeRevocationValues attributeRevocationValues,
            List archiveTimeStamps, 
            String id
        );
    
    public abstract UnsignedSignatureProperties newUnsignedSignatureProperties(List content, String id);

    public abstract UnsignedDataObjectProperties 
        newUnsignedDataObjectProperties(List value, String id);
    
    public abstract QualifyingPropertiesReference 
        newQualifyingPropertiesReference(String URI, List transforms, String id);

    /**
     * Cached lazily by the ClassCastException branch of createFactoryFromProvider for its message.
     */
    static Class factoryClass;

    /**
     * A missing class becomes NoClassDefFoundError, an Error that callers catching Exception will
     * not intercept.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
}
