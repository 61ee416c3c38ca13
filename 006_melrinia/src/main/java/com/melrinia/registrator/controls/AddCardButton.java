/*
 * Copies the current card entry into the cards table on click, storing it next to the value of the
 * main card field. It then clears only the entry field and redraws the form.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.primitives.CardsTable;
import com.melrinia.registrator.primitives.Primitive;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;

/**
 * Кнопка добавления платежной карты.
 */
public class AddCardButton extends FormControl {

    private javax.swing.JButton button = new javax.swing.JButton();

    @Override
    public String[] getRequiredNames() {
        return new String[]{"PCard", "PCards", "Card"};
    }

    @Override
    public void resetButton() {
        super.resetButton();
        setButtonEnabled(false);
    }


    @Override
    public void actionPerformed(ActionEvent evt) {
        CardsTable tbl = (CardsTable) getForm().getPrimitive("PCards");
        Primitive mainField = (Primitive) getForm().getPrimitive("PCard");
        Primitive currentField = (Primitive) getForm().getPrimitive("Card");
        // Each row holds the Card value first and the PCard value second, and the table's columns
        // must follow that order.
        tbl.addRow(new Object[]{currentField.getValue(), mainField.
                        getValue()});
        currentField.setValue("");
        getForm().refresh();
    }

    @Override
    public AbstractButton getButton() {
        return button;
    }
}
