/*
 * Returns localized strings from a messages_<locale>.properties resource next to this class,
 * formatting any parameters with MessageFormat. The locale is read from the thesaurus init record
 * on every lookup, and the bundle is reloaded only when that locale differs from the one last
 * loaded. A null locale returns the key itself, and a key missing from the bundle also comes back
 * unchanged.
 */
package com.melrinia.ui;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

public class Messages {

    private static Properties bundle;
    private static String loadedLocale = null;

    private Messages() {
    }

    private static void loadBundle(String locale) {
        try {
            Properties p = new Properties();
            // The resource name is resolved relative to this class's package.
            p.load(new Messages().getClass().getResourceAsStream(
                    "messages_" + locale + ".properties"));
            bundle = p;
            loadedLocale = locale;
        } catch (IOException eIOex) {
            eIOex.printStackTrace();
            // A read failure becomes an unchecked exception, and the previous bundle stays in
            // place.
            throw new RuntimeException(eIOex.getMessage());
        }
    }

    /**
     * Synchronized because bundle and loadedLocale are shared static state that loadBundle
     * changes.
     */
    private static synchronized String lookup(String pKey) {
        String locale = currentLocale();
        if (locale == null) {
            return pKey;
        }
        if (!locale.equals(loadedLocale)) {
            loadBundle(locale);
        }
        return bundle.getProperty(pKey, pKey);
    }

    public static String currentLocale() {
       return (String)ThesaurusManager.getInstance().find("init").getRecord("locale")
                .getValue("current");
    }

    public static String getMessage(String pKey) {
        return lookup(pKey);
    }

    public static String getMessage(String pKey, Object pParam1) {
        return MessageFormat.format(lookup(pKey), new Object[] { pParam1 });
    }

    public static String getMessage(String pKey, Object pParam1,
                                    Object pParam2) {
        return MessageFormat.format(lookup(pKey),
                new Object[] { pParam1, pParam2 });
    }

    public static String getMessage(String pKey, Object[] pParams) {
        return MessageFormat.format(lookup(pKey), pParams);
    }

}
