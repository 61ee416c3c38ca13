package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of a ticker table (a letter, an operation): values keyed by the column identifiers.
 */
public abstract class AbstractAttributes {

    protected Map<String, Object> attributes = new HashMap<String, Object>();

    /** The value of the column with the given identifier, or null. */
    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    /** The row's own value: its id or hash. */
    public abstract Object getValue();

    private boolean enabled;

    /** An enabled row (an unread letter) is shown in bold. */
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The text of the first child element with the given name ("" when it is empty), or null when there is none. */
    protected static String readFirstValue(XmlElement element, String name) {
        XmlElement child = element.selectFirst(name);
        return child == null ? null : child.getText() == null ? "" : child.getText();
    }
}
