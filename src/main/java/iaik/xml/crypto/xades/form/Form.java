package iaik.xml.crypto.xades.form;

/**
 * XAdES Form. 
 */
public abstract class Form {
}
