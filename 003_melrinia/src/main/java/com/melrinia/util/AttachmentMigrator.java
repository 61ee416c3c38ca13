package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.PersistentDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Перенос присоединений из записей документов в отдельные присоединения
 */
public class AttachmentMigrator {
    // индекс с составными типами документа, в котором находятся присоединения
    private static final Map TYPE_INDEX = new DocumentPageCounts();

    private AttachmentMigrator() {}

    /**
     * Codecs older than 2.0.23.9009 migrate only doc/letter. Codecs from 9009 up to before 9030
     * migrate every type in the index. Codecs at 9030 or later do nothing.
     */
    static void migrateAttachments(DatabaseSession dba, String codecVersion) throws DocSyncException {
        if (CodecUtils.compareVersions(codecVersion, "2.0.23.9030")<0) {
            if (CodecUtils.compareVersions(codecVersion, "2.0.23.9009")<0)
                migrateTypeAttachments(dba, "doc/letter");
            else {
                for (String type : (Set<String>) TYPE_INDEX.keySet())
                    migrateTypeAttachments(dba, type);
            }
        }
    }

    private static void migrateTypeAttachments(DatabaseSession dba, String type) throws DocSyncException {
        // Unboxing throws NullPointerException for a type that has no entry in the index.
        int attachIdx = (Integer) TYPE_INDEX.get(type);
        String numberOfAttachmentsKey = String.valueOf(attachIdx + 1);

        SortableObjectSet docs = dba.query(new ObjectQuery(PersistentDocument.class, "type==\"" + type + "\""));

        for (int idDoc = 0; idDoc < docs.size(); ++idDoc) {
            PersistentDocument doc = (PersistentDocument) docs.getObject(idDoc);
            DefaultContent dc = doc.getDefaultCont();
            DefaultContent dcNoAttach = new DefaultContent("");
            //скопировать все кроме полей связанных с присоединениями
            for (int idField = 0; idField < dc.getNumKeys(); ++idField) {
                String fieldId = dc.getKey(idField);
                if (fieldId.startsWith(attachIdx + ".")) break;//кончились ненужные поля, здесь начинается присоединение
                if (fieldId.equals(numberOfAttachmentsKey))  break;//кончились ненужные поля, здесь количество присоединений
                dcNoAttach.set(fieldId, dc.getValue(fieldId));
            }
            // The attachment count moves from key attachIdx+1 down to key attachIdx.
            dcNoAttach.set(String.valueOf(attachIdx), dc.getValue(numberOfAttachmentsKey));

            doc.setDefaultContent(dcNoAttach);
            // The stripped content is saved before any attachments are written. If saving an
            // attachment fails, the original content is written back to the document.
            dba.update(docs.getKey(idDoc), doc);

            //найден документ, перенести присоединения, если таские найдутся:
            ArrayList<DefaultContent> attachmentsContent = collectAttachments(dc, attachIdx);
            for (DefaultContent attachmentContent : attachmentsContent) {
                Attachment a = new Attachment();
                String content = attachmentContent.getValue("CONTENT");
                a.setBytes(content.getBytes());
                a.setType(attachmentContent.getValue("TYPE"));
                a.externalId = attachmentContent.getValue("ID");
                try {
                    Long key = dba.insert(a);
                    // произведена запись в БД присоединения
                    // сохранить в записи  документа ссылку на присоединение

                    //убрать то, что осталось от присоединения в записи документа
                    attachmentContent.set("CONTENT", "");
                    //обновить другие поля - приложить ссылку. т.е. записать ключ or id присоединения:
                    attachmentContent.set("ID", key.toString());

                    // Each saved attachment's fields, with empty CONTENT and the new key as ID,
                    // are appended to attribute "A", and the document is updated again.
                    String attstr = doc.getAttribule("A");
                    if (attstr == null) attstr="";
                    ByteArrayOutputStream bas = new ByteArrayOutputStream();
                    bas.write(attstr.getBytes());
                    attachmentContent.writeTo(bas);
                    doc.setAttribule("A", bas.toString());
                    dba.update(docs.getKey(idDoc), doc);
                } catch (IOException e) {
                    Handler.writeLog("AttachSaver: " + Messages.getMessage("CanNotSaveAttach"), e);
                    e.printStackTrace();
                    doc.setDefaultContent(dc);
                    dba.update(docs.getKey(idDoc), doc);
                }
            }//for attachments
        }//for docs
    }

    /**
     * Assumes each attachment is exactly five consecutive keys: name, type, size, content, id. The
     * index i advances past all five, and too few trailing keys run past the end.
     */
    private static ArrayList collectAttachments(DefaultContent dc, int attachIdx) {
        ArrayList res = new ArrayList();
        //собрать поля каждого присоединения:
        for (int i = 0; i < dc.getNumKeys(); ++i) {

            String fieldId = dc.getKey(i);
            if (fieldId.startsWith(attachIdx + ".")) {
                DefaultContent attachmentContent = new DefaultContent("");
                attachmentContent.set("NAME", dc.getValue(fieldId));
                ++i;
                fieldId = dc.getKey(i);
                attachmentContent.set("TYPE", dc.getValue(fieldId));
                ++i;
                fieldId = dc.getKey(i);
                attachmentContent.set("SIZE", dc.getValue(fieldId));
                ++i;
                fieldId = dc.getKey(i);
                attachmentContent.set("CONTENT", dc.getValue(fieldId));
                ++i;
                fieldId = dc.getKey(i);
                attachmentContent.set("ID", dc.getValue(fieldId));

                res.add(attachmentContent);
            }
        }
        return res;
    }
}
