/*
 * Converts a profile XML document to JSON. Each child of the root becomes a map of its attributes
 * keyed by the child's name, under one top-level key named after the root. The import and export
 * children also feed a shared pluginProperties map, using the static tables to rename attributes.
 * Checkbox attributes become booleans. Export file paths are split, with the directory going to
 * the plugin map and the file name added to the export element's own map.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.util.XmlElement;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javafx.util.Pair;

public class ProfileInfoTransformer {

    /**
     * Import attribute name to plugin key; the keys starting with CB_ carry checkbox values that
     * are turned into booleans.
     */
    private static final Map<String, String> IMPORT_KEYS = initImportKeys();
    /**
     * Export path attribute to the plugin key that receives its directory part.
     */
    private static final Map<String, String> EXPORT_DIR_KEYS = initExportDirKeys();
    /**
     * Keyed by the values of EXPORT_DIR_KEYS, so a plugin directory key leads to the key under
     * which the file name part is added to the export map.
     */
    private static final Map<String, String> EXPORT_FILENAME_KEYS = initExportFilenameKeys();
    /**
     * Export checkbox attribute to a boolean plugin key.
     */
    private static final Map<String, String> EXPORT_CBX_KEYS = initExportCbxKeys();

    private ProfileInfoTransformer() {
        //Private constructor for utility class.
    }

    private static Map<String, String> initImportKeys() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("DIR", "import_dir");
        map.put("1C_IMPORT_DIR", "import_1c_dir");
        map.put("IBANK2_IMPORT_DIR", "import_ibank_dir");
        map.put("CSV_IMPORT_DIR", "import_csv_dir");
        map.put("DBF_IMPORT_DIR", "import_dbf_dir");
        map.put("1C_DICT_DIR", "import_1c_dict");
        map.put("IBANK2_DICT_DIR", "import_ibank_dict");
        map.put("CSV_DICT_DIR", "import_csv_dict");
        map.put("DBF_DICT_DIR", "import_dbf_dict");
        map.put("CB_1C_IMPORT_DIR", "import_1c_dir_cbx");
        map.put("CB_IBANK2_IMPORT_DIR", "import_ibank_dir_cbx");
        map.put("CB_CSV_IMPORT_DIR", "import_csv_dir_cbx");
        map.put("CB_DBF_IMPORT_DIR", "import_dbf_dir_cbx");
        return map;
    }

    private static Map<String, String> initExportDirKeys() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("FILE", "export_common_dir");
        map.put("1C_EXPORT_FILE", "export_1c_dir");
        map.put("IBANK2_EXPORT_FILE", "export_ibank_dir");
        map.put("CSV_EXPORT_FILE", "export_csv_dir");
        map.put("DBF_EXPORT_FILE", "export_dbf_dir");
        return map;
    }

    private static Map<String, String> initExportFilenameKeys() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("export_common_dir", "export_common_filename");
        map.put("export_1c_dir", "export_1c_filename");
        map.put("export_ibank_dir", "export_ibank_filename");
        map.put("export_csv_dir", "export_csv_filename");
        map.put("export_dbf_dir", "export_dbf_filename");
        return map;
    }

    private static Map<String, String> initExportCbxKeys() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("CB_1C_EXPORT_FILE", "export_1c_dir_cbx");
        map.put("CB_IBANK2_EXPORT_FILE", "export_ibank_dir_cbx");
        map.put("CB_CSV_EXPORT_FILE", "export_csv_dir_cbx");
        map.put("CB_DBF_EXPORT_FILE", "export_dbf_dir_cbx");
        return map;
    }

    /**
     * With a root named "profile", the result has the shape {"profile": {child maps...,
     * "pluginProperties": {...}}}.
     */
    public static String profileXmlToJson(final String xml) {
        XmlElement clientsInfo = XmlElement.makeFromString(xml);
        Map<String, Object> profileMap = profileToMap(clientsInfo);
        Map<String, Object> rootElement = new HashMap<String, Object>();
        rootElement.put(clientsInfo.getName(), profileMap);
        return OfflineUtils.formatToJson(rootElement);
    }

    /**
     * If two children share a name, the later one replaces the earlier one. pluginProperties is
     * put last, so it replaces any child element of that name.
     */
    private static Map<String, Object> profileToMap(XmlElement clientsInfo) {
        Map<String, Object> map = new HashMap<String, Object>();
        final Map<String, Object> pluginMap = new HashMap<String, Object>();
        for (final Enumeration e = clientsInfo.enumerateChildren(); e.hasMoreElements(); ) {
            XmlElement element = (XmlElement) e.nextElement();
            String elementName = element.getName();
            if ("import".equals(elementName)) {
                map.put(elementName, prepareImportProperties(pluginMap, element));
            } else if ("export".equals(elementName)) {
                map.put(elementName, prepareExportProperties(pluginMap, element));
            } else {
                map.put(elementName, xmlAttributesToMap(element));
            }
        }
        map.put("pluginProperties", pluginMap);
        return map;
    }

    /**
     * Copies every attribute as a string; nested child elements are ignored.
     */
    private static Map<String, Object> xmlAttributesToMap(XmlElement element) {
        Map<String, Object> currentElement = new HashMap<String, Object>();
        for (final Enumeration ea = element.enumerateAttributeNames(); ea.hasMoreElements(); ) {
            String attr = (String) ea.nextElement();
            currentElement.put(attr, element.getStringAttribute(attr));
        }
        return currentElement;
    }


    /**
     * Iteration order over the HashMap does not matter, because each attribute writes a distinct
     * plugin key. The returned map is the raw attribute set, so the original names stay in the
     * import entry as well.
     */
    private static Map<String, Object> prepareImportProperties(Map<String, Object> pluginMap, XmlElement element) {
        for (String attrName : IMPORT_KEYS.keySet()) {
            String attrValue = element.getStringAttribute(attrName);
            if (attrValue != null) {
                // Only the CB_ keys contain "CB_". Comparison is case-sensitive, so
                // CB_CSV_IMPORT_DIR="true" gives true and "TRUE" gives false.
                Object prop = attrName.contains("CB_") ? "true".equals(attrValue) : attrValue;
                pluginMap.put(IMPORT_KEYS.get(attrName), prop);
            }
        }
        return xmlAttributesToMap(element);
    }

    private static Map<String, Object> prepareExportProperties(Map<String, Object> pluginMap, XmlElement element) {
        // The raw attributes are taken first so the derived file name entries are added beside
        // them. For example, on a system using "/", FILE="/out/pay.txt" puts "/out" under
        // export_common_dir in the plugin map and "pay.txt" under export_common_filename here.
        Map<String, Object> currentElement = xmlAttributesToMap(element);

        for (String attrName : EXPORT_DIR_KEYS.keySet()) {
            Pair<String, String> tempValue = getExportDirAttributes(attrName, element);
            if (tempValue != null) {
                String pluginAttrName = EXPORT_DIR_KEYS.get(attrName);
                String filenameAttrName = EXPORT_FILENAME_KEYS.get(pluginAttrName);
                pluginMap.put(pluginAttrName, tempValue.getKey());
                currentElement.put(filenameAttrName, tempValue.getValue());
            }
        }

        for (String attrName : EXPORT_CBX_KEYS.keySet()) {
            String attrValue = element.getStringAttribute(attrName);
            if (attrValue != null) {
                // Same case-sensitive "true" test as for the import checkboxes.
                pluginMap.put(EXPORT_CBX_KEYS.get(attrName), "true".equals(attrValue));
            }
        }
        return currentElement;
    }

    /**
     * Splits at the last platform separator. It returns null when the attribute is absent or has
     * no separator, so a bare file name adds nothing. "/pay.txt" yields the directory "" and the
     * file name "pay.txt", while a trailing separator yields an empty file name.
     */
    private static Pair<String, String> getExportDirAttributes(String attributeName,
                                                               XmlElement element) {
        String attrValue = element.getStringAttribute(attributeName);
        if (attrValue == null || attrValue.lastIndexOf(File.separatorChar) == -1) {
            return null;
        }
        String defaultExportDir = attrValue.substring(0, attrValue.lastIndexOf(File.separatorChar));
        String defaultExportFilename = attrValue.substring(attrValue.lastIndexOf(File.separatorChar) + 1);
        return new Pair<String, String>(defaultExportDir, defaultExportFilename);
    }

}
