/*
 * Lists the countries of the "country" config section after RegistrationHelper.loadCountries has
 * loaded them, each item showing the NAME and holding the code. The field value is the selected
 * code, and setValue selects by code.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.AppContext;

import java.util.Enumeration;

import javax.swing.JComboBox;

public class CountryComboBox extends ComboBox {

    @Override
    public void fillItems(){
        JComboBox combo = (JComboBox)getComponent();

        AppContext registry = AppContext.getInstance();
        RegistrationHelper.loadCountries();

        ConfigSection list = registry.lookup("country");
        Enumeration values = list.getKeys("CODE", "CODE");
        while (values.hasMoreElements()) {
          String code = (String)values.nextElement();
          ConfigEntry entry = list.getEntry(code);
          String label = (String)entry.getValue("NAME");
          LabeledItem li = new LabeledItem(label, (Object) code);
          combo.addItem(li);
      	  // The item labelled exactly "УКРАИНА" is preselected; without it, the first added item
      	  // stays selected.
      	  if ("УКРАИНА".equals(label)) combo.setSelectedItem(li);
      	}
    }

    @Override
    public Object getValue2() {
        // A selection must exist, since the selected item is cast and read without a null check.
        return ((LabeledItem)((JComboBox)getComponent()).getSelectedItem()).getValue();
    }

    @Override
    public void setValue(Object o){
        JComboBox combo = (JComboBox)getComponent();
        for (int i = 0; i<combo.getItemCount(); i++) {
          // Items are matched by calling equals on o, so o must not be null; an unknown code
          // leaves the selection unchanged.
          if (o.equals(((LabeledItem)combo.getItemAt(i)).getValue())) {
              combo.setSelectedIndex(i);
              break;
          }
        }
    }

}
