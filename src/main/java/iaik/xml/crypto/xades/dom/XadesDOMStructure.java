/*
 * Serves as the abstract base for DOM-backed XAdES structures and, in its static initializer,
 * fills a table that pairs each XAdES element, keyed by namespace URI and local name, with an
 * implementation class name, plus one entry for the XML-DSig Signature element. The initializer
 * runs when this class is initialized, which the language guarantees happens before any subclass
 * is initialized, so the table is complete before any subclass instance exists. Two static helpers
 * walk up from a structure through DOMStructure.getParentStructureOf to the nearest enclosing
 * QualifyingPropertiesImpl or XMLSignatureImpl, throwing XMLSignatureException when the chain ends
 * without one.
 */
package iaik.xml.crypto.xades.dom;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.xades.impl.dom.properties.QualifyingPropertiesImpl;

import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

/**
 * Subclasses inherit the v1.3.2 namespace from getNamespace unless they override it, and are built
 * either empty or from an existing DOM node.
 */
public abstract class XadesDOMStructure extends DOMStructure {

    static {
        // The only entry outside an ETSI namespace: the Signature element is keyed under the
        // XML-DSig namespace URI and paired with XAdESSignatureImpl.
        putImplClass("http://www.w3.org/2000/09/xmldsig#", "Signature",
                "iaik.xml.crypto.xades.impl.dom.XAdESSignatureImpl");

        // Container elements come first: the qualifying, signed and unsigned property groups and
        // their signature and data-object subgroups. Keys combine the exact namespace URI string
        // with the local name, as the two ArchiveTimeStamp entries under different namespaces
        // show.
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "QualifyingProperties",
                "iaik.xml.crypto.xades.impl.dom.properties.QualifyingPropertiesImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties",
                "iaik.xml.crypto.xades.impl.dom.properties.SignedPropertiesImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "UnsignedProperties",
                "iaik.xml.crypto.xades.impl.dom.properties.UnsignedPropertiesImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "SignedSignatureProperties",
                "iaik.xml.crypto.xades.impl.dom.properties.SignedSignaturePropertiesImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "SignedDataObjectProperties",
                "iaik.xml.crypto.xades.impl.dom.properties.SignedDataObjectPropertiesImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "UnsignedSignatureProperties",
                "iaik.xml.crypto.xades.impl.dom.properties.UnsignedSignaturePropertiesImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "UnsignedDataObjectProperties",
                "iaik.xml.crypto.xades.impl.dom.properties.UnsignedDataObjectPropertiesImpl");
        // Individual signed and unsigned properties follow, one entry per element name.
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "SigningTime",
                "iaik.xml.crypto.xades.impl.dom.properties.SigningTimeImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "SigningCertificate",
                "iaik.xml.crypto.xades.impl.dom.properties.SigningCertificateImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "SignaturePolicyIdentifier",
                "iaik.xml.crypto.xades.impl.dom.properties.SignaturePolicyIdentifierImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "SignatureProductionPlace",
                "iaik.xml.crypto.xades.impl.dom.properties.SignatureProductionPlaceImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "SignerRole",
                "iaik.xml.crypto.xades.impl.dom.properties.SignerRoleImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "DataObjectFormat",
                "iaik.xml.crypto.xades.impl.dom.properties.DataObjectFormatImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "CommitmentTypeIndication",
                "iaik.xml.crypto.xades.impl.dom.properties.CommitmentTypeIndicationImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "AllDataObjectsTimeStamp",
                "iaik.xml.crypto.xades.impl.dom.properties.AllDataObjectsTimeStampImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "IndividualDataObjectsTimeStamp",
                "iaik.xml.crypto.xades.impl.dom.properties.IndividualDataObjectsTimeStampImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "CounterSignature",
                "iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "SignatureTimeStamp",
                "iaik.xml.crypto.xades.impl.dom.properties.SignatureTimeStampImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "CompleteCertificateRefs",
                "iaik.xml.crypto.xades.impl.dom.properties.CompleteCertificateRefsImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "CompleteRevocationRefs",
                "iaik.xml.crypto.xades.impl.dom.properties.CompleteRevocationRefsImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "AttributeCertificateRefs",
                "iaik.xml.crypto.xades.impl.dom.properties.AttributeCertificateRefsImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "AttributeRevocationRefs",
                "iaik.xml.crypto.xades.impl.dom.properties.AttributeRevocationRefsImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "SigAndRefsTimeStamp",
                "iaik.xml.crypto.xades.impl.dom.properties.SigAndRefsTimeStampImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "RefsOnlyTimeStamp",
                "iaik.xml.crypto.xades.impl.dom.properties.RefsOnlyTimeStampImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "CertificateValues",
                "iaik.xml.crypto.xades.impl.dom.properties.CertificateValuesImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "RevocationValues",
                "iaik.xml.crypto.xades.impl.dom.properties.RevocationValuesImpl");
        // Under the v1.3.2 namespace ArchiveTimeStamp pairs with ArchiveTimeStamp132Impl; the
        // v1.4.1 entry at the end of this block pairs the same local name with
        // ArchiveTimeStamp141Impl.
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "ArchiveTimeStamp",
                "iaik.xml.crypto.xades.impl.dom.properties.ArchiveTimeStamp132Impl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "UnsignedDataObjectProperty",
                "iaik.xml.crypto.xades.impl.dom.properties.UnsignedDataObjectPropertyImpl");

        // Parts of a certificate identifier: the Cert element and its digest and issuer/serial
        // children.
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "Cert",
                "iaik.xml.crypto.xades.impl.dom.properties.CertIDImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "CertDigest",
                "iaik.xml.crypto.xades.impl.dom.properties.CertDigestImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "IssuerSerial",
                "iaik.xml.crypto.xades.impl.dom.properties.IssuerSerialImpl");

        // Signature policy elements and the structures nested in them, from the policy choice down
        // to its qualifiers and notice references.
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "SignaturePolicyId",
                "iaik.xml.crypto.xades.impl.dom.properties.SignaturePolicyIdImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "SignaturePolicyImplied",
                "iaik.xml.crypto.xades.impl.dom.properties.SignaturePolicyImpliedImpl");
        // SigPolicyId is paired with ObjectIdentifierImpl, the same class name used for
        // ObjectIdentifier and CommitmentTypeId, so three element names resolve to one class.
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "SigPolicyId",
                "iaik.xml.crypto.xades.impl.dom.properties.ObjectIdentifierImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "SigPolicyHash",
                "iaik.xml.crypto.xades.impl.dom.properties.SigPolicyHashImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "SigPolicyQualifiers",
                "iaik.xml.crypto.xades.impl.dom.properties.SigPolicyQualifiersListImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "SPURI",
                "iaik.xml.crypto.xades.impl.dom.properties.SPURIImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "SPUserNotice",
                "iaik.xml.crypto.xades.impl.dom.properties.SPUserNoticeImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "NoticeRef",
                "iaik.xml.crypto.xades.impl.dom.properties.NoticeRefImpl");

        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "Identifier",
                "iaik.xml.crypto.xades.impl.dom.properties.IdentifierImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "DocumentationReferences",
                "iaik.xml.crypto.xades.impl.dom.properties.DocumentationReferencesImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "DocumentationReference",
                "iaik.xml.crypto.xades.impl.dom.properties.DocumentationReferenceImpl");

        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "SigPolicyQualifier",
                "iaik.xml.crypto.xades.impl.dom.properties.SigPolicyQualifierImpl");

        // Signer-role elements: the claimed and certified role lists and their single entries.
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "ClaimedRoles",
                "iaik.xml.crypto.xades.impl.dom.properties.ClaimedRolesImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "CertifiedRoles",
                "iaik.xml.crypto.xades.impl.dom.properties.CertifiedRolesImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "ClaimedRole",
                "iaik.xml.crypto.xades.impl.dom.properties.ClaimedRoleImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "CertifiedRole",
                "iaik.xml.crypto.xades.impl.dom.properties.CertifiedRoleImpl");

        // Object identifier structure and its identifier and documentation-reference children.
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "ObjectIdentifier",
                "iaik.xml.crypto.xades.impl.dom.properties.ObjectIdentifierImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "Identifier",
                "iaik.xml.crypto.xades.impl.dom.properties.IdentifierImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "DocumentationReferences",
                "iaik.xml.crypto.xades.impl.dom.properties.DocumentationReferencesImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "DocumentationReference",
                "iaik.xml.crypto.xades.impl.dom.properties.DocumentationReferenceImpl");

        // Commitment-type parts; CommitmentTypeId is one of the three names paired with
        // ObjectIdentifierImpl.
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "CommitmentTypeId",
                "iaik.xml.crypto.xades.impl.dom.properties.ObjectIdentifierImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "ObjectReference",
                "iaik.xml.crypto.xades.impl.dom.properties.ObjectReferenceImpl");

        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "CommitmentTypeQualifiers",
                "iaik.xml.crypto.xades.impl.dom.properties.CommitmentTypeQualifiersImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "CommitmentTypeQualifier",
                "iaik.xml.crypto.xades.impl.dom.properties.CommitmentTypeQualifierImpl");

        // Time-stamp content elements.
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "Include",
                "iaik.xml.crypto.xades.impl.dom.properties.IncludeImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "EncapsulatedTimeStamp",
                "iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedTimeStampImpl");

        // Reference lists for certificates, CRLs, OCSP responses and other items, followed by the
        // single reference entries and the identifier and digest structures nested in them.
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "CertRefs",
                "iaik.xml.crypto.xades.impl.dom.properties.CertRefsImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "CRLRefs",
                "iaik.xml.crypto.xades.impl.dom.properties.CRLRefsImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "OCSPRefs",
                "iaik.xml.crypto.xades.impl.dom.properties.OCSPRefsImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "OtherRefs",
                "iaik.xml.crypto.xades.impl.dom.properties.OtherRefsImpl");

        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "CRLRef",
                "iaik.xml.crypto.xades.impl.dom.properties.CRLRefImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "CRLIdentifier",
                "iaik.xml.crypto.xades.impl.dom.properties.CRLIdentifierImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "OCSPRef",
                "iaik.xml.crypto.xades.impl.dom.properties.OCSPRefImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "OCSPIdentifier",
                "iaik.xml.crypto.xades.impl.dom.properties.OCSPIdentifierImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "ResponderID",
                "iaik.xml.crypto.xades.impl.dom.properties.ResponderIDImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "OtherRef",
                "iaik.xml.crypto.xades.impl.dom.properties.OtherRefImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "DigestAlgAndValue",
                "iaik.xml.crypto.xades.impl.dom.properties.DigestAlgAndValueImpl");

        // Value elements: encapsulated certificates, revocation data and other values, then the
        // attribute-authority variants.
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "EncapsulatedX509Certificate",
                "iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedX509CertificateImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "OtherCertificate",
                "iaik.xml.crypto.xades.impl.dom.properties.OtherCertificateImpl");

        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "CRLValues",
                "iaik.xml.crypto.xades.impl.dom.properties.CRLValuesImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "OCSPValues",
                "iaik.xml.crypto.xades.impl.dom.properties.OCSPValuesImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "OtherValues",
                "iaik.xml.crypto.xades.impl.dom.properties.OtherValuesImpl");

        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "EncapsulatedCRLValue",
                "iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedCRLValueImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "EncapsulatedOCSPValue",
                "iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedOCSPValueImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "OtherValue",
                "iaik.xml.crypto.xades.impl.dom.properties.OtherValueImpl");

        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "AttrAuthoritiesCertValues",
                "iaik.xml.crypto.xades.impl.dom.properties.AttrAuthoritiesCertValuesImpl");
        putImplClass("http://uri.etsi.org/01903/v1.3.2#", "AttributeRevocationValues",
                "iaik.xml.crypto.xades.impl.dom.properties.AttributeRevocationValuesImpl");

        // The last two entries are keyed under the v1.4.1 namespace URI.
        putImplClass("http://uri.etsi.org/01903/v1.4.1#", "TimeStampValidationData",
                "iaik.xml.crypto.xades.impl.dom.properties.TimeStampValidationDataImpl");
        putImplClass("http://uri.etsi.org/01903/v1.4.1#", "ArchiveTimeStamp",
                "iaik.xml.crypto.xades.impl.dom.properties.ArchiveTimeStamp141Impl");
    }

    /**
     * For structures built from scratch rather than read from a DOM node.
     */
    protected XadesDOMStructure() {
    }

    /**
     * For structures read from an existing DOM node, which is handed unchanged to DOMStructure.
     */
    protected XadesDOMStructure( Node xmlSource ) {
        super( xmlSource );
    }

    /**
     * Returns the XAdES v1.3.2 namespace URI for every subclass that does not override it.
     */
    @Override public String getNamespace() {
        return "http://uri.etsi.org/01903/v1.3.2#";
    }

    /**
     * Gets the ancestor QualifyingProperties of this structure.
     *
     * @param struct the XMLStructure for which the ancestor structure is to be returned.
     *
     * @return the ancestor QualifyingProperties structure of the specified XMLStructure.
     *
     * @throws javax.xml.crypto.dsig.XMLSignatureException if no ancestor of the specified type is found.
     */
    protected static QualifyingPropertiesImpl getParentQualifyingPropertiesOf( DOMStructure struct ) throws XMLSignatureException {
        // The walk starts at struct itself, so a QualifyingPropertiesImpl passed in is returned
        // unchanged.
        DOMStructure  parent= struct;

        // Each step moves one structure up via getParentStructureOf; the loop stops at the first
        // match or when that call yields null. Example: for a chain a, b, c where only c is a
        // QualifyingPropertiesImpl, the loop moves twice and returns c.
        while (parent != null && !(parent instanceof QualifyingPropertiesImpl)) {
            parent= DOMStructure.getParentStructureOf( parent );
        }

        // Reached when the chain ends without a match, including when struct itself is null;
        // callers get a checked exception instead of a null result.
        if (parent == null)
            throw new XMLSignatureException("No ancestral QualifyingProperties found");

        return (QualifyingPropertiesImpl) parent;
    }

    /**
     * Gets the ancestor signature of this structure.
     *
     * @param struct the XMLStructure for which the ancestor structure is to be returned.
     *
     * @throws javax.xml.crypto.dsig.XMLSignatureException if no ancestor of the specified type is found.
     */
    protected static XMLSignatureImpl getParentSignatureOf( DOMStructure struct ) throws XMLSignatureException {
        // As above, the walk starts at struct itself, so an XMLSignatureImpl passed in is returned
        // unchanged.
        DOMStructure  parent= struct;
        // Casting to Object lets the instanceof test and the final cast compile whatever the
        // compile-time relation between XMLSignatureImpl and DOMStructure; at run time the check
        // uses the object's actual class as usual.
        while (parent != null && !((Object) parent instanceof XMLSignatureImpl)) {
            parent= DOMStructure.getParentStructureOf( parent );
        }
        // Same end-of-chain rule as for QualifyingProperties: a null struct or a chain without a
        // signature ends in XMLSignatureException.
        if (parent == null)
            throw new XMLSignatureException("No ancestral Signature found");
        return (XMLSignatureImpl) (Object) parent;
    }
}
