/*
 * Provides canonicalization services that each nested subclass binds to one algorithm URI. The
 * base class obtains the JDK XMLDSig provider's DOM TransformService for that URI and forwards
 * every call to it, so any state set by init lives in the delegate and is used by later
 * transforms. The public no-argument constructors let the JCA create the classes by name.
 */
package iaik.xml.crypto.alg.transform;

import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

/**
 * Canonicalization service wrapping the JDK's "XMLDSig" canonicalizer for one algorithm. Works
 * without <code>init</code> on any <code>NodeSetData</code> or <code>OctetStreamData</code>.
 */
public abstract class C14NTransformService extends TransformService {

  /**
   * One delegate per instance, created in the constructor and never replaced.
   */
  private final TransformService delegate_;

  protected C14NTransformService(String algorithm) {
    try {
      // The explicit provider name matters. An unnamed lookup, with this library's provider
      // installed first, would return another instance of this class, whose constructor would look
      // up again without end. A missing provider or algorithm surfaces as ProviderException.
      delegate_ = TransformService.getInstance(algorithm, "DOM", "XMLDSig");
    } catch (GeneralSecurityException e) {
      throw new ProviderException(e);
    }
  }

  public void init(TransformParameterSpec params) throws InvalidAlgorithmParameterException {
    // Forwarded so the delegate holds the parameters that transform later relies on.
    delegate_.init(params);
  }

  public void init(XMLStructure parent, XMLCryptoContext context) throws InvalidAlgorithmParameterException {
    delegate_.init(parent, context);
  }

  public void marshalParams(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
    delegate_.marshalParams(parent, context);
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return delegate_.getParameterSpec();
  }

  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    // The delegate does the canonicalization; its output type is whatever the delegate returns.
    return delegate_.transform(data, context);
  }

  public Data transform(Data data, XMLCryptoContext context, OutputStream os) throws TransformException {
    return delegate_.transform(data, context, os);
  }

  public boolean isFeatureSupported(String feature) {
    return delegate_.isFeatureSupported(feature);
  }

  /** Canonical XML 1.0. */
  public static final class Inclusive extends C14NTransformService {
    public Inclusive() {
      // Each subclass passes its fixed URI, and the same value names the delegate to fetch.
      super(CanonicalizationMethod.INCLUSIVE);
    }
  }

  /** Canonical XML 1.0 with comments. */
  public static final class InclusiveWithComments extends C14NTransformService {
    public InclusiveWithComments() {
      super(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS);
    }
  }

  /** Exclusive canonical XML 1.0. */
  public static final class Exclusive extends C14NTransformService {
    public Exclusive() {
      super(CanonicalizationMethod.EXCLUSIVE);
    }
  }

  /** Exclusive canonical XML 1.0 with comments. */
  public static final class ExclusiveWithComments extends C14NTransformService {
    public ExclusiveWithComments() {
      super(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS);
    }
  }
}
