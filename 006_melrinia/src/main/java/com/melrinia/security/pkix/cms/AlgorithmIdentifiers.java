/*
 * A list type whose shared decoder, TEMPLATE, is an AlgorithmIdentifierDecoder created once in the
 * static initializer; instances start empty and print their inherited elements.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.primitive.ElementList;

public class AlgorithmIdentifiers extends ElementList {
    public static final Decoder2 TEMPLATE;
    
    public AlgorithmIdentifiers() {
        super(AlgorithmIdentifiers.class);
    }
    
    @Override
    public String toString() {
        // The label reads "set=" although the printed value is the inherited elements list.
        return new StringBuilder("AlgorithmIdentifiers").append(" [").append("set=").append(this.elements).append("]").toString();
    }
    
    static {
        TEMPLATE = new AlgorithmIdentifierDecoder();
    }
}
