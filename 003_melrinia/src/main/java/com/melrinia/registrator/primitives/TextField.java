/*
 * Provides a single-line form field over an AliasTextField whose input format is built in
 * loadValue from initialText and maxLength. initialText is a format spec, not displayed text. A
 * lone "." picks a date mask with "." separators; any other text becomes the allowed-character set
 * of a CharToken, capped at maxLength when non-zero. Required fields listen to their document to
 * refresh the registry's buttons.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.util.AliasTextField;
import com.melrinia.util.CharToken;
import com.melrinia.util.DateMaskFormatter;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TextField extends FormField implements DocumentListener 
{
    /**
     * Zero means no length cap is passed to the CharToken.
     */
    private int maxLength = 0;
    private boolean required;
    private String initialText = "";
    private AliasTextField input;

    public TextField() 
    {
        input = new AliasTextField();
    }
    public void setMaxLength(int size) 
    {
        // Stored only; it takes effect on the next loadValue.
        maxLength = size;
    }
    
    public void setInitialText(String initialText) {
        this.initialText = initialText;
    }
    /**
     * @return Returns the required.
     */
    public boolean isRequired() {
        return required;
    }
    /**
     * @param required The required to set.
     */
    public void setRequired(boolean required) {
        this.required = required;
        if (required)
            input.getDocument().addDocumentListener(this);
    }

    public void loadValue() 
    {
        CharToken ch;
        // A date mask ignores maxLength and the inversion flag entirely.
        if(".".equals(initialText))
        {
            ch = new DateMaskFormatter('.');
        }
        else
        {
            if(maxLength == 0)
            {
                // For example, initialText "0123456789" with maxLength 10 builds a token of those
                // digits with length 10. With maxLength 0 no length is given.
                ch = new CharToken(initialText);
            }
            else
            {
                ch = new CharToken(initialText, maxLength);    
            }
            // A non-empty initial text is the set of characters allowed.
            ch.setInverted(!"".equals(initialText));        
        }
        // The format is in place before super.loadValue runs.
        input.setFormat(ch);        
        super.loadValue();
    }
    
    public Object getValue2() {
        return input.getText();
    }
    
    public void setValue(Object value) {
        input.setText((String)value);
    }
    
    public JComponent getComponent() {
        return input;
    }
    
    public void setColumns(int columns) {
        input.setColumns(columns);
    }
    
    public boolean isValid() {
        // Unlike TextArea there is no trim, so "  " satisfies a required field.
        return !required || !"".equals(input.getText());
    }

    /**
     * Every document change asks the registry to refresh its buttons.
     */
    public void changedUpdate(DocumentEvent e) {
        getRegistry().updateButtons();    
    }

    public void insertUpdate(DocumentEvent e) {
        getRegistry().updateButtons();    
    }

    public void removeUpdate(DocumentEvent e) {
        getRegistry().updateButtons();    
    }
    
    public void setEnabled(boolean flag)
    {
        input.setEnabled(flag);    
    }

	public int getMaxLength() {
		return maxLength;
	}

	public String getInitialText() {
		return initialText;
	}
	
	public void setEditable(boolean flag)
	{
		input.setEditable(flag);
	}    
}
