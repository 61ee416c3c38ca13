/*
 * Event registration that forwards an event to a selection listener only when the owning
 * registry's handleKeybindings call, passed the constant 512, returns true. Otherwise the event is
 * dropped.
 */
package com.melrinia.ui;

class FilteringHandler extends EventRegistration
{
    final SelectionListener delegate;

    final KeyBindingRegistry owner;

    FilteringHandler(KeyBindingRegistry owner, String modeName, String[] eventNames, String[] exclusions, SelectionListener delegate)
    {
        super(modeName, eventNames, exclusions);
        this.owner = owner;
        this.delegate = delegate;
    }

    public void handle(String eventName, EventBinder binder)
    {
        if (!owner.handleKeybindings(eventName, binder, 512))
            return;
        delegate.onValueSelected(eventName, binder);
    }
}
