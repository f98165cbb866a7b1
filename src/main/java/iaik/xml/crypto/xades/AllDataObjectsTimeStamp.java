package iaik.xml.crypto.xades;

/**
 * A representation of a XML AllDataObjectsTimeStamp element.
 */
public interface AllDataObjectsTimeStamp extends XAdESTimeStamp {
}
