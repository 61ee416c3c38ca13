/*
 * Reads the tracked number from field 1 of a deposit document as the digits starting four
 * characters after its last slash, so K-12/ДУ-5 yields 5.
 */
package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;

import java.math.BigInteger;

class NumberedMaxIdTracker extends MaxIdTracker {

    public NumberedMaxIdTracker(DocumentDateFilter dateFilter) {
        super(dateFilter);
    }
    
    @Override
    protected BigInteger readId(Object obj) {
    	
        DefaultContent content = (DefaultContent)obj;
        
        String num = content.getValue("1");
        String stIndex = num.substring(num.lastIndexOf('/') + 4);
        
    	return BigInteger.valueOf((new Integer(stIndex)).intValue());
    }
    
}
