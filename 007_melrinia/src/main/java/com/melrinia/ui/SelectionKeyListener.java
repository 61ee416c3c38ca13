/*
 * Restores the caret after Delete removes a selection in a FormattedTextField whose format is a
 * CharFormatter. keyPressed remembers where the selection started and hides the caret, and
 * keyReleased moves the caret back there and shows it.
 */
package com.melrinia.ui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Обработка клавиши Delete при наличии выделения в поле с CharFormatter.
 */
class SelectionKeyListener implements KeyListener {
    
    final FormattedTextField component;
    
    private int selectionStart;
    
    SelectionKeyListener(final FormattedTextField component) {
        this.component=component;
        // -1 means no selection start is held.
        selectionStart=-1;
        }
    
    public void keyTyped(KeyEvent e) {}

    public void keyPressed(KeyEvent e) {
        if (component.format instanceof CharFormatter && KeyEvent.VK_DELETE==e.getKeyCode()) {
            if (null!=component.getSelectedText()) {
                /*
                 * Запоминаем начало, только если есть символьное выделение.
                 */
                selectionStart=component.getSelectionStart();
                component.getCaret().setVisible(false);
                }
                else
                selectionStart=-1;
            }
        }
    
    /**
     * Восстанавливает позицию и видимость каретки после удаления выделения.
     */
    public void keyReleased(KeyEvent e) {
        // Acts only when keyPressed recorded a start; selectionStart is not reset here, so the old
        // value stays until the next Delete press.
        if (component.format instanceof CharFormatter && KeyEvent.VK_DELETE==e.getKeyCode() && -1!=selectionStart) {
            component.setCaretPosition(selectionStart);
            component.getCaret().setVisible(true);
            }
        }
    
    }
