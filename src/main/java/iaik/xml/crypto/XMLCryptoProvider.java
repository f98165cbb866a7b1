package iaik.xml.crypto;

import java.security.Provider;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;

/**
 * JCA provider for the canonicalization and base64 transform services used by this library (they
 * work without <code>init</code>) and for the DOM <code>QualifyingPropertiesFactory</code>. Install
 * it ahead of the JDK's "XMLDSig" provider.
 */
public class XMLCryptoProvider extends Provider {

  /**
   * The trailing '$' is needed because the four algorithms are nested classes of
   * C14NTransformService, whose binary names use '$'.
   */
  private static final String C14N = "iaik.xml.crypto.alg.transform.C14NTransformService$";

  public XMLCryptoProvider() {
    super("XMLCrypto", "1.0", "XML signature transforms and XAdES qualifying properties factory");
    putTransform(CanonicalizationMethod.INCLUSIVE, C14N + "Inclusive");
    putTransform(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, C14N + "InclusiveWithComments");
    putTransform(CanonicalizationMethod.EXCLUSIVE, C14N + "Exclusive");
    putTransform(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS, C14N + "ExclusiveWithComments");
    putTransform(Transform.BASE64, "iaik.xml.crypto.alg.transform.Base64TransformService");
    put("QualifyingPropertiesFactory.DOM", "iaik.xml.crypto.xades.impl.dom.QualifyingPropertiesFactoryImpl");
  }

  /**
   * The " MechanismType" attribute is what a lookup for the "DOM" mechanism matches; without it
   * the service would not be found for DOM.
   */
  private void putTransform(String uri, String className) {
    put("TransformService." + uri, className);
    put("TransformService." + uri + " MechanismType", "DOM");
  }
}
