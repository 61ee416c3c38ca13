package com.melrinia.ui;

/**
 * Trace log whose output is sent to a null stream and discarded.
 */
public class DefaultSignerWindow extends TraceLog {
    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new instance of DefaultSignerWindow.
     */
    public DefaultSignerWindow() {
        super(new NullOutputStream());
    }
}
