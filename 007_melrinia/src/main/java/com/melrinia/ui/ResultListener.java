package com.melrinia.ui;

/**
 * Listener notified with a result event.
 */
public interface ResultListener {

    /**
     * Handles the received event.
     *
     * @param transaction received event
     */
    void onResult(DocumentEvent2 transaction);
}
