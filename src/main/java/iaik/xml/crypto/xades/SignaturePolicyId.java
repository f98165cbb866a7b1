/*
 * Describes an explicit signature policy: its identifier, the transforms and digest that hash the
 * policy document, and its qualifiers. The factory builds it either from a DigestMethod and Data
 * or from a ready DigestAlgAndValue.
 */
package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignatureException;

public interface SignaturePolicyId extends XMLStructure {
    
    public ObjectIdentifier getSigPolicyId();
    
    public List getTransforms();
    
    public DigestAlgAndValue getSigPolicyHash();
    
    public List getSignaturePolicyQualifiers();
    
    /**
     * Validates this signature policy id against the given policy data.
     *
     * @return boolean
     */
    public boolean validate(
            XMLCryptoContext validationContext,
            Data originalData
    ) throws XMLSignatureException;
}
