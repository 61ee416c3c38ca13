/*
 * Makes a form input whose value is the text of a SerialField. Its character filter is picked and
 * installed from allowedChars and maxLength only when loadValue runs, so set both before that
 * call. A field marked required forwards each edit to its owner, and isValid rejects it while
 * empty.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.support.CharFilter;
import com.melrinia.support.DigitFilter;
import com.melrinia.support.SerialField;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TextField extends Primitive implements DocumentListener {
	/**
	 * Zero means no length limit, and loadValue then uses the DigitFilter constructor without a
	 * length.
	 */
	private int maxLength = 0;
	/**
	 * "." selects a CharFilter and ignores maxLength; an empty string leaves the DigitFilter
	 * disabled.
	 */
	private String allowedChars = "";
	private boolean required;
	//in this case value - is text in text field
	private SerialField input = new SerialField();

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	
	public boolean isRequired() {
		return required;
	}


	/**
	 * The listener is added only on true, and again on each such call; passing false later does
	 * not remove it.
	 */
	public void setRequired(boolean required) {
		this.required = required;
		if (required) {
			input.getDocument().addDocumentListener(this);			
		}
	}

	public void setAllowedChars(String chars) {
		this.allowedChars = chars;		
	}

	@Override
	public void loadValue() {
		 DigitFilter filter;
		 // With "0123" and maxLength 10 this builds DigitFilter("0123", 10) and enables it; with
		 // "" and 0 it builds DigitFilter("") and disables it.
		 if (".".equals(allowedChars)){
			 filter = new CharFilter('.');
		 }else{
		 	 if (maxLength == 0) {
		 	 	filter = new DigitFilter(allowedChars);		 		
		 	 }else{
		 	 	filter = new DigitFilter(allowedChars, maxLength);
		 	 }
			 filter.setFilterEnabled(!"".equals(allowedChars));
		 }			 
		 // The filter goes in before the base loadValue runs.
		 input.setFilter(filter);			
		 super.loadValue();
	}
	
	@Override
	public String getValue() {
		return input.getText();
	}

	@Override
	public void setValue(Object value) {
		// Any non-String value throws ClassCastException.
		input.setText((String) value);
	}


	@Override
	public JComponent getComponent() {
		return input;
	}

	public void setColumns(int columns) {
		input.setColumns(columns);
	}

	@Override
	public boolean isValid() {
		// Whitespace-only text counts as filled.
		return !required || !"".equals(input.getText());
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
	 */
	@Override
	public void changedUpdate(DocumentEvent e) {
		// Each kind of document event ends here, so getOwner must return an owner before a
		// required field is edited.
		getOwner().notifyChanged();
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
	 */
	@Override
	public void insertUpdate(DocumentEvent e) {
		getOwner().notifyChanged();
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
	 */
	@Override
	public void removeUpdate(DocumentEvent e) {
		getOwner().notifyChanged();
	}
	
	public void setEnabled(boolean val){
		input.setEnabled(val);
	}
	
	public int getMaxLength() {
		return maxLength;
	}

	public String getAllowedChars() {
		return allowedChars;
	}
	
	public void setEditable(boolean val){
		input.setEditable(val);
	}	
}
