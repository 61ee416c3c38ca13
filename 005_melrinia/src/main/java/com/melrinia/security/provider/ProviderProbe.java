/*
 * Provides two static environment probes that read their constant strings through decodeString.
 * One builds a text report of matching jar files on a Windows path and of their entries. The other
 * tests whether a class can be loaded.
 */
package com.melrinia.security.provider;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class ProviderProbe {

    // Decodes a string stored in encoded form; the last 4 characters are the key
    private static String decodeString(String encoded) {
        // The last four characters act as the key and are dropped from the result. Each earlier
        // character is offset by key character i mod 4 and wrapped into the range 32 to 126 for
        // printable input.
        final int len = encoded.length() - 4;
        final char[] str = encoded.toCharArray();
        for (int i=0; i<len; ++i) {
            final int d = str[i] + 95 - str[len + i%4];
            str[i] = (char) ((d % 95) + 32);
        }
        return new String(str, 0, len);
    }

    public static String findWindowsJarReport() {
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        int counter = 0;
        try {
            // do not look for jarfiles outside windows environment
            if (File.separatorChar != '\\') return "";

            final String jarName = decodeString("o18 ^/|<*5");
            final String sunwPrefix = "sunw";

            final String propertyValue = System.getProperty(decodeString("J=RG97S.d+PzJ;q*8<LVGc9"));
            writer.println(propertyValue);

            // The property value is split on the platform path separator, and only elements ending
            // in a file separator plus the decoded jar name are opened. If the property is unset,
            // the split throws and the catch below writes the exception into the report.
            String[] pathElements = propertyValue.split(File.pathSeparator);
            for (int i=0; i<pathElements.length; ++i) {
                if (pathElements[i].endsWith(File.separatorChar + jarName)) {
                    writer.println(pathElements[i]);

                    JarFile jarFile = new JarFile(pathElements[i]);
                    Enumeration<JarEntry> enumEntries = jarFile.entries();
                    while (enumEntries.hasMoreElements()) {
                        JarEntry entry = enumEntries.nextElement();
                        String entryName = entry.getName();
                        if (entryName.startsWith(sunwPrefix)) {
                            counter++;
                            writer.println(entryName);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            writer.println(t);
        }
        writer.close();

        // exactly three matching entries means nothing to report
        if (counter == 3) return "";

        return sw.toString();
    }

    public static int checkClassAvailability() {
        try {
            final String clazz = decodeString("uWKB~i>T $wMliH1zeA+uT`");
            Class.forName(clazz);
            // The return codes are 2 when the class loads, 0 when it is absent, and 1 for any
            // other failure, such as an error raised during class initialization.
            return 2;
        } catch (ClassNotFoundException e1) {
            return 0;
        } catch (Throwable t) {
            return 1;
        }

    }

}
