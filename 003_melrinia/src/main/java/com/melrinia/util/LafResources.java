package com.melrinia.util;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.UIManager;

/**
 * The application's own texts for the standard dialogs (option pane buttons and the like), put into
 * UIManager on top of the Metal defaults. They are read from the bundle rc/LafResources beside this
 * class, for the default locale.
 */
final class LafResources {

    private static final String BUNDLE = "com.melrinia.util.rc.LafResources";

    private LafResources() {
    }

    static void install() {
        ResourceBundle bundle;
        try {
            bundle = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException e) {
            return;
        }
        for (Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements();) {
            String key = keys.nextElement();
            UIManager.put(key, bundle.getString(key));
        }
    }
}
