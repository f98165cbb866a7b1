package iaik.xml.crypto.xades;

import java.util.Date;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML OCSPIdentifier element.
 */
public interface OCSPIdentifier extends XMLStructure {

    /**
     * Returns the responder id.
     */
    public ResponderID getResponderId();

    /**
     * Returns the time the OCSP response was produced.
     */
    public Date getProducedAt();

    /**
     * Returns the URI attribute, or null if the response is embedded.
     */
    public String getURI();

}
