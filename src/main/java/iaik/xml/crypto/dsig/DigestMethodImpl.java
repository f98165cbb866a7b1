/*
 * Represents a ds:DigestMethod element. It is built either from an algorithm URI or by
 * unmarshalling a node, and it turns its URI into a JCA MessageDigest name through a fixed static
 * table.
 */
package iaik.xml.crypto.dsig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;

import org.w3c.dom.Node;

/**
 * A ds:DigestMethod, mapping its URI to a <code>MessageDigest</code>.
 */
public class DigestMethodImpl extends AlgorithmMethodImpl implements DigestMethod {

  /**
   * Filled once in the static block and only read afterwards.
   */
  private static final Map NAMES = new HashMap();

  static {
    NAMES.put(DigestMethod.SHA1, "SHA-1");
    NAMES.put(DigestMethod.SHA224, "SHA-224");
    NAMES.put(DigestMethod.SHA256, "SHA-256");
    NAMES.put(DigestMethod.SHA384, "SHA-384");
    NAMES.put(DigestMethod.SHA512, "SHA-512");
    NAMES.put(DigestMethod.SHA3_256, "SHA3-256");
    NAMES.put(DigestMethod.SHA3_384, "SHA3-384");
    NAMES.put(DigestMethod.SHA3_512, "SHA3-512");
    NAMES.put(DigestMethod.RIPEMD160, "RIPEMD160");
    NAMES.put("http://www.w3.org/2001/04/xmldsig-more#md5", "MD5");
  }

  public DigestMethodImpl(String algorithm) {
    super(algorithm);
  }

  public DigestMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    // The super constructor stores the node only; unmarshal then reads the Algorithm attribute.
    unmarshal(context);
  }

  public String getLocalName() {
    return "DigestMethod";
  }

  /** Returns a fresh <code>MessageDigest</code> for this algorithm. */
  public MessageDigest getMessageDigest() throws NoSuchAlgorithmException {
    // An unknown URI is accepted at construction and fails only here. For example, the SHA-256 URI
    // maps to "SHA-256", while an unlisted URI throws NoSuchAlgorithmException. A listed name can
    // still fail if no installed provider offers it.
    String name = (String) NAMES.get(algorithm_);
    if (name == null) throw new NoSuchAlgorithmException("Unsupported digest algorithm " + algorithm_);
    return MessageDigest.getInstance(name);
  }
}
