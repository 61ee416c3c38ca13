/*
 * Form button that adds the entered card number and print name as a row in the cards table. It
 * starts disabled. After adding, it clears only the card number and asks the owner to refresh its
 * buttons.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.primitives.CardsTable;
import com.melrinia.registrator.primitives.FormField;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;

/**
 * Кнопка добавления пластиковой карты в таблицу карт.
 */
public class AddCardButton extends BaseControl {
    private JButton button = new JButton();

    @Override
    public String[] getControlNames() {
        return new String[]{"PCard", "PCards", "Card"};
    }

    @Override
    public void register() {
        super.register();

        setButtonEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
        CardsTable list = (CardsTable) getOwner().getControl("PCards");
        FormField printName = (FormField) getOwner().getControl("PCard");
        FormField cardNumber = (FormField) getOwner().getControl("Card");

        // Column order is card number, then print name.
        list.addRow(new Object[]{cardNumber.getValue2(), printName.getValue2()});

        // The print name stays filled, so several cards can be entered for the same name.
        cardNumber.setValue("");

        getOwner().updateButtons();
    }

    @Override
    public AbstractButton getButton() {
        return button;
    }
}
