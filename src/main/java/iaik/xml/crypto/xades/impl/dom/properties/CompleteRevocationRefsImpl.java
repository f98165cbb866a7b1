/*
 * Concrete CompleteRevocationRefs element that also serves as AttributeRevocationRefs; it passes
 * every constructor argument to CompleteRevocationRefsTypeImpl and only supplies the element name.
 * One constructor takes ready-built reference containers, another builds them from lists.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttributeRevocationRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class CompleteRevocationRefsImpl extends CompleteRevocationRefsTypeImpl implements AttributeRevocationRefs, CompleteRevocationRefs {

  public CompleteRevocationRefsImpl(CRLRefsImpl crlRefs, OCSPRefsImpl ocspRefs, 
      OtherRefsImpl otherRefs, String id ) {
    super(crlRefs, ocspRefs, otherRefs, id);
  }
  
  public CompleteRevocationRefsImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super( context, node);
  }
 
  public CompleteRevocationRefsImpl(List crlRefs, List ocspRefs, List otherRefs, String id) {
     super(crlRefs, ocspRefs, otherRefs, id);
  }

  public String getLocalName() {
    return "CompleteRevocationRefs";
  }
  

}
