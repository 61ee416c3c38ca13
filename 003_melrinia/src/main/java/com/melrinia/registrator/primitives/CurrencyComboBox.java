/*
 * Fills the combo box from the comma-separated property "registrator.accounts.currencies" in the
 * "props" entry of the "init" section, trimming each code and skipping blank ones; saveValue
 * stores nothing.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.util.ConfigEntry;
import com.melrinia.util.AppContext;

import java.util.StringTokenizer;

import javax.swing.JComboBox;

public class CurrencyComboBox extends ComboBox {

    @Override
    public void fillItems(){
        // The lookup sits outside the try, so a missing section or entry is not covered by the
        // fallback list.
        ConfigEntry currencyList = AppContext.getInstance().lookup("init").getEntry("props");
        JComboBox combo = (JComboBox)getComponent();
        try {
            String currencyListStr = (String)currencyList.getValue("registrator.accounts.currencies");
            StringTokenizer tokenizer = new StringTokenizer(currencyListStr, ",");
            while (tokenizer.hasMoreTokens()) {
                String currStr = tokenizer.nextToken().trim();
                if (!currStr.equals(""))
                    combo.addItem(currStr);
            }
        }
        catch (Exception e) {
            combo.addItem("UAH");
            combo.addItem("USD");
            combo.addItem("EUR");
            combo.addItem("RUB");
        }
        // If the list came out empty, for example a property holding only commas, selecting index
        // 0 throws IllegalArgumentException.
        combo.setSelectedIndex(0);

    }

    @Override
    public void saveValue() {}
}
