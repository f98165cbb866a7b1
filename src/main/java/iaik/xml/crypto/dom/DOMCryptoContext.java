package iaik.xml.crypto.dom;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A DOM crypto context with the library's default properties.
 */
public class DOMCryptoContext extends javax.xml.crypto.dom.DOMCryptoContext {

    /** Collects the defaults while {@link #setDefaultsIfNotSet} runs; null otherwise. */
    private Map recordedDefaults_;

    public DOMCryptoContext() {
        this(true);
    }

    /**
     * @param setDefaults false to leave the default properties unset
     */
    public DOMCryptoContext(boolean setDefaults) {
        if (setDefaults) {
            setDefaultProperties();
        }
    }

    /**
     * Sets the default properties: references keep their digest input.
     */
    protected void setDefaultProperties() {
        setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
    }

    /**
     * Copies each default property that {@link #setDefaultProperties()} sets to the given context
     * where that context has no value for it.
     */
    protected void setDefaultsIfNotSet(javax.xml.crypto.dom.DOMCryptoContext context) {
        // While recordedDefaults_ is non-null, setProperty writes to this map and not to this
        // context, so running setDefaultProperties, including subclass overrides, only records
        // names and values.
        recordedDefaults_ = new HashMap();
        try {
            setDefaultProperties();
        } finally {
            // The finally block clears the recorder even if setDefaultProperties throws, so later
            // setProperty calls reach this context again; entries recorded before the throw are
            // still copied.
            Map defaults = recordedDefaults_;
            recordedDefaults_ = null;
            for (Iterator it = defaults.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                // Only absent values are filled, so properties the caller set explicitly win.
                if (context.getProperty((String) entry.getKey()) == null) {
                    context.setProperty((String) entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public Object setProperty(String name, Object value) {
        if (recordedDefaults_ != null) {
            return recordedDefaults_.put(name, value);
        }
        return super.setProperty(name, value);
    }
}
