package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Слушатель действий, передающий событие хозяину
 */
class
ForwardingActionListener implements ActionListener {
    // Хозяин для метода действий
    final ActionHost controller;

    /**
     * Конструктор с инициализацией хозяина
     */
    ForwardingActionListener(ActionHost controller) {
        // All action events are forwarded to the host without looking at the event.
        this.controller = controller;
    }

    /**
     * Метод, вызываемый в момент действия
     */
    public
    void actionPerformed(ActionEvent e) {
        // The event itself, including its command, is dropped.
        controller.performAction();
    }
}
