package com.melrinia.document;

import com.melrinia.util.XmlElement;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Содержит множество записей индексированных ключом.
 * Ключ - целое число.
 * <p>
 * Реализует способ хранения группы данных, соответствующей группе
 * <code>&lt;list&gt;</code> в XML схеме.
 */
public class IndexedRecordSet implements Serializable {

    private static final long serialVersionUID = -8264846450050871673L;
    /**
     * Record arrays keyed by Integer index; LinkedHashMap keeps insertion order, so iteration
     * (writeTo, findValue) follows the order records were first created, not numeric order.
     */
    private LinkedHashMap groups = new LinkedHashMap();
    private XmlElement definition = null;
    private String encoding = null;
    private String fieldName = null;
    /**
     * One shared view over the record arrays: each method swaps fieldValues in before use, so a
     * returned DocumentData only reflects the last record selected.
     */
    DocumentData recordView;

    /**
     * Создает новое множество записей.
     *
     * @param fieldName  имя набора полей, хранимого в записях
     * @param schema  описание полей записи
     * @param encoding кодировка записи
     */
    public IndexedRecordSet(String fieldName, XmlElement schema,
                            String encoding) {
        // Throws if the schema has no child whose name attribute equals fieldName; a null
        // fieldName fails with NullPointerException inside the search.
        XmlElement el = findGroupDefinition(fieldName, schema, encoding);
        if (el == null) throw new IllegalArgumentException("Incorrect field :" + fieldName);
        definition = el;
        this.encoding = encoding;
        this.fieldName = fieldName;
        this.recordView = new DocumentData(definition, this.encoding);
    }

    /**
     * Используется при копировании множества.
     */
    private IndexedRecordSet() {
    }

    /**
     * Извлекает из всей схемы часть, относящуюся к данной группе полей
     * на той же логической иерархии, что и <code>&lt;list&gt;</code>.
     */
    private XmlElement findGroupDefinition(String fieldName, XmlElement schema,
                                           String encoding) {
        Enumeration e = schema.children();
        while (e.hasMoreElements()) {
            XmlElement el = (XmlElement) e.nextElement();
            if (fieldName.equals(el.getStringAttribute("name"))) {
                // Builds a standalone list schema: every child of the matching element becomes a
                // field element carrying all of its attributes, while the child's own children are
                // dropped.
                XmlElement ret = new XmlElement();
                ret.setName("document");
                ret.setAttribute("type", "list");
                ret.setAttribute("desc", "list");

                Enumeration ee = el.children();
                while (ee.hasMoreElements()) {
                    XmlElement fl = (XmlElement) ee.nextElement();
                    Enumeration ee1 = fl.attributeNames();
                    XmlElement f = new XmlElement("field", true);
                    while (ee1.hasMoreElements()) {
                        String s = (String) ee1.nextElement();
                        f.setAttribute(s, fl.getAttribute(s));
                    }
                    ret.addChild(f);
                }
                return ret;
            }
        }
        return null;
    }


    /**
     * Находит первую пустую строку в одной из записей.
     *
     * @param prefix строка, предшествующая найденному
     *               идентификатору поля
     * @return закидывает в префикс полные имя первог пустого объекта
     */
    public String findFirstValue(String prefix) {
        Integer field;
        String first;
        for (Iterator iter = groups.keySet().iterator(); iter.hasNext();) {
            field = (Integer) iter.next();
            // Points the shared view at this record; after the loop it stays on the last record
            // visited.
            recordView.fieldValues = (Object[]) groups.get(field);
            // Result is prefix.index.fieldId, for example prefix "doc", index 3 and id "sum" give
            // "doc.3.sum".
            if ((first = recordView.findFirstEmptyId()) != null)
                return (prefix + '.' + field + '.' + first);
        }
        return null;
    }

    /**
     * Ищет во всех структурах первое невалидное значение.
     */
    public String findValue(String prefix) {
        Integer field;
        String first;
        for (Iterator iter = groups.entrySet().iterator(); iter.hasNext();) {
            Map.Entry e = (Map.Entry) iter.next();
            field = (Integer) e.getKey();
            recordView.fieldValues = (Object[]) e.getValue();
            if ((first = recordView.findFirstInvalid()) != null)
                return (prefix + '.' + field + '.' + first);
        }
        return null;
    }

    /**
     * Извлекает значения в виде DocumentData.
     * Если ли записи с таким индексом еще нет, создает ее.
     *
     * @param index индекс записи
     * @return запись
     */
    public DocumentData getRecord(int index) {
        // Looks up the record and creates an empty one sized to the field count if absent, so
        // merely reading a missing index adds it and raises getCount.
        Integer i = new Integer(index);
        Object[] data = (Object[]) groups.get(i);
        if (data == null) {
            data = new Object[recordView.fieldEntries.size()];
            groups.put(new Integer(index), data);
        }
        // The same recordView object is returned on every call; hold on to values, not to the
        // view, across calls.
        recordView.fieldValues = data;
        return recordView;
    }

    /**
     * Извлекает массив использующихся индексов.
     *
     * @return массив индексов записей, которые есть в данном множестве
     */
    public int[] getIndexes() {
        int[] retValue = new int[groups.size()];
        // Indexes come from map order, so they are sorted to give ascending output, for example
        // keys inserted 5, 1, 3 give [1, 3, 5].
        if (retValue.length == 0) return retValue;
        Iterator it = groups.keySet().iterator();
        int i = 0;
        while (it.hasNext()) {
            retValue[i++] = ((Integer) it.next()).intValue();
        }
        Arrays.sort(retValue);
        return retValue;
    }

    /**
     * Возвращает количество записей данной группы.
     *
     * @return количечтво записей множества
     */
    public int getCount() {
        return groups.size();
    }

    /**
     * Возвращает содержимое данного множества записей в виде строки данных.
     *
     * @param hideEmptyFields <code>true</code>,
     *                        если пустые поля не следует включать в результирующую
     *                        последовательность.
     * @return строку со всеми записями, поля которых предварены
     *         префиксом fieldName.индекс.
     */
    public String toString(boolean hideEmptyFields) {
        int[] indexes = getIndexes();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < indexes.length; i++) {
            int ind = indexes[i];
            StringBuffer sb1 = new StringBuffer();
            sb1.append(fieldName).append('.').append(ind).append('.');
            String prf = sb1.toString();
            // Prefix is fieldName.index., for example "items.2."; getRecord also repoints the
            // shared view at each record.
            sb.append(getRecord(ind).toString(prf, hideEmptyFields));
        }

        return sb.toString();
    }

    /**
     * Возвращает копию всех элементов данного множества.
     *
     * @return полную копию данного множества, не связанную с исходным.
     */
    public IndexedRecordSet copy() {
        IndexedRecordSet ret = new IndexedRecordSet();
        ret.fieldName = fieldName;
        ret.definition = definition;
        ret.encoding = encoding;
        // Arrays are copied one level deep: the copy gets its own arrays, but the value objects
        // inside are shared with the original.
        ret.recordView = new DocumentData(recordView);
        LinkedHashMap lhm = new LinkedHashMap();
        for (Iterator iter = groups.entrySet().iterator(); iter.hasNext();) {
            Map.Entry e = (Map.Entry) iter.next();
            Object[] old = (Object[]) e.getValue(),
                    d = new Object[old.length];
            System.arraycopy(old, 0, d, 0, old.length);
            lhm.put(e.getKey(), d);
        }
        ret.groups = lhm;
        return ret;
    }

    /**
     * Очищает все содержимое.
     */
    public void clear() {
        groups.clear();
    }

    public String getValue(String fieldName) {
        // Strips every "digits.digits." run, so "items.2.3.sum" becomes "items.sum" before the
        // description lookup.
        return recordView.getDescById(fieldName.replaceAll("\\d+\\.\\d+\\.", ""));
    }

    //--------------------------------------------------------------------------------
    //        Внутренние методы даннного класса.
    //--------------------------------------------------------------------------------

    /**
     * Выводит скопившиеся данные в виде xml.
     */
    void writeTo(OutputStream os, String encoding, String prefix) throws IOException {
        Integer field;
        for (Iterator iter = groups.keySet().iterator(); iter.hasNext();) {
            field = (Integer) iter.next();
            recordView.fieldValues = (Object[]) groups.get(field);
            recordView.writeToWithPrefix(os, encoding, prefix + '.' + field + '.');
        }
    }

    void writeTo(Writer writer, String prefix, boolean skipEmptyValues) throws IOException {
        Integer field;
        for (Iterator iter = groups.keySet().iterator(); iter.hasNext();) {
            field = (Integer) iter.next();
            recordView.fieldValues = (Object[]) groups.get(field);
            recordView.writeToWithPrefix(writer, prefix + '.' + field + '.', skipEmptyValues);
        }
    }


    /**
     * Обрабатывает значения каждой записи множества.
     */
    final void reset() {
        for (Iterator iter = groups.keySet().iterator(); iter.hasNext();) {
            // Repoints the shared view at each record in turn so trimValues acts on that record's
            // array.
            recordView.fieldValues = (Object[]) groups.get(iter.next());
            recordView.trimValues();
        }
    }

    /**
     * Засоряет значениями из данной структуры данный Default Content.
     *
     * @param documentName имя текущего документа
     * @param content      объект, в который следует добавить все элементы
     * @see #reset
     */
    final void copyInto(String documentName, DefaultContent content) {
        Integer field;
        String[] fieldNames;
        Object[] vals;
        for (Iterator iter = groups.keySet().iterator(); iter.hasNext();) {
            field = (Integer) iter.next();
            vals = (Object[]) groups.get(field);
            for (int i = 0; i < vals.length; i++) {
                // Field ids are taken from the view's schema order and matched to values by
                // position, so each record array must be no longer than fieldIds.
                fieldNames = recordView.fieldIds;
                content.set(
                        documentName + '.' + field + '.' + fieldNames[i],
                        (String) vals[i]);
            }
        }
    }


}
