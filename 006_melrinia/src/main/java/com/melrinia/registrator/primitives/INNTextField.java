/*
 * Tax-number field whose apply accepts only lengths 0, 9 or 10, or the exact five-character value
 * "99999". Any other value shows an error dialog and throws IllegalArgumentException, so
 * super.apply is skipped.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.MessageDialogs;
import com.melrinia.registrator.Scenario;

/**
 *         Class <code>INNTextField</code> Text Field for entering INN (tax
 *         number).
 */

public class INNTextField extends TextField {

	@Override
	public void apply() {
		String value = getValue().toString();
		switch(value.length()){
			case 9:
			case 10:
			// An empty value passes, so the field may be left blank.
			case 0:
				break;
			case 5:
				if(!"99999".equals(value)){		
					MessageDialogs.showMessage(
							Scenario.getInstance().getString("error"), 
							Scenario.getInstance().getString("inn_error"));
					throw new IllegalArgumentException("inn_error");
				}
				break;
			default:
				MessageDialogs.showMessage(
						Scenario.getInstance().getString("error"), 
						Scenario.getInstance().getString("inn_error"));
				throw new IllegalArgumentException("inn_error");
		
		}
		super.apply();
	}
}
