package iaik.xml.crypto.xades.form;

import iaik.pki.PKIException;
import iaik.xml.crypto.pki.xades.XAdESCertificatePathValidator;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

/**
 * XAdES - Archive Form (A).
 */
public class A extends XL {

  /**
   * Records each ArchiveTimeStamp by its trusted time; filled during validate, after the parent
   * forms' checks have run.
   */
  private SortedDateToXAdESTimeStampMapWithOverflow archiveTimeStampTime_
    = new SortedDateToXAdESTimeStampMapWithOverflow();

  public A(Result result, XAdESCertificatePathValidator _validator) throws PKIException {
    super(result, _validator);
  }

  /**
   * Checks the presence of CertificateRefs.
   * 
   * @param _refs
   */
  protected void isCompleteCertificateRefsRequired(List _refs) {
    // not required for the A form.
  }

  /**
   * Checks the presence of RevocationRefs. 
   * 
   * @param _completeRevocationRefs
   */
  protected void isCompleteRevocationRefsRequired(CompleteRevocationRefs _completeRevocationRefs) {
    // not required for the A form.
  }

  /**
   * Returns the validation result; also verifies the validity of all
   * ArchiveTimeStamps in the signature.
   * 
   * @param _signature
   *          the signature to validate.
   * @param _context
   *          the validation context.
   * @return BES.Result BES form result object.
   */
  public Result validate(XAdESSignature _signature, XMLValidateContext _context)
      throws XMLSignatureException, URIReferenceException, TransformException {

    // Runs the inherited checks first so that signingTime_ and the earlier form results are set
    // before the archive stamps are compared against them.
    super.validate(_signature, _context);

    // the ArchiveTimeStamps are optional: if the resolution of ArchiveTimeStamps has failed,
    // create an empty list.
    List timeStamps;
    // A missing QualifyingProperties, UnsignedProperties or UnsignedSignatureProperties shows up
    // as a NullPointerException and is treated as having no archive stamps.
    try {
      timeStamps = _signature.getQualifyingProperties().getUnsignedProperties().
        getUnsignedSignatureProperties().getArchiveTimeStamps();
    } catch (NullPointerException e) {
      timeStamps = new ArrayList();
    }
    for (Iterator i = timeStamps.iterator(); i.hasNext();) {
      XAdESTimeStamp stamp = (XAdESTimeStamp) i.next();
      // Only a valid stamp's time is trusted, so only that is compared and recorded.
      if (! stamp.validate(_context)) {
        result_.addTested(new Object[] {Result.FAILED, " ArchiveTimeStamp invalid ",
            stamp.getTimeStampToken(), stamp});
      } else {
        result_.addTested(new Object[]{Result.VERIFIED,"Timestamp valid\n",stamp});
        checkArchiveTimeStamp(stamp);
      }
    }

    return result_;
  }

  /**
   * Method checks every ArchiveTimeStamp.
   * @param _stamp the ArchiveTimeStamp that needs to be checked.
   */
  private void checkArchiveTimeStamp(XAdESTimeStamp _stamp) {
    Date ATSdate = _stamp.getTimeStampToken().getTime();
    // With no SigningTime, nothing is reported for this stamp, but its time is still recorded.
    if (signingTime_ != null && ATSdate.before(signingTime_)) {
      result_.addTested(new Object[] {Result.FAILED, "ArchiveTimeStamp trusted time ",
          ATSdate, " is before the SigningTime ", signingTime_, ".\n", _stamp});
    } else if (signingTime_ != null) {
      result_.addTested(new Object[] {Result.VERIFIED, " ArchiveTimeStamp trusted time ",
          ATSdate," is after the SigningTime ", signingTime_, _stamp});
    }
    archiveTimeStampTime_.putTS(ATSdate, _stamp);
  }

}
