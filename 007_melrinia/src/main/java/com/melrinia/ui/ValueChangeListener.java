package com.melrinia.ui;

import java.util.EventListener;

/**
 * Listener for value changes.
 */
public interface ValueChangeListener extends EventListener {

    /**
     * Вызывается при изменении значения
     *
     * @param e Событие
     */
    void onValueChanged(IdentifiedEvent e);
}
