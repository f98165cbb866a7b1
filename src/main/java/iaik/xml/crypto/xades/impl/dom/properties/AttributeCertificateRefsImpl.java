/*
 * Implements the AttributeCertificateRefs property on top of CompleteCertificateRefsTypeImpl,
 * which handles the certificate references; only the local name differs.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttributeCertificateRefs;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class AttributeCertificateRefsImpl extends CompleteCertificateRefsTypeImpl implements AttributeCertificateRefs
{

  public AttributeCertificateRefsImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    super(context, node);
  }

  public AttributeCertificateRefsImpl(List certRefs, String ID)
  {
    super(certRefs, ID);
  }

  public String getLocalName()
  {
    // Element name written and read for this property.
    return "AttributeCertificateRefs";
  }
}
