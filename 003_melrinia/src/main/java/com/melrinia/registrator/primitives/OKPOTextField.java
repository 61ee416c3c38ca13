/*
 * Text field for an OKPO code of 8 to 10 characters whose save step checks the control digit of
 * 8-character codes.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.util.CodecUtils;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;

public class OKPOTextField extends TextField {

// checks OKPO correctness
    @Override
    public boolean isValid () {
        String okpo = getValue2().toString();
        return super.isValid() && (okpo.length() >=8);
    } //isValid()

    @Override
    public void loadValue () {
        setMaxLength(10);
        super.loadValue();
    } //loadValue()

    @Override
    public void saveValue () {
        String okpo = getValue2().toString();
        // Only an 8-character code is checked: it fails when its eighth character differs from
        // computeControlDigit, which shows a warning and throws to stop the save; 9- or
        // 10-character codes skip the check.
        if (!((okpo.length() != 8) || (okpo.charAt(7) == CodecUtils.computeControlDigit(okpo)))) {
            WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error"), Scenario.getInstance().getLocalizedString("okpo_keying_error"));
            throw new IllegalArgumentException("okpo_keying_error");
        } //if
        super.saveValue();
    } //saveValue()
}
