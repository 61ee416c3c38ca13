package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Table layouts and the user's column choices. A layout file (Cp1251 XML) holds one
 * {@code <table ID=...>} per table; the user's visibility choices are kept in the profile under
 * {@code <columns><table ID=...><column ID= VISIBLE=/></table></columns>}.
 */
public final class ColumnPrefs {

    private ColumnPrefs() {
    }

    /** The layout of the named table from the resource next to the given class, with the user's choices applied. */
    public static XmlElement loadXml(String resource, String tableName, Class<?> owner) {
        XmlElement layout = new XmlElement();
        try (InputStream in = owner.getResourceAsStream(resource)) {
            if (in == null) {
                throw new ServiceTickerException(new IOException("no table layout " + resource));
            }
            layout.parse(new InputStreamReader(in, "Cp1251"));
        } catch (IOException e) {
            throw new ServiceTickerException(e);
        }
        XmlElement table = "table".equals(layout.getName()) ? layout
                : layout.selectFirst("table[@ID=" + tableName + "]");
        XmlElement saved = userTable(tableName, false);
        if (saved != null) {
            Enumeration choices = saved.getChildren("column");
            while (choices.hasMoreElements()) {
                XmlElement choice = (XmlElement) choices.nextElement();
                XmlElement column = table.selectFirst("column[@ID=" + choice.getAttribute("ID") + "]");
                if (column != null) {
                    column.setAttribute("VISIBLE", choice.getAttribute("VISIBLE"));
                }
            }
        }
        return table;
    }

    /** Records in the profile whether the column is shown; save() writes it. */
    public static void saveColumnVisibility(String tableName, String columnId, boolean visible) {
        XmlElement table = userTable(tableName, true);
        XmlElement column = table.selectFirst("column[@ID=" + columnId + "]");
        if (column == null) {
            column = new XmlElement("column");
            column.setAttribute("ID", columnId);
            table.addChild(column);
        }
        column.setAttribute("VISIBLE", visible ? "1" : "0");
    }

    /** Writes the current user's profile. */
    public static void save() {
        UserInfo user = TickerApplication.getInstance().getStatusHandler();
        if (user != null) {
            SettingsStorage.getInstance().removeEntry(user);
        }
    }

    public static JScrollPane wrapInScrollPane(JTable table) {
        JScrollPane scroll = new JScrollPane(table);
        scroll.getViewport().setBackground(table.getBackground());
        return scroll;
    }

    private static XmlElement userTable(String tableName, boolean create) {
        XmlElement profile = SettingsStorage.getInstance().getConfig().getLetterList();
        if (profile == null) {
            return null;
        }
        XmlElement columns = profile.selectFirst("columns");
        if (columns == null) {
            if (!create) {
                return null;
            }
            columns = new XmlElement("columns");
            profile.addChild(columns);
        }
        XmlElement table = columns.selectFirst("table[@ID=" + tableName + "]");
        if (table == null && create) {
            table = new XmlElement("table");
            table.setAttribute("ID", tableName);
            columns.addChild(table);
        }
        return table;
    }
}
