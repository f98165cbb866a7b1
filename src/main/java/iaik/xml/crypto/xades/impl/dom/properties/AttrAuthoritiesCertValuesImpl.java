/*
 * Implements the AttrAuthoritiesCertValues property on top of CertificateValuesTypeImpl, which
 * holds the certificate list and does the marshalling; only the local name differs.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class AttrAuthoritiesCertValuesImpl extends CertificateValuesTypeImpl implements AttrAuthoritiesCertValues
{

  public AttrAuthoritiesCertValuesImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    super(context, node);
  }

  public AttrAuthoritiesCertValuesImpl(List inCertValues, String id)
  {
    super(inCertValues, id);
  }

  public String getLocalName()
  {
    // Element name written and read for this property.
    return "AttrAuthoritiesCertValues";
  }
}
