/*
 * Binds the shared certificate-values content to the element name CertificateValues. Both
 * constructors pass straight to the parent, which either reads the given DOM node or stores the
 * given list and Id.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CertificateValues;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Certificate values property using the CertificateValues element name; all content handling is
 * inherited.
 */
public class CertificateValuesImpl extends CertificateValuesTypeImpl implements CertificateValues
{

  public CertificateValuesImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    super(context, node);
  }

  public CertificateValuesImpl(List certValues, String id)
  {
    super(certValues, id);
  }

  public String getLocalName()
  {
    return "CertificateValues";
  }
}
