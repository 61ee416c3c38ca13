package com.melrinia.imp.core.document;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Расширение класса LinkedHashMap, хранящая контейнер данных импортируемого документа.
 * Может содержать в себе тип импортируемого документа (свойство docType), а так же данные: ключи-поля документа и их значения
 */
public class ImportDocument extends LinkedHashMap<String, String> {

    private String docType;

    public ImportDocument() {
        this(null);
    }

    public ImportDocument(String docType) {
        this.docType = docType;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    /**
     * A null value and an empty value both yield defaultValue, so an empty string cannot be told
     * apart from a missing key here.
     */
    public String get(String key, String defaultValue) {
        String value = get(key);
        if (isEmpty(value)) {
            return defaultValue;
        }
        return value;
    }


    /**
     * Метод возвращает список записей таблицы.
     * Здесь таблица - это список данных в LinkedHashMap, где имя таблицы - это первое слово и разделитель точка,
     * ключи-поля таблицы следуют после имени, и разделяются ещё одной точкой.
     * То-есть, например, таблица IMPDOCS, её ключи имеют вид "IMPDOCS.iddoc", "IMPDOCS.filename" и т.д.
     * В примере "IMPDOCS" - это имя таблицы.
     * <p/>
     * Однако для таблиц без ключа формируется массив записей, которые разделены номерами в ключе.
     * То-есть для фактуры, например, таблица SFAKT1, её ключи имеют вид "SFAKT1.1.CODEV" и "SFAKT1.2.CODEV",
     * где 1 и 2 - это номера записей, используются для разделения записей между собой.
     * <br/>
     * Данный метод возвращает объект, по которому можно обойти все записи таблицы.
     * <p/>
     * Если указанная таблица не является составной, то она будет находиться в шаблоне в едниственном экземпляре.
     * И в этом случае, следует вызвать метод {@link #get} для получения данных искомой таблицы.
     *
     * @param listFieldName имя таблицы. Может содержать точки внутри.
     * @return список записей таблицы
     */
    public ImportDocumentList getListField(String listFieldName) {
        // The returned view reads this map live on every call and caches nothing. Later puts and
        // removes are visible through it.
        return new ImportDocumentList(listFieldName, this);
    }


    /**
     * Метод анализирует набор ключей-полей документа, и возвращает набор уникальольных имён, указанных
     * в теге <ATTACHMENTS>.<br/>
     * Данный метод удобен для описания данного тега в DEF-файле импорта, и использования результатирующего
     * шаблона для анализа всех файлов, указанных в фактуре, и проверки их наличия.
     *
     * @return набор строк, содержащий файлы, обозначенные в теге ATTACHMENTS.
     */
    public Set<String> getAttachments() {
        // LinkedHashSet keeps the first-seen key order and drops paths that repeat across several
        // keys.
        Set<String> list = new LinkedHashSet<>();
        for (String name : keySet()) {
            if (name.startsWith("ATTACHMENTS.")) {
                // Passing "" as the default turns null values into empty strings, which the check
                // below then skips.
                String doc = get(name, "");
                if (!doc.isEmpty()) {
                    // Переводы строк и обратные косые черты заменяются для путей внутри архива
                    doc = doc.replace("\n", "\\n").replace("\\", "/");
                    list.add(doc);
                }
            }
        }
        return list;
    }

    private static boolean isEmpty(String s) {
        return (s == null || s.isEmpty());
    }
}
