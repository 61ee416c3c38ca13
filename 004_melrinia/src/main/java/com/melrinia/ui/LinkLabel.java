/*
 * A JLabel for DatePickerPanel with a hand cursor, text centred horizontally and a 13-point plain
 * Dialog font. It paints its own background.
 */
package com.melrinia.ui;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JLabel;

/**
 * Метка
 */
class
LinkLabel extends JLabel {
    // Parent panel
    final DatePickerPanel   owner;

    /**
     * Клиентский конструктор
     */
    public LinkLabel(DatePickerPanel owner) {
        super();
        this.owner = owner;
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        setHorizontalTextPosition(CENTER);
        setFont(new Font("Dialog", Font.PLAIN, 13));
    }

    /**
     * Клиентский конструктор с текстом метки
     */
    public LinkLabel(DatePickerPanel owner, String text) {
        super(text);
        this.owner = owner;
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        setHorizontalTextPosition(CENTER);
        setFont(new Font("Dialog", Font.PLAIN, 13));
    }

    /**
     * Отрисовка содержимого метки с учетом фона
     */
    public
    void paint(Graphics g) {
        // Filling the whole bounds with the background colour before normal painting makes the
        // background show, even though a JLabel is not opaque by default.
        g.setColor(getBackground());
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        super.paint(g);
    }
}
