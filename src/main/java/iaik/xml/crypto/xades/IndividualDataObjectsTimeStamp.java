package iaik.xml.crypto.xades;

/**
 * A representation of a XML IndividualDataObjectsTimeStamp element.
 */
public interface IndividualDataObjectsTimeStamp extends XAdESTimeStamp {
}
