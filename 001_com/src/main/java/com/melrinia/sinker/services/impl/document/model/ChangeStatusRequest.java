package com.melrinia.sinker.services.impl.document.model;

/**
 * A request to change a document's status: the new status code and the client's motive.
 */
public class ChangeStatusRequest {

    private int status;
    private String motive;

    public int getStatus() {
        return status;
    }

    public String getMotive() {
        return motive;
    }
}
