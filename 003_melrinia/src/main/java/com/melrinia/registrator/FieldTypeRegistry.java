/*
 * Loads field type descriptors from the bundled types.xml resource and keeps them in a static
 * table keyed by type name, so every instance and the static lookups share one registry. loadTypes
 * must run before hasType or getType can find anything. It turns each child element into a
 * ConnectionSettings descriptor and skips names that are already registered. Parse and read errors
 * are shown to the user as localized warnings rather than thrown.
 */
package com.melrinia.registrator;

import com.melrinia.util.XmlElement;
import com.melrinia.util.XmlTypeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Хранилище типов полей.
 *
 */
public class FieldTypeRegistry {
    /**
     * Static and never cleared, so entries survive across instances and repeated loadTypes calls.
     */
    private static Hashtable typeDescriptors = new Hashtable();

    public void loadTypes() {
        try {
            // The resource is read as Cp1251 text, relative to the Scenario class.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(Scenario.class.getResourceAsStream("res/types.xml"),
                                          "Cp1251"));
            XmlElement types = new XmlElement();
            types.parse(reader);
            Enumeration descs = types.getChildMap().elements();
            while (descs.hasMoreElements()) {
                XmlElement desc = (XmlElement) descs.nextElement();
                String typeName = desc.getAttributeValue("Name");
                // The first descriptor for a name wins; later duplicates, whether in this file or
                // from a repeated load, are ignored.
                if (typeDescriptors.containsKey(typeName)) {
                    continue;
                }
                ConnectionSettings t = new ConnectionSettings(this);

                t.className = desc.getAttributeValue("Class", "");
                // A type with no text has no input mask: TextField's own "" (any character).
                t.initialText = desc.getText() == null ? "" : desc.getText();
                // ContentFieldName defaults to the type name itself; it names the value both in
                // the client data and in the key data.
                t.clientKey = desc.getAttribute("ContentFieldName", typeName);
                t.keyName = t.clientKey;
                // MaxSize and Formatter are kept as raw strings and are empty when absent.
                t.defaultMaxSize = desc.getAttribute("MaxSize", "");
                t.kind = desc.getAttribute("Formatter", "");
                // The CanPrev check is case-sensitive: an absent value or exactly true gives true,
                // while TRUE or false gives false.
                t.savable = "true".equals(desc.getAttribute("CanPrev", "true"));
                typeDescriptors.put(desc.getAttributeValue("Name"), t);
            }
        } catch (XmlTypeException xpe) {
            WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error"),
                                    Scenario.getInstance().getLocalizedString("wrong_types"));
            xpe.printStackTrace();
        } catch (IOException ioe) {
            WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error"),
                                    Scenario.getInstance().getLocalizedString("not_types"));
            ioe.printStackTrace();
        }
    }

    public static boolean hasType(String typeName) {
        return typeDescriptors.containsKey(typeName);
    }

    /**
     * Returns null for an unknown name; hasType tells that case apart.
     */
    public static ConnectionSettings getType(String typeName) {
        return (ConnectionSettings) typeDescriptors.get(typeName);
    }
}
