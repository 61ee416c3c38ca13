package com.melrinia.ui;

import com.melrinia.service.ObjectContent;

import com.melrinia.util.XmlElement;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

/**
 * Коллекция значений группы полей на форме.
 *
 * Класс аналог HashTable, но добавлен доп. параметр - имя группы
 */
public class ParameterMap implements Serializable, Map {
    /**
     * Имя группы полей на форме.
     */
    String name;
    /**
     * Коллекция значений полей на форме.
     */
    Map data;

    /**
     * Tag used by toElement; it stays "item" unless fromElement set it.
     */
    private String tagName = "item";

    private static final String CHILDREN_KEY = "children";
    private static final String TOPIC_TYPE = "topic";

    /**
     * Параметры с номерами страниц, которым необходимо удалить .0 в конце
     */
    private static String[] PAGE_PARAM_NAMES = {"current_index", "page-number", "page-size", "total-pages", "total-records", "PAGE_NUMBER", "PAGE_SIZE"};


    public ParameterMap(String name, Map data) {
        this.name = name;
        this.data = data;
    }

    /**
     * Group over the fields of a record's content in its document form (the built records give
     * document.DefaultContent); the fields are copied in their order.
     */
    public ParameterMap(String name, com.melrinia.document.ObjectContent content) {
        // Values are copied into a new service ObjectContent; null keys are skipped.
        this(name, new ObjectContent());
        for (Enumeration e = content.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            if (key != null) {
                data.put(key, content.getFieldValue(key));
            }
        }
    }

    /**
     * Get group name.
     *
     * @return group name.
     */
    public String getName() {
        return name;
    }


    /**
     * Get named parameter.
     * Numeric page parameters are returned as BigDecimal without
     * a fractional part when their value is integral.
     *
     * @param name parameter name.
     * @return parameter value
     */
    public Object getValue(String name) {

        // In group "resources", this key is redirected to "form/ext_authentication_old" when the
        // confirmDoc record, or trusted_recipients if confirmDoc is absent, has none of the three
        // AGSES help links. If the thesaurus or both records are missing, the key is left as is.
        if ("resources".equals(this.name) && "form/ext_authentication".equals(name)) {
            // если в ресурсах нет ссылок на справку AGSES, используется старая форма
            RecordSet res = ThesaurusManager.getInstance().find("resources");
            if (res !=null) {
                ParameterMap map = res.getRecord("confirmDoc");
                if (map == null) {
                    map = res.getRecord("trusted_recipients");
                }
                if (map != null && !map.containsKey("ref/help_AGSES") &&
                        !map.containsKey("ref/confirmDoc_help_AGSES") &&
                        !map.containsKey("ref/trusted_recipients_help_AGSES")) {
                    name = "form/ext_authentication_old";
                }
            }
        }
        return formatNumber(name, data.get(name));
    }

    private Object formatNumber(String name, Object value) {
        if (value instanceof Double) {
            for (int i=0;i<PAGE_PARAM_NAMES.length;i++) {
                if (name.endsWith(PAGE_PARAM_NAMES[i])) {
                    // Only Doubles are changed. 3.0 becomes BigDecimal 3, while 2.5 is returned as
                    // 2.5. ROUND_DOWN here serves only the integral test.
                    BigDecimal dec = new BigDecimal(value.toString());
                    BigDecimal valueDec = dec.setScale(0, BigDecimal.ROUND_DOWN);
                    if (dec.compareTo(valueDec) == 0) {
                        return valueDec;
                    } else {
                        return dec;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Put named parameter into the map.
     * Puts a key-value pair into the map, replacing
     * any previous mapping having the same key.
     *
     * @param name parameter name.
     * @param value parameter value.
     * @param typename parameter type (not used).
     */
    public void putParam(String name, Object value, String typename) {
          // typename is ignored; the value replaces any earlier one under this name.
          data.put(name, value);
    }


    /**
     * Get map of form parameters as is.
     *
     * @return map of form parameters.
     */
    public Map getData() {
        return data;
    }

    static ParameterMap fromElement(XmlElement element) {
        // The group name is the id attribute, else the name attribute, else the tag name.
        String name = element.getAttribute("id", element.getAttribute("name"));

        if (name == null) {
            name = element.getTagName();
        }
        final ParameterMap result = new ParameterMap(name, new ObjectContent());

        result.tagName = element.getTagName();

        //add all the attributes
        final Enumeration attributeNames = element.getAttributeNames();

        while (attributeNames.hasMoreElements()) {
            final String na = (String) attributeNames.nextElement();

            // Every attribute is stored as a plain parameter under its own name.
            result.putParam(na, element.getAttributeValue(na), "String");
        }

        //add the children (if the item contains children)
        if (element.getChildCount() > 0) {
            // Children are kept under the "children" key, keyed by each child's group name, so a
            // later child with the same name replaces an earlier one.
            ParameterMap children = new ParameterMap(CHILDREN_KEY, new ObjectContent());

            final Enumeration childNodes = element.getChildren();

            while (childNodes.hasMoreElements()) {
                final XmlElement childElement = (XmlElement) childNodes.nextElement();
                ParameterMap childMap = fromElement(childElement);

                children.putParam(childMap.getName(), childMap, TOPIC_TYPE);
            }

            result.putParam(CHILDREN_KEY, children, TOPIC_TYPE);
        }
        return result;
    }


    /**
     * Reverse of fromElement: the "children" entry becomes child elements and every other entry
     * becomes an attribute. Child order follows the map's key order.
     */
    XmlElement toElement() {
        final XmlElement element = new XmlElement(tagName);

        final Map map = getData();
        final Set keys = map.keySet();

        for (Object key : keys) {
            String keyString = (String) key;

            if (CHILDREN_KEY.equals(keyString)) {
                final Map childData = ((ParameterMap) map.get(keyString)).getData();

                for (Object childKey : childData.keySet()) {
                    ParameterMap childMap = (ParameterMap) childData.get(childKey);

                    if (childMap != null) {
                        element.addChild(childMap.toElement());
                    }
                }
            } else {
                element.setAttribute(keyString, map.get(keyString));
            }
        }
        return element;
    }

    // following methods for map interface
    @Override
    public int size() {
        return data.size();
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return data.containsKey(key);
    }

    @Override
    public boolean containsValue(Object v) {
        return data.containsValue(v);
    }

    @Override
    public Object get(Object key) {
        // Only get goes through getValue, so the AGSES redirect and number formatting apply here
        // but not to values() or entrySet(). A non-String key throws ClassCastException.
        return getValue((String)key);
    }

    @Override
    public Object put(Object key, Object value) {
        return data.put(key, value);
    }

    @Override
    public Object remove(Object key) {
        return data.remove(key);
    }

    @Override
    public void putAll(Map m) {
        data.putAll(m);
    }

    @Override
    public void clear() {
        data.clear();
    }

    @Override
    public Set keySet() {
        return data.keySet();
    }

    @Override
    public Collection values() {
        return data.values();
    }

    @Override
    public Set entrySet() {
        return data.entrySet();
    }

    public Object toObject() {
        throw new RuntimeException("Stub method. Don't need implementation.");
    }

    public static ParameterMap of(String nameStr, Object value){
        throw new RuntimeException("Stub method. Don't need implementation.");
    }
}
