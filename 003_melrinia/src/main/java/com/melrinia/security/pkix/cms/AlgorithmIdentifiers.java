/*
 * A set of algorithm identifiers kept in the element list inherited from SequenceBase, with one
 * shared PARSER for decoding and a toString that prints that list.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.SequenceBase;
import com.melrinia.util.Decoder2;

public class AlgorithmIdentifiers extends SequenceBase{
    
    public static final Decoder2 PARSER=new DigestAlgorithmsParser();
    
    public AlgorithmIdentifiers() {
        super(AlgorithmIdentifiers.class);
    }
    
    @Override
    public String toString() {
        StringBuilder sb= new StringBuilder();
        sb.append("AlgorithmIdentifiers [set=");
        sb.append(this.elements);
        sb.append("]");
        return sb.toString();
    }
}
