package iaik.xml.crypto.xades;

/**
 * A representation of a XML SigAndRefsTimeStamp element.
 */
public interface SigAndRefsTimeStamp extends XAdESTimeStamp {
}
