/*
 * Models the XAdES CounterSignature element, which wraps a complete XML signature. Parsing sets
 * the signature through putChildStructure, and the element is rejected if none is found. sign
 * requires the parent structure to be marshalled already. It builds a sign context rooted at the
 * parent's node, either from a DOMExtensionContext or by wrapping a DOMSignContext in
 * DOMCounterSignContext, and then signs the wrapped signature with that context.
 * DOMCounterSignContext forwards context state to the caller's context while keeping its own
 * parent node and key selector.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CounterSignatureImpl extends XadesDOMStructure implements CounterSignature {

  /**
   * Required; set by the value constructors or while parsing.
   */
  private XMLSignatureImpl signature;
  private KeySelector keySelector;
  
  
  public CounterSignatureImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
    if (signature == null) throw new MarshalException("The content of element '" + node + "' is not complete.");
  }
  
  public CounterSignatureImpl(XMLSignatureImpl signature) {
    if (signature == null) throw new NullPointerException("Argument 'counterSignature' must not be null.");
    this.signature = signature;
  }
  
  public CounterSignatureImpl(XMLSignatureImpl signature, KeySelector keySelector) {
    this(signature);
    // The key selector is handed to the counter sign context in sign(). It stays null with the
    // one-argument constructor, and sign() then uses the key selector of the given context.
    this.keySelector = keySelector;
  }
  
  public XMLSignature getSignature() {
    return signature;
  }

  public String getLocalName() {
    return "CounterSignature";
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    // The wrapped signature is the one child added here, so it is marshalled as the element's
    // content.
    children.add(signature);
    return children;
  }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    if ((Object)structure instanceof XMLSignatureImpl) signature = (XMLSignatureImpl)(Object)structure;
  }

  public void sign(DOMCryptoContext sigCtx) throws MarshalException, XMLSignatureException {
    // The counter signature is placed under the parent's DOM node, so that node must already
    // exist.
    if (getParentStructure().getNode() == null) throw new MarshalException("ParentStructure of CounterSignature has to be marshalled before");
    Node parentNode = getParentStructure().getNode();
    DOMSignContext context = null;
    // A key selector given at construction takes precedence over the caller context's selector.
    KeySelector ks = keySelector != null ? keySelector : sigCtx.getKeySelector();
    // DOMExtensionContext is tested first, so it takes precedence over the DOMSignContext branch.
    if (sigCtx instanceof DOMExtensionContext) {
      context = (((DOMExtensionContext)sigCtx).createCounterSignContext(ks, parentNode));    
    } else if (sigCtx instanceof DOMSignContext) {
      context = new DOMCounterSignContext((DOMSignContext)sigCtx, ks, parentNode);
    } else throw new XMLSignatureException("Cannot create countersignature using context of type " + sigCtx.getClass().getName() + " valid types are " + DOMSignContext.class.getName() + " and " + DOMExtensionContext.class.getName());
    // Signing with the new context writes the resulting signature under parentNode.
    getSignature().sign(context);
  }

  /**
   * Sign context that places the counter signature below the given parent node
   * and delegates all other context operations to the wrapped context.
   */
  public static final class DOMCounterSignContext extends DOMSignContext {

    
    /**
     * Receives every call except those about the signing position; the parent and next sibling are
     * kept by the superclass.
     */
    DOMCryptoContext delegate;
    
    
    public DOMCounterSignContext(DOMExtensionContext delegate, KeySelector ks,  Node parent) {
      super(ks, parent);
      this.delegate = delegate;
    }
    
    /**
     * The key selector and parent go to the superclass, and all other state lives in the wrapped
     * context.
     */
    public DOMCounterSignContext(DOMSignContext delegate, KeySelector ks,  Node parent) {
      super(ks, parent);
      this.delegate = delegate;
    }
    
    
    /**
     * Equality and the hash code come from the delegate, so the wrapper compares like the context
     * it wraps.
     */
    public boolean equals(Object obj) {
      return this.delegate.equals(obj);
    }

    public Object get(Object key) {
      return this.delegate.get(key);
    }

    public String getBaseURI() {
      return this.delegate.getBaseURI();
    }

    public String getDefaultNamespacePrefix() {
      return this.delegate.getDefaultNamespacePrefix();
    }

    public Element getElementById(String id) {
      return this.delegate.getElementById(id);
    }

    public String getNamespacePrefix(String namespaceURI, String defaultPrefix) {
      // Prefixes come from the delegate, so the counter signature uses the same namespace prefixes
      // as the caller's context.
      return this.delegate.getNamespacePrefix(namespaceURI, defaultPrefix);
    }

    public Object getProperty(String name) {
      return this.delegate.getProperty(name);
    }

    public URIDereferencer getURIDereferencer() {
      return this.delegate.getURIDereferencer();
    }

    public int hashCode() {
      return this.delegate.hashCode();
    }

    public Iterator iterator() {
      return this.delegate.iterator();
    }

    public Object put(Object key, Object value) {
      // Values are stored in the delegate, so they stay visible in the caller's context after
      // signing.
      return this.delegate.put(key, value);
    }

    public String putNamespacePrefix(String namespaceURI, String prefix) {
      return this.delegate.putNamespacePrefix(namespaceURI, prefix);
    }

    public void setBaseURI(String baseURI) {
      this.delegate.setBaseURI(baseURI);
    }

    public void setDefaultNamespacePrefix(String defaultPrefix) {
      this.delegate.setDefaultNamespacePrefix(defaultPrefix);
    }

    public void setIdAttributeNS(Element element, String namespaceURI, String localName) {
      this.delegate.setIdAttributeNS(element, namespaceURI, localName);
    }

    public Object setProperty(String name, Object value) {
      return this.delegate.setProperty(name, value);
    }

    public void setURIDereferencer(URIDereferencer deref) {
      this.delegate.setURIDereferencer(deref);
    }

    public String toString() {
      return this.delegate.toString();
    }
    
    /**
     * Position methods are not forwarded: they report the parent set at construction, not the
     * delegate's.
     */
    public Node getNextSibling() {
      return super.getNextSibling();
    }

    public Node getParent() {
      return super.getParent();
    }

    public void setParent(Node parent) {
      super.setParent(parent);
    }
    
  }
  
}
