package com.melrinia.ibank.export.components;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.design.events.JRChangeEventsSupport;
import net.sf.jasperreports.engine.design.events.JRPropertyChangeSupport;

/**
 * Base of the report components (stamps, checkbox, underlined text...): each subclass puts its
 * expressions (name to JRExpression) into fieldExpressions in collectExpressions, which
 * ComponentCompilerImpl hands to the report compiler and the fill components evaluate by name.
 */
public abstract class AbstractComponent implements Component, JRChangeEventsSupport, Serializable {

    protected Map fieldExpressions = new HashMap();

    private transient JRPropertyChangeSupport eventSupport;

    public abstract void collectExpressions();

    public Map getFieldExpressions() {
        return fieldExpressions;
    }

    @Override
    public JRPropertyChangeSupport getEventSupport() {
        synchronized (this) {
            if (eventSupport == null) {
                eventSupport = new JRPropertyChangeSupport(this);
            }
        }
        return eventSupport;
    }
}
