/*
 * Static JSON and XML helpers for the offline engine. One Gson instance is built when the class
 * loads and carries custom adapters for request parameters, acceptance criteria with their state
 * and type, BigDecimal, Long, Status and Date. formatToJson writes objects with it, and the
 * parseObject overloads read them back. Separately, setNullToEmptyString and toXml walk nested
 * maps whose lists hold maps: the first replaces null values in place, and the second builds an
 * XmlElement tree.
 */
package com.melrinia.pc_banking.engine;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.FieldNamingPolicy;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.CriterionState;
import com.melrinia.sinker.accept_criterion.CriterionType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.services.impl.document.DateDeserializer;
import com.melrinia.sinker.services.impl.document.StatusDeserializer;
import com.melrinia.sinker.web.adapters.BigDecimalSerializer;
import com.melrinia.sinker.web.adapters.CriterionAdapter;
import com.melrinia.sinker.web.adapters.CriterionStateAdapter;
import com.melrinia.sinker.web.adapters.CriterionTypeAdapter;
import com.melrinia.sinker.web.adapters.LongSerializer;
import com.melrinia.sinker.web.adapters.RequestParamAdapter;
import com.melrinia.sinker.web.adapters.StatusSerializer;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.util.XmlElement;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class OfflineUtils {

    static final String IMPORT_FLOW_KEY = "$import_flow";

    /**
     * Every caller shares this instance; a built Gson is thread-safe, so no locking is needed.
     */
    private static final Gson GSON_OBJECT = initGsonObject();

    private OfflineUtils() {
    }


    private static Gson initGsonObject() {
        GsonBuilder builder = new GsonBuilder()
                .registerTypeAdapter(RequestParam.class, new RequestParamAdapter())
                .registerTypeAdapter(Criterion.class, new CriterionAdapter())
                .registerTypeAdapter(BigDecimal.class, new BigDecimalSerializer())
                .registerTypeAdapter(Long.class, new LongSerializer())
                .registerTypeAdapter(Status.class, new StatusSerializer())
                .registerTypeAdapter(Status.class, new StatusDeserializer())
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .registerTypeAdapter(CriterionState.class, new CriterionStateAdapter())
                .registerTypeAdapter(CriterionType.class, new CriterionTypeAdapter());
        // IDENTITY keeps JSON member names identical to Java field names. The pattern is
        // day.month.year for any dates Gson formats itself.
        builder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        builder.setDateFormat("dd.MM.yyyy");

        return builder.create();
    }

    public static String formatToJson(Object object) {
        return GSON_OBJECT.toJson(object);
    }

    public static void setNullToEmptyString(final Map<String, Object> map) {
        for (String key_ : map.keySet()) {
            // putIfAbsent also replaces a value that is present but null, so {a=null} becomes
            // {a=""}. Only values change and no keys are added, so the keySet iteration can
            // continue.
            map.putIfAbsent(key_, "");

            if (map.get(key_) instanceof List) {
                // Each list element must be a Map; any other element fails on the cast, and a null
                // element fails on the recursive call.
                for (Object object_ : (List) map.get(key_)) {
                    setNullToEmptyString((Map) object_);
                }
            }
        }
    }

    /**
     * All three overloads delegate to the same Gson. Malformed JSON surfaces as Gson's unchecked
     * JsonSyntaxException rather than the declared IOException.
     */
    public static <T> T parseObject(String value, Class<T> type) throws IOException {
        return GSON_OBJECT.fromJson(value, type);
    }

    public static <T> T parseObject(String value, TypeToken<T> type) throws IOException {
        return GSON_OBJECT.fromJson(value, type.getType());
    }

    public static <T> T parseObject(String value, Type type) throws IOException {
        return GSON_OBJECT.fromJson(value, type);
    }

    /**
     * Returns an unnamed root element that holds the map's contents as attributes and children.
     */
    public static XmlElement toXml(Map xml) {
        return toXml(xml, new XmlElement());
    }

    /**
     * Returns a mutable SimpleEntry, so setValue on the result changes the stored value.
     */
    public static <K, V> Map.Entry<K, V> entry(K key, V value) {
        return new AbstractMap.SimpleEntry<>(key, value);
    }

    private static XmlElement toXml(Map xml, XmlElement ret) {
        // Iterates over an array snapshot of the keys, so the loop never holds a live iterator
        // over the map's key set.
        for (Object key_ : xml.keySet().toArray()) {
            String key = String.valueOf(key_);
            Object value = xml.get(key);
            // For {id="7", body={x="1"}, row=[{..}, {..}]}, the root gets attribute id=7, one
            // child named body with attribute x=1, and two sibling children named row.
            if (value instanceof Map) {
                XmlElement xElem = new XmlElement(key);
                ret.addChild(xElem);
                toXml((Map) value, xElem);
            } else if (value instanceof List<?>) {
                // Each list item becomes its own element named after the key and must itself be a
                // Map.
                for (int i = 0; i < ((List) value).size(); i++) {
                    Object value_ = ((List) value).get(i);
                    XmlElement xElem = new XmlElement(key);
                    ret.addChild(xElem);
                    toXml((Map) value_, xElem);
                }
            } else if (value instanceof String) {
                ret.setAttribute(key, value);
            }
        }
        return ret;
    }
}
