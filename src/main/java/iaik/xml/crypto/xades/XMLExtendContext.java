package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLCryptoContext;

/**
 * Base interface for an <tt>XMLExtendSignature</tt> context.
 */
public interface XMLExtendContext extends XMLCryptoContext {
}
