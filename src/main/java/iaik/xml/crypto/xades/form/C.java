/*
 * Checks the complete-reference properties of a XAdES signature and reports each finding to the
 * shared result_ record. After the inherited core validation, afterCoreValidation resolves each
 * entry of the unsigned CompleteCertificateRefs and CompleteRevocationRefs properties to a
 * concrete certificate, CRL or OCSP response. Resolved objects go into maps keyed by the object,
 * with the reference as the value, and the overridden supplemental getters merge those keys into
 * the arrays handed to the inherited validation. References that stay unresolved are queued in
 * lists, and validate() turns each queued entry into a FAILED record once the superclass
 * validation returns. CRLs and OCSP responses are looked up through an overridable URI hook, the
 * dereferenced URI, the KeyInfo CRL or co-located files, then checked field by field against their
 * identifier and finally by digest.
 */
package iaik.xml.crypto.xades.form;

import iaik.pki.PKIException;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ResponseBytes;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.xml.crypto.pki.xades.XAdESCertificatePathValidator;
import iaik.xml.crypto.utils.MatchDistinguishedName;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.OCSPRef;
import iaik.xml.crypto.xades.OtherRef;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

/**
 * The maps and lists below are instance state that afterCoreValidation fills and validate() and
 * the supplemental getters read; nothing clears them, so reusing one instance keeps the entries of
 * earlier calls.
 */
public class C extends T {
	// references that could not be resolved during core validation are reported at the end of validate()
	protected List unsatisfiedCertificateRef_ = new ArrayList<CertID>();	
	/**
	 * Keyed by the resolved certificate, so two CertIDs that resolve to an equal certificate leave
	 * only the CertID put last.
	 */
	protected Map certToCompleteCertificateRefsCertId_ = new HashMap(); // <X509Certificate, CertId>
	/**
	 * Holds CRLRefs for which checkCrlRef returned null; each one becomes a FAILED entry in
	 * validate().
	 */
	protected List unsatisfiedCrlRef_ = new ArrayList<CRLRef>();
	/**
	 * Keyed by the resolved CRL; a CRL whose digest check failed is still stored here, because
	 * checkCrlRef returns it anyway.
	 */
	protected Map crlToCompleteRevocationRefsCrlId_ = new HashMap(); // <X509CRL, CRLRef>
	/**
	 * Holds OCSPRefs for which checkOCSPRef returned null.
	 */
	protected List unsatisfiedOcspRef_ = new ArrayList<OCSPRef>();
	/**
	 * Keyed by the resolved OCSP response, with the OCSPRef that led to it as the value.
	 */
	protected HashMap ocspToCompleteRevocationRefsCrlId_ = new HashMap(); // <OCSPResponse, OCSPRef>
	private ArrayList unsatisfiedOtherRef_ = new ArrayList<OtherRef>();
	/**
	 * Not initialised here; its only write is in afterCoreValidation, which is reached only after
	 * a non-null checkOtherRef result.
	 */
	private HashMap otherToCompleteRevocationRefsCrlId_;
	/**
	 * Creates a new instance of C
	 * @param result BES.Result
	 * @param xAdESCertificatePathValidator XAdESCertificatePathValidator
	 * @throws iaik.pki.PKIException
	 */
	public C(BES.Result result,
			XAdESCertificatePathValidator xAdESCertificatePathValidator)
			throws PKIException {
		// Passes both arguments straight to the superclass; the reference lists and maps start
		// empty.
		super(result, xAdESCertificatePathValidator);
	}
	
	/**
	 * Returns the union of the inherited supplemental certificates and every certificate resolved
	 * from CompleteCertificateRefs. The HashSet drops duplicates by equals, so a certificate that
	 * is both inherited and resolved appears once, and the array order is not defined.
	 */
	protected X509Certificate[] getSigningCertificteSupplementalCertificates() {
		Set set = new HashSet();
		// Arrays.asList throws NullPointerException on a null array, so the superclass must return
		// an array here, even if it is empty.
		set.addAll(Arrays.asList(super.getSigningCertificteSupplementalCertificates()));
		set.addAll(certToCompleteCertificateRefsCertId_.keySet());
		return (X509Certificate[])set.toArray(new X509Certificate[set.size()]);
	}
	
	/**
	 * Same union for CRLs: the inherited CRLs plus every CRL that checkCrlRef resolved,
	 * de-duplicated by equals.
	 */
	protected X509CRL[] getSigningCertificteSupplementalCrls() {
		Set set = new HashSet();
		set.addAll(Arrays.asList(super.getSigningCertificteSupplementalCrls()));
		set.addAll(crlToCompleteRevocationRefsCrlId_.keySet());
		return (X509CRL[])set.toArray(new X509CRL[set.size()]);
	}
	
	/**
	 * Same union for OCSP responses, adding the keys of ocspToCompleteRevocationRefsCrlId_.
	 */
	protected OCSPResponse[] getSigningCertificteSupplementalOcsps() {
		Set set = new HashSet();
		set.addAll(Arrays.asList(super.getSigningCertificteSupplementalOcsps()));
		set.addAll(ocspToCompleteRevocationRefsCrlId_.keySet());
		return (OCSPResponse[])set.toArray(new OCSPResponse[set.size()]);
	}
	
	/**
	 * Any missing link in the unsigned-properties chain throws NullPointerException, which is
	 * caught. refs is then still null, so the requirement check records FAILED and null is
	 * returned. An empty list returns an empty array and records nothing.
	 */
	protected final CertID[] getCompleteCertificateRefs(XAdESSignature signature) {
		List refs = null;
		try {
			refs = signature.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties().getCompleteCertificateRefs().getCertRefs();
			return (CertID[]) refs.toArray(new CertID[refs.size()]);
		} catch (NullPointerException e) {
			isCompleteCertificateRefsRequired(refs);
		}
		return null;
	}
	
	/**
	 * Returns null when any link in the chain is missing. The requirement check runs on every
	 * call, and getCrlRefs, getOcspRefs and getOtherRefs each call this method, so one pass of
	 * afterCoreValidation over a signature without these refs records the FAILED entry three
	 * times.
	 */
	protected final CompleteRevocationRefs getCompleteRevocationRefs(XAdESSignature signature) {
		CompleteRevocationRefs refs = null;
		try {
			refs = signature.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties().getCompleteRevocationRefs();
		} catch (NullPointerException e) {
		}
		// This line sits outside the try, so the check runs both when the property is present and
		// when the chain broke.
		isCompleteRevocationRefsRequired(refs);
		return refs;
	}
	
	/**
	 * Calling getCRLRefs on a null CompleteRevocationRefs throws NullPointerException, which is
	 * caught, so null is returned; callers treat null as having no CRL refs.
	 */
	protected final CRLRef[] getCrlRefs(XAdESSignature signature) {
		List refs = null;
		try {
			refs = getCompleteRevocationRefs(signature).getCRLRefs();
			return (CRLRef[]) refs.toArray(new CRLRef[refs.size()]);
		} catch (NullPointerException e) {
		}
		return null;
	}
	
	/**
	 * Same pattern as getCrlRefs, for the OCSP references.
	 */
	protected final OCSPRef[] getOcspRefs(XAdESSignature signature) {
		List refs = null;
		try {
			refs = getCompleteRevocationRefs(signature).getOCSPRefs();
			return (OCSPRef[]) refs.toArray(new OCSPRef[refs.size()]);
		} catch (NullPointerException e) {
		}
		return null;
	}
	
	/**
	 * Same pattern, for the OtherRef entries of CompleteRevocationRefs.
	 */
	protected final OtherRef[] getOtherRefs(XAdESSignature signature) {
		List refs = null;
		try {
			refs = getCompleteRevocationRefs(signature).getOtherRefs();
			return (OtherRef[]) refs.toArray(new OtherRef[refs.size()]);
		} catch (NullPointerException e) {
		}
		return null;
	}
	
	/**
	 * Attribute certificate refs are optional here, so their absence records only INFO, unlike the
	 * FAILED entry recorded for CompleteCertificateRefs.
	 */
	protected final CertID[] getAttrCertificateRefs(XAdESSignature signature) {
		List refs = null;
		try {
			refs = signature.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties().getAttributeCertificateRefs().getCertRefs();
			return (CertID[]) refs.toArray(new CertID[refs.size()]);
		} catch (NullPointerException e) {
			// An empty list does not reach this line; it returns an empty array without any
			// record.
			result_.addTested(new Object[]{BES.Result.INFO, "No AttributeCertificateRefs"});
		}
		return null;
	}
	
	/**
	 * Reads the CRL refs of AttributeRevocationRefs. Absence records INFO.
	 */
	protected final CRLRef[] getAttrCrlRefs(XAdESSignature signature) {
		List refs = null;
		try {
			refs = signature.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationRefs().getCRLRefs();
			return (CRLRef[]) refs.toArray(new CRLRef[refs.size()]);
		} catch (NullPointerException e) {
			result_.addTested(new Object[]{BES.Result.INFO, "No AttributeRevocationRefs CRLRef"});
		}
		return null;
	}
	
	/**
	 * Same pattern as getAttrCrlRefs, for the OCSP refs of AttributeRevocationRefs.
	 */
	protected final OCSPRef[] getAttrOcspRefs(XAdESSignature signature) {
		List refs = null;
		try {
			refs = signature.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationRefs().getOCSPRefs();
			return (OCSPRef[]) refs.toArray(new OCSPRef[refs.size()]);
		} catch (NullPointerException e) {
			result_.addTested(new Object[]{BES.Result.INFO, "No AttributeRevocationRefs OCSPRef"});
		}
		return null;
	}
	
	/**
	 * Returns Object[] rather than a typed array; absence records INFO.
	 */
	protected final Object[] getAttrOtherRefs(XAdESSignature signature) {
		List refs = null;
		try {
			refs = signature.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationRefs().getOtherRefs();
			return refs.toArray(new Object[refs.size()]);
		} catch (NullPointerException e) {
			result_.addTested(new Object[]{BES.Result.INFO, "No AttributeRevocationRefs OtherRef"});
		}
		return null;
	}
	
	protected void isCompleteCertificateRefsRequired(List refs) {
		// Null and empty are treated alike: both record FAILED, and nothing else is checked.
		if ((refs == null) || (refs.size() == 0)) {
			result_.addTested(new Object[]{BES.Result.FAILED, CResult.no_CompleteCertificateRefs});
		}
	}

	protected void isCompleteRevocationRefsRequired(CompleteRevocationRefs refs) {
		// Only CRL and OCSP refs count toward presence. A CompleteRevocationRefs holding only
		// OtherRefs gives 0 + 0 = 0 and still records FAILED. Both lists must be non-null once
		// refs is non-null.
		if ((refs == null) || (refs.getCRLRefs().size()+ refs.getOCSPRefs().size()== 0)) {
			result_.addTested(new Object[]{BES.Result.FAILED, CResult.no_CompleteRevocationRefs});
		}
	}
	
	protected void coreValidate(
			XAdESSignature xmlSignature, XMLValidateContext context)
			throws XMLSignatureException {
		// Reference resolution runs only after the inherited core validation returns normally; if
		// it throws, the queues stay as they were.
		super.coreValidate(xmlSignature, context);
		
		afterCoreValidation(xmlSignature, context);
	}
	
	/**
	 * Resolves each CompleteCertificateRefs and CompleteRevocationRefs entry to a concrete value.
	 * Resolved values are mapped back to their reference, and unresolved references are queued.
	 * validate() reports each queue.
	 */
	protected void afterCoreValidation(XAdESSignature xmlSignature, XMLValidateContext context) throws XMLSignatureException {
		// A null array means the property is absent, and the null test in each loop condition then
		// skips that loop.
		CertID[] certRefs = getCompleteCertificateRefs(xmlSignature);
		for (int i=0; certRefs != null && i < certRefs.length; i++) {
			CertID certRef = certRefs[i];
			// A null result from checkCertID queues the CertID for a FAILED report in validate();
			// a non-null certificate is mapped back to its CertID.
			X509Certificate cert = checkCertID(certRef, context);
			if (cert == null ) {
				unsatisfiedCertificateRef_.add(certRef);
				
			} else {
				certToCompleteCertificateRefsCertId_.put(cert, certRef);
			}
		}
		CRLRef[] crlRefs = getCrlRefs(xmlSignature);
		for (int i=0; crlRefs != null && i < crlRefs.length; i++) {
			CRLRef crlRef = crlRefs[i];
			// checkCrlRef returns null when no CRL was found or when the issuer, time or number
			// did not match. Either way the ref is queued.
			X509CRL crl = checkCrlRef(crlRef, xmlSignature, context);
			if (crl == null ) {
				unsatisfiedCrlRef_.add(crlRef);
				
			} else {
				crlToCompleteRevocationRefsCrlId_.put(crl, crlRef);
			}
		}
		OCSPRef[] ocspRefs = getOcspRefs(xmlSignature);
		for (int i=0; ocspRefs != null && i < ocspRefs.length; i++) {
			OCSPRef ocspRef = ocspRefs[i];
			// checkOCSPRef can throw IllegalArgumentException for a non-basic response, and that
			// exception is not caught here.
			OCSPResponse ocsp = checkOCSPRef(ocspRef, xmlSignature, context);
			if (ocsp == null ) {
				unsatisfiedOcspRef_.add(ocspRef);
				
			} else {
				ocspToCompleteRevocationRefsCrlId_.put(ocsp, ocspRef);
			}
		}
		OtherRef[] otherRefs = getOtherRefs(xmlSignature);
		for (int i=0; otherRefs != null && i < otherRefs.length; i++) {
			OtherRef otherRef = otherRefs[i];
			// As defined in this class, checkOtherRef returns null, so each OtherRef is added to
			// unsatisfiedOtherRef_.
			OCSPResponse other = checkOtherRef(otherRef, context);
			if (other == null) {
				unsatisfiedOtherRef_.add(otherRef);
			} else {
				otherToCompleteRevocationRefsCrlId_.put(other, otherRef);
			}
		}
	}
	
	public BES.Result validate(
			XAdESSignature xmlSignature, XMLValidateContext context)
			throws XMLSignatureException, URIReferenceException,
			TransformException {
		// The queues are filled by afterCoreValidation; this method only reports what they hold
		// once super.validate returns. The returned object is the shared result_, not a copy.
		super.validate(xmlSignature, context);
		
		checkPendingRefs();

		// Each unresolved CertID produces one FAILED entry, in the order it was queued.
		for (Iterator it = unsatisfiedCertificateRef_.iterator(); it.hasNext();) {
			result_.addTested(new Object[]{BES.Result.FAILED, "Failed to retrieve the certificate of CertID ", it.next()});
		}
		Iterator iterator = unsatisfiedCrlRef_.iterator();
		while (iterator.hasNext()) {
			CRLRef entry = (CRLRef) iterator.next();
			// The message calls getURI() on the identifier. For a CRLRef without a URI this yields
			// null in the text, because that ref went through the KeyInfo and file lookup instead.
			result_.addTested(new Object[]{BES.Result.FAILED, "Failed to dereference CRLRef's URI '"+entry.getCRLIdentifier().getURI()+"'", " and retrieval through PKI validation (AIA, Stores) did not yield results as well.\n", entry});
		}
		iterator = unsatisfiedOcspRef_.iterator();
		while (iterator.hasNext()) {
			OCSPRef entry = (OCSPRef) iterator.next();
			// Same reporting for OCSP references that no lookup path resolved.
			result_.addTested(new Object[]{BES.Result.FAILED, "Failed to dereference OCSPRef's URI '"+entry.getOCSPIdentifier().getURI()+"'", " and retrieval through PKI validation (Stores) did not yield results as well.\n", entry});
		}
		iterator = unsatisfiedOtherRef_.iterator();
		while (iterator.hasNext()) {
			OtherRef entry = (OtherRef) iterator.next();
			// Each OtherRef queued by afterCoreValidation yields one FAILED entry.
			result_.addTested(new Object[]{BES.Result.FAILED, "Failed to dereference OtherRef", entry});
		}
		
		return result_;
	}
	
	private void checkPendingRefs() {
	}

	protected Date getEarliestRetrievalTimeOf(CRLRef[] crlRefs, XMLValidateContext context) {
		// Falls back to a new URIDereferencerImpl when the context has none, the same rule that
		// checkCrlRef and checkOCSPRef use.
		URIDereferencer dereferencer = context.getURIDereferencer() != null ? context.getURIDereferencer() : new URIDereferencerImpl();
		for (int i = 0; i < crlRefs.length; i++) {
			CRLRef crlRef = crlRefs[i];
			try {
				Data crlData = dereferencer.dereference((URIReference) crlRef.getCRLIdentifier(), context);
				if (crlData instanceof OctetStreamData) {
					InputStream stream = ((OctetStreamData)crlData).getOctetStream();
					// Any failure to dereference or parse a CRL is swallowed, so a bad ref never
					// interrupts the loop.
					new iaik.x509.X509CRL(stream);
				}
			} catch (Exception e) {
			}
		}
		return signingTime_;
	}

	protected void checkIfGracePeriodHasPassed(CRLRef[] crlRefs, XMLValidateContext context) {
		getEarliestRetrievalTimeOf(crlRefs, context);
	}
	protected void checkIfGracePeriodHasPassed(OCSPRef[] ocspRefs, XMLValidateContext context) {
	}
	protected void checkIfGracePeriodHasPassed(Object[] otherRefs, XMLValidateContext context) {
	}

	/**
	 * Returns 10000 (10 * 1000); subclasses can override it.
	 */
	protected long getGracePeriod() {
		return 10*1000;
	}

	/**
	 * Checks the given {@link CRLRef} for a revocation value binding.
	 * 
	 * @param crlRef
	 *            the {@link CRLRef}
	 * @param xmlSignature
	 *            previously parsed {@link XAdESSignature}
	 * @param context
	 *            the {@link XMLValidateContext}
	 * 
	 * @return the matching {@link X509CRL}, <code>null</code> if not found
	 * @throws XMLSignatureException
	 */
	protected X509CRL checkCrlRef(CRLRef crlRef, XAdESSignature xmlSignature, XMLValidateContext context) throws XMLSignatureException {
		X509CRL crl = null;
		// #4.4.4.1 CRL referencing
		// During the processing of the CompleteRevocationRefs unsigned property by any party, if
		// any URI does not resolve properly to the targeted resource, as specified by [XMLSIG],
		// then, if present, the CRLIdentifier shall be used in order to find and retrieve the
		// identified CRL.

		X509CRL keyInfoKeySelectorResultCrl = getKeyInfoKeySelectorResultCrlBy(crlRef);
		// Without a URI, the KeyInfo CRL is preferred, and the co-located .crl files searched by
		// findCrlBy are used only when KeyInfo gave nothing.
		if (crlRef.getCRLIdentifier().getURI() == null) {
			if (keyInfoKeySelectorResultCrl == null) {
				crl = findCrlBy(crlRef, xmlSignature, context);
			} else {
				crl = keyInfoKeySelectorResultCrl;
			}
			if (crl != null) {
				result_.addTested(new Object[] { BES.Result.INFO, crlRef, "\nretrieves the crl\n", crl, "\nfrom the KeySelectorResult (ds:KeyInfo) or via C#findCrlBy()" });
			}
		} else {
			// With a URI, the overridable findCrlValueBy hook is tried first, and dereferencing
			// happens only when it returns null.
			X509CRL byUri = findCrlValueBy(crlRef, xmlSignature, context);// extension
			// point
			if (byUri != null) {
				crl = byUri;
			} else {
				URIDereferencer dereferencer = context.getURIDereferencer();
				dereferencer = dereferencer != null ? dereferencer : new URIDereferencerImpl();
				Data data = null;
				try {
					data = dereferencer.dereference((URIReference) crlRef.getCRLIdentifier(), context);
					// A same-document URI can yield a node set whose text is the base64 CRL; the
					// base64 transform turns it into an octet stream so that one parser handles
					// both forms.
					if (data instanceof NodeSetData) {
						// decode base64 node content to the binary crl
						try {
							TransformService transformService = TransformService.getInstance("http://www.w3.org/2000/09/xmldsig#base64", "DOM");
							data = transformService.transform(data, context);
						} catch (NoSuchAlgorithmException e) {
							// Transform errors are wrapped as URIReferenceException, so they land
							// in the same INFO catch below.
							throw new URIReferenceException(e);
						} catch (TransformException e) {
							throw new URIReferenceException(e);
						}
					}
					// Data that is neither a node set nor an octet stream makes this cast throw
					// ClassCastException, which none of the catches below handles.
					InputStream octetStream = ((OctetStreamData) data).getOctetStream();
					crl = new iaik.x509.X509CRL(octetStream);
				} catch (URIReferenceException e) {
					result_.addTested(new Object[] { BES.Result.INFO,"Failed to dereference URI '" + crlRef.getCRLIdentifier().getURI() + "'. ", e });
				} catch (CRLException e) {
					result_.addTested(new Object[] { BES.Result.INFO,"Failed to dereference URI '" + crlRef.getCRLIdentifier().getURI() + "'. Problem with crl:\n", e });
				} catch (IOException e) {
					result_.addTested(new Object[] { BES.Result.INFO,"Failed to dereference URI '" + crlRef.getCRLIdentifier().getURI() + "'. Problem with crl:\n", e });
				}
			}
			if (crl != null) {
				result_.addTested(new Object[] { BES.Result.INFO, crlRef, " retrieves the crl\n", crl, "\n from ", crlRef.getCRLIdentifier().getURI() });
				// A dereferenced CRL that differs from the KeyInfo CRL records FAILED, but the
				// dereferenced CRL is still kept and checked further.
				if (keyInfoKeySelectorResultCrl != null) {
					if (crl.equals(keyInfoKeySelectorResultCrl)) {
					} else {
						result_.addTested(new Object[] { BES.Result.FAILED,crlRef, "\nthe digest does match\n", crl,"\ndereferenced from ", crlRef.getCRLIdentifier().getURI(), "\nbut has discrepancies with crl from the KeyInfo\n", dsKeyInfokeySelectorResult_.getCRLs()});
					}
				}
			} else {
				// When dereferencing failed, the KeyInfo CRL becomes the candidate, so a dead URI
				// can still be satisfied from KeyInfo.
				if (keyInfoKeySelectorResultCrl != null) {
					crl = keyInfoKeySelectorResultCrl;
				}
			}
		}
		if (crl != null) {
			// Fields are checked in order: issuer DN, then thisUpdate against the identifier's
			// IssuerTime, then cRLNumber. The first mismatch records FAILED and returns null, so
			// the ref is queued as unsatisfied.
			if (!MatchDistinguishedName.equals(crl.getIssuerDN(), crlRef.getCRLIdentifier().getIssuer())) {
				result_.addTested(new Object[] { BES.Result.FAILED,"CRL IssuerDN ", crl.getIssuerDN().getName(), " != ", crlRef.getCRLIdentifier().getIssuer(), "\n", crlRef, "\ndoes not match\n", crl});
				return null;
			} else {
				// Date.equals needs identical milliseconds, so a thisUpdate one second off the
				// recorded IssuerTime fails.
				if (!crl.getThisUpdate().equals(crlRef.getCRLIdentifier().getIssuerTime())) {
					result_.addTested(new Object[] { BES.Result.FAILED,"CRL IssuerTime ", crl.getThisUpdate(), " != ", crlRef.getCRLIdentifier().getIssuerTime(), "\n", crlRef, "\ndoes not match\n", crl});
					return null;
				} else {
					BigInteger refNumber = crlRef.getCRLIdentifier().getNumber();
					BigInteger crlNumber = getCrlNumber(crl);
					// The number is compared only when the ref carries one. For example, a ref
					// number of 5 against a CRL number of 6 fails, and a ref without a number
					// skips this check.
					if (refNumber != null && !refNumber.equals(crlNumber)) {
						result_.addTested(new Object[] { BES.Result.FAILED,"CRL contains the cRLNumber extension, but\n", crlNumber, " != ", refNumber
								, "\n", crlRef, "\ndoes not match\n", crl});
						return null;
					} else {
						try {
							// The digest is computed over the CRL's DER encoding, wrapped as
							// application/pkix-crl with the context's base URI.
							boolean validate = crlRef.validate(context,
									new OctetStreamData(
											new ByteArrayInputStream(
													crl.getEncoded()),
													context.getBaseURI(),
									"application/pkix-crl"));
							if (validate) {
								result_.addTested(new Object[] {
										BES.Result.VERIFIED, crlRef,
										"\nsuccessfully secures the crl\n", crl });
							} else {
								// A digest mismatch records FAILED but does not return null: the
								// CRL is still returned and ends up in the resolved map.
								result_.addTested(new Object[] {
										BES.Result.FAILED, crlRef,
										"\nthe digest does not match the crl\n", crl });
							}
						} catch (CRLException e) {
							result_.addTested(new Object[] {
									BES.Result.INCOMPLETE, crlRef,
									"; could not be checked\n", e });
							// An encoding failure is the one case that aborts the whole
							// validation: it records INCOMPLETE and then rethrows.
							throw new XMLSignatureException(
									"Cannot Encode CRL for calculating the digest",
									e);
						}
					}
				}
			}
			return crl;
		} else {
			// Null tells afterCoreValidation to queue this ref; validate() later reports it as
			// FAILED.
			result_.addTested(new Object[] {BES.Result.INFO,crlRef,"\nwas not able to retrieve a crl from the KeySelectorResult (ds:KeyInfo) or via C#findCrlBy() and defaults back to local stores AIA etc ..."});
			return null;
		}
	}

	/**
	 * Checks the given {@link OCSPRef} for a revocation value binding.
	 * 
	 * @param ocspRef
	 *            the {@link OCSPRef}
	 * @param xmlSignature
	 *            previously parsed {@link XAdESSignature}
	 * @param context
	 *            the {@link XMLValidateContext}
	 * 
	 * @return the matching {@link OCSPResponse}, <code>null</code> if not
	 *         found
	 * @throws XMLSignatureException
	 */
	protected OCSPResponse checkOCSPRef(OCSPRef ocspRef, XAdESSignature xmlSignature, XMLValidateContext context) throws XMLSignatureException {
		OCSPResponse ocsp = null;
		OCSPResponse dsKeyInfokeySelectorResult = null;
		// Without a URI, the ref is resolved only from the co-located .ocsp files searched by
		// findOcspBy.
		if (ocspRef.getOCSPIdentifier().getURI() == null) {
			if (ocsp == null) {
				ocsp = findOcspBy(ocspRef, context, xmlSignature);
			}
			if (ocsp != null) {
				result_.addTested(new Object[] {BES.Result.INFO,ocspRef,"\nretrieves the crl\n",ocsp,"\nfrom the KeySelectorResult (ds:KeyInfo) or via C#findCrlBy()"});
			}
		} else {
			// The overridable findOCSPValueBy hook is tried before the URI is dereferenced.
			OCSPResponse byUri = findOCSPValueBy(ocspRef, context, xmlSignature);// extension
			// point
			if (byUri != null) {
				ocsp = byUri;
			} else {
				URIDereferencer dereferencer = context.getURIDereferencer();
				dereferencer = dereferencer != null ? dereferencer : new URIDereferencerImpl();
				Data data = null;
				try {
					data = dereferencer.dereference((URIReference) ocspRef.getOCSPIdentifier(), context);
					// As for CRLs, node-set content is base64-decoded into an octet stream before
					// it is parsed.
					if (data instanceof NodeSetData) {
						// decode base64 node content to the binary response
						try {
							TransformService transformService = TransformService.getInstance("http://www.w3.org/2000/09/xmldsig#base64", "DOM");
							data = transformService.transform(data, context);
						} catch (NoSuchAlgorithmException e) {
							throw new URIReferenceException(e);
						} catch (TransformException e) {
							throw new URIReferenceException(e);
						}
					}
					InputStream octetStream = ((OctetStreamData) data).getOctetStream();
					// Parsing failures and I/O errors below only record INFO, and ocsp stays null.
					ocsp = new OCSPResponse(octetStream);
				} catch (URIReferenceException e) {
					result_.addTested(new Object[] { BES.Result.INFO,
							"Failed to dereference URI '"
							+ ocspRef.getOCSPIdentifier().getURI()
							+ "'. ", e });
				} catch (UnknownResponseException e) {
					result_.addTested(new Object[] { BES.Result.INFO,
							"Failed to dereference URI '"
							+ ocspRef.getOCSPIdentifier().getURI()
							+ "'. Problem with ocsp:\n", e });
				} catch (IOException e) {
					result_.addTested(new Object[] { BES.Result.INFO,
							"Failed to dereference URI '"
							+ ocspRef.getOCSPIdentifier().getURI()
							+ "'. Problem with crl:\n", e });
				}
				if (ocsp != null) {
					result_.addTested(new Object[] { BES.Result.INFO,
							ocspRef, " retrieves the OCSPResponse\n", ocsp,
							"\n from ", ocspRef.getOCSPIdentifier().getURI() });
					if (dsKeyInfokeySelectorResult != null) {
						if (ocsp.equals(dsKeyInfokeySelectorResult)) {
						} else {
							result_.addTested(new Object[] { BES.Result.FAILED,
									ocspRef, "\nthe digest does match\n", ocsp,
									"\ndereferenced from ",
									ocspRef.getOCSPIdentifier().getURI(),
									"\nbut has discrepancies with crl from the KeyInfo\n",
							dsKeyInfokeySelectorResult_.getCRLs() });
						}
					}
				} else {
					if (dsKeyInfokeySelectorResult != null) {
						ocsp = dsKeyInfokeySelectorResult;
					}
				}
			}
		}
		if (ocsp != null) {
			ResponseBytes res = ocsp.getResponseBytes();
			// Only basic OCSP responses are supported. Any other type throws
			// IllegalArgumentException, which escapes to afterCoreValidation instead of being
			// recorded.
			if (!res.getResponseType().equals(BasicOCSPResponse.responseType)) {
				throw new IllegalArgumentException("Argument 'ocsp', response type must be 'BasicOCSPResponse'");
			}
			BasicOCSPResponse part = (BasicOCSPResponse) res.getResponse();
			String byName = ocspRef.getOCSPIdentifier().getResponderId()
			.byName();
			// The responder is checked by name when the identifier gives one, and by key hash when
			// it gives one. If both are given, both must match.
			if (byName != null) {
				if (!MatchDistinguishedName.equals(part.getResponderID()
						.getName(), byName)) {
					result_.addTested(new Object[] { BES.Result.FAILED, part
							.getResponderID().getName().getName(), " != ",
							byName, "\n", ocspRef, "\ndoes not match\n", ocsp });
					return null;
				}
			}
			byte[] byKey = ocspRef.getOCSPIdentifier().getResponderId()
			.byKey();
			if (byKey != null) {
				if (!Arrays.equals(part.getResponderID().getKeyHash(), byKey)) {
					result_.addTested(new Object[] { BES.Result.FAILED,
							"\"", part.getResponderID().getKeyHash(),
							"\" != \"", byKey, "\"\n", ocspRef,
					"\ndoes not match\n", ocsp });
					return null;
				}
			}
			// The produced-at time must equal the identifier's value to the millisecond, or the
			// ref is rejected with null.
			if (!part.getProducedAt().equals(
					ocspRef.getOCSPIdentifier().getProducedAt())) {
				result_.addTested(new Object[] { BES.Result.FAILED,
						"\"", part.getProducedAt(), "\" != \"",
						ocspRef.getOCSPIdentifier().getProducedAt(),
						"\"\n", ocspRef, "\ndoes not match\n", ocsp });
				return null;
			}
			// The digest is taken over the response's encoding, wrapped as
			// application/ocsp-response. As with CRLs, a digest mismatch records FAILED but the
			// response is still returned.
			boolean validate = ocspRef.validate(context,
					new OctetStreamData(
							new ByteArrayInputStream(
									ocsp.getEncoded()), context
									.getBaseURI(),
					"application/ocsp-response"));
			if (validate) {
				result_.addTested(new Object[] {BES.Result.VERIFIED,
						ocspRef, "\nsuccessfully secures the ocsp\n",
						ocsp });
			} else {
				result_.addTested(new Object[] { BES.Result.FAILED,
						ocspRef, "\nthe digest does not match\n",
						ocsp });
			}
			return ocsp;
		} else {
			// Returning null here makes afterCoreValidation queue the OCSPRef.
			result_.addTested(new Object[] {
					BES.Result.INFO,
					ocspRef,
					"\nwas not able to retrieve a crl from the KeySelectorResult (ds:KeyInfo) or via C#findCrlBy() and defaults back to local stores AIA etc ..." });
			return null;
		}
	}

	private OCSPResponse checkOtherRef(OtherRef otherRef, XMLValidateContext context) {
		return null;
	}

	/**
	 * Extension point to match an {@link OCSPResponse} with the given
	 * {@link OCSPRef} using the value of the OCSP reference URI attribute. The
	 * default implementation returns <code>null</code>.
	 * 
	 * @param ocspRef
	 *            the {@link OCSPRef} to verify against
	 * @param context
	 *            the {@link XMLValidateContext}
	 * @param xmlSignature
	 *            previously parsed {@link XAdESSignature}
	 * 
	 * @throws XMLSignatureException
	 */
	protected OCSPResponse findOCSPValueBy(OCSPRef ocspRef, XMLValidateContext context, XAdESSignature xmlSignature) throws XMLSignatureException {
		return null;
	}

	/**
	 * Default implementation searches for all files ending with "<code>.ocsp</code>" and tries to match each {@link OCSPResponse}
	 * found against the given {@link OCSPRef}.
	 * 
	 * @param ocspRef
	 *            the {@link OCSPRef} to verify against
	 * @param context
	 *            the {@link XMLValidateContext}
	 * @param xmlSignature
	 *            previously parsed {@link XAdESSignature}
	 * 
	 * @throws XMLSignatureException
	 */
	protected OCSPResponse findOcspBy(OCSPRef ocspRef, XMLValidateContext context, XAdESSignature xmlSignature) throws XMLSignatureException {
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".ocsp");
			}
		};
		// The cast requires the OCSPRef to be a DOMStructure, or a ClassCastException is thrown;
		// which files count as co-located is decided by getColocatedFiles.
		File[] files = getColocatedFiles((DOMStructure) ocspRef, filter, context);
		OCSPResponse ocsp = null;
		// Files are tried in array order, and the first one that parses and matches wins.
		// Unreadable or unparsable files are skipped.
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			try {
				// A file that is not a basic OCSP response still parses; matchOCSPAndRef then
				// rejects it with an INFO entry.
				ocsp = new OCSPResponse(new BufferedInputStream(new FileInputStream(file)));
			} catch (UnknownResponseException e) {
				continue;
			} catch (FileNotFoundException e) {
				continue;
			} catch (IOException e) {
				continue;
			}
			if (matchOCSPAndRef(ocspRef, ocsp, context)) {
				return ocsp;
			}
		}
		// Reached only when no file matched, including when the list was empty; INCOMPLETE is
		// recorded and null returned.
		result_.addTested(new Object[] {BES.Result.INCOMPLETE, "Could not find an OCSPResponse for\"", ocspRef.getOCSPIdentifier(), "\""});
		return null;
	}

	/**
	 * Extension point to match an {@link X509CRL} with the given {@link CRLRef}
	 * using the value of the CRL reference URI attribute. The default
	 * implementation returns <code>null</code>.
	 * 
	 * @param crlRef
	 *            the {@link CRLRef} to verify against
	 * @param context
	 *            the {@link XMLValidateContext}
	 * @param xmlSignature
	 *            previously parsed {@link XAdESSignature}
	 * 
	 * @return the matching {@link X509CRL}, <code>null</code> if not found.
	 * 
	 * @throws XMLSignatureException
	 */
	protected X509CRL findCrlValueBy(CRLRef crlRef, XAdESSignature xmlSignature, XMLValidateContext context) throws XMLSignatureException {
		return null;
	}

	/**
	 * Default implementation searches for all files ending with "<code>.crl</code>" and tries to match each
	 * {@link X509CRL} found against the given {@link CRLRef}.
	 * 
	 * @param crlRef
	 *            the {@link CRLRef} to verify against
	 * @param context
	 *            the {@link XMLValidateContext}
	 * @param xmlSignature
	 *            previously parsed {@link XAdESSignature}
	 * 
	 * @return the matching {@link X509CRL}, <code>null</code> if not found.
	 * 
	 * @throws XMLSignatureException
	 */
	protected X509CRL findCrlBy(CRLRef crlRef, XAdESSignature xmlSignature, XMLValidateContext context) throws XMLSignatureException {
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".crl");
			}
		};
		// The cast requires the CRLRef to be a DOMStructure. These files are searched in addition
		// to those found next to the document's base URI below.
		File[] files = getColocatedFiles((DOMStructure) crlRef, filter, context);
		X509CRL crl = null;
		// Only a DOM context exposes the node whose base URI is used to locate the signature
		// document on disk.
		if (context instanceof DOMValidateContext) {
			URL url = null;
			try {
				// A missing or malformed base URI is ignored, and only the co-located files are
				// searched.
				url = new URL(((DOMValidateContext)context).getNode().getBaseURI());
			} catch (MalformedURLException e) {
			}
			// Only file: URLs are mapped to a directory. If the base URI names a file, its parent
			// directory is scanned.
			if (url != null && url.toExternalForm().startsWith("file:")) {
				File file = toFile(url);
				if (!file.isDirectory()) {
					file = file.getParentFile();
				}
				if (file != null) {
					File[] listFiles = file.listFiles(filter);
					// Files from the base directory are placed first, so they are tried before the
					// co-located ones. A file found both ways is parsed twice.
					File[] foundFiles = new File[files.length + listFiles.length];
					System.arraycopy(listFiles, 0, foundFiles, 0, listFiles.length);
					System.arraycopy(files, 0, foundFiles, listFiles.length, files.length);
					files = foundFiles;
				}
			}
		}
		
		// The first CRL that parses and passes matchCrlAndRef is returned; files that fail to open
		// or parse are skipped.
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			try {
				crl = new iaik.x509.X509CRL(new BufferedInputStream(new FileInputStream(file)));
			} catch (FileNotFoundException e) {
				continue;
			} catch (CRLException e) {
				continue;
			} catch (IOException e) {
				continue;
			}
			if (matchCrlAndRef(crlRef, crl, context)) {
				return crl;
			}
		}
		// INCOMPLETE here and null back to checkCrlRef, which then records its own INFO entry and
		// returns null as well.
		result_.addTested(new Object[] {BES.Result.INCOMPLETE, "Could not find a crl for\"", getCRLIdentifier(crlRef.getCRLIdentifier()), "\""});
		return null;
	}

	/**
	 * Checks whether the given {@link X509CRL} matches the given {@link CRLRef}
	 * 
	 * @param crlRef
	 *            the {@link CRLRef} to verify
	 * @param crl
	 *            {@link X509CRL} to check agains
	 * @param context
	 *            the {@link XMLValidateContext}
	 * 
	 * @return <code>true</code>, if CRL matches, <code>false</code>
	 *         otherwise.
	 * 
	 * @throws XMLSignatureException
	 */
	protected boolean matchCrlAndRef(CRLRef crlRef, X509CRL crl, XMLCryptoContext context) throws XMLSignatureException {
		// Fast path: if the issuer DN, thisUpdate and cRLNumber all equal the identifier's values,
		// the CRL matches without hashing.
		boolean matchX500DNs = MatchDistinguishedName.equals(crl.getIssuerDN(), crlRef.getCRLIdentifier().getIssuer());
		if (matchX500DNs) {
			if (crl.getThisUpdate().equals(crlRef.getCRLIdentifier().getIssuerTime())) {
				BigInteger refNumber = crlRef.getCRLIdentifier().getNumber();
				BigInteger crlNumber = getCrlNumber(crl);
				// A ref without a number never takes the fast path, because refNumber must be
				// non-null here.
				if (refNumber != null && refNumber.equals(crlNumber)) {
					return true;
				}
			}
		}
		// Otherwise the digest decides alone. For example, a CRL with a different issuer still
		// matches if its encoding hashes to the ref's digest. Encoding or digest errors count as
		// no match.
		boolean validate;
		try {
			validate = crlRef.validate(context, new OctetStreamData(new ByteArrayInputStream(crl.getEncoded()), context.getBaseURI(), "application/pkix-crl"));
		} catch (CRLException e) {
			return false;
		} catch (XMLSignatureException e) {
			return false;
		}
		if (!validate) {
			return false;
		}
		return true;
	}

	/**
	 * Checks whether the given {@link OCSPResponse} matches the given {@link OCSPRef}
	 * 
	 * @param ocspRef
	 *            the {@link OCSPRef} to verify
	 * @param response
	 *            {@link OCSPResponse} to check agains
	 * @param context
	 *            the {@link XMLValidateContext}
	 * 
	 * @return <code>true</code>, if the OCSP response matches, <code>false</code>
	 *         otherwise.
	 */
	protected boolean matchOCSPAndRef(OCSPRef ocspRef, OCSPResponse response, XMLValidateContext context) {
		ResponseBytes res = response.getResponseBytes();
		// Non-basic responses are rejected with INFO and false, so findOcspBy moves on to the next
		// file.
		if (!res.getResponseType().equals(BasicOCSPResponse.responseType)) {
			result_.addTested(new Object[] {
					BES.Result.INFO,
					"response type must be 'BasicOCSPResponse'\"", response, "\"" });
			return false;
		}
		BasicOCSPResponse part = (BasicOCSPResponse) res.getResponse();
		String byName = ocspRef.getOCSPIdentifier().getResponderId().byName();
		if (byName != null) {
			if (MatchDistinguishedName.equals(part.getResponderID()
					.getName(), byName)) {
				if (part.getProducedAt().equals(
						ocspRef.getOCSPIdentifier().getProducedAt())) {
				}
			}
		}
		byte[] byKey = ocspRef.getOCSPIdentifier().getResponderId().byKey();
		if (byKey != null) {
			if (Arrays.equals(part.getResponderID().getKeyHash(), byKey)) {
				if (part.getProducedAt().equals(ocspRef.getOCSPIdentifier().getProducedAt())) {
				}
			}
		}
		boolean validate;
		try {
			// Unlike checkOCSPRef, the octet data is built without a base URI or media type. The
			// digest result alone decides the return value.
			validate = ocspRef.validate(context, new OctetStreamData(new ByteArrayInputStream(response.getEncoded())));
		} catch (XMLSignatureException e) {
			return false;
		}
		if (!validate) {
			return false;
		}
		return true;
	}

	/**
	 * Message constants recorded alongside FAILED entries; this class records
	 * no_CompleteCertificateRefs and no_CompleteRevocationRefs.
	 */
	public static class CResult extends BES.Result {
		public static final String no_AttrCertificateRefs = "If attribute certificates appear in the signature, then XAdES-C also incorporates the AttributeCertificateRefs and the AttributeRevocationRefs elements";
		public static final String no_CompleteCertificateRefs = "CompleteCertificateRefs element should contain a sequence of references to the full set of CA certificates that have been used to validate the electronic signature ";
		public static final Object no_CompleteRevocationRefs = "the sequence of references to the full set of revocation data that have been used in the validation of the signer and CA certificates is missing";
		public static Object CompleteCertificateRefs_shall_not_contain_EE = " up to (but not including) the signing certificate."; 
	}
}
