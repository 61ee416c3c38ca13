/*
 * Number text field whose save strips leading zeros and rejects a value that is empty or all
 * zeros. For example, "007" is saved as "7", and "000" shows a warning and throws.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;

public class ArabicTextField extends TextField {
	public void saveValue() {
		// Strip leading zeros
		String value = ((String)getValue2());
		while(value.startsWith("0")) {
			value = value.substring(1);
		}
		if(value.length() == 0) {
			WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("key_manager_error_attention"),
					Scenario.getInstance().getLocalizedString("null_number"));
			throw new IllegalArgumentException("null_number");
		}
		setValue(value);
		super.saveValue();
	}
}
