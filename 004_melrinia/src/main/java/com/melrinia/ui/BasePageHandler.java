package com.melrinia.ui;

/**
 * Opens a page of the bank's server (such as "ibank2", the full client) for the user.
 */
public abstract class BasePageHandler {

    private static BasePageHandler instance;

    public static synchronized BasePageHandler getInstance() {
        if (instance == null) {
            instance = new PageOpener();
        }
        return instance;
    }

    public abstract void showPage(String page);
}
