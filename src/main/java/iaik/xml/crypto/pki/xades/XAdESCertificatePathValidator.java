/*
 * Builds a PKIX certification path for a signer certificate with the platform CertPathBuilder,
 * using only the trust anchors held since construction and the caller's certificates. The
 * builder's own revocation checking is disabled; checkRevocation then tests each non-anchor
 * certificate of the built path against the supplied CRLs and OCSP responses. Key usage of the end
 * certificate is judged separately, so a result can have a valid path but invalid key usage, or
 * the reverse.
 */
package iaik.xml.crypto.pki.xades;

import iaik.x509.ocsp.OCSPResponse;
import iaik.xml.crypto.pki.CertificatePathValidationResult;
import iaik.xml.crypto.utils.MatchDistinguishedName;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.IssuerSerial;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Validates the certificate path of a signer certificate at a given time against the trust
 * anchors given at construction (PKIX). Supplemental certificates serve as intermediates;
 * supplied CRLs and OCSP responses as revocation data: a certificate of the path that is revoked
 * in one of them at or before the validation time makes the path invalid. Nothing is fetched
 * from elsewhere, so useSupplementalDataOnly, the other validation data and fetchCRLsIfNeeded
 * have no effect.
 */
public class XAdESCertificatePathValidator {

  /**
   * TrustAnchors are built once from the constructor arguments and shared by every validation.
   */
  private final Set trustAnchors_ = new HashSet();

  /**
   * @param trustedCertificates the trusted (root) certificates
   */
  public XAdESCertificatePathValidator(X509Certificate... trustedCertificates) {
    for (int i = 0; i < trustedCertificates.length; i++) {
      // The null argument means the anchor carries no name constraints.
      trustAnchors_.add(new TrustAnchor(trustedCertificates[i], null));
    }
  }

  /**
   * Validates the certificate that the CertID identifies by issuer and serial number; it is looked
   * up among the supplemental certificates.
   */
  public CertificatePathValidationResult validateCertificate(Date date, CertID certID, X509Certificate[] supplementalCerts, X509CRL[] crls, OCSPResponse[] ocspResponses,
      Object[] others, boolean useSupplementalDataOnly, boolean[] fetchCRLsIfNeeded) throws GeneralSecurityException, IOException {
    IssuerSerial is = certID.getIssuerSerial();
    // The first supplemental certificate whose serial number and issuer name both match wins; with
    // null or no supplemental certificates the exception below is thrown.
    for (int i = 0; supplementalCerts != null && i < supplementalCerts.length; i++) {
      X509Certificate c = supplementalCerts[i];
      if (c.getSerialNumber().equals(is.getSerialNumber()) && MatchDistinguishedName.equals(c.getIssuerX500Principal(), is.getIssuerName())) {
        return validateCertificate(date, c, supplementalCerts, crls, ocspResponses, others, useSupplementalDataOnly, fetchCRLsIfNeeded);
      }
    }
    throw new CertificateException("No certificate with issuer " + is.getIssuerName() + " and serial number " + is.getSerialNumber() + " given");
  }

  /**
   * Validates the path of the certificate at the given time (null: now).
   */
  public CertificatePathValidationResult validateCertificate(Date date, X509Certificate certificate, X509Certificate[] supplementalCerts, X509CRL[] crls,
      OCSPResponse[] ocspResponses, Object[] others, boolean useSupplementalDataOnly, boolean[] fetchCRLsIfNeeded) throws GeneralSecurityException, IOException {
    if (date == null) {
      date = new Date();
    }
    // Re-parses through the default X.509 CertificateFactory, so the builder and the CertStore
    // always receive the platform's own certificate objects.
    X509Certificate end = toJdk(certificate);
    List certs = new ArrayList();
    // The end certificate is also put into the store, alongside the possible intermediates.
    certs.add(end);
    for (int i = 0; supplementalCerts != null && i < supplementalCerts.length; i++) {
      certs.add(toJdk(supplementalCerts[i]));
    }
    List chain = new ArrayList();
    // If building fails, the result still carries the end certificate alone as its chain.
    chain.add(end);
    String reason;
    X509CertSelector selector = new X509CertSelector();
    // Restricts the target to exactly this certificate, so the builder cannot pick another one
    // from the store.
    selector.setCertificate(end);
    PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors_, selector);
    params.setDate(date);
    // The builder does not check revocation; only checkRevocation below decides it, from the
    // supplied data.
    params.setRevocationEnabled(false);
    params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
    try {
      PKIXCertPathBuilderResult r = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
      chain = new ArrayList(r.getCertPath().getCertificates());
      // The built CertPath excludes the trust anchor, so it is appended, giving end certificate
      // first and anchor last.
      chain.add(r.getTrustAnchor().getTrustedCert());
      reason = checkRevocation(chain, date, crls, ocspResponses);
    }
    catch (CertPathBuilderException e) {
      // A failed build becomes the reason and marks the certificate invalid; other security
      // exceptions propagate to the caller.
      reason = e.getMessage();
    }
    boolean[] ku = end.getKeyUsage();
    // A missing key usage extension counts as valid; otherwise bit 0 (digitalSignature) or bit 1
    // (nonRepudiation) must be set, so for example [false, true] is valid and [false, false, true]
    // is not.
    boolean keyUsageValid = ku == null || ku[0] || (ku.length > 1 && ku[1]);
    return new CertificatePathValidationResult(chain, reason == null, keyUsageValid, reason);
  }

  /**
   * Returns why a certificate of the chain (trust anchor excepted) counts as revoked at the date,
   * or null.
   */
  private static String checkRevocation(List chain, Date date, X509CRL[] crls, OCSPResponse[] ocspResponses) throws GeneralSecurityException, IOException {
    // Stops one before the end, so the anchor is never checked; for a chain of end, intermediate
    // and root, the end is checked with the intermediate as issuer and the intermediate with the
    // root.
    for (int i = 0; i < chain.size() - 1; i++) {
      X509Certificate cert = (X509Certificate) chain.get(i);
      X509Certificate issuer = (X509Certificate) chain.get(i + 1);
      for (int j = 0; crls != null && j < crls.length; j++) {
        // Each CRL is re-parsed through the default factory for every certificate of the chain.
        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crls[j].getEncoded()));
        // Only CRLs issued by the certificate's issuer name are considered.
        if (!crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal())) {
          continue;
        }
        try {
          crl.verify(issuer.getPublicKey());
        }
        catch (GeneralSecurityException e) {
          // A CRL whose signature does not verify with the issuer's key is ignored rather than
          // treated as an error.
          continue;
        }
        X509CRLEntry entry = crl.getRevokedCertificate(cert.getSerialNumber());
        // A revocation at exactly the validation time counts, because only a strictly later date
        // is excluded.
        if (entry != null && !entry.getRevocationDate().after(date)) {
          return cert.getSubjectX500Principal() + " revoked at " + entry.getRevocationDate() + " (CRL)";
        }
      }
      for (int j = 0; ocspResponses != null && j < ocspResponses.length; j++) {
        try {
          Object o = new OCSPResp(ocspResponses[j].getEncoded()).getResponseObject();
          // A response that is not a basic OCSP response contributes no single responses.
          SingleResp[] responses = o instanceof BasicOCSPResp ? ((BasicOCSPResp) o).getResponses() : new SingleResp[0];
          for (int k = 0; k < responses.length; k++) {
            SingleResp s = responses[k];
            // A single response applies only if it reports revoked, has the same serial number and
            // matches the issuer certificate by its hashes; as with CRLs, a revocation at the
            // validation time counts.
            if (s.getCertStatus() instanceof RevokedStatus && s.getCertID().getSerialNumber().equals(cert.getSerialNumber())
                && s.getCertID().matchesIssuer(new JcaX509CertificateHolder(issuer), new JcaDigestCalculatorProviderBuilder().build())
                && !((RevokedStatus) s.getCertStatus()).getRevocationTime().after(date)) {
              return cert.getSubjectX500Principal() + " revoked at " + ((RevokedStatus) s.getCertStatus()).getRevocationTime() + " (OCSP)";
            }
          }
        }
        catch (OCSPException e) {
          // OCSP parsing and digest setup failures are rethrown as CertificateException, which
          // aborts the whole validation.
          throw new CertificateException(e);
        }
        catch (org.bouncycastle.operator.OperatorCreationException e) {
          throw new CertificateException(e);
        }
      }
    }
    // Reaching here means no supplied CRL or OCSP response revokes any non-anchor certificate of
    // the chain.
    return null;
  }

  private static X509Certificate toJdk(X509Certificate cert) throws CertificateException {
    // Parses the certificate's encoding again, so the returned object comes from the platform's
    // default X.509 provider.
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
  }
}
