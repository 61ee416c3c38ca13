package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Обработчик нажатий на кнопки формы сообщения. 
 *
 */

class DialogResultListener implements ActionListener {

    final MessageBox owner;

    /**
     * Создаёт листенер, который будет уведомлять указанное диалоговое окно об ответе. 
     * 
     * @param owner диалоговое окно-владелец.
     */
    
    DialogResultListener(MessageBox owner) {
        this.owner = owner;
    }

    /**
     * @brief Обработка нажатий на кнопки диалогового окна.
     * 
     * @param evt данные о событии нажатия.
     * 
     */
    
    @Override
    public void actionPerformed(ActionEvent evt) {
        // Maps the button command to owner.result: YES is 0, NO is 1, CLOSE is 2 and any other
        // command is -1.
        switch (evt.getActionCommand()) {
            case "YES":
                owner.result = 0;
                break;
            case "NO":
                owner.result = 1;
                break;
            case "CLOSE":
                owner.result = 2;
                break;
            default:
                owner.result = -1;
                break;
        }
        // The dialog closes after every command, including unknown ones.
        owner.close();
    }
}
