/*
 * Static helpers that read one value per line from a BufferedReader, or a typed value from a named
 * child node of an XmlElement. An empty line or an absent node gives null (0 for readInt) rather
 * than an exception, while text that is present but malformed still makes the parser throw. The
 * single-node getters trim the node text before parsing; getNodeChildrenValues copies each child's
 * content as it is.
 */
package com.melrinia.sinker.sync;

import com.melrinia.sinker.core.Table;
import com.melrinia.util.XmlElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class SyncUtils {

    /**
     * The private constructor leaves the class usable only through its static methods.
     */
    private SyncUtils() {
    }

    public static String readString(BufferedReader reader) throws IOException {
        String str = reader.readLine();
        // An empty line comes back as null, so the caller sees no difference between an empty
        // field and an absent one.
        if (str.length() == 0) {
            return null;
        }

        return str;
    }

    public static int readInt(BufferedReader reader) throws IOException {
        String str = reader.readLine();
        // An empty line reads as 0; any other text goes straight to Integer.parseInt, which throws
        // NumberFormatException on non-digits, including surrounding spaces.
        if (str.length() == 0) {
            return 0;
        }

        return Integer.parseInt(str);
    }

    public static String getNodeValue(XmlElement parent, String key) {
        XmlElement node = parent.getSingleNode(key);
        if (node == null) {
            return null;
        }

        return node.getContent().trim();
    }

    public static Date getNodeDateValue(XmlElement parent, String key) throws Exception {
        XmlElement node = parent.getSingleNode(key);
        // The pattern is day-first with a four-digit year. A new SimpleDateFormat is built on each
        // call, so no formatter state is shared between calls.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        if (node == null) {
            return null;
        }

        return dateFormat.parse(node.getContent().trim());
    }

    public static Date getNodeDateTimeValue(XmlElement parent, String key) throws Exception {
        XmlElement node = parent.getSingleNode(key);
        // Same as getNodeDateValue, but the text must also carry hours and minutes in 24-hour form
        // after a single space.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        if (node == null) {
            return null;
        }

        return dateFormat.parse(node.getContent().trim());
    }

    public static BigDecimal getNodeBigDecimalValue(XmlElement parent, String key) throws Exception {
        XmlElement node = parent.getSingleNode(key);
        if (node == null) {
            return null;
        }

        // BigDecimal keeps the scale written in the text, so "10.50" stays at scale 2 rather than
        // becoming 10.5.
        return new BigDecimal(node.getContent().trim());
    }

    public static Table getNodeChildrenValues(XmlElement parent) {
        if (parent == null) {
            return null;
        }

        // Each direct child becomes one entry in the table, keyed by the node name, with its
        // content left untrimmed.
        Enumeration enm = parent.getNodes();
        Table table = new Table();
        while (enm.hasMoreElements()) {
            XmlElement node = (XmlElement) enm.nextElement();
            table.set(node.getName(), node.getContent());
        }

        return table;
    }
}
