package iaik.xml.crypto.xades;

/**
 * A representation of a XML RefsOnlyTimeStamp element.
 */
public interface RefsOnlyTimeStamp extends XAdESTimeStamp {
}
