package iaik.xml.crypto.xades.timestamp;

import javax.xml.crypto.OctetStreamData;

/**
 * This interface specifies implementations of <code>TimeStampProcessor</code>
 * that are able to perform a time-stamping operation. Implementations must
 * provide a default constructor and they must not have any mandatory
 * parameters. Time-stamping operation will be performed over given
 * <code>OctetStreamData</code>.
 * 
 * To be used with the <code>XAdES/T</code> and <code>XAdES/X</code>
 * signatures.
 * 
 */
public interface TimeStampProcessor {

  /**
   * The name of the property that can be set in System properties to enforce
   * the desired implementation to be used when searching for any
   * implementations of this <code>TimeStampProcessor</code> interface. If
   * this property is set, its value must hold the full qualified class name of
   * the class that implements this <code>TimeStampProcessor</code>
   * interface.
   */
  String PROPERTY = "iaik.xml.crypto.xades.timestamp.TimeStampProcessor";

  /**
   * This method generates time stamp of the represented data.
   * 
   * @param data
   *          to be time stamped.
   * @return <code>TimeStampToken</code> representing the given data.
   * @throws TimeStampException
   *           In case of any errors creating the
   *           TimeStampToken.
   */
  TimeStampToken timeStamp(OctetStreamData data) throws TimeStampException;

}
