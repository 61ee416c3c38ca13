/*
 * Reads the os.name property once, at class load, and sets Linux and Mac flags from its prefix.
 */
package com.melrinia.util;

public class SystemOs {
    protected static boolean startsWithSafe(String s, String start) {
        return s != null && s.startsWith(start);
    }

    protected static String getSystemProperty(String property) {
        try {
            return System.getProperty(property);
        } catch (SecurityException ex) {
            return ""; // we are not allowed to see this property
        }
    }

    /**
     * Static fields initialise in text order, so osName must stay above the flags; a hidden or
     * absent property leaves both flags false.
     */
    protected static final String osName = getSystemProperty("os.name");
    public static final boolean IS_LINUX = startsWithSafe(osName, "Linux") || startsWithSafe(osName, "LINUX");
    public static final boolean IS_MAC = startsWithSafe(osName, "Mac OS");
}
