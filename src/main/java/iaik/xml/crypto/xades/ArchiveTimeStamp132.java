package iaik.xml.crypto.xades;

/**
 * A representation of a XML ArchiveTimeStamp element in the XAdES 1.3.2 namespace.
 */
public interface ArchiveTimeStamp132 extends ArchiveTimeStamp {
}
