package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.pkix.primitive.ElementList;

public class AlgorithmIdentifiers extends ElementList {
    public static final ASN1Decoder TEMPLATE;
    
    public AlgorithmIdentifiers() {
        super(AlgorithmIdentifiers.class);
    }
    
    @Override
    public String toString() {
        return new StringBuilder("AlgorithmIdentifiers").append(" [").append("set=").append(this.elements).append("]").toString();
    }
    
    static {
        TEMPLATE = new AlgorithmIdentifierDecoder();
    }
}
