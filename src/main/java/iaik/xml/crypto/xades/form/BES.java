/*
 * Validates a XAdES-BES signature by running a fixed series of checks and logging each outcome as
 * a tagged Object[] in a Result. Result.verifedSucessfully folds that log into TRUE, FALSE or
 * null, and the report methods render it as a DOM document. validate sets the signing time, runs
 * XMLDSig core validation (which also fills lookup maps from the ds:KeyInfo certificates and
 * CRLs), checks that SignedInfo covers SignedProperties, and finds the signing certificate through
 * SigningCertificate CertIDs or through ds:KeyInfo. It then path-validates that certificate at
 * signing time and at an upper boundary, and goes on to data object formats, commitment types,
 * signer roles, data-object time stamps and counter-signatures. The steps share instance fields
 * such as signingTime_, keyUsedForVerification_ and signingCertificteUsedForVerification_, so
 * later checks rely on earlier ones having run; several protected methods are hooks that
 * subclasses override.
 */
package iaik.xml.crypto.xades.form;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.ocsp.OCSPResponse;
import iaik.xml.crypto.alg.transform.C14NTransformService;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.ReferenceImpl;
import iaik.xml.crypto.dsig.TransformImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.pki.CertificatePathValidationResult;
import iaik.xml.crypto.pki.xades.XAdESCertificatePathValidator;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.utils.MatchDistinguishedName;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.utils.X509KeySelectorResult;
import iaik.xml.crypto.xades.AllDataObjectsTimeStamp;
import iaik.xml.crypto.xades.CRLIdentifier;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CertifiedRole;
import iaik.xml.crypto.xades.ClaimedRole;
import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp;
import iaik.xml.crypto.xades.IssuerSerial;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.impl.dom.properties.SignedPropertiesImpl;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;
import iaik.xml.filter.impl.dsig.Traverser;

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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Several instance fields, such as the lookup maps, signingCertificteUsedForVerification_ and the
 * time-stamp maps, are filled during validate and not cleared in this class, so a second validate
 * on the same instance starts with the values left by the first.
 */
public class BES extends Form {
  /**
   * Inner (non-static) so that select can add entries to the enclosing BES's result_; coreValidate
   * runs it over ds:KeyInfo separately from the context's own key selector.
   */
  public class BESKeySelectorImpl extends KeySelectorImpl {
    /**
     * Returns the first X509 result; each non-X509 result before it adds an INFO entry, and if
     * there is no X509 result at all, an X509 result without key, certificates and CRLs is
     * returned.
     */
    protected KeySelectorResult select(KeySelectorImpl.KeyInfoHints hints, KeySelectorResult[] toSelect) {
      for (int i = 0; i < toSelect.length; i++) {
        if (toSelect[i] instanceof KeySelectorImpl.X509KeySelectorResultImpl) {
          return toSelect[i];
        }
        else {
          // An INFO entry changes none of the verified, failed or incomplete counts, so passing
          // over a non-X509 child only leaves a note in the report.
          result_.addExternalIncompleteReason(new Object[] { Result.INFO,
              "Other KeyInfo children different than X509Certificate found. \n",
              "Trying to select the first X509Certificate ..." });
        }
      }
      // The shared static NO_X509_DATA is returned, so callers get empty certificate and CRL lists
      // instead of null.
      return NO_X509_DATA;
    }
  }

  /**
   * Ordered log of check outcomes. Each entry is an Object[] whose element 0 is one of the
   * sentinels VERIFIED, FAILED, INCOMPLETE or INFO, and whose further elements are message parts
   * (strings, dates, nodes, certificates, streams, exceptions) that the report methods render one
   * after another.
   */
  public static class Result {
    public static final String dsig_core_validation = "XMLDSig core validation successful, other XAdES and PKI checks follow";
    public static final String dsig_core_validation_failed = "XMLDSig core validation failed";

    public static final String dsSignedInfo_does_not_cover_xadesSignedProperties = "ds:SignedInfo does not cover xadesSignedProperties\n"
        + "In a XAdES-BES the signature value SHALL be computed in the usual way of XMLDSIG over the data object(s) to be signed and on the whole set of signed properties when present (SignedProperties element).";
    public static String dsSignedInfo_does_cover_xadesSignedProperties = "The XAdES-BES signature covers the whole set of signed properties (SignedProperties element).";

    public static final String neither_SigingCert_nor_secured_KeyInfo = "A XAdES-BES signature MUST, in consequence, contain at least one of the following elements: SigningCertificate, ds:KeyInfo/ds:X509Data/ds:X509Certificate containing the signing certificate";
    public static final String no_SigningCertificate = "If SigningCertificate element is not present in the signature, then the following restriction applies: ";
    public static final String no_dsKeyInfo_dsX509Data_dsX509Certificate = "the ds:KeyInfo element MUST include a ds:X509Data containing the signing certificate;";
    public static final String dsSignedInfo_does_not_cover_dsKeyInfo = "the ds:SignedInfo element MUST contain a ds:Reference element referencing ds:KeyInfo, so that the latter is included in the signature value computation. In this way, the signing certificate is secured by the signature.;";
    public static final String dsSignedInfo_does_cover_dsKeyInfo = "the ds:SignedInfo element contains a ds:Reference element referencing ds:KeyInfo, so that the latter is included in the signature value computation. In this way, the signing certificate is secured by the signature.";
    public static final String signingCertificate_not_valid = "SigningCertificate not valid";
    public static final String signing_cert_does_not_secure_key = "none of the SigningCertificate's entries secures the actual key used for verification.\n";
    public static final String DataObjectFormat_dsReference_does_not_refer_to_dsObject = "DataObjectFormat should refer to a ds:Reference that in turn refers to a ds:Object, the verifier should check that attributes MimeType and Encoding are equal in both elements.";
    public static final Object DataObjectFormat_dsReference_does_not_refer_to_anything = "DataObjectFormat referring to a ds:Reference that in turn refers nothing.";

    /**
     * Tags are matched by identity (==) in verifedSucessfully and getFailReasonsDocument, so an
     * entry counts only if it holds one of these four instances; toString supplies the element
     * names used in the reports.
     */
    public static Object VERIFIED = new Object() {
      public String toString() {
        return "Verified";
      }
    };
    public static Object FAILED = new Object() {
      public String toString() {
        return "Failed";
      }
    };
    public static Object INCOMPLETE = new Object() {
      public String toString() {
        return "Incomplete";
      }
    };
    public static Object INFO = new Object() {
      public String toString() {
        return "Info";
      }
    };

    /**
     * Entries in insertion order; the same message may appear more than once, and entries are only
     * appended, never removed.
     */
    private ArrayList tested = new ArrayList();

    /**
     * Folds all entries into one verdict: TRUE needs at least one VERIFIED and no FAILED or
     * INCOMPLETE; any FAILED gives FALSE, even when INCOMPLETE entries exist; otherwise any
     * INCOMPLETE gives null.
     */
    public Boolean verifedSucessfully() throws XMLSignatureException {
      try {
        int verifiedCount = 0;
        int failedCount = 0;
        int incompleteCount = 0;
        int infoCount = 0;
        for (int j = 0; j < tested.size(); j++) {
          Object o = ((Object[]) tested.get(j))[0];
          if (o == VERIFIED) {
            verifiedCount++;
          }
          else if (o == FAILED) {
            failedCount++;
          }
          else if (o == INCOMPLETE) {
            incompleteCount++;
          }
          else if (o == INFO) {
            infoCount++;
          }
          else {
            throw new XMLSignatureException("Internal Error in BES tests.");
          }
        }
        // Example: VERIFIED, INFO, INCOMPLETE counts as 1 verified, 0 failed and 1 incomplete, so
        // this test fails, the FAILED test fails, and the result is null.
        if (verifiedCount > 0 && failedCount == 0 && incompleteCount == 0) {
          return Boolean.TRUE;
        }
        else if (failedCount > 0) {
          return Boolean.FALSE;
        }
        else if (incompleteCount > 0) {
          return null;
        }
        else {
          // This exception, like the one for an unknown tag, is caught by the method's own catch
          // below, so an empty log or a log of only INFO entries ends as FALSE instead of
          // propagating.
          throw new XMLSignatureException("A Result cannot be determined as not test have been performed");
        }
      }
      catch (Exception e) {
        return Boolean.FALSE;
      }
    }

    /**
     * Returns the FAILED and INCOMPLETE entries in log order; the returned elements are the stored
     * arrays themselves, so changing one changes the log.
     */
    public Object[] getFailReasons() {
      List failed = new ArrayList();
      for (int i = 0; i < tested.size(); i++) {
        Object[] a = (Object[]) tested.get(i);
        if ((a[0] == FAILED) || (a[0] == INCOMPLETE)) {
          failed.add(a);
        }
      }
      return failed.toArray(new Object[failed.size()]);
    }

    /**
     * Renders every entry: the root element is named after the overall verdict, each entry becomes
     * a child named after its tag, and its message parts follow one another, separated by newline
     * text.
     */
    public Document getTestedReport() throws XMLSignatureException {
      Document doc;
      try {
        doc = DOMUtils.newDocument(null, null, null);
      }
      catch (ParserConfigurationException e) {
        throw new XMLSignatureException(e);
      }
      Boolean validation = verifedSucessfully();
      Element rootElement;
      if (Boolean.TRUE.equals(validation)) {
        rootElement = (Element) doc.appendChild(doc.createElementNS("", VERIFIED.toString()));
      }
      else if (Boolean.FALSE.equals(validation)) {
        rootElement = (Element) doc.appendChild(doc.createElementNS("", FAILED.toString()));
      }
      else { // validation == null
        rootElement = (Element) doc.appendChild(doc.createElementNS("", INCOMPLETE.toString()));
      }
      // Root-level declarations: the default namespace is empty, and the ds, xades and xades141
      // prefixes are bound here for imported nodes that use them.
      rootElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "");
      rootElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
      rootElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");
      rootElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades141", "http://uri.etsi.org/01903/v1.4.1#");

      for (int i = 0; i < tested.size(); i++) {
        Object[] a = (Object[]) tested.get(i);
        appendText(rootElement, "\n");
        Element c = (Element) rootElement.appendChild(doc.createElementNS(null, a[0].toString()));
        for (int j = 1; j < a.length; j++) {
          appendText(c, "\n");
          appendValue(c, a[j]);
        }
        appendText(c, "\n");
      }

      return doc;
    }

    /**
     * Like getTestedReport, but keeps only FAILED and INCOMPLETE entries, adds no newline
     * separators and declares no namespaces; the root names equal the sentinels' toString texts.
     */
    public Document getFailReasonsDocument() throws XMLSignatureException {
      Document doc;
      try {
        doc = DOMUtils.newDocument(null, null, null);
      }
      catch (ParserConfigurationException e) {
        throw new XMLSignatureException(e);
      }
      Boolean validation = verifedSucessfully();
      Element rootElement;
      if (Boolean.TRUE.equals(validation)) {
        rootElement = (Element) doc.appendChild(doc.createElementNS(null, "Verified"));
      }
      else if (Boolean.FALSE.equals(validation)) {
        rootElement = (Element) doc.appendChild(doc.createElementNS(null, "Failed"));
      }
      else { // validation == null
        rootElement = (Element) doc.appendChild(doc.createElementNS(null, "Incomplete"));
      }

      for (int i = 0; i < tested.size(); i++) {
        Object[] a = (Object[]) tested.get(i);
        Element c;
        if (a[0] == FAILED) {
          c = (Element) rootElement.appendChild(doc.createElementNS(null, "Failed"));
        }
        else if (a[0] == INCOMPLETE) {
          c = (Element) rootElement.appendChild(doc.createElementNS(null, "Incomplete"));
        }
        else {
          continue;
        }

        for (int j = 1; j < a.length; j++) {
          appendValue(c, a[j]);
        }
      }

      return doc;
    }

    /**
     * Renders one message part according to its runtime type; anything not matched, including
     * null, is appended through string concatenation, so null shows as the text null.
     */
    private void appendValue(Element c, Object o) throws XMLSignatureException {
      if (o instanceof Node) {
        // importNode with deep set to true copies the whole subtree into the report document and
        // leaves the source node in its own document.
        c.appendChild(c.getOwnerDocument().importNode((Node) o, true));
      }
      else if (o instanceof DOMStructure) {
        c.appendChild(c.getOwnerDocument().importNode(((DOMStructure) o).getNode(), true));
      }
      else if (o instanceof InputStream) {
        // The stream is read to its end in 1024-byte chunks, each decoded with the platform
        // default charset, and is not closed here; rendering the same entry again gets only what
        // is left in the stream.
        InputStream in = (InputStream) o;
        byte[] bytes = new byte[1024];
        int n;
        try {
          while ((n = in.read(bytes)) != -1) {
            appendText(c, new String(bytes, 0, n));
          }
        }
        catch (IOException e) {
          throw new XMLSignatureException("Error reporting digest input of invalid signature", e);
        }
      }
      else if (o instanceof X509Certificate) {
        // A certificate becomes a Certificate element holding its trimmed toString text.
        Element cert = (Element) c.appendChild(c.getOwnerDocument().createElementNS("", "Certificate"));
        appendText(cert, o.toString().trim());
      }
      else if (o instanceof TimeStampToken) {
        Document doc = null;
        try {
          // Renames parts of the token's toString so the text parses as XML. A parse failure fails
          // the report.
          String t = o.toString().replace("Message Imprint", "MessageImprint").replace("(low-order 64 bits)",
              "details=\"low-order, 64 bits\"");
          doc = DOMUtils.parse(new ByteArrayInputStream(t.getBytes("UTF-8")));
        }
        catch (Exception e) {
          throw new XMLSignatureException("Error reporting time stamp token", e);
        }

        // The parsed root is an Element, so the recursive call takes the Node branch and imports
        // it.
        appendValue(c, doc.getDocumentElement());
      }
      else if (o instanceof Throwable) {
        // Only the simple class name and the message are shown; the cause and stack trace are left
        // out.
        appendText(c, o.getClass().getSimpleName() + ": " + ((Throwable) o).getMessage());
      }
      else {
        appendText(c, "" + o);
      }
    }

    /**
     * Merges into a trailing text node when there is one, so consecutive text parts form a single
     * text node instead of many siblings.
     */
    private void appendText(Element c, String text) {
      if (c.getLastChild() != null && c.getLastChild().getNodeType() == Node.TEXT_NODE) {
        ((CharacterData) c.getLastChild()).appendData(text);
      }
      else {
        c.appendChild(c.getOwnerDocument().createTextNode(text));
      }
    }

    /**
     * Returns a new array holding the entry arrays; entries added afterwards do not appear in it.
     */
    public Object[] getTested() {
      List t = new ArrayList();
      for (int i = 0; i < tested.size(); i++) {
        Object[] a = (Object[]) tested.get(i);
        t.add(a);
      }
      return t.toArray(new Object[t.size()]);
    }

    /**
     * Appends an entry with any tag; unlike addExternalIncompleteReason it accepts VERIFIED and
     * FAILED.
     */
    protected void addTested(Object[] messages) {
      tested.add(messages);
      if (messages[0] == FAILED) {
        String m = FAILED.toString();
        for (int i = 1; i < messages.length; i++) {
          m += "\n" + messages[i];
        }
      }
    }

    /**
     * Public entry point limited to INCOMPLETE and INFO, so no VERIFIED or FAILED entry can be
     * added through it; any other first element raises a RuntimeException and nothing is added.
     */
    public void addExternalIncompleteReason(Object[] messages) {
      if (messages[0] != INCOMPLETE && messages[0] != INFO) {
        throw new RuntimeException("First Object has to be " + INCOMPLETE.getClass());
      }
      tested.add(messages);
    }

    /**
     * Appends all of r's entries, in r's order, after this log's existing entries.
     */
    protected void addResult(Result r) {
      tested.addAll(r.tested);
    }

  }

  /**
   * A TreeMap from Date to an array of time stamps, so iteration and lastKeyTS follow time order
   * and stamps with equal times share one key without replacing each other. Plain put and get
   * throw, which forces all access through the typed methods below.
   */
  protected static class SortedDateToXAdESTimeStampMapWithOverflow extends TreeMap {
    private static final long serialVersionUID = -8891210913701231681L;

    public Object put(Object key, Object value) {
      throw new UnsupportedOperationException("use #putTS(Date key, Object value) instead");
    }

    public Object get(Object key) {
      throw new UnsupportedOperationException("use getTS(Date key) instead");
    }

    /**
     * Keys the stamp by its token's time.
     */
    public XAdESTimeStamp[] putTS(XAdESTimeStamp key) {
      return putTS(key.getTimeStampToken().getTime(), key);
    }

    /**
     * Appends value to the array stored under key, or stores a one-element array for a new key,
     * and returns the previous array or null. Example: with [a] stored at time t, putTS(t, b)
     * stores [a, b] and returns [a]. super is used because this class's own put and get throw.
     */
    public XAdESTimeStamp[] putTS(Date key, XAdESTimeStamp value) {
      XAdESTimeStamp[] stamps = (XAdESTimeStamp[]) super.get(key);
      if (stamps != null) {
        XAdESTimeStamp[] newstamps = new XAdESTimeStamp[stamps.length + 1];
        System.arraycopy(stamps, 0, newstamps, 0, stamps.length);
        newstamps[stamps.length] = value;
        return (XAdESTimeStamp[]) super.put(key, newstamps);
      }
      else {
        return (XAdESTimeStamp[]) super.put(key, new XAdESTimeStamp[] { value });
      }
    }

    public XAdESTimeStamp[] getTS(Date key) {
      return (XAdESTimeStamp[]) super.get(key);
    }

    /**
     * Latest stored time; like TreeMap.lastKey it throws NoSuchElementException on an empty map,
     * so callers test isEmpty first.
     */
    public Date lastKeyTS() {
      return (Date) super.lastKey();
    }

  }

  /**
   * The log that every check writes to; it is the object passed to the constructor, so the
   * caller's reference sees all entries.
   */
  protected final Result result_;

  /**
   * Set by checkSigningTime at the start of validate, from the SigningTime property or
   * assumeSigningTime; the time-stamp and certified-role checks and the signing-time PKI
   * validation read it, so they must run after it.
   */
  protected Date signingTime_;
  /**
   * Fixed at construction, so every comparison with the current time in a run uses the same
   * instant. An override of getNow runs while this field is initialized, before a subclass's own
   * fields have been set.
   */
  protected Date verificationTransactionTime_ = getNow();

  /**
   * The key selector result of XMLDSig core validation, set in coreValidate.
   */
  private KeySelectorResult keySelectorResult_;
  /**
   * The X509 result of a ds:KeyInfo without X509 data: no key, certificates or CRLs.
   */
  private static final X509KeySelectorResult NO_X509_DATA =
      new KeySelectorImpl.X509KeySelectorResultImpl(null, new ArrayList(), new ArrayList());
  /**
   * The X509 data of ds:KeyInfo; empty until coreValidate reads it, and left so when core validation
   * throws.
   */
  protected X509KeySelectorResult dsKeyInfokeySelectorResult_ = NO_X509_DATA;
  /**
   * KeyInfo certificates keyed by serial number, a backslash and the issuer's RFC 2253 string; a
   * later certificate with the same key replaces an earlier one. Read by
   * getKeyInfoKeySelectorResultCertificateBy.
   */
  protected SortedMap issuerSerialToKeyInfoCertificates_ = new TreeMap();
  /**
   * KeyInfo CRLs keyed by the string from getCRLIdentifier(X509CRL); a CRLRef finds one through
   * the CRLIdentifier form of that string.
   */
  protected SortedMap crlIdToCrls_ = new TreeMap();
  /**
   * The key that XMLDSig core validation actually verified with; candidate signing certificates
   * must carry this public key.
   */
  protected Key keyUsedForVerification_;
  /**
   * The one certificate whose public key equals keyUsedForVerification_; the first match is kept,
   * and later matches only add FAILED entries. Typed Object because the PKI validation also
   * accepts a CertID as the path start.
   */
  protected Object signingCertificteUsedForVerification_;
  /**
   * Issuer certificates loaded from files by loadIssuerCertificates; they lead the supplemental
   * certificates for path validation.
   */
  protected List signingCertifictesUsedForVerification_ = new ArrayList();
  /**
   * PKI results keyed by request time; two validations at the same instant keep only the later
   * result.
   */
  protected Map checkingTimeToPkiResult_ = new HashMap();

  /**
   * Data-object time stamps keyed by token time, filled by the time-stamp checks and read by
   * getLatestDataObjectTime.
   */
  protected SortedDateToXAdESTimeStampMapWithOverflow allDataObjectsTime_ = new SortedDateToXAdESTimeStampMapWithOverflow();
  protected SortedDateToXAdESTimeStampMapWithOverflow individualDataObjectsTime_ = new SortedDateToXAdESTimeStampMapWithOverflow();

  /**************************************************************************/

  protected void coreValidate(XAdESSignature signature, XMLValidateContext validateContext) throws XMLSignatureException {
    // Runs XMLDSig core validation, then reads ds:KeyInfo again with BESKeySelectorImpl to fill
    // the certificate and CRL lookup maps. Any XMLSignatureException inside, including a wrapped
    // KeySelectorException or a failing issuerSerialKey, ends in one INCOMPLETE entry instead of
    // propagating; no VERIFIED or FAILED core entry is then recorded, because those are added
    // last.
    boolean result;
    try {
      result = signature.validate(validateContext);
      // Both values come from the selector that validate used, which may differ from what
      // ds:KeyInfo yields below; validate later compares the two keys.
      keyUsedForVerification_ = signature.getKeySelectorResult().getKey();
      keySelectorResult_ = signature.getKeySelectorResult();
      if (keySelectorResult_ instanceof X509KeySelectorResult) {
        ((X509KeySelectorResult) keySelectorResult_).getCertificates();
      }
      try {
        // If BESKeySelectorImpl finds no X509 data, the result has no certificates and CRLs.
        dsKeyInfokeySelectorResult_ = (X509KeySelectorResult) new BESKeySelectorImpl().select(signature.getKeyInfo(),
            KeySelector.Purpose.VERIFY, signature.getSignedInfo().getSignatureMethod(), validateContext);
        // These maps let CertID and CRLRef entries be resolved against ds:KeyInfo content without
        // dereferencing anything; if an exception interrupts these loops, the maps stay partly
        // filled.
        for (Iterator iterator = dsKeyInfokeySelectorResult_.getCertificates().iterator(); iterator.hasNext();) {
          X509Certificate elem = (X509Certificate) iterator.next();
          issuerSerialToKeyInfoCertificates_.put(issuerSerialKey(elem), elem);
        }
        for (Iterator iterator = dsKeyInfokeySelectorResult_.getCRLs().iterator(); iterator.hasNext();) {
          final X509CRL elem = (X509CRL) iterator.next();
          crlIdToCrls_.put(getCRLIdentifier(elem), elem);
        }
      }
      catch (KeySelectorException e) {
        throw new XMLSignatureException(e);
      }
      //FIXME do we want to check other KeyInfo Elements (like KeyValue) is present? - no?
      if (result) {
        result_.addTested(new Object[] { Result.VERIFIED, Result.dsig_core_validation });
      }
      else {
        result_.addTested(new Object[] { Result.FAILED, Result.dsig_core_validation_failed });
      }
    }
    catch (XMLSignatureException e) {
      result_.addTested(new Object[] { Result.INCOMPLETE, Result.dsig_core_validation_failed, " cannot proceed checking ", e });
    }
  }

  /**
   * The issuer DN must be an IAIK Name; another Principal type raises ClassCastException, which is
   * not caught here. Example: serial 12 with issuer string CN=CA gives 12\CN=CA.
   */
  private String issuerSerialKey(X509Certificate cert) throws XMLSignatureException {
    try {
      return new StringBuffer().append(cert.getSerialNumber().toString()).append("\\").append(((Name)cert.getIssuerDN()).getRFC2253String()).toString();
    }
    catch (RFC2253NameParserException e) {
      throw new XMLSignatureException("Could not generate a comparison Key", e);
    }
  }

  /**
   * The issuer name is used as the CertID states it, not parsed or normalized, so a lookup finds a
   * certificate only when that text equals the certificate's RFC 2253 string exactly, spacing
   * included.
   */
  private String issuerSerialKey(IssuerSerial issuerSerial) {
    return new StringBuffer().append(issuerSerial.getSerialNumber().toString()).append("\\").append(issuerSerial.getIssuerName()).toString();
  }

  /**
   * Null when no KeyInfo certificate has that issuer and serial.
   */
  protected X509Certificate getKeyInfoKeySelectorResultCertificateBy(CertID id) {
    return (X509Certificate) issuerSerialToKeyInfoCertificates_.get(issuerSerialKey(id.getIssuerSerial()));
  }

  /**
   * Null when the CRL has no CRLNumber extension. The CRL must be an IAIK X509CRL, otherwise the
   * cast throws ClassCastException.
   */
  protected static BigInteger getCrlNumber(X509CRL crl) throws XMLSignatureException {
    BigInteger crlNumber = null;
    try {
      CRLNumber crlNumberExt = (CRLNumber) ((iaik.x509.X509CRL) crl).getExtension(CRLNumber.oid);
      if (crlNumberExt != null) {
        crlNumber = crlNumberExt.getCRLNumber();
      }
    }
    catch (X509ExtensionInitException e) {
      throw new XMLSignatureException(e);
    }
    return crlNumber;
  }

  /**
   * Issuer RFC 2253 string, thisUpdate in milliseconds and CRL number, separated by backslashes.
   * Example: issuer CN=CA, thisUpdate 1000 ms and no CRLNumber give CN=CA\1000\null, since
   * StringBuffer appends a null reference as null.
   */
  protected String getCRLIdentifier(X509CRL crl) throws XMLSignatureException {
    try {
      return new StringBuffer().append(((Name)crl.getIssuerDN()).getRFC2253String()).append("\\").append(crl.getThisUpdate().getTime()).append("\\").append(getCrlNumber(crl))
          .toString();
    }
    catch (RFC2253NameParserException e) {
      throw new XMLSignatureException("Could not generate a comparison Key", e);
    }
  }

  /**
   * Built the same way from a CRLIdentifier, so a CRLRef matches a KeyInfo CRL only when the
   * issuer text, the issuer time in milliseconds and the number text all agree.
   */
  protected String getCRLIdentifier(CRLIdentifier id) {
    return new StringBuffer().append(id.getIssuer()).append("\\").append(id.getIssuerTime().getTime()).append("\\").append(id.getNumber()).toString();
  }

  protected X509CRL getKeyInfoKeySelectorResultCrlBy(CRLRef crlRef) {
    return (X509CRL) crlIdToCrls_.get(getCRLIdentifier(crlRef.getCRLIdentifier()));
  }

  /**
   * @return whether only the supplemental data is to be used for the PKI validation.
   */
  protected boolean getUseSupplementalDataOnly() {
    return false;
  }

  /**
   * @return the supplemental certificates for verifying the client certificate
   *         chain.
   */
  protected X509Certificate[] getSigningCertificteSupplementalCertificates() {
    // Loaded issuer certificates come first, then the KeyInfo certificates; duplicates are not
    // removed.
    List l = new ArrayList();
    l.addAll(signingCertifictesUsedForVerification_);
    l.addAll(dsKeyInfokeySelectorResult_.getCertificates());
    return (X509Certificate[]) l.toArray(new X509Certificate[l.size()]);
  }

  /**
   * @return the supplemental CRLs for verifying the client certificate chain.
   */
  protected X509CRL[] getSigningCertificteSupplementalCrls() {
    // Only the CRLs read from ds:KeyInfo in coreValidate; empty when it had none or when core
    // validation threw first.
    List l = dsKeyInfokeySelectorResult_.getCRLs();
    return (X509CRL[]) l.toArray(new X509CRL[l.size()]);
  }

  /**
   * @return the supplemental OCSP responses for verifying the client
   *         certificate chain.
   */
  protected OCSPResponse[] getSigningCertificteSupplementalOcsps() {
    return new OCSPResponse[0];
  }

  /**
   * @return the supplemental other validation data for verifying the client
   *         certificate chain.
   */
  public Object[] getSigningCertificteSupplementalOthers() {
    return new Object[0];
  }

  /**
   * Latest time among the recorded data-object time stamps, or null when neither map has entries.
   * Example: latest individual stamp 10:05 and latest all-objects stamp 10:00 give 10:05; on a tie
   * the individual stamp's time is kept, since after is strict.
   */
  protected Date getLatestDataObjectTime() {
    Date T = null;
    if (!individualDataObjectsTime_.isEmpty()) {
      T = individualDataObjectsTime_.lastKeyTS();
    }
    if (!allDataObjectsTime_.isEmpty()) {
      Date lT = allDataObjectsTime_.lastKeyTS();
      if (T == null || lT.after(T)) {
        T = lT;
      }
    }
    return T;
  }

  /**************************************************************************/

  protected XAdESCertificatePathValidator certificatePathValidator_;

  /**
   * A null validator is rejected at once, so certificatePKIvalidation can call it without a check;
   * result is taken as given and not checked.
   */
  public BES(Result result, XAdESCertificatePathValidator certificatePathValidator) {
    this.result_ = result;
    if (certificatePathValidator == null)
      throw new NullPointerException();
    this.certificatePathValidator_ = certificatePathValidator;
  }

  /**
   * Runs all checks and returns result_. Most checks record outcomes instead of throwing, but
   * exceptions from the reference checks, counter-signatures or role decoding propagate. The order
   * matters: the signing time comes first, core validation must precede the signing-certificate
   * checks, and the SignedProperties reference is removed from the copied list before the KeyInfo
   * reference search.
   */
  public Result validate(XAdESSignature xadesSignature, XMLValidateContext validateContext) throws XMLSignatureException, URIReferenceException, TransformException {

    if (xadesSignature == null)
      result_.addTested(new Object[] { Result.INCOMPLETE, "xadesSignature is null" });

    SignedProperties signedProperties = null;
    // A NullPointerException anywhere in the chain, including from a null signature, leaves
    // signedProperties null; the blocks below use the same pattern for each optional property.
    try {
      signedProperties = xadesSignature.getQualifyingProperties().getSignedProperties();
    }
    catch (NullPointerException e) {
      // case: no signed properties, nothing to do
    }

    SigningTime signingTime = null;
    try {
      signingTime = signedProperties.getSignedSignatureProperties().getSigningTime();
    }
    catch (NullPointerException e) {
      // case: xades:SignedSignatureProperties is missing
      // case: xades:SigningTime is missing
    }
    // Runs before everything else so that signingTime_ is set for the time-stamp and role checks
    // and for the PKI validation at signing time.
    checkSigningTime(signingTime);

    coreValidate(xadesSignature, validateContext);

    // A mutable copy: the reference checks remove the matched reference through the list iterator,
    // which leaves SignedInfo's own list untouched and keeps the SignedProperties reference out of
    // the KeyInfo search.
    ArrayList references = new ArrayList();
    references.addAll(xadesSignature.getSignedInfo().getReferences());

    SigningCertificate signingCert = null;
    if (signedProperties != null) {
      checkSignedPropertiesReference(references.listIterator(), signedProperties, validateContext);
      try {
        signingCert = signedProperties.getSignedSignatureProperties().getSigningCertificate();
      }
      catch (NullPointerException e) {
        // case: xades:SignedSignatureProperties is missing
        // case: xades:SigningCertificate is missing
      }
    }
    // With a SigningCertificate property, the signing certificate is found through its CertIDs;
    // otherwise it must come from ds:KeyInfo, and ds:KeyInfo must then be covered by a reference.
    if (signingCert != null) {
      checkSigningCertificates(signingCert.getCertIDs(), validateContext);
    }
    else {
      if (signingCert == null) {
        // The ds:KeyInfo route needs the key chosen by BESKeySelectorImpl to equal the key that
        // core validation used; a KeyInfo without X509 data yields no key here and ends in the
        // FAILED entry below.
        if (dsKeyInfokeySelectorResult_.getKey() != null && dsKeyInfokeySelectorResult_.getKey().equals(keyUsedForVerification_)) {
          //so the key used for verification appars in the KeInfo
          for (Iterator iterator = dsKeyInfokeySelectorResult_.getCertificates().iterator(); iterator.hasNext();) {
            X509Certificate signingCertifictesUsedForVerificationCandidate = (X509Certificate) iterator.next();
            if (signingCertifictesUsedForVerificationCandidate.getPublicKey().equals(keyUsedForVerification_)) {
              if (signingCertificteUsedForVerification_ == null) {
                signingCertificteUsedForVerification_ = signingCertifictesUsedForVerificationCandidate;
              }
              else {
                result_.addTested(new Object[] { Result.FAILED, Result.no_SigningCertificate, "\n", Result.no_dsKeyInfo_dsX509Data_dsX509Certificate,
                    "\nHowever more than one certificate in the KeyInfo" + "match the key used for verification(", keyUsedForVerification_, "\n The certificates are:\n",
                    signingCertificteUsedForVerification_, "\nand\n", signingCertifictesUsedForVerificationCandidate });
              }
            }
          }
          if (signingCertificteUsedForVerification_ == null) {
            result_.addTested(new Object[] { Result.FAILED, Result.no_SigningCertificate, "\n", Result.no_dsKeyInfo_dsX509Data_dsX509Certificate });
          }
          else {
            result_.addTested(new Object[] { Result.VERIFIED, "the ds:KeyInfo element includes a ds:X509Data containing the signing certificate\n",
                signingCertificteUsedForVerification_ });
          }
        }
        else {
          result_.addTested(new Object[] { Result.FAILED, Result.no_SigningCertificate, "\n", Result.no_dsKeyInfo_dsX509Data_dsX509Certificate, "\nThe key used for verification (",
              keyUsedForVerification_, ")" + "however does not match the key that would have been selected from the KeyInfo (", dsKeyInfokeySelectorResult_.getKey(),
              ")" });
        }
      }
      // TODO this method must be called for all cases .... if the assumption
      // about no certificates in the KeyInfo is true!
      checkKeyInfoReference(references.listIterator(), xadesSignature.getKeyInfo(), validateContext);
    }
    // could be doubling the PKI check with the one bellow if all KeyInfo certificates are valid.
    certificatePKIvalidation(signingCertificteUsedForVerification_, getSigningCertificteSupplementalCertificates(),
        getSigningCertificteSupplementalCrls(), getSigningCertificteSupplementalOcsps(), getSigningCertificteSupplementalOthers(), getUseSupplementalDataOnly(),
        null);

    DataObjectFormat[] dataObjectFormats = null;
    try {
      List dofs = signedProperties.getSignedDataObjectProperties().getDataObjectFormats();
      dataObjectFormats = new DataObjectFormat[dofs.size()];
      dofs.toArray(dataObjectFormats);
    }
    catch (NullPointerException e) {
      // case: xades:SignedDataObjectProperties is missing
      // case: xades:DataObjectFormat is missing
    }
    // Passes SignedInfo's full reference list, not the copy that the reference checks have
    // shortened.
    checkDataObjectFormats(dataObjectFormats, xadesSignature.getSignedInfo().getReferences(), validateContext);

    CommitmentTypeIndication[] commitmentTypeIndications = null;
    try {
      List ctis = signedProperties.getSignedDataObjectProperties().getCommitmentTypeIndications();
      commitmentTypeIndications = new CommitmentTypeIndication[ctis.size()];
      ctis.toArray(commitmentTypeIndications);
    }
    catch (NullPointerException e) {
      // case: xades:SignedDataObjectProperties is missing
      // case: xades:CommitmentTypeIndications is missing
    }
    checkCommitmentTypeIndications(commitmentTypeIndications, xadesSignature.getSignedInfo().getReferences(), validateContext);

    SignerRole signerRole = null;
    try {
      signerRole = signedProperties.getSignedSignatureProperties().getSignerRole();
    }
    catch (NullPointerException e) {
      // case: xades:SignedSignatureProperties is missing
      // case: xades:SignerRole is missing
    }
    checkSignerRole(signerRole);

    SignatureProductionPlace signatureProductionPlace = null;
    try {
      signatureProductionPlace = signedProperties.getSignedSignatureProperties().getSignatureProductionPlace();
    }
    catch (NullPointerException e) {
      // case: xades:SignedSignatureProperties is missing
      // case: xades:SignatureProductionPlace is missing
    }
    checkSignatureProductionPlace(signatureProductionPlace);

    IndividualDataObjectsTimeStamp[] individualDataObjectsTimeStamps = null;
    try {
      List itss = signedProperties.getSignedDataObjectProperties().getIndividualDataObjectsTimeStamps();
      individualDataObjectsTimeStamps = new IndividualDataObjectsTimeStamp[itss.size()];
      itss.toArray(individualDataObjectsTimeStamps);
    }
    catch (NullPointerException e) {
      // case: xades:SignedDataObjectProperties is missing
      // case: xades:IndividualDataObjectsTimeStamp is missing
    }
    checkIndividualDataObjectsTimeStamps(individualDataObjectsTimeStamps, validateContext);

    AllDataObjectsTimeStamp[] allDataObjectsTimeStamps = null;

    try {
      List atss = signedProperties.getSignedDataObjectProperties().getAllDataObjectsTimeStamps();
      allDataObjectsTimeStamps = new AllDataObjectsTimeStamp[atss.size()];
      atss.toArray(allDataObjectsTimeStamps);
    }
    catch (NullPointerException e) {
      // case: xades:SignedDataObjectProperties is missing
      // case: xades:AllDataObjectsTimeStamp is missing
    }
    checkAllDataObjectsTimeStamps(allDataObjectsTimeStamps, validateContext);

    UnsignedProperties unsignedProperties = null;
    try {
      unsignedProperties = xadesSignature.getQualifyingProperties().getUnsignedProperties();
    }
    catch (NullPointerException e) {
      // case: no unsigned properties, nothing to do
    }
    CounterSignature[] counterSignatures = null;
    try {
      List css = unsignedProperties.getUnsignedSignatureProperties().getCounterSignatures();
      counterSignatures = new CounterSignature[css.size()];
      css.toArray(counterSignatures);
    }
    catch (NullPointerException e) {
      // case: xades:UnsignedSignatureProperties is missing
      // case: xades:CounterSignatures is missing
    }
    checkCounterSignatures(counterSignatures, validateContext);

    return result_;
  }

  public void addExternalIncompleteReason(Object[] messages) {
    this.result_.addExternalIncompleteReason(messages);
  }

  /**************************************************************************/

  protected void checkAllDataObjectsTimeStamps(AllDataObjectsTimeStamp[] allDataObjectsTimeStamps, XMLValidateContext validateContext) throws XMLSignatureException {
    // Null or empty means the property is absent; nothing is recorded.
    if (allDataObjectsTimeStamps != null && allDataObjectsTimeStamps.length != 0) {
      for (int i = 0; i < allDataObjectsTimeStamps.length; i++) {
        checkAllDataObjectsTimeStamp(allDataObjectsTimeStamps[i], validateContext);
      }
    }
  }

  protected void checkAllDataObjectsTimeStamp(AllDataObjectsTimeStamp allDataObjectsTimeStamp, XMLValidateContext validateContext)
      throws XMLSignatureException {
    // On failure the entry carries the time-stamp input stream, which the report methods read out
    // as text.
    boolean vResult = allDataObjectsTimeStamp.validate(validateContext);
    if (vResult) {
      result_.addTested(new Object[] { Result.VERIFIED, allDataObjectsTimeStamp, " successfully validated " });
    }
    else {
      result_.addTested(new Object[] { Result.FAILED, allDataObjectsTimeStamp, " validation failed, timestamp input:\n",
          allDataObjectsTimeStamp.getTimeStampInputStream() });
    }
    // The TSA certificate is path-validated at the token's own time, whether or not the token
    // itself validated.
    timeStampTokenPKIvalidation(allDataObjectsTimeStamp);

    // Two ordering rules, each adding its own FAILED entry: the stamp time must not be after the
    // verification time, nor after signingTime_. Example: a stamp at 10:05 with signing time 10:00
    // fails the second rule; a stamp equal to either time passes, since after is strict.
    Date Tdots = allDataObjectsTimeStamp.getTimeStampToken().getTime();
    Date now = assumedCurrentTime();
    if (Tdots.after(now)) {
      result_.addTested(new Object[] { Result.FAILED, allDataObjectsTimeStamp, "\n" + "AllDataObjectsTime (", Tdots, "; ms " + Tdots.getTime(),
          ") must be previous to the time when the verification is being made (", now, "; ms " + now.getTime(), ")" });
    }
    if (Tdots.after(signingTime_)) {
      result_.addTested(new Object[] { Result.FAILED, allDataObjectsTimeStamp, "AllDataObjectsTime (", Tdots, "; ms " + Tdots.getTime(),
          ") must be previous to the" + "SigningTime (", signingTime_, "; ms " + signingTime_.getTime(), ")" });
    }
    // Recorded even when the checks above failed, so getLatestDataObjectTime also sees rejected
    // stamps.
    allDataObjectsTime_.putTS(Tdots, allDataObjectsTimeStamp);
  }

  /*************************************************************************/

  protected void checkCounterSignatures(CounterSignature[] counterSignatures, XMLValidateContext validateContext) throws XMLSignatureException {
    if (counterSignatures != null && counterSignatures.length != 0) {
      for (int i = 0; i < counterSignatures.length; i++) {
        checkCounterSignature(counterSignatures[i], validateContext);
      }
    }
  }

  /**
   * Core-validates the counter-signature with the same context. On failure it collects
   * diagnostics: the signature value's own status and, for every reference, its status and, when
   * invalid, its digest input text.
   */
  protected void checkCounterSignature(CounterSignature counterSignature, XMLValidateContext validateContext) throws XMLSignatureException {
    XMLSignature signature = counterSignature.getSignature();
    boolean valid = signature.validate(validateContext);
    if (valid) {
      result_.addTested(new Object[] { Result.VERIFIED, counterSignature, " successfully validated " });
    }
    else {
      StringBuffer b = new StringBuffer();
      b.append("Signature failed core validation\n");
      // The signature value is tested apart from the references, so the report shows which part
      // failed.
      valid = signature.getSignatureValue().validate(validateContext);
      b.append("signature validation status: " + valid + "\n");

      List rs = signature.getSignedInfo().getReferences();
      int i = 0;
      for (Iterator iterator = rs.iterator(); iterator.hasNext();) {
        Reference r = (Reference) iterator.next();
        boolean refValid = r.validate(validateContext);
        // i numbers the references from 0 in SignedInfo order.
        b.append("ref[" + i + "] validity status: " + refValid + "\n");
        if (!refValid) {
          b.append("digest input:\n");
          InputStream input = r.getDigestInputStream();
          byte[] bytes = new byte[1024];
          int n;
          try {
            while ((n = input.read(bytes)) != -1) {
              b.append(new String(bytes, 0, n));
            }
          }
          catch (IOException e) {
            throw new XMLSignatureException("Error reporting digest input of invalid signature", e);
          }
          b.append("\n\n");
        }
        i++;
      }
      result_.addTested(new Object[] { Result.FAILED, counterSignature, " validation failed:\n", b.toString() });

    }
    // TODO check signed properties
  }

  /**************************************************************************/

  protected void checkIndividualDataObjectsTimeStamps(IndividualDataObjectsTimeStamp[] individualDataObjectsTimeStamps, XMLValidateContext validateContext)
      throws XMLSignatureException {
    if (individualDataObjectsTimeStamps != null && individualDataObjectsTimeStamps.length != 0) {
      for (int i = 0; i < individualDataObjectsTimeStamps.length; i++) {
        checkIndividualDataObjectsTimeStamp(individualDataObjectsTimeStamps[i], validateContext);
      }
    }
  }

  protected void checkIndividualDataObjectsTimeStamp(IndividualDataObjectsTimeStamp individualDataObjectsTimeStamp, XMLValidateContext validateContext)
      throws XMLSignatureException {
    boolean vResult = individualDataObjectsTimeStamp.validate(validateContext);
    if (vResult) {
      result_.addTested(new Object[] { Result.VERIFIED, individualDataObjectsTimeStamp, " successfully validated " });
    }
    else {
      result_.addTested(new Object[] { Result.FAILED, individualDataObjectsTimeStamp, " validation failed, timestamp input:\n",
          individualDataObjectsTimeStamp.getTimeStampInputStream() });
    }
    timeStampTokenPKIvalidation(individualDataObjectsTimeStamp);

    Date Tdots = individualDataObjectsTimeStamp.getTimeStampToken().getTime();
    Date now = assumedCurrentTime();
    if (Tdots.after(now)) {
      // Unlike the all-objects check, these entries name the time Tdots as their subject instead
      // of the time-stamp object.
      result_.addTested(new Object[] { Result.FAILED, Tdots, "\n" + " IndividualDataObjectsTime (", Tdots, "; ms " + Tdots.getTime(),
          ") must be previous to the time when the verification is being made (", now, "; ms " + now.getTime(), ")" });
    }
    if (Tdots.after(signingTime_)) {
      result_.addTested(new Object[] { Result.FAILED, Tdots, "\n" + " IndividualDataObjectsTime (", Tdots, "; ms " + Tdots.getTime(),
          ") must be previous to the" + "SigningTime (", signingTime_, "; ms " + signingTime_.getTime(), ")" });
    }
    individualDataObjectsTime_.putTS(Tdots, individualDataObjectsTimeStamp);
    // TODO check timestamp
  }

  /**************************************************************************/

  protected void checkSignatureProductionPlace(SignatureProductionPlace signatureProductionPlace) {
  }

  /**************************************************************************/

  protected void checkSignerRole(SignerRole signerRole) throws XMLSignatureException {
    // Nothing is recorded when the property is absent.
    if (null == signerRole)
      return;
    List certifiedRoles = signerRole.getCertifiedRoles();
    List claimedRoles = signerRole.getClaimedRoles();
    // Only a role element with both lists null fails; empty lists count as present.
    if (certifiedRoles == null && claimedRoles == null) {
      result_
          .addTested(new Object[] {
              Result.FAILED,
              signerRole,
              " contains a sequence of roles that the signer can play. At least one of the two elements ClaimedRoles or CertifiedRoles " + "MUST be present." });
    }
    else {
      if (claimedRoles != null) {
        for (Iterator iterator = claimedRoles.iterator(); iterator.hasNext();) {
          ClaimedRole claimedRole = (ClaimedRole) iterator.next();
          checkClaimedRole(claimedRole);
        }
      }
      if (certifiedRoles != null) {
        for (Iterator iterator = certifiedRoles.iterator(); iterator.hasNext();) {
          CertifiedRole certifiedRole = (CertifiedRole) iterator.next();
          try {
            // Each certified role is decoded as an attribute certificate; a decoding failure
            // throws XMLSignatureException, which leaves validate without running the later
            // checks.
            checkCertifiedRole(new AttributeCertificate(certifiedRole.getAttributeCertificate()));
          }
          catch (CertificateException e) {
            throw new XMLSignatureException("Could not process attribute Certificate", e);
          }
        }
      }
    }
    // TODO check the claimed and certified roles
  }

  /**
   * Records nothing, so claimed roles pass without any entry; subclasses can override it to judge
   * them.
   */
  protected void checkClaimedRole(ClaimedRole claimedRole) {
    // FIXME implement: Is it allowed to do nothing?

  }

  /**
   * Checks the attribute certificate's validity period at signingTime_ and adds FAILED when it is
   * not yet valid or has expired; the INFO entry is added in every case, after any FAILED entry.
   */
  protected void checkCertifiedRole(AttributeCertificate certifiedRole) {
    try {
      certifiedRole.checkValidity(signingTime_);
    }
    catch (CertificateNotYetValidException e) {
      result_.addTested(new Object[] { Result.FAILED, certifiedRole, " not yet valid\n", e });
    }
    catch (CertificateExpiredException e) {
      result_.addTested(new Object[] { Result.FAILED, certifiedRole, " expired\n", e });
    }
    result_.addTested(new Object[] { Result.INFO, certifiedRole, " verification of AttributeCertificates not yet implemented\n" });
  }

  /**
   * Each CertID is resolved and checked through checkCertificate; afterwards, if no CertID yielded
   * a certificate with the verification key, one FAILED entry states that the key is not secured.
   */
  protected void checkSigningCertificates(List signingCertificates, XMLValidateContext validateContext) throws XMLSignatureException {
    for (Iterator iterator = signingCertificates.iterator(); iterator.hasNext();) {
      CertID certID = (CertID) iterator.next();
      X509Certificate client = getKeyInfoKeySelectorResultCertificateBy(certID);
      checkCertificate(certID, client, validateContext);
    }

    if (signingCertificteUsedForVerification_ == null) {
      result_.addTested(new Object[] { Result.FAILED, Result.signing_cert_does_not_secure_key });
    }
  }

  /**
   * Finds the certificate that a CertID names, records mismatches, and returns it after the digest
   * check. Without a URI it uses the KeyInfo certificate or else searches colocated files; with a
   * URI it dereferences the URI and falls back to the KeyInfo certificate when that yields
   * nothing.
   */
  protected X509Certificate checkCertID(CertID certID, XMLValidateContext validateContext) throws XMLSignatureException {
    X509Certificate client = null;
    X509Certificate keyInfoCert = getKeyInfoKeySelectorResultCertificateBy(certID);
    if (certID.getURI() == null) //URI is optional
    {
      if (keyInfoCert == null) {
        client = findCertificateBy(certID, validateContext);
      }
      else {
        client = keyInfoCert;
      }
      if (client != null)
        result_.addTested(new Object[] { Result.INFO, certID, "\n" + "retrieves the certificate\n", client,
            "\n" + "from the KeySelectorResult (ds:KeyInfo) or via " + "C#findCertificateBy()" });
    }
    else {
      URIDereferencer deref = validateContext.getURIDereferencer();
      deref = deref != null ? deref : new URIDereferencerImpl();

      Data d = null;
      try {
        d = deref.dereference((URIReference) certID, validateContext);

        if (d instanceof NodeSetData)
        // could be XML, so we need to transform the NodeSet into some binary
        // data
        {
          // If the transform is unavailable or fails, d stays the node set, which is not
          // OctetStreamData, so no certificate is parsed and the KeyInfo fallback below applies.
          try {
            d = TransformService.getInstance("http://www.w3.org/2000/09/xmldsig#base64", "DOM").transform(d, validateContext);
          }
          catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
          }
          catch (TransformException e) {
            e.printStackTrace();
          }
        }

        if (d instanceof OctetStreamData) {
          client = new iaik.x509.X509Certificate(((OctetStreamData) d).getOctetStream());
        }
      }
      catch (URIReferenceException e) {
        // Dereference and parse failures are only INFO; the check continues with the KeyInfo
        // certificate if there is one.
        result_.addTested(new Object[] { Result.INFO, "Failed to dereference URI '" + certID.getURI() + "'. ", e });

      }
      catch (CertificateException e) {
        result_.addTested(new Object[] { Result.INFO, "Failed to dereference URI '" + certID.getURI() + "'. Problem with certificate:\n", e });
      }
      catch (IOException e) {
        result_.addTested(new Object[] { Result.INFO, "Failed to dereference URI '" + certID.getURI() + "'. Problem with certificate:\n", e });
      }

      if (client != null) {
        result_.addTested(new Object[] { Result.INFO, certID, " retrieves the certificate ", client, " from ", certID.getURI() });
        // A URI certificate that differs from the KeyInfo certificate with the same issuer and
        // serial is FAILED, but the URI certificate stays the one checked further.
        if (keyInfoCert != null && !client.equals(keyInfoCert))
        // should only compare the valid one wrt key
        {
          result_.addTested(new Object[] { Result.FAILED, certID, "\n" + "the digest does match\n", client, "\ndereferenced from ", certID.getURI(),
              "\nbut has discrepancies with cert from the KeyInfo\n", dsKeyInfokeySelectorResult_.getCertificates() });
        }
      }
      else if (keyInfoCert != null) {
        client = keyInfoCert;
      }
    }
    if (client == null) {
      result_.addTested(new Object[] { Result.INFO, certID, "\n" + "was not able to retrieve a cert from the KeySelectorResult (ds:KeyInfo) or via uri"
          + " and now defaults to other lookup AIA etc ..." });
    }
    else {
      // Issuer and serial mismatches add FAILED entries but do not stop the digest check below. A
      // CertID without a serial number skips the serial comparison here.
      if (!MatchDistinguishedName.equals(client.getIssuerDN(), certID.getIssuerSerial().getIssuerName())) {
        result_.addTested(new Object[] { Result.FAILED, "Certificate IssuerDN ", client.getIssuerDN().getName(), " != ", certID.getIssuerSerial().getIssuerName(), "\n",
            certID, "\n" + "does not match\n", client });
      }
      BigInteger specifiedsn = certID.getIssuerSerial().getSerialNumber();
      BigInteger sn = client.getSerialNumber();
      if (specifiedsn != null && !specifiedsn.equals(sn)) {
        result_.addTested(new Object[] { Result.FAILED, "Cerificate serial number does not match\n", sn, " != ", specifiedsn, "\n", certID, "\n" + "does not match\n", client });
      }

      return validateCertAgainstCertID(client, certID, validateContext);

    }
    // Reached only when no certificate was found; the INFO entry above records that.
    return null;
  }

  /**
   * Hands the certificate's DER encoding to the CertID's digest check as an application/pkix-cert
   * octet stream. The certificate is returned whether or not the digest matched; null means the
   * encoding could not be obtained and an INCOMPLETE entry was added.
   */
  protected X509Certificate validateCertAgainstCertID(final X509Certificate certificate, CertID certID, XMLValidateContext validateContext) throws XMLSignatureException {

    try {
      if (certID.validate(validateContext, new OctetStreamData(new ByteArrayInputStream(certificate.getEncoded()), validateContext.getBaseURI(), "application/pkix-cert"))) {
        result_.addTested(new Object[] { Result.VERIFIED, certID, " successfully secures the certificate ", certificate });
      }
      else {
        result_.addTested(new Object[] { Result.FAILED, certID, "; the digest does not match the certificate\n", certificate });
      }
      return certificate;
    }
    catch (CertificateEncodingException e) {
      result_.addTested(new Object[] { Result.INCOMPLETE, certID, "; could not be checked\n", e });
    }
    return null;
  }

  /**
   * Selects the certificate resolved by checkCertID as the signing certificate when its public key
   * equals the verification key; a second such certificate adds FAILED, and the first stays
   * selected.
   */
  protected void checkCertificate(CertID certID, X509Certificate certificate, XMLValidateContext validateContext) throws XMLSignatureException {
    X509Certificate client = checkCertID(certID, validateContext);
    // FIXME possibly two certs with same pub key
    if (client != null && client.getPublicKey().equals(keyUsedForVerification_)) {
      if (signingCertificteUsedForVerification_ == null) {
        signingCertificteUsedForVerification_ = client;
      }
      else {
        result_.addTested(new Object[] { Result.FAILED, certID, "\n" + "More than one certificate referred to by a CertID"
            + "match the key used for verification(", keyUsedForVerification_, "\n The certificates are:\n",
            signingCertificteUsedForVerification_, "\nand\n", client });
      }
      //No need to waste time on this if the key does not match; without a base URI there is nowhere to look.
      if (validateContext.getBaseURI() != null) {
        loadIssuerCertificates(validateContext.getBaseURI() + "/" + certID.getURI(), client);
      }
    }
  }

  /**
   * Walks up the issuer chain through files next to uri: each round derives a file name from the
   * current certificate's issuer CN, loads that file, adds the certificate to
   * signingCertifictesUsedForVerification_ and continues from it. It stops at a self-issued
   * certificate, a missing file or a name that is not a plain file name; a malformed URL or an
   * unreadable certificate throws.
   */
  private void loadIssuerCertificates(String uri, X509Certificate client) throws XMLSignatureException {

    // Issuer and subject are compared as Principal objects with equals; a certificate whose issuer
    // equals its subject ends the walk.
    while (client.getIssuerDN() != null && !client.getIssuerDN().equals(client.getSubjectDN())) {
      final File uri_file = new File(uri);
      // the issuer certificate file is named after the issuer's CN
      //FIXME improve lookup (close al resources)
      String name = client.getIssuerDN().getName();
      // Takes the text after the first "CN=" up to the next comma or the end of the issuer DN.
      // Example: "CN=V3Root,O=X" gives "V3Root", which becomes "Root" below.
      int cn = name.indexOf("CN=") + 3, comma = name.indexOf(',', cn);
      String fileName = name.substring(cn, comma < 0 ? name.length() : comma);
      // strip a leading "V3" from the name
      if (fileName.startsWith("V3")) {
        fileName = fileName.substring(2);
      }
      // the name has to denote a file within the directory of the uri
      if (fileName.indexOf('/') >= 0 || !new File(fileName).getName().equals(fileName)) {
        // A refused name ends the walk without any entry in the log.
        return;
      }
      File issuerFile = null;
      try {
        // The file is the parent of uri plus name.crt, read through URL.getFile, so uri needs a
        // URL scheme. Example, with '/' as file separator: uri file:/d/sig.cer and name Root give
        // the file /d/Root.crt.
        issuerFile = new File(new URL(uri_file.getParent() + '/' + fileName + ".crt").getFile());
      }
      catch (MalformedURLException e1) {
        throw new XMLSignatureException("Problem with certificate" + issuerFile, e1);
      }
      if (!issuerFile.exists()) {
        return;
      }
      try {
        client = new iaik.x509.X509Certificate(new FileInputStream(issuerFile));
      }
      catch (CertificateException e) {
        throw new XMLSignatureException("Problem with certificate" + issuerFile, e);
      }
      catch (FileNotFoundException e) {
        throw new XMLSignatureException("Problem with certificate" + issuerFile, e);
      }
      catch (IOException e) {
        throw new XMLSignatureException("Problem with certificate" + issuerFile, e);
      }
      signingCertifictesUsedForVerification_.add(client);
    }
  }

  /**
   * Scans .crt and .cer files colocated with the CertID's document or the context node and returns
   * the first whose issuer matches and whose serial equals the CertID's; a CertID without a serial
   * matches no file. Unreadable or unparsable files are skipped. With no match it adds an
   * INCOMPLETE entry and returns null. The CertID must be a DOMStructure.
   */
  protected X509Certificate findCertificateBy(CertID certID, XMLValidateContext validateContext) throws XMLSignatureException {
    FilenameFilter filter = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return (name.endsWith(".crt") || name.endsWith(".cer"));
      }
    };
    File[] files = getColocatedFiles((DOMStructure) certID, filter, validateContext);
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      X509Certificate client = null;
      try {
        client = new iaik.x509.X509Certificate(new BufferedInputStream(new FileInputStream(file)));
      }
      catch (CertificateException e1) {
        // cert not parsable
        continue;
      }
      catch (FileNotFoundException e) {
        continue;
      }
      catch (IOException e) {
        continue;
      }
      if (!MatchDistinguishedName.equals(client.getIssuerDN(), certID.getIssuerSerial().getIssuerName())) {
        continue;
      }
      BigInteger specifiedsn = certID.getIssuerSerial().getSerialNumber();
      BigInteger sn = client.getSerialNumber();
      if (specifiedsn == null || !specifiedsn.equals(sn)) {
        continue;
      }
      return client;

    }
    result_.addTested(new Object[] { Result.INCOMPLETE, "Could not find a certificate for, Issuer \"", certID.getIssuerSerial().getIssuerName(), "\" with Serial \"",
        certID.getIssuerSerial().getSerialNumber(), "\"" });
    return null;
  }

  /**
   * Validates the path twice, first at signingTime_ and then at the upper boundary; each run adds
   * its own entries.
   */
  protected void certificatePKIvalidation(Object certificatePathStartCertificate, X509Certificate[] supplementalCertificates, X509CRL[] supplementalCRLs,
      OCSPResponse[] supplementalOCSPResponses, Object[] supplementalOtherValidationData, boolean useSupplementalDataOnly, boolean[] fetchCRLsIfNeeded)
      throws XMLSignatureException {
    certificatePKIvalidationAtSigningTime(certificatePathStartCertificate, supplementalCertificates, supplementalCRLs, supplementalOCSPResponses,
        supplementalOtherValidationData, useSupplementalDataOnly, fetchCRLsIfNeeded);
    certificatePKIvalidationAtUpperBoundary(certificatePathStartCertificate, supplementalCertificates, supplementalCRLs, supplementalOCSPResponses,
        supplementalOtherValidationData, useSupplementalDataOnly, fetchCRLsIfNeeded);
  }

  protected void certificatePKIvalidationAtSigningTime(Object certificatePathStartCertificate, X509Certificate[] supplementalCertificates, X509CRL[] supplementalCRLs,
      OCSPResponse[] supplementalOCSPResponses, Object[] supplementalOtherValidationData, boolean useSupplementalDataOnly, boolean[] fetchCRLsIfNeeded)
      throws XMLSignatureException {
    Date reqTime = signingTime_;
    certificatePKIvalidation(reqTime, certificatePathStartCertificate, supplementalCertificates, supplementalCRLs, supplementalOCSPResponses, supplementalOtherValidationData,
        useSupplementalDataOnly, null);
  }

  /**
   * @param dates
   *          a array of times
   * @return the earliest time
   */
  protected static Date minDate(Date[] dates) {
    // Null elements are skipped unless they come first: while earliestTime is null, the current
    // element is taken even when null, and a later non-null element then replaces it. Example:
    // [null, t2, t1] with t1 before t2 gives t1; an empty array gives null.
    Date earliestTime = null;
    for (int i = 0; i < dates.length; i++) {
      if (earliestTime == null || (dates[i] != null && dates[i].before(earliestTime)))
        earliestTime = dates[i];
    }
    return earliestTime;
  }

  /**
   * @param dates
   *          a array of times
   * @return the most recent time
   */
  protected static Date maxDate(Date[] dates) {
    // Same null handling as minDate, with after instead of before; an empty or all-null array
    // gives null.
    Date mostRecentTime = null;
    for (int i = 0; i < dates.length; i++) {
      if (mostRecentTime == null || (dates[i] != null && dates[i].after(mostRecentTime)))
        mostRecentTime = dates[i];
    }
    return mostRecentTime;
  }

  protected void certificatePKIvalidationAtUpperBoundary(Object certificatePathStartCertificate, X509Certificate[] supplementalCertificates, X509CRL[] supplementalCRLs,
      OCSPResponse[] supplementalOCSPResponses, Object[] supplementalOtherValidationData, boolean useSupplementalDataOnly, boolean[] fetchCRLsIfNeeded)
      throws XMLSignatureException {
    // The upper boundary is the verification time, or the start certificate's notAfter if that is
    // earlier, so a certificate that expired before verification is judged at its expiry instant.
    // A CertID start keeps the verification time.
    Date reqTime = assumedCurrentTime();
    if (certificatePathStartCertificate != null && certificatePathStartCertificate instanceof X509Certificate) { // TODO
      // CertId
      reqTime = minDate(new Date[] { reqTime, ((X509Certificate) certificatePathStartCertificate).getNotAfter() });
    }
    certificatePKIvalidation(reqTime, certificatePathStartCertificate, supplementalCertificates, supplementalCRLs, supplementalOCSPResponses, supplementalOtherValidationData,
        useSupplementalDataOnly, null);
  }

  /**
   * Runs the path validator for an X509Certificate or CertID start and records VERIFIED only when
   * both the certificate and its key usage are valid. Any other start, including null, or any
   * exception from the validator, adds an INCOMPLETE entry and then, with no result, a FAILED
   * entry and a No Certificate validation result entry.
   */
  protected void certificatePKIvalidation(Date reqTime, Object certificatePathStartCertificate, X509Certificate[] supplementalCertificates, X509CRL[] supplementalCRLs,
      OCSPResponse[] supplementalOCSPResponses, Object[] supplementalOtherValidationData, boolean useSupplementalDataOnly, boolean[] fetchCRLsIfNeeded)
      throws XMLSignatureException {
    if (certificatePathValidator_ == null) {
      // the constructor rejects a missing certificate path validator
    }
    CertificatePathValidationResult r = null;
    try {
      if (certificatePathStartCertificate instanceof X509Certificate) {
        r = certificatePathValidator_.validateCertificate(reqTime, (X509Certificate) certificatePathStartCertificate, supplementalCertificates, supplementalCRLs,
            supplementalOCSPResponses, supplementalOtherValidationData, useSupplementalDataOnly, fetchCRLsIfNeeded);
      }
      else if (certificatePathStartCertificate instanceof CertID) {
        r = certificatePathValidator_.validateCertificate(reqTime, (CertID) certificatePathStartCertificate, supplementalCertificates, supplementalCRLs, supplementalOCSPResponses,
            supplementalOtherValidationData, useSupplementalDataOnly, fetchCRLsIfNeeded);
      }
      else {
        throw new XMLSignatureException("EndEntity is neither a X509 certificate nor a XAdES CertID.");
      }
      // Stored by request time; the signing-time and upper-boundary runs share a key when both
      // times are equal, and the later result replaces the earlier one.
      checkingTimeToPkiResult_.put(reqTime, r);

    }
    catch (Exception e) {
      result_.addTested(new Object[] { Result.INCOMPLETE, "PKI verification could not be performed: ", e });
    }
    if (r != null && r.isCertificateValid() && r.isKeyUsageValid()) {
      result_.addTested(new Object[] { Result.VERIFIED, "PKI verification at ", reqTime, "\n" + "of\n", certificatePathStartCertificate, "\n" + "successful: ", r });
    }
    else {
      result_.addTested(new Object[] { Result.FAILED, "PKI verification at ", reqTime, "\n" + "of\n", certificatePathStartCertificate, "\n" + "failed: ", r });
    }
    checkIfCertificatesAreNotFromStore(supplementalCertificates, r != null ? r.getCertificateChain() : null);
  }

  /**
   * Reports as INFO each chain certificate after the first that is not among the supplemental
   * certificates, compared with equals; the first chain element is the start certificate itself. A
   * missing chain adds a FAILED entry.
   */
  protected void checkIfCertificatesAreNotFromStore(X509Certificate[] supplementalCertificates, List certificateChain) {
    List l = Arrays.asList(supplementalCertificates);
    if (certificateChain == null) {
      result_.addTested(new Object[] { Result.FAILED, "No Certificate validation result" });
    }
    else {
      int i = 0;
      for (Iterator iterator = certificateChain.iterator(); iterator.hasNext();) {
        Object c = iterator.next();
        //skip client cert
        if (i > 0) {
          if (!l.contains(c)) {
            result_.addTested(new Object[] { Result.INFO, "Certificate was taken from store:\n", ((X509Certificate) c).getSubjectDN() });

          }
        }
        i++;
      }
    }
  }

  /**************************************************************************/

  protected void checkCommitmentTypeIndications(CommitmentTypeIndication[] commitmentTypeIndications, List references, XMLValidateContext validateContext) {
    // Only indications that do not cover all signed data objects are checked: each ObjectReference
    // must dereference to a node set whose first node is a ds:Reference of SignedInfo, found
    // through a map from Reference node to ReferenceImpl. The matched references, with null slots
    // for failed ones, go to checkCommitmentTypeIndication.
    if (commitmentTypeIndications != null && commitmentTypeIndications.length != 0) {
      Map n2r = new HashMap();
      for (Iterator iterator = references.iterator(); iterator.hasNext();) {
        ReferenceImpl reference = (ReferenceImpl) iterator.next();
        n2r.put(reference.getNode(), reference);
      }
      // The context's dereferencer is used when one is set, otherwise a new URIDereferencerImpl.
      URIDereferencer deref = validateContext.getURIDereferencer();
      deref = deref != null ? deref : new URIDereferencerImpl();

      for (int i = 0; i < commitmentTypeIndications.length; i++) {
        CommitmentTypeIndication commitmentTypeIndication = commitmentTypeIndications[i];

        if (!commitmentTypeIndication.isAllSignedDataObjects())
        {
          URIReference[] objectReferences = null;
          try {
            List ors = commitmentTypeIndications[i].getObjectReferences();
            objectReferences = new URIReference[ors.size()];
            ors.toArray(objectReferences);
          }
          catch (NullPointerException e) {
            // case: xades:CommitmentTypeIndication is missing
            // case: xades:ObjectReference is missing
            result_.addTested(new Object[] { Result.FAILED, commitmentTypeIndications[i], "MUST have at least one ObjectReference. ", e });
            // After the FAILED entry, an empty array lets checkCommitmentTypeIndication still run
            // with no references.
            objectReferences = new URIReference[0];
          }

          ReferenceImpl[] refs = new ReferenceImpl[objectReferences.length];
          for (int j = 0; j < objectReferences.length; j++) {
            URIReference objectReference = objectReferences[j];

            NodeSetData d = null;
            try {
              d = (NodeSetData) deref.dereference(objectReference, validateContext);
            }
            catch (ClassCastException e) {
              // A ClassCastException means the dereferenced data was not a node set, which is
              // taken here as pointing outside the document.
              result_.addTested(new Object[] {
                  Result.FAILED,
                  commitmentTypeIndications[i],
                  " has a ObjectReference (" + objectReference.getURI() + ") " + "attribute that MUST refer to a ds:Reference element of the "
                      + "ds:Signature, but it dereferences outside the document\n", e });
              continue;
            }
            catch (URIReferenceException e) {
              result_.addTested(new Object[] {
                  Result.FAILED,
                  commitmentTypeIndications[i],
                  " has a ObjectReference (" + objectReference.getURI() + ") " + "attribute that MUST "
                      + "reference the ds:Reference element of the ds:Signature " + "corresponding with the data object qualified by this "
                      + "property.\n", e });
              continue;
            }

            // Only the first node of the dereferenced set is matched against the ds:Reference
            // nodes.
            Node refNode = (Node) d.iterator().next();
            if (!n2r.containsKey(refNode)) {
              result_.addTested(new Object[] { Result.FAILED, commitmentTypeIndications[i],
                  " has a ObjectReference (" + objectReference.getURI() + ") " + "attribute that MUST "
                      + "reference the ds:Reference element of the ds:Signature " + "corresponding with the data object qualified by this "
                      + "property, but it dereferences ", refNode });
              continue;
            }
            else {
              refs[j] = (ReferenceImpl) n2r.get(refNode);
            }
            // TODO check reference.getDigest
          }
          checkCommitmentTypeIndication(commitmentTypeIndication, refs, validateContext);
        }
      }
    }
  }

  /**
   * Returns true without checks, and checkCommitmentTypeIndications does not use the return value;
   * overriding adds checks on the matched references.
   */
  protected boolean checkCommitmentTypeIndication(CommitmentTypeIndication commitmentTypeIndication, ReferenceImpl[] refs, XMLValidateContext validateContext) {
    return true;
  }

  /**************************************************************************/

  protected void checkDataObjectFormats(DataObjectFormat[] dataObjectFormats, List references, XMLValidateContext validateContext) throws URIReferenceException, TransformException {
    // Each DataObjectFormat's ObjectReference must lead to a ds:Reference of SignedInfo. If
    // MimeType or Encoding is given and that reference's data is a ds:Object, the Object's
    // attributes must equal them; at least one of MimeType, Description and ObjectIdentifier must
    // be present. Each violation adds its own FAILED entry, and the loop continues.
    if (dataObjectFormats != null && dataObjectFormats.length != 0) {
      Map n2r = new HashMap();
      for (Iterator iterator = references.iterator(); iterator.hasNext();) {
        ReferenceImpl reference = (ReferenceImpl) iterator.next();
        n2r.put(reference.getNode(), reference);
      }
      URIDereferencer deref = validateContext.getURIDereferencer();
      deref = deref != null ? deref : new URIDereferencerImpl();

      for (int i = 0; i < dataObjectFormats.length; i++) {
        URIReference objectReference = dataObjectFormats[i].getObjectReference();
        if (objectReference == null) {
          result_.addTested(new Object[] { Result.FAILED, "ObjectReference is mandatory for ", dataObjectFormats[i] });
        }
        NodeSetData d;
        try {
          d = (NodeSetData) deref.dereference(objectReference, validateContext);
        }
        catch (ClassCastException e) {
          result_.addTested(new Object[] {
              Result.FAILED,
              dataObjectFormats[i],
              " has a mandatory ObjectReference (", objectReference, ") attribute and MUST reference the "
                  + "ds:Reference element of the ds:Signature, but it dereferences outside the document\n", e });
          continue;
        }
        catch (URIReferenceException e) {
          result_.addTested(new Object[] {
              Result.FAILED,
              dataObjectFormats[i],
              " has a mandatory ObjectReference (", objectReference,
              ") attribute and MUST reference the " + "ds:Reference element of the ds:Signature corresponding with the data object "
                  + "qualified by this property.\n", e });
          continue;
        }

        // A null dereference result is handled like a reference that matched no ds:Reference.
        Node refNode = d == null ? null : (Node) d.iterator().next();
        ReferenceImpl reference = refNode == null ? null : (ReferenceImpl) n2r.get(refNode);
        if (reference == null) {
          result_.addTested(new Object[] { Result.FAILED, dataObjectFormats[i], " has a mandatory ObjectReference (", objectReference, ") attribute "
              + "and MUST reference the " + "ds:Reference element of the ds:Signature corresponding with the data object "
              + "qualified by this property.\n" });
          continue;
        }

        String mimeType = dataObjectFormats[i].getMIMEType();
        String encoding = dataObjectFormats[i].getEncoding();

        if (mimeType != null || encoding != null) {
          // The reference is dereferenced with its transforms cut back by truncateTransforms; if
          // that gives octets, the untransformed data is used instead (cached from earlier
          // dereferencing when available), so that a node set can be inspected.
          Data dereferencedData = truncateTransforms(reference).dereference(validateContext);
          if (dereferencedData instanceof OctetStreamData) {
            if (reference.getDereferencedData() == null) {
              dereferencedData = reference.dereferenceButDontTransform(validateContext);
            }
            else {
              dereferencedData = reference.getDereferencedData();
            }
          }
          if (dereferencedData instanceof NodeSetData) {
            NodeSetData nodeSetData = ((NodeSetData) dereferencedData);

            Element object = null;
            try {
              // A first node that is not an Element raises ClassCastException and is passed over;
              // an empty node set is INCOMPLETE.
              object = (Element) nodeSetData.iterator().next();
            }
            catch (ClassCastException e) {
              object = null;
            }
            catch (NoSuchElementException e) {
              result_.addTested(new Object[] { Result.INCOMPLETE, Result.DataObjectFormat_dsReference_does_not_refer_to_anything, "\n", e });
              object = null;
            }
            // Only a ds:Object in the XMLDSig namespace is compared; any other first node is
            // passed over without an entry. A missing attribute compares as null: MimeType
            // text/plain against an Object without MimeType records text/plain != null.
            if ((object != null) && XMLSignature.XMLNS.equals(object.getNamespaceURI()) && "Object".equals(object.getLocalName())) {
              Attr mimeTypeAttr = object.getAttributeNodeNS(null, "MimeType");
              String mimeTypeAttrVALUE = mimeTypeAttr != null ? mimeTypeAttr.getValue() : null;
              if (mimeType != null && !mimeType.equals(mimeTypeAttrVALUE)) {
                result_.addTested(new Object[] { Result.FAILED, dataObjectFormats[i], " has a mandatory ObjectReference (", objectReference, ")"
                    + " and " + "If  it refers to a ds:Reference that in turn refers to a ds:Object, the verifier should check "
                    + "that the MimeType attribute is equal in both elements.\n", mimeType, " != ", mimeTypeAttrVALUE });
              }
              Attr encodingAttr = object.getAttributeNodeNS(null, "Encoding");
              String encodingAttrVALUE = encodingAttr != null ? encodingAttr.getValue() : null;
              if (encoding != null && !encoding.equals(encodingAttrVALUE)) {
                result_.addTested(new Object[] { Result.FAILED, dataObjectFormats[i], " has a mandatory ObjectReference (", objectReference, ")" + " and "
                    + "If  it refers to a ds:Reference that in turn refers to a ds:Object, the verifier should check "
                    + "that Encoding attribute is equal in both elements.\n", encoding, " != ", encodingAttrVALUE });
              }
            }
          }
        }

        // Checked for every format that reaches this point, whatever the attribute comparison
        // above found.
        if (mimeType == null && dataObjectFormats[i].getDescription() == null && dataObjectFormats[i].getObjectIdentifier() == null) {
          result_.addTested(new Object[] { Result.FAILED, dataObjectFormats[i],
              "At least one element of Description, ObjectIdentifier and " + "MimeType MUST be present within the property.\n" });
        }

        checkDataObjectFormatAdditionalRules(dataObjectFormats[i], reference, validateContext);

        if (!n2r.containsKey(refNode)) {
          result_.addTested(new Object[] { Result.FAILED, dataObjectFormats[i], "contains a mandatory ObjectReference (" + objectReference + ") attribute that "
              + "MUST reference the ds:Reference element of the ds:Signature " + "corresponding with the data object qualified by this " + "property.\n" });
        }

      }
    }
  }

  /**
   * No extra rules by default; overriding adds them per format and matched reference.
   */
  protected void checkDataObjectFormatAdditionalRules(DataObjectFormat dataObjectFormat, ReferenceImpl reference, XMLValidateContext validateContext) {
  }

  /**************************************************************************/

  protected Date getNow() {
    // Overridable source of the verification time; read once, when the instance is built.
    return new Date();
  }

  /**
   * Default used when SigningTime is absent: the verification time, which then passes the
   * not-in-the-future check.
   */
  protected Date assumeSigningTime() {
    return assumedCurrentTime();
  }

  protected Date assumedCurrentTime() {
    return this.verificationTransactionTime_;
  }

  /**
   * A signing time after the verification time is FAILED, otherwise VERIFIED; with no SigningTime,
   * the VERIFIED entry names the assumed date instead of the property.
   */
  protected void checkSigningTime(SigningTime signingTime) {
    if (signingTime != null) {
      signingTime_ = signingTime.getDate();
    }
    else {
      signingTime_ = assumeSigningTime();
    }
    Date now = assumedCurrentTime();
    if (signingTime_.after(now)) {
      result_.addTested(new Object[] { Result.FAILED, signingTime, " is in the future; current time is ", now });
    }
    else {
      result_.addTested(new Object[] { Result.VERIFIED, signingTime != null ? signingTime : signingTime_, " is in the past; current time is ", now });

    }
  }

  /**
   * Looks through the remaining references for one whose node set holds the ds:KeyInfo node, then
   * walks the ds:KeyInfo subtree with Traverser alongside the node set: each subtree node must
   * equal the next selected node. When allowSkipKeyInfo accepts a node, only the subtree side
   * advances, so that node is treated as absent from the node set. A refused node adds FAILED and
   * ends the check; a full match removes the reference and adds VERIFIED.
   */
  private void checkKeyInfoReference(ListIterator listIterator, KeyInfo keyInfo, XMLValidateContext validateContext) throws XMLSignatureException {
    while (listIterator.hasNext()) {
      ReferenceImpl reference = truncateTransforms((ReferenceImpl) listIterator.next());
      Data d;

      try {
        // Dereference and transform failures throw out of validate instead of becoming entries.
        d = reference.dereference(validateContext);
      }
      catch (TransformException e) {
        throw new XMLSignatureException("Could not transform", e);
      }
      catch (URIReferenceException e) {
        throw new XMLSignatureException("Could not dereference", e);
      }
      Node dsKeyInfoNode = ((KeyInfoImpl) keyInfo).getNode();
      // every node of the ds:KeyInfo subtree has to be contained in the referenced node set
      if (d instanceof DOMNodeSetData) {
        DOMNodeSetData nodeSet = (DOMNodeSetData) d;
        for (Iterator iterator = nodeSet.iterator(); iterator.hasNext();) {
          Object referencedSelectedNode = iterator.next();
          if (referencedSelectedNode.equals(dsKeyInfoNode)) {
            Object signedNode = null;

            Iterator keyInfo_it = new Traverser(dsKeyInfoNode, true, true);
            while (keyInfo_it.hasNext()) {
              // A null referencedSelectedNode means the last pair matched, so the next selected
              // node is fetched; after a skipped node, the same selected node is kept for
              // comparison with the next subtree node.
              referencedSelectedNode = referencedSelectedNode == null && iterator.hasNext() ? iterator.next() : referencedSelectedNode;
              signedNode = signedNode == null ? keyInfo_it.next() : null;
              if (!signedNode.equals(referencedSelectedNode)) {
                if (!allowSkipKeyInfo((Node) signedNode)) {
                  result_.addTested(new Object[] { Result.FAILED, reference,
                      "does not reference the Node (" + signedNode + ") of the KeyInfo" + " maybe a bad transform has bee used" });
                  return;
                }
                else {
                  signedNode = null;
                }
              }
              else {
                referencedSelectedNode = null;
                signedNode = null;
              }
            }
            listIterator.remove();
            result_.addTested(new Object[] {
                Result.VERIFIED,
                "the ds:SignedInfo element contains a ds:Reference element referencing " + "ds:KeyInfo, so that the latter is included in the signature "
                    + "value computation. In this way, the signing certificate is "
                    + "secured by the signature." });
            return;
          }
        }
      }
    }

    // Reached when no remaining reference's node set contains the ds:KeyInfo node.
    result_.addTested(new Object[] { Result.FAILED, Result.no_SigningCertificate, "\n", Result.dsSignedInfo_does_not_cover_dsKeyInfo });

  }

  /**
   * Cuts the transform list after the last inclusive or exclusive canonicalization (with-comments
   * variants included, since their identifiers extend these), base64 or XSLT transform, returning
   * a new ReferenceImpl with the same URI, digest method, type and Id. Example: [enveloped,
   * exclusive c14n, xpath] keeps the first two. If none qualifies, the index stays 0 and the first
   * transform is still kept; a reference without transforms is returned unchanged.
   */
  private ReferenceImpl truncateTransforms(ReferenceImpl reference) {
    List transforms = reference.getTransforms();
    if (transforms != null && transforms.size() != 0) {
      int lastUsableTransform = 0;
      for (int j = 0; j < transforms.size(); j++) {
        TransformImpl transform = (TransformImpl) transforms.get(j);
        if (transform.getAlgorithm().startsWith(CanonicalizationMethod.INCLUSIVE) || transform.getAlgorithm().startsWith(CanonicalizationMethod.EXCLUSIVE)
            || transform.getAlgorithm().equals(Transform.BASE64) || transform.getAlgorithm().equals(Transform.XSLT)) {
          lastUsableTransform = j;
        }
      }
      List newTransforms = transforms.subList(0, lastUsableTransform + 1);
      reference = new ReferenceImpl(reference.getURI(), (DigestMethodImpl) reference.getDigestMethod(), newTransforms, reference.getType(), reference.getId());
      return reference;
    }
    return reference;
  }

  /**
   * The default refuses every skip, so any ds:KeyInfo node missing from the referenced node set
   * fails the check.
   */
  protected boolean allowSkipKeyInfo(Node node) {
    return false;
  }

  /**
   * Uses the first reference of type SignedProperties whose dereferenced node set holds the
   * SignedProperties node, comparing the subtree node by node as checkKeyInfoReference does. A
   * trailing canonicalization transform is dropped first, so dereferencing yields nodes rather
   * than canonical octets. Unlike the KeyInfo check, a missing node adds FAILED and the walk goes
   * on, so the reference is still removed and VERIFIED still added.
   */
  private void checkSignedPropertiesReference(ListIterator listIterator, SignedProperties signedProperties, XMLValidateContext validateContext) throws XMLSignatureException {
    while (listIterator.hasNext()) {
      ReferenceImpl reference = (ReferenceImpl) listIterator.next();
      if (reference.getType() != null && reference.getType().equals("http://uri.etsi.org/01903#SignedProperties")) {
        //HACK: skip the C14n transform
        List transforms = reference.getTransforms();
        if (transforms.size() > 0) {
          TransformService t = ((TransformImpl) transforms.get(transforms.size() - 1)).getTransformService();
          if (t != null && t instanceof C14NTransformService) {
            List newTransforms = transforms.subList(0, transforms.size() - 1);
            reference = new ReferenceImpl(reference.getURI(), (DigestMethodImpl) reference.getDigestMethod(),
                newTransforms, reference.getType(), reference.getId());
          }
        }
        Data d;
        try {
          d = reference.dereference(validateContext);
        }
        catch (TransformException e) {
          throw new XMLSignatureException("Could not transform", e);
        }
        catch (URIReferenceException e) {
          throw new XMLSignatureException("Could not dereference", e);
        }
        Node signedPropertiesNode = ((SignedPropertiesImpl) signedProperties).getNode();
        // every node of the SignedProperties subtree has to be contained in the referenced node set
        if (d instanceof DOMNodeSetData) {
          DOMNodeSetData nodeSet = (DOMNodeSetData) d;
          for (Iterator iterator = nodeSet.iterator(); iterator.hasNext();) {
            Object referencedSelectedNode = iterator.next();
            if (referencedSelectedNode.equals(signedPropertiesNode)) {
              Object signedNode = null;

              Iterator signedProperties_it = new Traverser(signedPropertiesNode, true, true);
              while (signedProperties_it.hasNext()) {
                referencedSelectedNode = referencedSelectedNode == null && iterator.hasNext() ? iterator.next() : referencedSelectedNode;
                signedNode = signedNode == null ? signedProperties_it.next() : null;
                if (!signedNode.equals(referencedSelectedNode)) {
                  // The default allowSkipSignedProperties itself logs a FAILED Missing Node entry,
                  // so a refused node yields two FAILED entries; an accepted node adds none here.
                  if (!allowSkipSignedProperties((Node) signedNode, result_)) {
                    result_.addTested(new Object[] { Result.FAILED, reference,
                        "does not reference the Node (" + signedNode + ") of the SignedProperties" + " maybe a bad transform has bee used" });
                    signedNode = null;
                  }
                  else {
                    signedNode = null;
                  }
                }
                else {
                  referencedSelectedNode = null;
                  signedNode = null;
                }
              }
              listIterator.remove();
              result_.addTested(new Object[] { Result.VERIFIED, Result.dsSignedInfo_does_cover_xadesSignedProperties });
              return;
            }
          }
        }
      }
    }
    // Reached when no SignedProperties-type reference covers the SignedProperties node, including
    // when there is no such reference at all.
    result_.addTested(new Object[] { Result.FAILED, Result.dsSignedInfo_does_not_cover_xadesSignedProperties });
  }

  /**
   * The default logs the missing node and its text content as FAILED in result_ and refuses the
   * skip.
   */
  protected boolean allowSkipSignedProperties(Node signedNode, Result result) {
    result_.addTested(new Object[] { Result.FAILED, "Missing Node", signedNode, "[ ", signedNode.getTextContent(), "]" });
    return false;
  }

  // **************************************************************************/

  protected void timeStampTokenPKIvalidation(XAdESTimeStamp xadesTimeStamp) throws XMLSignatureException {
    // Path-validates the TSA certificate at the token's time, with the token's embedded
    // certificates as supplemental certificates when the token is a TSPTimeStampTokenImpl; no
    // CRLs, OCSP responses or other data are passed. Without a TSA certificate, nothing is
    // validated and nothing is recorded.
    TimeStampToken timeStampToken = xadesTimeStamp.getTimeStampToken();
    X509Certificate tsaPathStartCertificate = timeStampToken.getTSACertificate();

    // the certificates embedded in the time-stamp token serve as supplemental
    // certificates for validating the TSA certificate
    X509Certificate[] tsaSupplementalCertificates = null;

    if (timeStampToken instanceof TSPTimeStampTokenImpl) {
      tsaSupplementalCertificates = ((TSPTimeStampTokenImpl) timeStampToken).getTimeStampToken().getCertificates();
    }
    // subclasses may supply further certificates
    tsaPathStartCertificate = retrieveTSACertificate(tsaPathStartCertificate, xadesTimeStamp);
    tsaSupplementalCertificates = retrieveTSACertificates(tsaSupplementalCertificates, xadesTimeStamp);
    if (tsaPathStartCertificate != null) {
      certificatePKIvalidation(timeStampToken.getTime(), tsaPathStartCertificate, tsaSupplementalCertificates, null, null, null, false, null);
    }
  }

  /**
   * The default keeps the token's TSA certificate; an override can supply another, or null to skip
   * the validation.
   */
  protected X509Certificate retrieveTSACertificate(X509Certificate tsaPathStartCertificate, XAdESTimeStamp xadesTimeStamp) {
    xadesTimeStamp.getTimeStampToken().getTSAIdentifier();
    return tsaPathStartCertificate;
  }

  protected X509Certificate[] retrieveTSACertificates(X509Certificate[] tsaSupplementalCertificates, XAdESTimeStamp xadesTimeStamp) {
    return tsaSupplementalCertificates;
  }

  /**************************************************************************/

  /**
   * The file that a file: URL names, with the path's escapes (such as %20 for a space) decoded; a
   * '+' stays as it is.
   */
  protected static File toFile(URL url) {
    // The '+' is escaped as %2B before decoding because URLDecoder turns a bare '+' into a space.
    // Example: file:/a%20b/c+d.xml gives /a b/c+d.xml.
    return new File(URLDecoder.decode(url.getFile().replace("+", "%2B"), StandardCharsets.UTF_8));
  }

  /**
   * Collects the files accepted by filter from two places: the document's base URI used directly
   * as a directory path, and the directory of the validate context node's base URI when that is a
   * file: URL. Files from the context's directory come first; a directory reached both ways is
   * listed twice.
   */
  protected static File[] getColocatedFiles(DOMStructure structure, FilenameFilter filter, XMLValidateContext validateContext) {
    // A document base URI that is null or not a plain path gives no File that can be listed, and
    // files falls back to empty.
    String baseURI = structure.getNode().getOwnerDocument().getBaseURI();
    File[] files = baseURI == null ? null : new File(baseURI).listFiles(filter);
    if (files == null) {
      files = new File[0];
    }

    if (validateContext instanceof DOMValidateContext) {
      URL parsedURI = null;
      try {
        // A null or non-URL base URI raises MalformedURLException and leaves this source out.
        parsedURI = new URL(((DOMValidateContext) validateContext).getNode().getBaseURI());
      }
      catch (MalformedURLException e1) {
        parsedURI = null;
      }
      if (parsedURI != null && parsedURI.toExternalForm().startsWith("file:")) {
        File uri = toFile(parsedURI);
        // A base URI that names a file is replaced by its parent directory.
        if (!uri.isDirectory()) {
          uri = uri.getParentFile();
        }
        if (uri != null) {
          // listFiles returns null if the directory cannot be read; that falls back to empty.
          File[] moreFiles = uri.listFiles(filter);
          if (moreFiles == null) {
            moreFiles = new File[0];
          }
          File[] f = new File[files.length + moreFiles.length];
          System.arraycopy(moreFiles, 0, f, 0, moreFiles.length);
          System.arraycopy(files, 0, f, moreFiles.length, files.length);
          files = f;
        }
      }
    }
    return files;
  }
}
