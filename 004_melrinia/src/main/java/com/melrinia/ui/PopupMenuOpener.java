package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Слушатель, вызывающий всплывающее меню
 */
class
PopupMenuOpener implements ActionListener {
    // Кнопка-владелец меню
    final MenuButton owner;

    /**
     * Конструктор с инициализацией кнопки-владельца меню
     */
    PopupMenuOpener(MenuButton owner) {
        super();
        this.owner = owner;
    }

    /**
     * Вызов всплывающего меню
     */
    public
    void actionPerformed(ActionEvent e) {
        // The menu opens just below the button, shifted further by the bottom border inset when a
        // border exists.
        int yOffset = owner.button.getHeight();
        if (owner.button.getBorder() != null) {
            yOffset += owner.button.getBorder().getBorderInsets(null).bottom;
        }
        owner.popupMenu.show(owner.button, 0, yOffset);
    }
}
