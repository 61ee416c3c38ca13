package com.melrinia.util;

import com.melrinia.ui.AppContext2;
import com.melrinia.ui.DocumentEditor;

import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Класс-обработчик события "закрытие окна".
 *
 */
class WindowCloseListener extends WindowAdapter {

    /**
     * Диалог-владелец обработчика.
     */
    final CustomDialog owner;


    /**
     * Конструктор обработчика закрытия окна.
     *
     * @param owner объект-владелец обработчика
     */
    WindowCloseListener(CustomDialog owner)
    {
        this.owner = owner;
    }

    /**
     * Обработчик окна без диалога-владельца (ComponentUtils.createDialog): закрытие не трогает
     * диалог, активация окна держит активным редактор-владелец.
     */
    WindowCloseListener()
    {
        this(null);
    }

    /**
     * Закрытие окна по инициативе пользователя (не program call).
     */
    @Override
    public void windowClosing(WindowEvent event)
    {
        // A null result marks a dialog that the user dismissed from the window frame and did not
        // confirm.
        if (this.owner == null) {
            return;
        }
        this.owner.result = null;
        this.owner.closeDialog();
    }

    /**
     * Сделать текущим родительское мастер-окно
     */
    @Override
    public void windowActivated(WindowEvent event)
    {
        // Keeps the application's active editor in step when a dialog owned by that editor gets
        // focus.
        Container parent = event.getWindow().getParent();
        if (parent instanceof DocumentEditor) {
            AppContext2 apm = AppContext2.getInstance();
            apm.setActiveWindow((DocumentEditor) parent);
        }
    }

}
