package com.melrinia.sinker.imp.utils;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.document.ImportDocumentList;
import com.melrinia.imp.core.document.ImportDocumentRecord;
import com.melrinia.imp.core.utils.ImportUtils;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.content.TypedContentList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Класс для работы со словарями в оффлайн-импорте
 */
@SuppressWarnings({"StringBufferMayBeStringBuilder", "StringConcatenationMissingWhitespace"})
public class OfflineImportUtils {

    private OfflineImportUtils() {

    }

    /**
     * Конвертирует документ в TypedContent
     * @param docType тип документа
     * @param doc документ
     * @return TypedContent документ
     */
    public static TypedContent makeTypedContentFromContent(String docType, ImportDocument doc) {
        return ContentConverter.convertImportDocument(docType, doc);
    }

    /**
     * Конвертирует TypedContent в ImportDocument
     * @param tContent content
     * @param fields поля
     * @return ImportDocument
     */
    public static ImportDocument makeContentFromTypedContent(TypedContent tContent, List<String> fields) {
        // An empty or null field list means every key of the content is copied.
        Collection<String> names = ImportUtils.isEmpty(fields) ? tContent.keySet() : fields;
        String docType = tContent.getType();
        ImportDocument doc = new ImportDocument(docType);
        ContentMeta meta = ContentConverter.getDocDef(docType);
        doc.setDocType(tContent.getType());
        for (String name : names) {
            ContentField field = meta.getField(name);
            // Names the document type does not define are skipped without error.
            if (field != null) {
                if (field.isListField()) {
                    setListField(name, doc, tContent);
                } else {
                    doc.put(name, tContent.get(name));
                }
            }
        }
        return doc;
    }

    @SuppressWarnings("rawtypes")
    private static void setListField(String name, ImportDocument doc, TypedContent tContent) {
        TypedContentList contentList = tContent.getListField(name);
        List<TypedContent> list = contentList.getList();
        ImportDocumentList importList = doc.getListField(name);
        // Records keep their source index, so record i of the content becomes record i of the
        // document.
        for (int i = 0; i < list.size(); i++) {
            ImportDocumentRecord importRecord = importList.createRecord(i);
            TypedContent record = list.get(i);
            for (Iterator it = record.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                // Null values are left out of the record rather than stored.
                if (e.getValue() != null) {
                    importRecord.put((String) e.getKey(), (String) e.getValue());
                }
            }
        }
    }

    /**
     * Формирует текст ошибки, если неверное значение в одном из полей
     * @param field поле
     * @param index запись
     * @return текст ошибки
     */
    public static String getIncorrectValueMsg(String field, Integer index) {
        StringBuilder messageBld = new StringBuilder("Неверное значение");
        if (index != null) {
            // With index 3 and field "sum" the result is "Неверное значение в записи N 3 в поле:
            // 'sum'".
            messageBld.append(" в записи N ").append(index);
        }
        return messageBld.append(" в поле: '").append(field).append("'").toString();
    }

    /**
     * Формирует текст ошибки в случае пустоты в обязательном поле
     * @param field поле
     * @param index запись
     * @return текст ошибки
     */
    public static String getMissingRequiredFieldMsg(String field, Integer index) {
        StringBuilder messageBld = new StringBuilder();
        if (index != null) {
            // With index 2 and field "date" the result is "В записи N 2 отсутствует обязательное
            // поле 'date'".
            messageBld.append("В записи N ").append(index).append(" отсутствует");
        } else {
            messageBld.append("Отсутствует");
        }
        messageBld.append(" обязательное поле '").append(field).append("'");
        return messageBld.toString();
    }

    /**
     * Возвращает значение поля в виде строки
     * @param type контент
     * @param field поле
     * @return значение поля в виде строки
     */
    public static String getStringValue(Map<String, String> type, String field) {
        return type.get(field);
    }

}
