/*
 * EventRegistration that stores the given DialogRegistry and passes each handled event name and
 * DialogContext straight to the wrapped ServiceListener.
 */
package com.melrinia.ui;

class ForwardingListener extends com.melrinia.ui.EventRegistration {

    final ServiceListener listener;

    final DialogRegistry registry;

    ForwardingListener(DialogRegistry registry, String eventName, String[] reqFields, String[] adds, ServiceListener listener) {
        super(eventName, reqFields, adds);
        this.registry = registry;
        this.listener = listener;
    }

    @Override
    public void handleEvent(String eventName, DialogContext context) {
        listener.handleEvent(eventName, context);
    }
}
