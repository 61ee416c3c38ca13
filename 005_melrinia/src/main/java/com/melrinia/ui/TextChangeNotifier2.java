/*
 * Runnable that, when run, sends its listener one TEXT_VALUE_CHANGED TextEvent whose source is the
 * stored text component, so the notice can be queued and delivered later.
 */
package com.melrinia.ui;

import com.melrinia.util.ComponentEventBinder;

import java.awt.event.TextEvent;

import javax.swing.text.JTextComponent;

class TextChangeNotifier2 implements Runnable
{
    final JTextComponent component;
    final ComponentEventBinder listener;

    TextChangeNotifier2(ComponentEventBinder listener, JTextComponent component)
    {
        this.listener = listener;
        this.component = component;
    }

    public void run()
    {
        TextEvent event = new TextEvent(component, TextEvent.TEXT_VALUE_CHANGED);
        listener.textValueChanged(event);
    }
}
