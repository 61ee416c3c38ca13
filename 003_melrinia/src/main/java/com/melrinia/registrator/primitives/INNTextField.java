/*
 * An INN text field that checks the length of its text before the base save.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;

public class INNTextField extends TextField {

	public INNTextField() {
	}
	
	@Override
	public void saveValue() {
		String val = getValue2().toString();
		// Accepted values are empty text, 9 or 10 characters, or exactly "99999" at length 5.
		// Anything else, such as "12345", shows a warning and throws "inn_error", so
		// super.saveValue is never reached.
		switch(val.length()) {
		case 5:
			if(!"99999".equals(val)) {
				WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error"),
						Scenario.getInstance().getLocalizedString("inn_error"));
				throw new IllegalArgumentException("inn_error");
			}
			break;
		case 9:
		case 10:
		case 0:
			break; // всё ok
		default:
			// недопустимое знаачение
			WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error"),
					Scenario.getInstance().getLocalizedString("inn_error"));
			throw new IllegalArgumentException("inn_error");
		}
		super.saveValue();
	}
}
