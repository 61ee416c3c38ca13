/*
 * Looks up text resources per document type. The meta element for a type is fetched once through a
 * GET_RESOURCE service request and cached in a static map. getText reads a key's value and, when
 * the whole value is a ${name} placeholder, returns the document's value for that field instead.
 */
package com.melrinia.ui;

import com.melrinia.service.ObjectContent;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.XmlElement;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetaResources {

    /**
     * A failed fetch stores nothing, so the request is repeated on the next lookup of that type.
     */
    private static Map cache = new HashMap();

    public static String getText(DocumentContent doc, String key) {
        String value = lookupValue(doc.getType(), key);
        if (value != null) {
            // replace
            final Pattern pattern = Pattern.compile("\\$\\{(\\w+)\\}");
            final Matcher matcher = pattern.matcher(value);
            // matches() needs the whole string to be one placeholder: "${AMOUNT}" becomes
            // doc.getValueByName("AMOUNT"), while "Sum ${AMOUNT}" is returned unchanged.
            if (matcher.matches()) {
                value = doc.getValueByName(matcher.group(1));
            }
            return value;
        }
        return null;
    }

    public static String lookupValue(String metaType, String key) {
        XmlElement el = loadMeta(metaType).findChild(key);
        return el == null ? null : el.getValue();
    }

    private static XmlElement loadMeta(String metaType) {
        XmlElement el = (XmlElement)cache.get(metaType);
        if (el == null) {
            fetchMeta(metaType);
            el = (XmlElement)cache.get(metaType);
        }
        // A type that could not be fetched yields an empty meta element, so lookupValue returns
        // null instead of failing.
        return el != null ? el
                : new XmlElement("meta");
    }

    private static void fetchMeta(String metaType) {
        // The resource id drops the first four characters of the type name. Any failure here is
        // caught, including a name shorter than four characters, and nothing is rethrown.
        try {
            ServiceRequest req = new ServiceRequest(null, "GET_RESOURCE",
                    new String[]{"RID",
                            "entity/" + metaType.substring(4)}, null);
            ObjectContent map = (ObjectContent)TransportEngine.getInstance().send(req).data;
            XmlElement el = (XmlElement)map.getFieldValue("doc/meta");
            cache.put(metaType, el);
        } catch (Exception e) {
            // ignore exceptions associated with standard system meta type "pay_sheet"
            if (metaType.compareTo("pay_sheet") != 0) {
                if (metaType.startsWith("struct")) {
                    // ignore exception
                } else {
                    e.printStackTrace();
                }
            }
        }

    }

}
