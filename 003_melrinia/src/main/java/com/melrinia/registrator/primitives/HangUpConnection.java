/*
 * A hidden field that hangs up the connection through AppConfig when loaded. It has no value and
 * saves nothing, so the base class's client value handling is bypassed.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.AppConfig;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Поле, выключающее связь при переходе на него
 *
 */
public class HangUpConnection extends FormField {
    private JComponent label = new JLabel();
    public HangUpConnection() {
        label.setVisible(false);
    }

    @Override
    public Object getValue2() {
        return null;
    }

    @Override
    public void setValue(Object value) {
    }

    @Override
    public JComponent getComponent() {
        return label;
    }

    @Override
    public void loadValue() {
        // Failures are printed and shown as a warning with the exception message, and never reach
        // the caller.
        try {
            AppConfig.hangUp();
        } catch (Exception e) {
            e.printStackTrace();
            WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error"), e.getMessage());
        }
    }

    @Override
    public void saveValue() {
    }
}
