package com.melrinia.ibank.print.components;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.design.events.JRChangeEventsSupport;
import net.sf.jasperreports.engine.design.events.JRPropertyChangeSupport;

/**
 * Основа компонентов печати: выражения полей компонента по их ключам (их собирает компилятор
 * отчета и вычисляет заполнитель) и оповещение дизайнера об изменении свойств.
 */
public abstract class AbstractComponent implements Component, JRChangeEventsSupport, Serializable {

    protected final Map<String, JRExpression> fieldExpressions = new LinkedHashMap<>();

    private transient JRPropertyChangeSupport eventSupport;

    /**
     * Заполняет fieldExpressions выражениями свойств компонента.
     */
    public abstract void collectExpressions();

    public Map<String, JRExpression> getFieldExpressions() {
        return fieldExpressions;
    }

    @Override
    public synchronized JRPropertyChangeSupport getEventSupport() {
        if (eventSupport == null) {
            eventSupport = new JRPropertyChangeSupport(this);
        }
        return eventSupport;
    }
}
