package com.melrinia.registrator.controls;

import com.melrinia.registrator.Scenario;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;

/**
 * <p>Флажок, который не отвечает на события. Если он выбран, при подтверждении шага
 * сценарий перезапускается с заданным алиасом.</p>
 */
public class AnotherKey extends BaseControl {
    private JCheckBox checkBox = new JCheckBox();
    private String alias;

    /**
     * Ignores clicks; the state is read only when the step is confirmed.
     */
    public void actionPerformed(ActionEvent e) {
    }

    @Override
    public void register() {
    }

    @Override
    public void onConfirm() {
        // A checked box restarts the scenario with the alias, which must be set beforehand.
        if (checkBox.isSelected())
            Scenario.getInstance().restartScenario(alias);
    }

    @Override
    public AbstractButton getButton() {
        return checkBox;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
