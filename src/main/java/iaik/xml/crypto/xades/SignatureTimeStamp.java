package iaik.xml.crypto.xades;

/**
 * A representation of a XML SignatureTimeStamp element.
 */
public interface SignatureTimeStamp extends XAdESTimeStamp {
}
