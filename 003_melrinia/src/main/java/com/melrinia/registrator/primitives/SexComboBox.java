/*
 * Combo box of two localized sex options that carry the values "1" and "2".
 */
package com.melrinia.registrator.primitives;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.registrator.Scenario;

import javax.swing.JComboBox;

public class SexComboBox extends ComboBox{

    public void fillItems() {
        JComboBox cmbxSex = (JComboBox) getComponent();

        cmbxSex.addItem(new LabeledItem(Scenario.getInstance().getLocalizedString("sex_man"), (Object) "1"));
        cmbxSex.addItem(new LabeledItem(Scenario.getInstance().getLocalizedString("sex_woman"), (Object) "2"));

        cmbxSex.setSelectedIndex(0);
    }

    public Object getValue() {
        // Returns "1" or "2" from the selected item. fillItems must have run first so that an item
        // is selected.
        return ((LabeledItem)((JComboBox)getComponent()).getSelectedItem()).getValue();
    }

    /**
     * "1" selects the first item, and any other value, null included, selects the second.
     */
    public void setValue(Object object) {
        ((JComboBox)getComponent()).setSelectedIndex("1".equals(object) ? 0: 1);
    }
}
