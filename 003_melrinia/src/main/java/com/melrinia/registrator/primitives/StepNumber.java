/*
 * Display-only label reading "Step N of M", built from Scenario: N is the step index plus one and
 * M is the scenario count plus one.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.Scenario;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class StepNumber extends FormField {

    public Object getValue2() {
        return null;
    }

    public void setValue(Object object) {
    }

    /**
     * A new label is built on each call. For example, index 0 and count 3 give "Step 1 of 4" with
     * the localized words.
     */
    public JComponent getComponent() {
        Scenario scn = Scenario.getInstance();

        JLabel bullet = new JLabel(scn.getLocalizedString("Step") + " " + (scn.getStepIndex() + 1) + " " +
                                   scn.getLocalizedString("of") + " " + (scn.getScenarioCount() + 1));
        bullet.setFont(bullet.getFont().deriveFont(Font.PLAIN));

        return bullet;
    }

    public void saveValue() {
    }

}
