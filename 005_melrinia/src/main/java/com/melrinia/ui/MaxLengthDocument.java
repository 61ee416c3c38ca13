/*
 * Limits a text document to whole-number input no longer than maxLength characters.
 */
package com.melrinia.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class MaxLengthDocument extends PlainDocument {

    private int maxLength; 

	public MaxLengthDocument(int maxLength) {
        this.maxLength = maxLength; 
    }

	public void insertString( int offset, String str, AttributeSet a) 
			throws BadLocationException { 
		
		try{
			// Text that parseInt rejects, such as letters or more digits than an int holds, is
			// silently dropped. With maxLength 3 and "12" present, inserting "3" is kept but "34"
			// is not.
			Integer.parseInt(str);
			
			StringBuffer buffer = new StringBuffer();
			buffer.append(getText(0, getLength()));
			
			buffer.insert(offset, str);
			
			if(buffer.length() <= maxLength){
				super.insertString( offset, str, a);				
			}
		}
		catch(NumberFormatException e){}

    }
}
