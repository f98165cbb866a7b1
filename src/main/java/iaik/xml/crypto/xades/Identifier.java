package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * A representation of a XML Identifier element.
 */
public interface Identifier extends XMLStructure {

    /**
     * Returns the identifier value (a URI, or an OID as URI/URN).
     */
    public String getURI();

    /**
     * Returns the Qualifier attribute, or null if the value is a plain URI.
     */
    public Identifier.Qualifier getQualifier();

    /**
     * The values of the Qualifier attribute; <code>toString()</code> gives the attribute text.
     */
    public static enum Qualifier {

        /** The identifier is an OID encoded as URI. */
        OID_AS_URI("OIDAsURI"),

        /** The identifier is an OID encoded as URN. */
        OID_AS_URN("OIDAsURN");

        private final String value_;

        private Qualifier(String value) {
            value_ = value;
        }

        public String toString() {
            return value_;
        }

        /**
         * Returns the qualifier with the given attribute text, or null if there is none.
         */
        public static Qualifier fromString(String value) {
            Qualifier[] qualifiers = values();
            for (int i = 0; i < qualifiers.length; i++) {
                if (qualifiers[i].value_.equals(value)) {
                    return qualifiers[i];
                }
            }
            return null;
        }
    }

}
