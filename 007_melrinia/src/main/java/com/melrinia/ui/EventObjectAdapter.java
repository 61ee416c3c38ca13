package com.melrinia.ui;

import java.util.EventObject;

class EventObjectAdapter implements EventObjectListener {
    final ActionTarget owner;

    EventObjectAdapter(ActionTarget owner) {
        this.owner = owner;
    }

    public void onEvent(EventObject event) {
        owner.performAction();
    }

}
