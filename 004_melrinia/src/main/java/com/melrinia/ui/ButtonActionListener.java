package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Слушатель, вызывающий всплывающее окно выбора для кнопки
 */
final
class ButtonActionListener implements ActionListener {
    // Кнопка для выбора
    final JButton button;

    /**
     * Конструктор 1
     */
    ButtonActionListener(JButton button) {
        super();
        this.button = button;
    }

    /**
     * Открывает окно выбора
     */
    public
    void actionPerformed(ActionEvent e) {
        // Exceptions from building or showing the popup are only printed, so a failure leaves the
        // button working with no popup.
        try {
            // The popup is anchored to this button; both other arguments are passed as null.
            PeriodSelectorPopup popup = new PeriodSelectorPopup(button, null, null);
            popup.showPopup();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
