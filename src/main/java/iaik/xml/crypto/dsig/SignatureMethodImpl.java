package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A ds:SignatureMethod, mapping its URI to a <code>java.security.Signature</code>. DSA and ECDSA
 * values use the r||s form of XML signatures (the JDK's P1363 formats).
 */
public class SignatureMethodImpl extends DOMStructure implements SignatureMethod {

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

  private String algorithm_;

  public SignatureMethodImpl(String algorithm) {
    if (algorithm == null) throw new NullPointerException("Argument 'algorithm' must not be null");
    algorithm_ = algorithm;
  }

  public SignatureMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "SignatureMethod";
  }

  public String getNamespace() {
    return XMLSignature.XMLNS;
  }

  public String getAlgorithm() {
    return algorithm_;
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return null;
  }

  private Signature getSignature() throws XMLSignatureException {
    String name = (String) NAMES.get(algorithm_);
    if (name == null) throw new XMLSignatureException("Unsupported signature algorithm " + algorithm_);
    try {
      return Signature.getInstance(name);
    } catch (GeneralSecurityException e) {
      throw new XMLSignatureException(e);
    }
  }

  /** Signs <code>data</code> with the private key. */
  public byte[] sign(Key key, byte[] data) throws XMLSignatureException {
    Signature signature = getSignature();
    try {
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
      signature.initVerify((PublicKey) key);
      signature.update(data);
      return signature.verify(value);
    } catch (GeneralSecurityException | ClassCastException e) {
      throw new XMLSignatureException(e);
    }
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    Attr alg = (Attr) attributes.getNamedItemNS(null, "Algorithm");
    if (alg == null) throw new MarshalException("Missing Algorithm attribute of SignatureMethod");
    algorithm_ = alg.getValue();
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    element.setAttributeNS(null, "Algorithm", algorithm_);
  }
}
