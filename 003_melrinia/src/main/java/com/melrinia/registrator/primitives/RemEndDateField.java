/*
 * Read-only label showing the first ten characters of cached content value "5". saveValue writes
 * nothing back.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.RegistrationHelper;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class RemEndDateField extends FormField{

    private JLabel label = new JLabel();

    public JComponent getComponent(){
        return label;
    }

    public Object getValue2(){
        return label.getText();
    }

    public void setValue(Object value) {
        label.setText((String) value);
    }

    public void loadValue(){
        String date = RegistrationHelper.getCachedContent().getValue("5");
        // Requires the cached value to exist and to have at least ten characters; otherwise this
        // call throws.
        setValue(date.substring(0,10));
    }

    public void saveValue(){
    }
}
