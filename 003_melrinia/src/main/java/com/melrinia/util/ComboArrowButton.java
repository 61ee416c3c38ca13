package com.melrinia.util;

import javax.swing.JButton;
import javax.swing.JComboBox;

/**
 * The arrow button of a combo box, drawn by ComboArrowButtonUI, which needs to know its combo box.
 */
public class ComboArrowButton extends JButton {

    private JComboBox comboBox;

    @Override
    public String getUIClassID() {
        return "MelriniaChoiceButtonUI";
    }

    public void setComboBox(JComboBox comboBox) {
        this.comboBox = comboBox;
    }

    public JComboBox getComboBox() {
        return comboBox;
    }
}
