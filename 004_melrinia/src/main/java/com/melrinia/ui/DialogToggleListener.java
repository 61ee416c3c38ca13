package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

public class DialogToggleListener implements ActionListener {

    private JDialog dialog;

    /**
     * Инициализирует слушатель событий для диалога
     * @param dialog уведомляемый диалог
     */
    public DialogToggleListener(JDialog dialog) {
        super();
        this.dialog = dialog;
    }

    /**
     * Обновляет значок в трее, переключает видимость диалога и перемещает его на передний план
     */
    public void actionPerformed(ActionEvent e) {
        // The tray icon is refreshed on every toggle, before visibility changes.
        TickerApplication
            .getInstance()
            .getTrayIcon()
            .stopBlink();

        dialog.setVisible(!dialog.isVisible());
        // toFront runs even when the dialog has just been hidden.
        dialog.toFront();
    }
}
