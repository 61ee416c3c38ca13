package com.melrinia.registrator.controls;

import com.melrinia.registrator.ProfileCursorList;
import com.melrinia.registrator.Scenario;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JRadioButton;

/**
 * <p>Радиокнопка выбора ветки сценария. <br/>
 * Выбранная кнопка на этапе обработки onConfirm() пробрасывает свое имя в сценарий.</p>
 */
public class BranchButton extends BaseControl {
    private JRadioButton radioButton = new JRadioButton();

    @Override
    public AbstractButton getButton() {
        return radioButton;
    }

    public void actionPerformed(ActionEvent e) {
    }

    public void setChecked(boolean select) {
        radioButton.setSelected(select);
    }

    /**
     * Отмечает кнопку, если следующий шаг сценария совпадает с ее именем.
     */
    @Override
    public void register() {
        // Preselects this button when the navigator's next step has its name.
        super.register();
        ProfileCursorList navigator = Scenario.getInstance().getNavigator();
        // Assumes the navigator returns a value for cursor + 1.
        if (getName2().equals(navigator.get(navigator.getCursor() + 1)))
            setChecked(true);

    }

    @Override
    public void onConfirm() {
        // Only the selected button records its branch for the current step.
        if (radioButton.isSelected()) {
            Scenario scenario = Scenario.getInstance();
            // Записываем ключ - текущее значение курсора, значение - имя кнопки сценария BranchButton
            scenario.getScenarios().put(scenario.getNavigator().current(),
                    getName2());
        }
    }
}
