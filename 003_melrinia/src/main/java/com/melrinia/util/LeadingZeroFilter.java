/*
 * Passes every edit to the wrapped DocumentFilter and changes only one kind of replace, so that a
 * leading zero is overwritten instead of kept in front.
 */
package com.melrinia.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

class LeadingZeroFilter extends DocumentFilter{
	DocumentFilter next;
	final MaskedFormatterFactory owner;
	
	LeadingZeroFilter(MaskedFormatterFactory owner,DocumentFilter docFilter){
		this.owner=owner;
		next=docFilter;
	}
	
	public void remove(FilterBypass fb, int offset, int length) throws BadLocationException{
		next.remove(fb,offset,length);
	}
	public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException{
		next.insertString(fb, offset, string, attr);
	}
	
	public void replace(FilterBypass fb,int offset,int length,String text,AttributeSet attr) throws BadLocationException{
		Document doc = fb.getDocument();
		int newLength=length;
		if(doc.getLength()>0){
			String first=doc.getText(0, 1);
			// A pure insertion at offset 0 into text starting with 0 is widened to replace that
			// character: typing 5 before "0" gives "5", not "50".
			if(offset==0 && length==0 && first!=null &&"0".equals(first)){
				newLength=1;
			}
		}
		next.replace(fb, offset, newLength, text, attr);
	}
	
}
