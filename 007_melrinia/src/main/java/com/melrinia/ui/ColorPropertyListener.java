/*
 * Listens for property changes and, when foregroundColor or backgroundColor changes, reads the
 * current value back from its target rather than from the event, then stores the parsed Color in
 * that target's foreground or background field. It serves either an ObservableItem or a TableCell:
 * each constructor sets one of the two and leaves the other null, and every method picks its
 * target by checking owner first.
 */
package com.melrinia.ui;

import com.melrinia.awtx.WindowUtils;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Вспомогательный класс, выполняющий при изменении определенных свойств
 * обновление цветовых полей "foreground" и "background" в ObservableItem.
 */
class ColorPropertyListener implements PropertyChangeListener {

    final ObservableItem owner;
    final TableCell cell;

    ColorPropertyListener(ObservableItem owner) {
        this.owner = owner;
        this.cell = null;
    }

    ColorPropertyListener(TableCell cell) {
        this.owner = null;
        this.cell = cell;
    }

    private Object field(String name) {
        return owner != null ? owner.getField(name) : cell.getProperty(name);
    }

    public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        // A foreground value that is neither a String nor a Color falls back to black, while an
        // unrecognized background value leaves background null.
        if ("foregroundColor".equals(prop)) {
            // изменился основной цвет
            Color fc = Color.black;
            Object fcObj = field("foregroundColor");
            if (fcObj instanceof String) {
                fc = WindowUtils.parseColor((String) fcObj);
            } else if (fcObj instanceof Color) {
                fc = (Color) fcObj;
            }
            if (owner != null) owner.foreground = fc; else cell.foreground = fc;
        } else if ("backgroundColor".equals(prop)) {
            // изменился цвет фона
            Color bgc = null;
            Object bgcObj = field("backgroundColor");
            if (bgcObj instanceof String) {
                bgc = WindowUtils.parseColor((String) bgcObj);
            } else if (bgcObj instanceof Color) {
                bgc = (Color) bgcObj;
            }
            if (owner != null) owner.background = bgc; else cell.background = bgc;
        }
    }
}
