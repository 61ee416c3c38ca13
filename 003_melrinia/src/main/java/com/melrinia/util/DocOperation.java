package com.melrinia.util;

/**
 * Operations journalled by AttachmentStore.beginOperation; recovery reads the code back to pick
 * the class that finishes or rolls back the interrupted operation.
 */
public final class DocOperation {
    public static final int INSERT_DOC = 1;
    public static final int UPDATE_DOC = 2;
    public static final int REMOVE_DOC_BY_SERVER = 3;
    public static final int REMOVE_DOC_BY_USER = 4;
    public static final int INSERT_ATTACH = 5;
    public static final int REMOVE_ATTACH = 6;

    private DocOperation() {}
}
