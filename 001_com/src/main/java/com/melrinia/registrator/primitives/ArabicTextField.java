/*
 * Text field that strips leading zeros before the base validation, e.g. 0042 becomes 42; an empty
 * or all-zero value shows the null_number message and throws.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.MessageDialog;
import com.melrinia.registrator.Scenario;

public class ArabicTextField extends TextField {

	@Override
	public void validateValue() {
		String str = (String) getValue();
		while(str.startsWith("0"))
			str = str.substring(1);
		if (str.length() == 0){
			MessageDialog.showMessage(
					Scenario.getInstance().getString ("key_manager_error_attention"),
					Scenario.getInstance().getString("null_number")
			);
			throw new IllegalArgumentException("null_number");
		}
		setValue(str);
		super.validateValue();
	}
}
