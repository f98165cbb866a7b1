/*
 * Provides a crypto context for extending XML signatures that either keeps its own state through
 * the inherited DOMCryptoContext or, when built around another
 * javax.xml.crypto.dom.DOMCryptoContext, forwards nearly every accessor and mutator to that
 * delegate. Each override picks its route by testing whether delegate is null, so the no-argument
 * constructor gives a standalone context. Key/value entries and id lookups are split: when the
 * delegate is not an iaik DOMCryptoContext, put stores locally, while get and getElementById look
 * locally first and then fall back to the delegate. It can also create counter-signature contexts
 * bound to itself.
 */
package iaik.xml.crypto.xades.dom;

import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.xades.XMLExtendContext;
import iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl;

import java.util.Iterator;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.URIDereferencer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMExtensionContext extends DOMCryptoContext implements XMLExtendContext {
    /**
     * Property key under which setDefaultProperties records the XAdES version string; read it back
     * through getProperty, which asks the delegate when one is set.
     */
    public final static String XADES_VERSION= "iaik.xml.crypto.xades.VERSION".intern();

    /**
     * Context that receives forwarded calls; null after the no-argument constructor, which makes
     * every override fall through to the inherited implementation. Assigned only in the
     * constructor.
     */
    private javax.xml.crypto.dom.DOMCryptoContext delegate;


    /**
     * Sets the default context properties, including the XAdES version.
     */
    protected void setDefaultProperties() {
        // The base defaults are applied first, then the version entry is added; setProperty goes
        // to the delegate if one is already assigned when this runs, otherwise into this object.
        super.setDefaultProperties();
        setProperty( XADES_VERSION, "1.4.2" );
    }

    /**
     * Standalone context: delegate stays null, so all state lives in the inherited
     * DOMCryptoContext.
     */
    public DOMExtensionContext() {
    }

    /**
     * Wraps an existing context. setDefaultsIfNotSet runs before delegate is assigned, so any
     * overridden method it reaches on this object still takes the local, non-delegating branch.
     */
    public DOMExtensionContext( javax.xml.crypto.dom.DOMCryptoContext delegate ) {
        super(false);
        setDefaultsIfNotSet( delegate );
        this.delegate = delegate;
    }

    /**
     * Builds a counter-signature context tied to this context and using csKeySelector; a null
     * selector is rejected at once with NullPointerException, while csParent is passed on without
     * a check.
     */
    public CounterSignatureImpl.DOMCounterSignContext createCounterSignContext( KeySelector csKeySelector, Node csParent ) {
        if (csKeySelector == null) throw new NullPointerException("csKeySelector cannot be null");
        return new CounterSignatureImpl.DOMCounterSignContext(this, csKeySelector, csParent);
    }

    @Override public String getBaseURI() {
        if (delegate == null) {
            return super.getBaseURI();
        } else {
            return delegate.getBaseURI();
        }
    }

    @Override public String getDefaultNamespacePrefix() {
        if (delegate == null) {
            return super.getDefaultNamespacePrefix();
        } else {
            return delegate.getDefaultNamespacePrefix();
        }
    }

    @Override public KeySelector getKeySelector() {
        if (delegate == null) {
            return super.getKeySelector();
        } else {
            return delegate.getKeySelector();
        }
    }

    @Override public String getNamespacePrefix( String namespaceURI, String defaultPrefix ) {
        if (delegate == null) {
            return super.getNamespacePrefix( namespaceURI, defaultPrefix );
        } else {
            return delegate.getNamespacePrefix( namespaceURI, defaultPrefix );
        }
    }

    @Override public Object getProperty( String name ) {
        if (delegate == null) {
            return super.getProperty( name );
        } else {
            return delegate.getProperty( name );
        }
    }

    @Override public URIDereferencer getURIDereferencer() {
        if (delegate == null) {
            return super.getURIDereferencer();
        } else {
            return delegate.getURIDereferencer();
        }
    }

    /**
     * With a delegate, hashes exactly as the delegate does, in line with equals treating a wrapper
     * and its delegate as equal.
     */
    @Override public int hashCode() {
        if (delegate == null) {
            return super.hashCode();
        } else {
            return delegate.hashCode();
        }
    }

    @Override
    public boolean equals( Object obj ) {
        // Identity is checked first. With a delegate, two wrappers are equal when their delegates
        // are equal, and a plain javax DOMCryptoContext is compared directly against the delegate;
        // anything else is unequal.
        if (this == obj)
          return true;
        if (delegate == null) {
            return super.equals( obj );
        } else if (obj instanceof DOMExtensionContext) {
            return delegate.equals( ((DOMExtensionContext) obj).delegate );
        } else if (obj instanceof javax.xml.crypto.dom.DOMCryptoContext) {
            return delegate.equals( obj );
        } else {
            return false;
        }
    }

    @Override public Iterator iterator() {
        if (delegate == null) {
            return super.iterator();
        } else {
            return delegate.iterator();
        }
    }

    @Override public Object put( Object key, Object value ) {
        // DOMCryptoContext here is the imported iaik class. Only a delegate of that type receives
        // entries; for any other delegate, or none, the entry is stored in this object, which is
        // why get checks locally first in that case.
        if (delegate == null || !(delegate instanceof DOMCryptoContext))
            return super.put( key, value );
        else {
            return delegate.put( key, value );
        }
    }

    /**
     * Example: with a plain javax delegate, put(k, v) stored v here, so get(k) returns v without
     * asking the delegate; a key unknown locally falls back to delegate.get. With an iaik
     * delegate, the delegate alone answers.
     */
    @Override public Object get( Object key ) {
        if (delegate == null) {
            return super.get( key );
        } else if (!(delegate instanceof DOMCryptoContext)) {
            Object obj = super.get( key );
            if (obj != null) return obj;
            else {
                return delegate.get( key );
            }
        } else {
            return delegate.get(key);
        }
    }

    @Override public Element getElementById( String idValue ) {
        if (delegate == null) {
            return super.getElementById( idValue );
        } else if (!(delegate instanceof DOMCryptoContext)) {
            // For a non-iaik delegate, ids registered locally take precedence; a null result here
            // means the delegate is asked next.
            Element elem = super.getElementById( idValue );
            if (elem != null) return elem;
            else {
                return delegate.getElementById( idValue );
            }
        } else {
            return delegate.getElementById( idValue );
        }
    }

    @Override public String putNamespacePrefix( String namespaceURI, String prefix ) {
        if (delegate == null) {
            return super.putNamespacePrefix( namespaceURI, prefix );
        } else {
            return delegate.putNamespacePrefix( namespaceURI, prefix );
        }
    }

    @Override public void setBaseURI( String baseURI ) {
        if (delegate == null) {
            super.setBaseURI( baseURI );
        } else {
            delegate.setBaseURI( baseURI );
        }
    }

    @Override public void setDefaultNamespacePrefix( String defaultPrefix ) {
        if (delegate == null) {
            super.setDefaultNamespacePrefix( defaultPrefix );
        } else {
            delegate.setDefaultNamespacePrefix( defaultPrefix );
        }
    }

    /**
     * Unlike put, this goes to the delegate whenever one exists, whatever its type.
     */
    @Override public void setIdAttributeNS( Element element, String namespaceURI, String localName ) {
        if (delegate == null) {
            super.setIdAttributeNS( element, namespaceURI, localName );
        } else {
            delegate.setIdAttributeNS( element, namespaceURI, localName );
        }
    }

    @Override public void setKeySelector( KeySelector keySelector ) {
        if (delegate == null) {
            super.setKeySelector( keySelector );
        } else {
            delegate.setKeySelector( keySelector );
        }
    }

    @Override public Object setProperty( String name, Object value ) {
        if (delegate == null) {
            return super.setProperty( name, value );
        } else {
            return delegate.setProperty( name, value );
        }
    }

    @Override public void setURIDereferencer( URIDereferencer uriDereferencer ) {
        if (delegate == null) {
            super.setURIDereferencer( uriDereferencer );
        } else {
            delegate.setURIDereferencer( uriDereferencer );
        }
    }

    @Override public String toString() {
        if (delegate == null) {
            return super.toString();
        } else {
            return delegate.toString();
        }
    }
}
