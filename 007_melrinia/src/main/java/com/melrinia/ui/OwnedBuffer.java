package com.melrinia.ui;

/**
 * A sink that takes the rows of one response at a time: the reader claims it with setOwner,
 * pushes the rows between prepareBuffer and flushBuffer, then releases it.
 */
public interface OwnedBuffer extends ResponseSink {

    boolean setOwner(String owner);

    boolean release(String owner);

    void push(Object data, String owner);

    void prepareBuffer();

    void altPush(KeyValueContent data, String id, String owner);

    void altPush(KeyValueContent data, String id);

    void flushBuffer();
}
