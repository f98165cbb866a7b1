package iaik.xml.crypto.xades.form;

import iaik.pki.PKIException;
import iaik.xml.crypto.pki.xades.XAdESCertificatePathValidator;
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
 * XAdES- eXtended Form (X).
 */
public class X extends C {

    /**
     * Records each RefsTimeStamp by its trusted time.
     */
    private SortedDateToXAdESTimeStampMapWithOverflow refsTimeStampTime_
      = new SortedDateToXAdESTimeStampMapWithOverflow();

    public X(Result result, XAdESCertificatePathValidator _validator) throws PKIException {
      super(result, _validator);
    }

    /**
     * The SignatureTimeStamps or TimeMark is optional for X form.
     * @param _timeStamps the list of signatureTimeStamps.
     */
    protected void isSignatureTimeStampsOrTimeMarkRequired(List _timeStamps) {
    }

    /**
     * Returns the validation result; also verifies the validity of all
     * RefsTimeStamps in the signature.
     * 
     * @param _signature
     *          the signature to validate.
     * @param _context
     *          the validation context.
     * @return BES.Result BES form result object.
     */
    public Result validate(XAdESSignature _signature, XMLValidateContext _context)
        throws XMLSignatureException, URIReferenceException, TransformException {

      // The C and T checks run first, so the SignatureTimeStamp times are recorded before the
      // RefsTimeStamps are compared with them below.
      super.validate(_signature, _context);

      // get the timestamps for all references: either SigAndRefs or only Refs
      List timeStamps;
      try {
        // Any missing level of the unsigned properties is treated as having no RefsTimeStamps.
        timeStamps = _signature.getQualifyingProperties().getUnsignedProperties().
          getUnsignedSignatureProperties().getRefsTimeStamps();
      } catch (NullPointerException e) {
        timeStamps = new ArrayList();
      }
      for (Iterator i = timeStamps.iterator(); i.hasNext();) {
        XAdESTimeStamp timeStamp = (XAdESTimeStamp) i.next();

        // check the validity of each time stamp
        if (! timeStamp.validate(_context)) {
          result_.addTested(new Object[] {Result.FAILED, " RefsTimeStamp invalid ", timeStamp});
        } else {
          result_.addTested(new Object[]{Result.VERIFIED,"Timestamp valid\n",timeStamp});
        }

        // check timestamp times vs SigningTime ...
        checkRefsTimestamp(timeStamp);
      }

      return result_;
    }

    /**
     * Check the RefsTimeStamp.
     * 
     * @param _timeStamp the RefsTimeStamp that needs to be checked.
     */
    protected void checkRefsTimestamp(XAdESTimeStamp _timeStamp) {
      Date stampTime = _timeStamp.getTimeStampToken().getTime();
      if (signingTime_ != null && stampTime.before(signingTime_)) {
        result_.addTested(new Object[] {Result.FAILED, "(SigAnd)Refs(Only)TimeStamp trusted time ",
            stampTime, " is before the SigningTime", signingTime_, ".\n", _timeStamp});
      }
      // A stamp dated after the time the verification is made cannot be genuine, so this is
      // reported as a failure.
      if (verificationTransactionTime_ != null && stampTime.after(verificationTransactionTime_)) {
        result_.addTested(new Object[] {
            Result.FAILED,
            "(SigAnd)Refs(Only)TimeStamp trusted time ",
            stampTime,
            " is after the time when the verification is made",
            verificationTransactionTime_, ".\n", _timeStamp});
      }
      Date latestSigTST = getLatestSignatureTimeStampTime();
      // A RefsTimeStamp covers the SignatureTimeStamps, so it must not be earlier than the latest
      // of them.
      if ((latestSigTST != null) && (stampTime.before(latestSigTST))) {
        result_.addTested(new Object[] {Result.FAILED, "(SigAnd)Refs(Only)TimeStamp trusted time ",
            stampTime, " is before the latest SignatureTimeStamp time ", latestSigTST,
            ".\n", _timeStamp});
      }
      refsTimeStampTime_.putTS(stampTime, _timeStamp);
    }

}
