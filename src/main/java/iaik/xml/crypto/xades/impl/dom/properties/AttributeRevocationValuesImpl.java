/*
 * Implements the AttributeRevocationValues property on top of RevocationValuesTypeImpl. It can be
 * built from a DOM node, from CRL, OCSP and other value containers, or from plain lists, and only
 * the element's local name is its own.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttributeRevocationValues;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class AttributeRevocationValuesImpl extends RevocationValuesTypeImpl implements AttributeRevocationValues
{

  public AttributeRevocationValuesImpl(CRLValuesImpl crlValues, OCSPValuesImpl ocspValues,
                                       OtherValuesImpl otherValues, String ID)
  {
    super(crlValues, ocspValues, otherValues, ID);
  }

  public AttributeRevocationValuesImpl(DOMCryptoContext context, Node node) throws MarshalException
  {
    super(context, node);
  }

  public AttributeRevocationValuesImpl(List crlValues, List ocspValues, List otherValues, String id)
  {
    super(crlValues, ocspValues, otherValues, id);
  }

  public String getLocalName()
  {
    return "AttributeRevocationValues";
  }

}
