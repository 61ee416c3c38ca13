package com.melrinia.ui;

/**
 * Receives the results and progress messages pushed by services and the transport; getName is
 * the name the sink is registered and looked up under.
 */
public interface ResponseSink {

    void push(Object data);

    String getName();
}
