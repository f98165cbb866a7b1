/*
 * Implements the AttributeRevocationRefs property on top of CompleteRevocationRefsTypeImpl. It can
 * be built from a DOM node, from ready CRL, OCSP and other ref containers, or from plain lists,
 * and only the local name differs.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttributeRevocationRefs;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class AttributeRevocationRefsImpl extends CompleteRevocationRefsTypeImpl implements AttributeRevocationRefs
{

  public AttributeRevocationRefsImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    super(context, node);
  }

  public AttributeRevocationRefsImpl(CRLRefsImpl crlRefs, OCSPRefsImpl ocspRefs,
      OtherRefsImpl otherRefs, String id)
  {
    super(crlRefs, ocspRefs, otherRefs, id);
  }

  public AttributeRevocationRefsImpl(List crlRefs, List ocspRefs, List otherRefs, String id)
  {
    super(crlRefs, ocspRefs, otherRefs, id);
  }

  public String getLocalName()
  {
    return "AttributeRevocationRefs";
  }
}
