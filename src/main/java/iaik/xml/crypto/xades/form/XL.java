/*
 * Extends the X form's validation with lookups in the signature's own unsigned CertificateValues
 * and RevocationValues. Before core validation is handed to the superclass, each encapsulated IAIK
 * certificate is indexed by the Base64 text of its default, SHA-1 and SHA-256 fingerprints.
 * checkCertID falls back to that index when the superclass finds no certificate. CRL and OCSP
 * references are resolved first against the encapsulated values, whose arrays are cached on first
 * use, and then through the superclass. Each miss is recorded in the shared result_ before the
 * superclass search is tried.
 */
package iaik.xml.crypto.xades.form;

import iaik.pki.PKIException;
import iaik.utils.Util;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.xml.crypto.pki.xades.XAdESCertificatePathValidator;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.EncapsulatedCRLValue;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.EncapsulatedX509Certificate;
import iaik.xml.crypto.xades.OCSPRef;
import iaik.xml.crypto.xades.OtherValue;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

/**
 * Implements EX-XL specific functionality of XAdES.
 */
public class XL extends X {

  /**
   * Passes the result to record into and the path validator straight to the superclass; the only
   * state of its own comes from the field initialisers.
   */
  public XL(BES.Result result, XAdESCertificatePathValidator certificatePathValidator) throws PKIException {
    super(result, certificatePathValidator);
  }

  /**
   * Walks qualifying, unsigned and unsigned-signature properties. A null at any step throws
   * NullPointerException, which is caught so the method returns null; for example, a signature
   * with no UnsignedProperties yields null.
   */
  protected final CertificateValues getCertificateValues(XAdESSignature signature) {
    CertificateValues certificateValues = null;

    try {
      certificateValues =
          signature.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties().getCertificateValues();
    } catch (NullPointerException npe) {
    }

    return certificateValues;
  }

  /**
   * Uses the same null-tolerant chain as getCertificateValues, ending at RevocationValues; null
   * means that element or one of its parents is absent.
   */
  protected final RevocationValues getCompleteRevocationValues(XAdESSignature signature) {
    RevocationValues values = null;

    try {
      values =
          signature.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties().getRevocationValues();
    } catch (NullPointerException npe) {
    }

    return values;
  }

  /**
   * Returns null, not an empty array, when RevocationValues or its CRL list is absent, because the
   * NullPointerException from the chain is caught. An empty list gives a zero-length array.
   */
  protected final EncapsulatedCRLValue[] getCrlValues(XAdESSignature signature) {
    EncapsulatedCRLValue[] crlValues = null;

    try {
      final List crlValuesAsList = getCompleteRevocationValues(signature).getCRLValues();
      crlValues = (EncapsulatedCRLValue[]) crlValuesAsList.toArray(new EncapsulatedCRLValue[crlValuesAsList.size()]);
    } catch (NullPointerException npe) {
    }

    return crlValues;
  }

  /**
   * Follows the same shape as getCrlValues, for the OCSP value list.
   */
  protected final EncapsulatedOCSPValue[] getOcspValues(XAdESSignature signature) {
    EncapsulatedOCSPValue[] ocspValues = null;

    try {
      final List ocspValuesAsList = getCompleteRevocationValues(signature).getOCSPValues();
      ocspValues = (EncapsulatedOCSPValue[]) ocspValuesAsList.toArray(new EncapsulatedOCSPValue[ocspValuesAsList.size()]);
    } catch (NullPointerException npe) {
    }

    return ocspValues;
  }

  protected final OtherValue[] getOtherValues(XAdESSignature signature) {
    OtherValue[] otherValues = null;

    try {
      final List otherValuesAsList = getCompleteRevocationValues(signature).getOtherValues();
      otherValues = (OtherValue[]) otherValuesAsList.toArray(new OtherValue[otherValuesAsList.size()]);
    } catch (NullPointerException npe) {
    }

    return otherValues;
  }

  protected X509CRL findCrlValueBy(CRLRef crlRef, XAdESSignature signature,
                                   XMLValidateContext context) throws XMLSignatureException {
    // The array is fetched once per instance. If the signature has no CRL values it stays null and
    // is fetched again on the next call.
    if (crlValueCache == null) {
      crlValueCache = getCrlValues(signature);
    }

    // The null test in the loop condition covers that absent case. The first CRL that
    // matchCrlAndRef accepts wins; if none does, the superclass value lookup decides.
    for (int i = 0; crlValueCache != null && i < crlValueCache.length; i++) {
      X509CRL crl = crlValueCache[i].getCRL();
      if (matchCrlAndRef(crlRef, crl, context)) {
        return crl;
      }
    }

    return super.findCrlValueBy(crlRef, signature, context);
  }

  protected X509CRL findCrlBy(CRLRef crlRef, XAdESSignature signature,
                              XMLValidateContext context) throws XMLSignatureException {
    // Order matters: embedded values, and then the superclass value lookup, come first. Only on
    // null is a FAILED entry noted and the superclass's own CRL search tried.
    X509CRL crl = findCrlValueBy(crlRef, signature, context);
    if (crl != null) {
      return crl;
    }
    result_.addTested(new Object[]{BES.Result.FAILED, crlRef, "\nnot found in Values\n"});
    return super.findCrlBy(crlRef, signature, context);
  }

  protected OCSPResponse findOCSPValueBy(OCSPRef ocspRef, XMLValidateContext context,
                                         XAdESSignature signature) throws XMLSignatureException {
    // Cached like the CRL array; it stays null and is re-fetched while the signature has no OCSP
    // values.
    if (ocspValueCache == null) {
      ocspValueCache = getOcspValues(signature);
    }

    for (int i = 0; ocspValueCache != null && i < ocspValueCache.length; i++) {
      EncapsulatedOCSPValue encapsulatedOcspValue = ocspValueCache[i];
      OCSPResponse ocsp = null;
      try {
        // Each stored value is re-parsed from its raw bytes on every call. An entry that cannot be
        // parsed is skipped, so the search goes on.
        ocsp = new OCSPResponse(new BufferedInputStream(new ByteArrayInputStream(encapsulatedOcspValue.getOCSPResponse())));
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

    return super.findOCSPValueBy(ocspRef, context, signature);
  }

  protected OCSPResponse findOcspBy(OCSPRef ocspRef, XMLValidateContext context,
                                    XAdESSignature signature) throws XMLSignatureException {
    // Mirrors findCrlBy: embedded and superclass values are tried first, and a FAILED entry is
    // recorded only when both give null.
    OCSPResponse ocsp = findOCSPValueBy(ocspRef, context, signature);
    if (ocsp != null) {
      return ocsp;
    }

    result_.addTested(new Object[]{BES.Result.FAILED, ocspRef, "\nnot found in Values\n"});
    return super.findOcspBy(ocspRef, context, signature);
  }

  protected X509Certificate[] getSigningCertificteSupplementalCertificates() {
    return super.getSigningCertificteSupplementalCertificates();
  }

  protected X509CRL[] getSigningCertificteSupplementalCrls() {
    return super.getSigningCertificteSupplementalCrls();
  }

  protected OCSPResponse[] getSigningCertificteSupplementalOcsps() {
    return super.getSigningCertificteSupplementalOcsps();
  }

  /**
   * Returns the shared result_ that the superclass filled in, ignoring whatever super.validate
   * itself returns.
   */
  public BES.Result validate(XAdESSignature signature, XMLValidateContext context) throws XMLSignatureException, URIReferenceException, TransformException {
    super.validate(signature, context);
    return result_;
  }

  protected void afterCoreValidation(XAdESSignature signature, XMLValidateContext context) throws
                                                                                           XMLSignatureException {
    // A missing CertificateValues is recorded as FAILED but does not stop validation. The loop
    // then runs over an empty list, and the superclass step still runs.
    CertificateValues certificateValues = getCertificateValues(signature);
    if (certificateValues == null) {
      result_.addTested(new Object[]{BES.Result.FAILED, "No CertificateValues"});
    }
    for (Iterator iterator = certificateValues == null ? Collections.EMPTY_LIST.iterator()
        : certificateValues.getCertificates().iterator(); iterator.hasNext();) {
      Object o = iterator.next();

      // Entries that are not EncapsulatedX509Certificate are passed over with nothing recorded.
      if (o instanceof EncapsulatedX509Certificate) {
        EncapsulatedX509Certificate encapsulatedX509Certificate = (EncapsulatedX509Certificate) o;

        X509Certificate javaCert = encapsulatedX509Certificate.getX509Certificate();

        // Fingerprints are read only from the IAIK certificate class. Any other implementation is
        // noted as INCOMPLETE and is not indexed.
        if (javaCert instanceof iaik.x509.X509Certificate) {
          iaik.x509.X509Certificate iaikCert = (iaik.x509.X509Certificate) javaCert;
          final byte[] defaultFingerPrint = iaikCert.getFingerprint();
          String defaultBase64 = new String(Util.Base64Encode(defaultFingerPrint));

          // Keys are Base64 strings so that checkCertID can compare them with the Base64 of a
          // CertID digest. A later certificate with the same key replaces an earlier one.
          certificatesByDigest.put(defaultBase64, javaCert);

          // If a digest algorithm is unavailable, only its key is left out; the keys already added
          // stay usable.
          try {
            final byte[] sha1FingerPrint = iaikCert.getFingerprint("SHA-1");
            String sha1Base64 = new String(Util.Base64Encode(sha1FingerPrint));

            certificatesByDigest.put(sha1Base64, javaCert);
          } catch (NoSuchAlgorithmException e) {
          }

          try {
            final byte[] sha256FingerPrint = iaikCert.getFingerprint("SHA-256");
            String sha256Base64 = new String(Util.Base64Encode(sha256FingerPrint));

            certificatesByDigest.put(sha256Base64, javaCert);
          } catch (NoSuchAlgorithmException e) {
          }
        } else {
          result_.addTested(new Object[]{BES.Result.INCOMPLETE, o, " not supported type"});
        }
      }
    }

    super.afterCoreValidation(signature, context);
  }

  protected X509Certificate checkCertID(CertID certID, XMLValidateContext context) throws XMLSignatureException {
    // The superclass lookup is tried first; the certificate values index is only a fallback.
    X509Certificate cert = super.checkCertID(certID, context);
    if (cert != null) {
      return cert;
    }

    byte[] digestVal = certID.getCertDigest().getDigestValue();
    // The lookup uses the digest bytes alone, so it matches whichever of the three fingerprint
    // algorithms produced the same bytes. The hit is then checked against the full CertID by
    // validateCertAgainstCertID.
    String base64 = new String(Util.Base64Encode(digestVal));

    X509Certificate certificate = (X509Certificate) certificatesByDigest.get(base64);
    if (certificate == null) {
      // A miss is logged as INFO, not FAILED, and null is returned.
      result_.addTested(new Object[]{BES.Result.INFO, certID, " also not found in certificate values "});
      return null;
    }

    return validateCertAgainstCertID(certificate, certID, context);
  }

  /**
   * Holds the value arrays from the first lookup; null means they have not been fetched yet or are
   * absent.
   */
  private EncapsulatedCRLValue[] crlValueCache;
  private EncapsulatedOCSPValue[] ocspValueCache;
  /**
   * Maps fingerprint Base64 to certificate. afterCoreValidation fills it and checkCertID reads it,
   * and it keeps its entries across validate calls on this instance.
   */
  HashMap certificatesByDigest = new HashMap();
}
