package com.melrinia.imp.core.document;

import com.melrinia.imp.core.utils.CompositeName;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс, обрабатывающий записи составных полей (таблиц) документа.
 * <p>Данный класс соответствует одной записи в таблице (в поле-списке) формируемого импортного документа.
 * Класс позволяет записать и прочитать поля данной записи.
 * <p>Кроме данных полей, класс вводит условный номер записи.
 *
 */
public class ImportDocumentRecord {

    /**
     * Not final, because setIndex moves the record. The instance stays bound to its owner.
     */
    private int index;
    private final ImportDocumentList owner;

    /**
     * Базовый конструктор
     * @param index порядковый номер записи
     * @param owner список записей, в который входит данная запись
     */
    public ImportDocumentRecord(int index, ImportDocumentList owner) {
        this.index = index;
        this.owner = owner;
    }

    /**
     * Определяет порядковый номер данной записи в поле-списке
     * @return порядковый номер записи
     */
    public int getIndex() {
        return index;
    }

    /**
     * Устанавливает порядковый номер данной записи в поле-списке.<br/>
     * <b>Заметьте</b>, что если меняется индекс записи, то
     * <ul>
     *     <li>полностью копируются в контейнер таблицы все поля данной записи (если контейнер имеет запись с данным индексом, данные из неё удаляются)</li>
     *     <li>поля записи со старым индексом удаляются из контейнера.</li>
     * </ul>
     * @param index новый порядковый номер записи
     */
    public void setIndex(int index) {
        if (index != this.index) {
            // The copy must happen before remove, while the old fields still exist. After the
            // copy, this.index is updated so later get and put calls target the new keys.
            owner.createRecord(index, this);
            remove();
            this.index = index;
        }
    }

    /**
     * Удаляет все поля данной записи в списке
     */
    public void remove() {
        ImportDocument content = owner.getContent();
        // getRecordNames returns a detached list, so removing from content inside the loop is
        // permitted.
        for (String name : getRecordNames()) {
            content.remove(getFullRecordName(name));
        }
    }


    /**
     * Удаляет поле с именем fieldName данной записи из списка
     * @param fieldName имя поля для удаления
     */
    public void remove(String fieldName) {
        ImportDocument content = owner.getContent();
        content.remove(getFullRecordName(fieldName));
    }


    /**
     * Возвращает список имён полей данной записи.
     * @return список имён данной записи
     */
    public List<String> getRecordNames() {
        List<String> list = new ArrayList<>();
        for (String name : owner.getContent().keySet()) {
            CompositeName cname = CompositeName.make(name);
            if (cname != null) {
                // A field is matched on both the list name and the index. Keys that CompositeName
                // cannot parse are ignored.
                if (cname.getListFieldName().equals(owner.getListFieldName()) && cname.getIndex() == index) {
                    list.add(cname.getFieldName());
                }
            }
        }
        return list;
    }


    /**
     * Записывает значение value в поле fieldName данной записи в контейнере таблицы.
     * @param fieldName имя поля данной записи
     * @param value значение поля
     */
    public void put(String fieldName, String value) {
        ImportDocument content = owner.getContent();
        content.put(getFullRecordName(fieldName), value);
    }

    /**
     * Считывает значение с именем fieldName данной записи из контейнера данной таблицы
     * @param fieldName имя поля данной записи
     * @return значение поля таблицы с именем fieldName данной записи
     */
    public String get(String fieldName) {
        ImportDocument content = owner.getContent();
        return content.get(getFullRecordName(fieldName));
    }

    private String getFullRecordName(String fieldName) {
        // Full key format is list.index.field, for example index 2 and field CODEV in SFAKT1 give
        // "SFAKT1.2.CODEV".
        return owner.getListFieldName() + "." + index + "." + fieldName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(owner.getListFieldName()).append(".").append(index).append(":\n");
        for (String name : getRecordNames()) {
            sb.append("  ").append(name).append("=").append(get(name)).append("\n");
        }
        return sb.toString();
    }


}
