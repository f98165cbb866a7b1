package iaik.xml.crypto.xades.form;

import iaik.pki.PKIException;
import iaik.xml.crypto.pki.xades.XAdESCertificatePathValidator;
import iaik.xml.crypto.xades.NoticeRef;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.SPURI;
import iaik.xml.crypto.xades.SPUserNotice;
import iaik.xml.crypto.xades.SigPolicyQualifier;
import iaik.xml.crypto.xades.SignaturePolicyId;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.XAdESSignature;

import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

/**
 * XAdES Explicit Policy based (EPES) Form.
 */
public class EPES extends BES {

  public EPES(Result result, XAdESCertificatePathValidator _validator) throws PKIException {
    super(result, _validator);
  }

  /**
   * Returns the validation result; also checks the signature policy
   * identifier of the signature.
   * 
   * @param _signature
   *          the signature to validate.
   * @param _context
   *          the validation context.
   * @return BES.Result BES form result object.
   */
  public Result validate(XAdESSignature _signature, XMLValidateContext _context)
      throws XMLSignatureException, URIReferenceException, TransformException {
    // The BES result is kept and returned; the policy checks only add entries to result_.
    Result result = super.validate(_signature, _context);

    // Obtain the SignaturePolicyIdentifier.
    SignaturePolicyIdentifier identifier = _signature.getQualifyingProperties()
        .getSignedProperties().getSignedSignatureProperties()
        .getSignaturePolicyIdentifier();
    // This throws a NullPointerException if the signature has no SignedProperties or
    // SignedSignatureProperties; unlike the unsigned lookups, it is not caught here.
    checkSignaturePolicyIdentifier(identifier, _context);

    return result;
  }

  /**
   * The outcome reported when the SignaturePolicyIdentifier is absent; FAILED here because EPES
   * requires a policy, and subclasses may relax it.
   */
  protected Object getNoSignaturePolicyIdentifierResult()
  {
    return Result.FAILED;
  }
  
  /**
   * Check the signature policy identifier.
   * 
   * @param _identifier
   *          the policy identifier to be checked.
   * @param _context
   *          the validation context.
   */
  protected void checkSignaturePolicyIdentifier(SignaturePolicyIdentifier _identifier,
      XMLValidateContext _context) throws XMLSignatureException {
    if (_identifier == null) {
      result_.addTested(new Object[] {getNoSignaturePolicyIdentifierResult(),
          "No SignaturePolicyIdentifier"});
      return;
    }
    // An explicit policy is checked by its SignaturePolicyId, while an implied policy is only
    // noted as accepted.
    if (! _identifier.isImplied()) {
      checkPolicy(_identifier.getSignaturePolicyId(), _context);
    } else {
      checkImpliedPolicy(_identifier);
    }
  }

  /**
   * Check the implied signature policy.
   * 
   * @param _identifier
   *          the policy identifier to be checked.
   */
  protected void checkImpliedPolicy(SignaturePolicyIdentifier _identifier) {
    result_.addTested(new Object[] {Result.INFO,
        "Implied Policy has been accepted Unchecked"});
  }

  /**
   * Verifies the policy id and additionally checks
   * every policy qualifier.
   * 
   * @param policyId
   *          the policy identifier to be checked.
   * @param context
   *          the validation context.
   */
  protected void checkPolicy(SignaturePolicyId policyId, XMLValidateContext context)
      throws XMLSignatureException {
    // A non-implied identifier without a SignaturePolicyId fails, and no qualifiers are examined.
    if (policyId == null) {
      result_.addTested(new Object[] {Result.FAILED,
          "SignaturePolicyIdentifier includes no SignaturePolicyId"});
      return;
    }
    
    Data data = retrievePolicyDocument(policyId, context);
    // The data passed here is whatever retrievePolicyDocument returns, which can be null.
    boolean verified = policyId.validate(context, data);
    result_.addTested(new Object[] {verified ? Result.VERIFIED : Result.FAILED,
        "SignaturePolicy" + (verified ? 
            " has been verified" : " verification failed")});

    // collect SPQualifiers
    List qualifiers = policyId.getSignaturePolicyQualifiers();
    SigPolicyQualifier[] qualifiersArr = null;
    // A null or empty qualifier list becomes a null array, which the checker treats as nothing to
    // do.
    if ((qualifiers != null) && (! qualifiers.isEmpty())) {
      qualifiersArr = (SigPolicyQualifier[]) qualifiers
          .toArray(new SigPolicyQualifier[qualifiers.size()]);
    }
    // check SPQualifiers
    checkSignaturePolicyQualifiers(qualifiersArr);
  }

  /**
   * Check every SignaturePolicyQualifier.
   * 
   * @param qualifiers
   *          The SignaturePolicyQualifiers to be checked.
   */
  protected void checkSignaturePolicyQualifiers(SigPolicyQualifier[] qualifiers) {
    if ((qualifiers == null) || (qualifiers.length == 0)) {
      return;
    }
    for (int i = 0; i < qualifiers.length; i++) {
      SigPolicyQualifier qualifier = qualifiers[i];
      // Only the first content item of each qualifier is looked at; this throws if the content
      // list is empty.
      Object content = qualifier.getContent().get(0);
      // An SPURI qualifier is recognised but does not lead to any result entry.
      if (content instanceof SPURI) {
        SPURI spURI = (SPURI) content;
      } else if (content instanceof SPUserNotice) {
        SPUserNotice spUserNotice = (SPUserNotice) content;
        processSPUserNotice(spUserNotice);
      }
    }
  }

  /**
   * Checks the SigPolicyId of the signature policy identifier and walks its
   * transforms; no policy document is retrieved, so <code>null</code> is
   * returned.
   * 
   * @param policyId
   *          the policy identifier.
   * @param context
   *          the validation context.
   */
  protected Data retrievePolicyDocument(SignaturePolicyId policyId, XMLValidateContext context) {
    ObjectIdentifier sigPolicyId = policyId.getSigPolicyId();
    // A missing SigPolicyId is reported as a failure, and the transforms are then skipped.
    if (sigPolicyId == null) {
      result_.addTested(new Object[] {Result.FAILED,
          "SignaturePolicyId includes no SigPolicyId"});
      return null;
    }

    checkObjectIdentifier(sigPolicyId);

    List transforms = policyId.getTransforms();
    // The transforms list is assumed to be non-null.
    int countTransforms = transforms.size();
    for (int i = 0; i < countTransforms; i++) {
      Transform transform = (Transform) transforms.get(i);
    }
    return null;
  }

  /**
   * Reads the identifier URI of the signature policy identifier.
   * 
   * @param _sigPolicyId
   *          the signature policy identifier to check.
   */
  protected void checkObjectIdentifier(ObjectIdentifier _sigPolicyId) {
    if (null == null) {
      // This throws a NullPointerException if the identifier has no Identifier element.
      _sigPolicyId.getIdentifier().getURI();
    }
  }

  /**
   * Additional processing of the SPUserNotice.
   * 
   * @param _spUserNotice
   *          the SPUserNotice to process.
   */
  protected void processSPUserNotice(SPUserNotice _spUserNotice) {
    // When the notice is present, its NoticeRef is assumed to be non-null.
    if (_spUserNotice == null) {
      return;
    }

    // obtain the notice reference
    NoticeRef noticeRef = _spUserNotice.getNoticeRef();
    
    // Obtain the organization name and the notice number
    String organization = noticeRef.getOrganization();
    List noticeNumbersList = noticeRef.getNoticeNumbers();
    int[] noticeNumbers = null;
    // A null or empty list of notice numbers is passed on as a null array.
    if ((noticeNumbersList != null) && (! noticeNumbersList.isEmpty())) {
      noticeNumbers = new int[noticeNumbersList.size()];
      for (int i = 0, l = noticeNumbers.length; i < l; i++) {
        noticeNumbers[i] = ((Integer) noticeNumbersList.get(i)).intValue();
      }
    }

    // compose the message object using the organization name
    // and the notice number, as well as the explicit text
    Object message = composeSPUserNotice(organization, noticeNumbers,
        _spUserNotice.getExplicitText());

    // display the notice
    displaySPUserNotice(message);
  }

  /**
   * Compose a message object to describe the SPUserNotice.
   * 
   * @param organization
   *          the organization name.
   * @param noticeNumbers
   *          the notice number array.
   * @param explicitText
   *          the explicit text describing the notice.
   * @return an object describing the notice.
   */
  protected Object composeSPUserNotice(String organization, int[] noticeNumbers,
      String explicitText) {
    String message = "";
    if (organization != null) {
      message += ("Organization: " + organization);
    }
    // For example, the notice numbers {1, 2, 3} produce "(1, 2, 3)", with no comma after the last
    // one.
    if ((noticeNumbers != null) && (noticeNumbers.length > 0)) {
      message += "\nNoticeNumbers: (";
      int lenght = noticeNumbers.length;
      for (int i = 0; i < lenght; i++) {
        message += String.valueOf(noticeNumbers[i]) + ((i == (lenght - 1)) ? "" : ", ");
      }
      message += ")";
    }
    if (explicitText != null) {
      message += ("\nExplicitText: " + explicitText);
    }
    // Returns null when there is no organization, no notice numbers and no text, so nothing is
    // displayed.
    if (message.length() == 0) {
      return null;
    }
    return message;
  }

  /**
   * Display the object describing the SPUserNotice.
   * @param message the object describing the SPUserNotice.
   */
  protected void displaySPUserNotice(Object message) {
    if (message != null) {
      result_.addTested(new Object[]{Result.INFO, "SPUserNotice:\n", message});
    }
  }
}
