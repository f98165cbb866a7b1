package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignature;

/**
 * A representation of a XML CounterSignature element.
 */
public interface CounterSignature extends XMLStructure {

    /**
     * Returns the counter signature.
     */
    public XMLSignature getSignature();

}
