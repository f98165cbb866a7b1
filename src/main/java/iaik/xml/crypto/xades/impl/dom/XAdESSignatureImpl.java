/*
 * Extends a DOM XML signature with lookup of its XAdES QualifyingProperties and with ways to add
 * unsigned properties to an existing signature. The QualifyingProperties are found by scanning the
 * ds:Object contents for one whose target is "#" plus the signature Id, and a match is cached in a
 * field. Every unsigned signature property goes through appendUnsignedSignatureProperty, while
 * data object properties take their own path; both create any missing UnsignedProperties and child
 * container on the way down. The extend context is cast to DOMCryptoContext and handed to the
 * property classes that change the DOM.
 */
package iaik.xml.crypto.xades.impl.dom;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;
import iaik.xml.crypto.xades.AttributeCertificateRefs;
import iaik.xml.crypto.xades.AttributeRevocationRefs;
import iaik.xml.crypto.xades.AttributeRevocationValues;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.QualifyingPropertiesReference;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.TimeStampValidationData;
import iaik.xml.crypto.xades.UnsignedDataObjectProperty;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XMLExtendContext;
import iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl;
import iaik.xml.crypto.xades.impl.dom.properties.QualifyingPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.UnsignedDataObjectPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.UnsignedDataObjectPropertyImpl;
import iaik.xml.crypto.xades.impl.dom.properties.UnsignedPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.UnsignedSignaturePropertiesImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Node;

/**
 * A XML signature carrying XAdES QualifyingProperties in one of its ds:Objects. The append methods
 * extend an already signed (or parsed) signature with unsigned properties; the XMLExtendContext
 * passed to them must be a DOM context, e.g. a DOMExtensionContext.
 */
public class XAdESSignatureImpl extends XMLSignatureImpl implements XAdESSignature {

    /**
     * The QualifyingProperties found among the ds:Objects, once looked up.
     */
    private QualifyingPropertiesImpl qualifyingProperties_;

    /**
     * Parses a ds:Signature element.
     *
     * @param context the context used for unmarshalling
     * @param node the ds:Signature element
     * @throws MarshalException if unmarshalling fails
     */
    public XAdESSignatureImpl(DOMCryptoContext context, Node node) throws MarshalException {
        // Unmarshalling is left entirely to XMLSignatureImpl; the QualifyingProperties are looked
        // up later, on the first call of getQualifyingProperties.
        super(context, node);
    }

    /**
     * Creates a signature to be signed. One of the objects should hold the QualifyingProperties
     * whose target is "#" + id, and one reference should point to its SignedProperties.
     *
     * @param signedInfo the SignedInfo
     * @param keyInfo the KeyInfo, may be null
     * @param objects the ds:Objects, may be null
     * @param id the Id of the signature, the target of the QualifyingProperties
     * @param signatureValueId the Id of the SignatureValue, may be null
     */
    public XAdESSignatureImpl(SignedInfo signedInfo, KeyInfo keyInfo, List objects, String id,
            String signatureValueId) {
        super(signedInfo, keyInfo, objects, id, signatureValueId);
    }

    public QualifyingProperties getQualifyingProperties() {
        // Without an Id no target can match, so null is returned at once. A found value is cached,
        // but a miss is not, so later calls scan the objects again.
        if (qualifyingProperties_ == null && getId() != null) {
            String target = "#" + getId();
            // The outer loop condition stops at the ds:Object that held a match; the break below
            // leaves only the inner loop.
            for (Iterator objects = getObjects().iterator(); objects.hasNext() && qualifyingProperties_ == null;) {
                for (Iterator content = ((XMLObject) objects.next()).getContent().iterator(); content.hasNext();) {
                    Object o = content.next();
                    // Type and target must both match; for example, with Id "sig-1", properties
                    // whose target is "#sig-2" are skipped.
                    if (o instanceof QualifyingPropertiesImpl
                            && target.equals(((QualifyingPropertiesImpl) o).getTarget())) {
                        qualifyingProperties_ = (QualifyingPropertiesImpl) o;
                        break;
                    }
                }
            }
        }
        return qualifyingProperties_;
    }

    public List getQualifyingPropertiesReferences() {
        // Builds a new list on every call. Unlike getQualifyingProperties, it does not filter by
        // target, and it matches on the interface rather than the implementation class.
        List references = new ArrayList();
        for (Iterator objects = getObjects().iterator(); objects.hasNext();) {
            for (Iterator content = ((XMLObject) objects.next()).getContent().iterator(); content.hasNext();) {
                Object o = content.next();
                if (o instanceof QualifyingPropertiesReference) {
                    references.add(o);
                }
            }
        }
        return references;
    }

    public void appendCounterSignature(CounterSignature counterSignature, XMLExtendContext extendSignatureContext)
            throws MarshalException, XMLSignatureException {
        // Appends first and signs afterwards with the same context, so the counter signature
        // already sits in the unsigned properties when sign runs.
        appendUnsignedSignatureProperty(counterSignature, extendSignatureContext);
        ((CounterSignatureImpl) counterSignature).sign((DOMCryptoContext) extendSignatureContext);
    }

    public void appendSignatureTimeStamp(SignatureTimeStamp signatureTimeStamp,
            XMLExtendContext extendSignatureContext) throws MarshalException, XMLSignatureException {
        appendUnsignedSignatureProperty(signatureTimeStamp, extendSignatureContext);
    }

    public void appendValidationRefs(CompleteCertificateRefs completeCertRefs,
            CompleteRevocationRefs completeRevocationRefs, AttributeCertificateRefs attrCertificateRefs,
            AttributeRevocationRefs attrRevocationRefs, XMLExtendContext extendSignatureContext)
            throws MarshalException, XMLSignatureException {
        // Appended one by one in this order, with null arguments skipped, so each container that
        // is present follows the previous one.
        appendUnsignedSignatureProperty(completeCertRefs, extendSignatureContext);
        appendUnsignedSignatureProperty(completeRevocationRefs, extendSignatureContext);
        appendUnsignedSignatureProperty(attrCertificateRefs, extendSignatureContext);
        appendUnsignedSignatureProperty(attrRevocationRefs, extendSignatureContext);
    }

    public void appendValidationRefsTimeStamp(SigAndRefsTimeStamp sigAndRefsTimeStamp,
            XMLExtendContext extendSignatureContext) throws MarshalException, XMLSignatureException {
        // Goes through the same append path as every other unsigned signature property.
        appendUnsignedSignatureProperty(sigAndRefsTimeStamp, extendSignatureContext);
    }

    public void appendValidationRefsTimeStamp(RefsOnlyTimeStamp refsOnlyTimeStamp,
            XMLExtendContext extendSignatureContext) throws MarshalException, XMLSignatureException {
        appendUnsignedSignatureProperty(refsOnlyTimeStamp, extendSignatureContext);
    }

    public void appendValidationValues(CertificateValues certificateValues, RevocationValues revocationValues,
            AttrAuthoritiesCertValues attrAuthoritiesCertValues, AttributeRevocationValues attributeRevocationValues,
            XMLExtendContext extendSignatureContext) throws MarshalException, XMLSignatureException {
        // Same pattern as appendValidationRefs: appended in this order, with null arguments
        // skipped.
        appendUnsignedSignatureProperty(certificateValues, extendSignatureContext);
        appendUnsignedSignatureProperty(revocationValues, extendSignatureContext);
        appendUnsignedSignatureProperty(attrAuthoritiesCertValues, extendSignatureContext);
        appendUnsignedSignatureProperty(attributeRevocationValues, extendSignatureContext);
    }

    public void appendArchiveTimeStamp(ArchiveTimeStamp archiveTimeStamp, XMLExtendContext extendSignatureContext)
            throws MarshalException, XMLSignatureException {
        appendUnsignedSignatureProperty(archiveTimeStamp, extendSignatureContext);
    }

    /**
     * Appends the validation data as the last unsigned signature property, so it should be called
     * right after the time stamp it belongs to has been appended.
     */
    public void appendTimeStampValidationData(TimeStampValidationData timeStampValidationData,
            XMLExtendContext extendSignatureContext) throws MarshalException, XMLSignatureException {
        appendUnsignedSignatureProperty(timeStampValidationData, extendSignatureContext);
    }

    public void appendUnsignedDataObjectProperty(UnsignedDataObjectProperty udop,
            XMLExtendContext extendSignatureContext) throws MarshalException, XMLSignatureException {
        // A context that is not a DOMCryptoContext throws ClassCastException here, before anything
        // is changed.
        DOMCryptoContext context = (DOMCryptoContext) extendSignatureContext;
        // Throws XMLSignatureException when the signature has no matching QualifyingProperties.
        QualifyingPropertiesImpl qp = getQualifyingPropertiesImpl();
        UnsignedPropertiesImpl up = (UnsignedPropertiesImpl) qp.getUnsignedProperties();
        // There are three cases: no UnsignedProperties at all, UnsignedProperties without the data
        // object branch, or both present, in which case the property is appended to the existing
        // container.
        if (up == null) {
            qp.appendUnsignedProperties(
                    new UnsignedPropertiesImpl(null, new UnsignedDataObjectPropertiesImpl(listOf(udop), null), null),
                    context);
        } else if (up.getUnsignedDataObjectProperties() == null) {
            up.appendUnsignedDataObjectProperties(new UnsignedDataObjectPropertiesImpl(listOf(udop), null), context);
        } else {
            ((UnsignedDataObjectPropertiesImpl) up.getUnsignedDataObjectProperties())
                    .appendUnsignedDataObjectProperty((UnsignedDataObjectPropertyImpl) udop, context);
        }
    }

    /**
     * Appends the property to the UnsignedSignatureProperties, creating them (and the
     * UnsignedProperties) if absent. Marshalling the property computes its digests and time stamps.
     * Nothing is done for a null property.
     */
    private void appendUnsignedSignatureProperty(XMLStructure property, XMLExtendContext extendSignatureContext)
            throws MarshalException, XMLSignatureException {
        // A null property is ignored, which lets the grouped append methods skip their absent
        // arguments.
        if (property == null) {
            return;
        }
        DOMCryptoContext context = (DOMCryptoContext) extendSignatureContext;
        QualifyingPropertiesImpl qp = getQualifyingPropertiesImpl();
        UnsignedPropertiesImpl up = (UnsignedPropertiesImpl) qp.getUnsignedProperties();
        // Same three-level creation as for data object properties; a newly created
        // UnsignedSignaturePropertiesImpl starts with this property as its only entry.
        if (up == null) {
            qp.appendUnsignedProperties(
                    new UnsignedPropertiesImpl(new UnsignedSignaturePropertiesImpl(listOf(property), null), null, null),
                    context);
        } else if (up.getUnsignedSignatureProperties() == null) {
            up.appendUnsignedSignatureProperties(new UnsignedSignaturePropertiesImpl(listOf(property), null), context);
        } else {
            ((UnsignedSignaturePropertiesImpl) up.getUnsignedSignatureProperties()).appendProperty(
                    (DOMStructure) property, context);
        }
    }

    private QualifyingPropertiesImpl getQualifyingPropertiesImpl() throws XMLSignatureException {
        // Reuses the cached lookup; it also fails when the signature has no Id, since no target
        // can be formed then.
        QualifyingPropertiesImpl qp = (QualifyingPropertiesImpl) getQualifyingProperties();
        if (qp == null) {
            throw new XMLSignatureException("No QualifyingProperties targeting this signature found");
        }
        return qp;
    }

    private static List listOf(Object o) {
        // Returns a mutable ArrayList holding only o, used as the initial content of a newly
        // created container.
        List list = new ArrayList();
        list.add(o);
        return list;
    }
}
