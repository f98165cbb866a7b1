package iaik.xml.crypto.xades.form;

import iaik.pki.PKIException;
import iaik.xml.crypto.pki.xades.XAdESCertificatePathValidator;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.XAdESSignature;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

/**
 * XAdES with trusted Time (T) Form.
 */
public class T extends EPES {

  /**
   * Records each SignatureTimeStamp by its trusted time; subclasses read the latest one through
   * getLatestSignatureTimeStampTime.
   */
  protected SortedDateToXAdESTimeStampMapWithOverflow signatureTimeStampTime_
    = new SortedDateToXAdESTimeStampMapWithOverflow();

  public T(Result result, XAdESCertificatePathValidator _validator) throws PKIException {
    super(result, _validator);
  }

  /**
   * @return the time of the latest SignatureTimeStamp.
   */
  protected Date getLatestSignatureTimeStampTime()  {
    // Gives the latest recorded time, or whatever lastKeyTS returns when no stamp has been
    // recorded.
    return signatureTimeStampTime_.lastKeyTS();
  }

  /**
   * Returns the validation result; also verifies the validity of all
   * SignatureTimeStamps in the signature.
   * 
   * @param _signature
   *          the signature to validate.
   * @param _context
   *          the validation context.
   * @return BES.Result BES form result object.
   */
  public Result validate(XAdESSignature _signature, XMLValidateContext _context)
      throws XMLSignatureException, URIReferenceException, TransformException {
    Result result = super.validate(_signature, _context);

    // the SignatureTimeStamp is optional: if the resolution of SignatureTimeStamps has failed,
    // create an empty list.
    List timeStamps;
    try {
      timeStamps = _signature.getQualifyingProperties().getUnsignedProperties()
        .getUnsignedSignatureProperties().getSignatureTimeStamps();
    } catch (NullPointerException e) {
      // Any missing level of the unsigned properties is treated as having no SignatureTimeStamps.
      timeStamps = new ArrayList();
    }

    // verify the SignatureTimeStamps, or fall back to a time mark
    if ((timeStamps != null) && (! timeStamps.isEmpty())) {
      checkSignatureTimeStamps((SignatureTimeStamp[])
          timeStamps.toArray(new SignatureTimeStamp[timeStamps.size()])
        , _context);
    } else {
      // With no stamps, the result of checkTimeMark is added to a new list. Even a null result
      // makes the size 1, so the required-check below then reports nothing, and checkTimeMark
      // itself has already reported FAILED.
      timeStamps = new ArrayList();
      timeStamps.add(checkTimeMark(_signature, _context));
    }
    // X overrides this check with an empty body, because SignatureTimeStamps are optional there.
    isSignatureTimeStampsOrTimeMarkRequired(timeStamps);
    
    return result;
  }

  /**
   * Reports a failure if neither a SignatureTimeStamp nor a TimeMark is present.
   * @param timeStamps the list of SignatureTimeStamps or time marks.
   */
  protected void isSignatureTimeStampsOrTimeMarkRequired(List timeStamps) {
    if (timeStamps.size() == 0) {
      result_.addTested(new Object[]{Result.FAILED,
          "XAdES-C and XAdES-T require a SignatureTimeStamps or TimeMark, " +
          "as indicated by the '+' quantifier on pages 18,19."});
    }
  }

  /**
   * Time marks are not supported; reports a failure.
   * @param _signature
   * @param _context
   */
  protected Object checkTimeMark(XAdESSignature _signature, XMLValidateContext _context) {
    result_.addTested(new Object[]{Result.FAILED,
        "No SignatureTimeStamp has been found and time marks are not suported in this application context"});
    return null;
  }

  /**
   * Checks every SignatureTimeStamp.
   * 
   * @param stamps
   * @param _context
   */
  protected void checkSignatureTimeStamps(SignatureTimeStamp[] stamps, XMLValidateContext _context)
    throws XMLSignatureException
  {
    if ((stamps == null) || (stamps.length == 0)) {
      result_.addTested(new Object[]{Result.FAILED,
          "No SignatureTimeStamp has been found"});
      return;
    }
    
    for (int i = 0; i < stamps.length; i++) {
      checkSignatureTimeStamp(stamps[i], _context);
    }
  }

  /**
   * Check the SignatureTimeStamp.
   * @param stamp the SignatureTimeStamp to check.
   * @param _context the XML validation context.
   */
  protected void checkSignatureTimeStamp(SignatureTimeStamp stamp, XMLValidateContext _context)
    throws XMLSignatureException
  {
    // check the signature validity
    boolean verified = stamp.validate(_context);
    result_.addTested(new Object[]{verified ? Result.VERIFIED : Result.FAILED,
      "SignatureTimeStamp" + (verified ? " has been verified" : " verification failed")});

    // Even a stamp whose verification failed is still time-checked and recorded.
    Date stsDate = stamp.getTimeStampToken().getTime();
    
    // check the TimeStampToken validity
    timeStampTokenPKIvalidation(stamp);

    // check the time
    if ((signingTime_ != null) && stsDate.before(signingTime_)) {
        result_.addTested(new Object[]{Result.FAILED, "SignatureTimeStamp trusted time "
            + stsDate + "(" + stsDate.getTime() + ") is before SigningTime "
            + signingTime_ + "(" + signingTime_.getTime() + ")"});
    }
    // the SignatureTimeStamp must not precede the latest data object time stamp
    Date latestStampDate = getLatestDataObjectTime();
    // A stamp that predates the latest data-object time stamp would not prove that the signature
    // came after the signed data.
    if ((latestStampDate != null) && stsDate.before(latestStampDate)) { 
      result_.addTested(new Object[]{Result.FAILED,
          "SignatureTimeStamp trusted time is before the latest All/IndividualDataObjectTimeStamp's time"});
    }
    checkSignatureTimeStampTimeVsSigningTime(stsDate, signingTime_);
    // The stamp is recorded after all checks, so later forms such as X compare against every
    // stamp, including invalid ones.
    signatureTimeStampTime_.putTS(stsDate, stamp);
  }

  /**
   * Reports the difference between the SignatureTimeStamp's time and the SigningTime.
   * 
   * @param _stsDate
   * @param _signingTime 
   */
  protected void checkSignatureTimeStampTimeVsSigningTime(Date _stsDate, Date _signingTime) {
    if (_signingTime == null) {
      return;
    }
    // A positive value means the stamp was taken after the SigningTime; for example, a stamp 1500
    // ms after the signing time gives 1500.
    long deltaMillis = _stsDate.getTime() - _signingTime.getTime(); 
    result_.addTested(new Object[]{Result.INFO,
        "The difference between SignatureTimeStamp's trusted time and the SigningTime is: ",
        deltaMillis + " ms"});
  }

  /**
   * T and its subforms report only INFO when the policy is missing, whereas EPES reports FAILED.
   */
  protected Object getNoSignaturePolicyIdentifierResult() {
    return Result.INFO;
  }

}
