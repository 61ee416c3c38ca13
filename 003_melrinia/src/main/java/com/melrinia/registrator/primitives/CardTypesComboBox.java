/*
 * Combo box filled with a fixed list of nine card type names, with the first one selected after
 * filling. Its save stores nothing.
 */
package com.melrinia.registrator.primitives;

import javax.swing.JComboBox;

public class CardTypesComboBox extends ComboBox {
	public void fillItems() {
		JComboBox combo = (JComboBox)getComponent();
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
	public void saveValue(){}
}
