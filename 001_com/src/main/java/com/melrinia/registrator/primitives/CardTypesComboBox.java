/*
 * Combo box filled with a fixed list of card type names, with the first entry selected after
 * filling; it adds no validation of its own.
 */
package com.melrinia.registrator.primitives;

import javax.swing.JComboBox;

public class CardTypesComboBox extends ComboBox {

	@Override
	public void fillItems() {
		JComboBox combo = (JComboBox) getComponent();
       	combo.addItem("VISA Electron");
       	combo.addItem("VISA Classic");
       	combo.addItem("VISA Gold");
       	combo.addItem("VISA Platinum");
       	combo.addItem("Cirrus/Maestro");
       	combo.addItem("Eurocard/MasterCard Standard");
       	combo.addItem("Eurocard/MasterCard Gold");
       	combo.addItem("American Express");
       	combo.addItem("Diners Club");
       	combo.setSelectedIndex(0);
	}

	@Override
	public void validateValue() {
		// No internal validate
	}
}
