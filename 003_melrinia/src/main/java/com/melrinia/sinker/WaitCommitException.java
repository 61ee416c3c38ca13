package com.melrinia.sinker;

/**
 * Thrown when a document or reference item is still waiting for its status change to be
 * committed, so it can not be saved, signed or removed yet.
 */
public class WaitCommitException extends Exception {

    public WaitCommitException() {
        super();
    }
}
