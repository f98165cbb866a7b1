package iaik.xml.crypto.xades;

/**
 * A representation of a XML ArchiveTimeStamp element.
 */
public interface ArchiveTimeStamp extends XAdESTimeStamp {
}
