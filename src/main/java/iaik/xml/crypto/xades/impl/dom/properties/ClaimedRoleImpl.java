package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.ClaimedRole;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Claimed role with arbitrary content handled by AnyType. Only the element name is fixed here.
 */
public class ClaimedRoleImpl extends AnyType implements ClaimedRole {

  public ClaimedRoleImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    // The ClaimedRole content is read by AnyType. The context check runs before unmarshalling so a
    // null context fails early.
    unmarshal(context);
  }

  public ClaimedRoleImpl(List content) {
    super(content);
  }

  public String getLocalName() {
    return "ClaimedRole";
  }
}
