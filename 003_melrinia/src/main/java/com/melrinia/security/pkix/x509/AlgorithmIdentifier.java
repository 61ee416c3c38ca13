package com.melrinia.security.pkix.x509;

import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The AlgorithmIdentifier type is used to identify an algorithm (by
 * OID) and the associated parameters. This type is defined as follows:
 * <code><pre>
 * AlgorithmIdentifier ::= SEQUENCE {
 *   algorithm               OBJECT IDENTIFIER,
 *   parameters              ANY DEFINED BY algorithm OPTIONAL }
 * </pre></code>
 */
public class AlgorithmIdentifier extends PrimitiveBase{

    /**
     * algorithm OID.
     */
    private PolicyOid algorithm;

    /**
     * algorithm-specific parameters.
     */
    private TaggedEncodable parameters;
    
    @SuppressWarnings("javadoc")
    public static final Decoder2 TEMPLATE = new AlgorithmIdentifierDecoder();
    
    @SuppressWarnings("javadoc")
    public AlgorithmIdentifier(PolicyOid oid){
        super(AlgorithmIdentifier.class);
        // The trace runs before the null check, so a null oid is still logged before the exception
        // is thrown.
        debug(new StringBuilder().append("oid = ").append(oid).toString());
        PKIXUtils.verifyNotNull(oid);
           algorithm = oid;
    }
    
    @SuppressWarnings("javadoc")
    public AlgorithmIdentifier(String oid){
        super(AlgorithmIdentifier.class);
        debug(new StringBuilder().append("algorithm = ").append(oid).toString());
        PKIXUtils.verifyNotNull(oid);
           // The string form is converted into a PolicyOid at once, so getOID later returns that
           // object's string form.
           algorithm = new PolicyOid(oid);
    }

    /**
     * @param oid the algorithm to set
     */
    public void setAlgorithm(PolicyOid oid) {
        debug(new StringBuilder().append("oid = ").append(oid).toString());
        PKIXUtils.verifyNotNull(oid);
        algorithm = oid;
    }

    /**
     * @return the algorithm OID
     */
    public PolicyOid getAlgorithm() {
        return algorithm;
    }

    /**
     * Get algorithm OID in string representation.
     * @return algorithm OID
     */
    public String getOID(){
    	return algorithm.toString();
    }
    
    /**
     * @param parameters the parameters to set
     */
    public void setParameters(TaggedEncodable parameters) {
        debug(new StringBuilder().append("parameters = ").append(parameters).toString());
        // Parameters may be null; encode then leaves them out, since they are optional.
        this.parameters = parameters;
    }

    /**
     * @return the parameters
     */
    public TaggedEncodable getParameters() {
        return parameters;
    }
    
    /**
     * Get AlgorithmIdentifier from the DER-encoded <code>octets</code>
     * byte array.
     * @param octets DER-encoded byte array
     * @return AlgorithmIdentifier object
     * @throws PKIXException if an error occurred while parsing bytes
     */
    public static AlgorithmIdentifier getInstance(byte[] octets) throws PKIXException{
        try {
            return (AlgorithmIdentifier) BerUtil.decode(TEMPLATE, octets);
        } catch (DecodingException e) {
            // Decoding failures are reported as PKIXException code 2, the same code
            // AttCertIssuer.decode uses.
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream os) throws IOException {
        ASN1Sequence seq = new ASN1Sequence();
        seq.add(algorithm);
        // The optional parameters are written only when set, in line with ANY DEFINED BY algorithm
        // OPTIONAL.
        seq.addOptional(parameters);
        seq.encode(tag, os);
    }

    @Override
    public String toString() {
        return new StringBuilder("AlgorithmIdentifier [oid=").append(algorithm)
                .append(", parameters=").append(parameters).append("]").toString();
    }



}
