/*
 * A combo box model of UserInfo entries, loaded from Properties and searchable by key.
 */
package com.melrinia.ui;

import java.util.Enumeration;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;

/**
 * Используется в комбо-боксах, позволяет выбрать элемент по заданному ключу.
 */
public class PropertyComboModel extends DefaultComboBoxModel {

    public UserInfo findByKey(String key) {
        for (int i = 0; i < getSize(); i++) {
            UserInfo item = (UserInfo)getElementAt(i);
            // The identity check lets a null key match an entry whose key is null; equals covers
            // every other case.
            if (key == item.getKey()) {
                return item;
            }
            if (key != null && key.equals(item.getKey())) {
                return item;
            }
        }
        return null;
    }

    public void loadProperties(Properties p) {
        // Each key becomes one entry, in the table's enumeration order; calling this again
        // appends, including duplicates.
        for (Enumeration i = p.keys(); i.hasMoreElements();) {
            String periodType = (String)i.nextElement();
            String name = p.getProperty(periodType);
            addElement(new UserInfo(periodType, name));
        }
    }

    public UserInfo getSelectedEntry(){
        return (UserInfo)getSelectedItem();
    }
}
