/*
 * Maps signature method URIs to JCA algorithm names and signs or verifies byte arrays with them.
 * sign and verify each obtain a fresh Signature object, so no signature state is shared between
 * calls. A URI missing from the table fails with XMLSignatureException, and a key of the wrong
 * kind is reported the same way.
 */
package iaik.xml.crypto.dsig;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

/**
 * A ds:SignatureMethod, mapping its URI to a <code>java.security.Signature</code>. DSA and ECDSA
 * values use the r||s form of XML signatures (the JDK's P1363 formats).
 */
public class SignatureMethodImpl extends AlgorithmMethodImpl implements SignatureMethod {

  /**
   * Filled once in the static block and only read afterwards. Any URI not listed here, an HMAC URI
   * for example, is rejected by getSignature.
   */
  private static final Map NAMES = new HashMap();

  static {
    NAMES.put(SignatureMethod.RSA_SHA1, "SHA1withRSA");
    NAMES.put(SignatureMethod.RSA_SHA224, "SHA224withRSA");
    NAMES.put(SignatureMethod.RSA_SHA256, "SHA256withRSA");
    NAMES.put(SignatureMethod.RSA_SHA384, "SHA384withRSA");
    NAMES.put(SignatureMethod.RSA_SHA512, "SHA512withRSA");
    NAMES.put(SignatureMethod.DSA_SHA1, "SHA1withDSAinP1363Format");
    NAMES.put(SignatureMethod.DSA_SHA256, "SHA256withDSAinP1363Format");
    NAMES.put(SignatureMethod.ECDSA_SHA1, "SHA1withECDSAinP1363Format");
    NAMES.put(SignatureMethod.ECDSA_SHA224, "SHA224withECDSAinP1363Format");
    NAMES.put(SignatureMethod.ECDSA_SHA256, "SHA256withECDSAinP1363Format");
    NAMES.put(SignatureMethod.ECDSA_SHA384, "SHA384withECDSAinP1363Format");
    NAMES.put(SignatureMethod.ECDSA_SHA512, "SHA512withECDSAinP1363Format");
  }

  public SignatureMethodImpl(String algorithm) {
    super(algorithm);
  }

  public SignatureMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "SignatureMethod";
  }

  private Signature getSignature() throws XMLSignatureException {
    // algorithm_ is the URI held by the superclass.
    String name = (String) NAMES.get(algorithm_);
    if (name == null) throw new XMLSignatureException("Unsupported signature algorithm " + algorithm_);
    try {
      // With no provider named, the first installed provider that supports the name is used.
      return Signature.getInstance(name);
    } catch (GeneralSecurityException e) {
      throw new XMLSignatureException(e);
    }
  }

  /** Signs <code>data</code> with the private key. */
  public byte[] sign(Key key, byte[] data) throws XMLSignatureException {
    Signature signature = getSignature();
    try {
      // Passing a public or secret key raises ClassCastException, which is wrapped so callers only
      // see XMLSignatureException.
      signature.initSign((PrivateKey) key);
      signature.update(data);
      return signature.sign();
    } catch (GeneralSecurityException | ClassCastException e) {
      throw new XMLSignatureException(e);
    }
  }

  /** Verifies <code>value</code> over <code>data</code> with the public key. */
  public boolean verify(Key key, byte[] data, byte[] value) throws XMLSignatureException {
    Signature signature = getSignature();
    try {
      // A private or secret key fails this cast and is wrapped like any other error.
      signature.initVerify((PublicKey) key);
      signature.update(data);
      // A wrong signature returns false; a value that cannot be decoded makes Signature throw
      // SignatureException, which is wrapped.
      return signature.verify(value);
    } catch (GeneralSecurityException | ClassCastException e) {
      throw new XMLSignatureException(e);
    }
  }
}
