/*
 * Base for form fields backed by a single JComboBox: the selected item is the field value,
 * setValue selects the given object, and subclasses supply the items through fillItems.
 */
package com.melrinia.registrator.primitives;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public  abstract class ComboBox extends FormField {
    private JComboBox combo = new JComboBox();

    @Override
    public Object getValue2() {
        return combo.getSelectedItem();
    }

    @Override
    public void setValue(Object o) {
        combo.setSelectedItem(o);
    }

    @Override
    public JComponent getComponent() {
        return combo;
    }

    public abstract void fillItems();
}
