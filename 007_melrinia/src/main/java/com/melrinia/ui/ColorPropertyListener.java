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

    ColorPropertyListener(ObservableItem owner) {
        this.owner = owner;
    }

    public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        if ("foregroundColor".equals(prop)) {
            // изменился основной цвет
            Color fc = Color.black;
            Object fcObj = owner.getField("foregroundColor");
            if (fcObj instanceof String) {
                fc = WindowUtils.parseColor((String) fcObj);
            } else if (fcObj instanceof Color) {
                fc = (Color) fcObj;
            }
            owner.foreground = fc;
        } else if ("backgroundColor".equals(prop)) {
            // изменился цвет фона
            Color bgc = null;
            Object bgcObj = owner.getField("backgroundColor");
            if (bgcObj instanceof String) {
                bgc = WindowUtils.parseColor((String) bgcObj);
            } else if (bgcObj instanceof Color) {
                bgc = (Color) bgcObj;
            }
            owner.background = bgc;
        }
    }
}
