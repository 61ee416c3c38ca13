/*
 * Combo box offering the strings "1" through "8", with "1" selected after fillItems.
 */
package com.melrinia.registrator.primitives;

import javax.swing.JComboBox;

public class SignCountComboBox extends ComboBox{
    public void fillItems() {
        JComboBox cmbx = (JComboBox) getComponent();

        for(int i = 1; i < 9; i++)
            cmbx.addItem(Integer.toString(i));

        cmbx.setSelectedIndex(0);
    }
}
