package com.melrinia.sinker;

/**
 * Told by DocumentRemover the id of each document it has removed, so a window showing it can
 * disable its buttons.
 */
public interface DisableListener {

    void disableAll(String documentId);
}
