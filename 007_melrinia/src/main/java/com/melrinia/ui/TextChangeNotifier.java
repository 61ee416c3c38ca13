/*
 * Wraps one text-changed notification as a Runnable. Each run builds a new TEXT_VALUE_CHANGED
 * TextEvent for the stored source and passes it to the listener's textValueChanged.
 */
package com.melrinia.ui;

import com.melrinia.util.ComponentEventBinder;
import java.awt.event.TextEvent;

class TextChangeNotifier implements Runnable
{
    final Object source;
    final ComponentEventBinder listener;
    TextChangeNotifier(ComponentEventBinder listener,Object source)
    {
        this.listener=listener;
        this.source=source;
    }

    public void run()
    {
        listener.textValueChanged(new TextEvent(source,
                          TextEvent.TEXT_VALUE_CHANGED));
    }
}
