/*
 * Records where a signature was produced as four address strings, passed to
 * newSignatureProductionPlace in getter order.
 */
package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

public interface SignatureProductionPlace extends XMLStructure {
    
    public String getCity();
    
    public String getStateOrProvince();
    
    public String getPostalCode();
    
    public String getCountryName();
    
}
