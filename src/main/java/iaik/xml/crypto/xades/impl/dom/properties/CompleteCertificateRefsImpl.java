/*
 * Concrete CompleteCertificateRefs element that also serves as AttributeCertificateRefs; parsing,
 * storage and marshalling all come from CompleteCertificateRefsTypeImpl, and this class only
 * supplies the element name.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttributeCertificateRefs;
import iaik.xml.crypto.xades.CompleteCertificateRefs;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class CompleteCertificateRefsImpl extends CompleteCertificateRefsTypeImpl implements AttributeCertificateRefs, CompleteCertificateRefs {

  public CompleteCertificateRefsImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  public CompleteCertificateRefsImpl(List certificateRefs, String id) {
    super(certificateRefs, id);
  }

  public String getLocalName() {
    return "CompleteCertificateRefs";
  }
  
}
