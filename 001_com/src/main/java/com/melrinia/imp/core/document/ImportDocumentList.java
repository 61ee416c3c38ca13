package com.melrinia.imp.core.document;

import com.melrinia.imp.core.utils.CompositeName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Класс, обрабатывающий составные поля (таблицы) документа.
 * <p>Экземпляр данного класса возвращается методом {@link ImportDocument#getListField(String)} для
 * набора записей, которые представляют собой таблицу в формируемом документе.
 * <p>Класс позволяет работать как с существующими записями таблицы, так и добавлять новые записи.
 * Записи упорядочиваются по их индексу, который не обязан быть последовательным.
 *
 */
public class ImportDocumentList implements Iterable<ImportDocumentRecord> {

    private final String listFieldName;
    private final ImportDocument content;

    /**
     * Базовый конструктор
     *
     * @param listFieldName имя поля-списка
     * @param content список-содержимое импортируемого документа
     */
    public ImportDocumentList(String listFieldName, ImportDocument content) {
        this.listFieldName = listFieldName;
        this.content = content;
    }

    /**
     * Вовзращает имя поля-списка, которое содержитс в данной таблице
     * @return имя поля-списка
     */
    public String getListFieldName() {
        return listFieldName;
    }

    /**
     * Список-контейнер данных импортируемого документа.
     * @return список-контейнер данных документа
     */
    public ImportDocument getContent() {
        return content;
    }

    /**
     * Определяет, пустой ли данный список, то-есть, содержит ли он записи
     *
     * @return true, если список пуст
     */
    public boolean isEmpty() {
        // Builds the whole record list on each call, so the cost grows with the number of document
        // keys.
        return !iterator().hasNext();
    }

    @Override
    public Iterator<ImportDocumentRecord> iterator() {
        return getList().iterator();
    }

    /**
     * Создает новую запись с указанным логическим порядковым номером (индексом)
     * @param index индекс
     * @return новая запись
     */
    public ImportDocumentRecord createRecord(int index) {
        return createRecord(index, null);
    }

    /**
     * Создает копию существующей записи с её индексом
     * @param record существующая запись
     * @return новая запись
     */
    public ImportDocumentRecord createRecord(ImportDocumentRecord record) {
        return createRecord(record.getIndex(), record);
    }

    /**
     * Создает запись с указанным индексом, очищая прежние поля с этим индексом,
     * и копирует в неё поля переданной записи, если она задана
     * @param index индекс
     * @param record запись-источник полей или null
     * @return новая запись
     */
    public ImportDocumentRecord createRecord(int index, ImportDocumentRecord record) {
        // Removing existing fields at this index first means the new record never inherits stale
        // fields. When record has the same index as the target, this clears the very source being
        // copied, so nothing is copied.
        ImportDocumentRecord newrec = new ImportDocumentRecord(index, this);
        newrec.remove();
        if (record != null) {
            // getRecordNames returns a fresh list, so copying while the map changes does not fail
            // during iteration.
            for (String name: record.getRecordNames()){
                newrec.put(name, record.get(name));
            }
        }
        return newrec;
    }


    /**
     * Удаляет все записи данной таблицы
     */
    public void remove() {
        // Names are collected into a separate list first. Removing keys while iterating keySet
        // directly would throw ConcurrentModificationException.
        for (String name : getFullRecordsNames()) {
            content.remove(name);
        }
    }

    private List<ImportDocumentRecord> getList() {
        // TreeMap orders records by numeric index, so 2 comes before 10, and each index appears
        // once however many fields it has.
        Map<Integer, ImportDocumentRecord> map = new TreeMap<>();
        for (String name : getFullRecordsNames()) {
            CompositeName cname = CompositeName.make(name);
            // The prefix filter alone also matches deeper tables such as "A.B.1.x" for list "A".
            // This equality check keeps only names whose list part is exactly listFieldName.
            if (cname != null && cname.getListFieldName().equals(listFieldName)) {
                if (!map.containsKey(cname.getIndex())) {
                    map.put(cname.getIndex(), new ImportDocumentRecord(cname.getIndex(), this));
                }
            }
        }
        return new ArrayList<>(map.values());
    }

    private List<String> getFullRecordsNames() {
        List<String> list = new ArrayList<>();
        // The trailing dot keeps "SFAKT1" from matching "SFAKT10." keys.
        String prefix = listFieldName + ".";
        for (Iterator<String> it = content.keySet().iterator(); it.hasNext(); ) {
            String name = it.next();
            if (name != null && name.startsWith(prefix)) list.add(name);
        }
        return list;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String name : getFullRecordsNames()) {
            sb.append("  ").append(name).append("=").append(content.get(name)).append("\n");
        }
        return sb.toString();
    }

}
