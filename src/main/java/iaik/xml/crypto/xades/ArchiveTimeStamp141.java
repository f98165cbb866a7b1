package iaik.xml.crypto.xades;

/**
 * A representation of a XML ArchiveTimeStamp element in the XAdES 1.4.1 namespace.
 */
public interface ArchiveTimeStamp141 extends ArchiveTimeStamp {
}
