/*
 * Provides a multi-line form field: a wrapping JTextArea inside a scroll pane. The scroll pane is
 * what the form lays out, and the text area takes focus. A required field listens to its own
 * document so every edit triggers a registry button refresh, and whitespace-only text counts as
 * empty.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.util.CharToken;
import com.melrinia.util.FormattedDocumentFilter;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.PlainDocument;

public class TextArea extends FormField implements DocumentListener
{
    private boolean required = false;
    private JScrollPane scrollPane = new JScrollPane();
    
    private JTextArea textArea;
    
    public TextArea()
    {
        textArea = new JTextArea();
        textArea.setEditable(true);
        textArea.setLineWrap(true);
        
        scrollPane.setViewportView(textArea);
    }
    
    public void setMaxLength(int size)
    {
        // The filter goes in only when the area is editable and size is positive. Making the area
        // read-only first turns this call into a no-op.
        if(textArea.isEditable() && size > 0)
        {
            FormattedDocumentFilter filter = 
            	new FormattedDocumentFilter(size, 
            			                    true, 
            			                    new CharToken("", size));
            ((PlainDocument)textArea.getDocument()).setDocumentFilter(filter);        
        }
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
        // The listener is attached only when required becomes true; a later setRequired(false)
        // leaves it attached.
        if (required)
        {
            textArea.getDocument().addDocumentListener(this);
        }
    }

    
    @Override
    public Object getValue2() 
    {
        return textArea.getText();
    }
    
    @Override
    public void setValue(Object value) 
    {
        // The value must be a String. The caret returns to the start so the view shows the top of
        // long text.
        textArea.setText((String)value);
        textArea.setCaretPosition(0);
    }
    
    public JComponent getComponent() {
        return scrollPane;
    }
    
    public boolean isValid() {
        // Text is trimmed first, so "   " makes a required area invalid.
        return !required || !"".equals(textArea.getText().trim());
    }

    /**
     * Change, insert and remove events all just ask the registry to refresh its buttons after an
     * edit.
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
    
    public void setRows(int num)
    {
        textArea.setRows(num);
    }
    
    public void setColumns(int num)
    {
        textArea.setColumns(num);
    }
    
    public void setEditable(boolean flag)
    {
        textArea.setEditable(flag);
    }
    
	@Override
	protected JComponent getFocusTarget()
	{
		return textArea;
	}
}
