package com.melrinia.sinker.export.letters;

import serial.CountersException;

import com.melrinia.ibank.export.machine.letters.IBank2LetterExporter;
import com.melrinia.ibank.export.machine.letters.LetterExportInfo;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IJeevesDao;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Движок экспорта писем из исходящих документов в формате Инфобанк 2
 */
public class LetterExportEngine {

    /**
     * DAO для доступа к БД Инфобанка
     */
    private IJeevesDao ibankDao;
    /**
     * DAO для доступа к БД Клиента
     */
    private IJeevesDao clientDao;
    /**
     * Идентификатор исходящего письма, которое экспортируется в файл
     */
    private long docId;

    /**
     * Конструктор
     *
     * @param ibankDao DAO для доступа к БД Инфобанка
     * @param clientDao DAO для доступа к БД Клиента
     * @param docId Идентификатор исходящего письма, которое экспортируется в файл
     */
    public LetterExportEngine(IJeevesDao ibankDao, IJeevesDao clientDao, long docId) {
        this.ibankDao = ibankDao;
        this.clientDao = clientDao;
        this.docId = docId;
    }

    /**
     * Экспорт исходящего письма в формате Инфобанк 2
     *
     * @param attachFolder Имя папки во вложении, в которую должны быть сложены все присоединенные файлы
     * @param os Выходной поток
     * @return Список присоединенных к исходящему письму файлов
     */
    public List<Map<String, String>> export(String attachFolder, OutputStream os)
            throws SinkerException, CountersException {
        // The document comes from the client DB, but the branch below is looked up in the Infobank
        // DB, so both DAOs must be set.
        PersistentDocument document = clientDao.loadDocumentById(docId);

        Map<String, String> typedContent = ContentConverter.toTypedContent(document.getType(), document.getContent());

        LetterExportInfo exportInfo = new LetterExportInfo(typedContent);

        // MAILBOX_ID and DEPARTMENT_ID are optional. If either is empty or its record is not
        // found, the mailbox or branch name is simply left unset, so export does not fail.
        String mailBoxId = typedContent.get("MAILBOX_ID");
        if (StringUtils.isNotEmpty(mailBoxId)) {
            // Long.valueOf throws NumberFormatException if MAILBOX_ID is not numeric, and that
            // aborts the whole export.
            ContentRef mailBox = clientDao.findMailBox(Long.valueOf(mailBoxId));
            if (mailBox != null) {
                exportInfo.setMailBoxName(mailBox.getStringValue("NAME"));

                String departmentId = mailBox.getStringValue("DEPARTMENT_ID");
                if (StringUtils.isNotEmpty(departmentId)) {
                    ContentRef branch = ibankDao.findBranchInfo(Long.valueOf(departmentId));
                    if (branch != null) {
                        exportInfo.setBranchName(branch.getStringValue("NAME"));
                    }
                }
            }
        }

        // A null result means the document has no attachments. In that case the file-name list is
        // never set on exportInfo.
        List<Map<String, String>> attachments = getAttachments(document);

        if (attachments != null) {
            List<String> attachFileNameList = new ArrayList<>();
            for (Map<String, String> attachInfo: attachments) {
                String fileName = attachInfo.get("attachName");
                // Names are prefixed with the folder the caller uses for the zip entries; for
                // example "2024-01-05_17" and "a.pdf" give "2024-01-05_17/a.pdf". The two must
                // match or the letter will reference missing paths.
                attachFileNameList.add(attachFolder + "/" + fileName);
            }
            exportInfo.setAttachFileNameList(attachFileNameList);
        }
        IBank2LetterExporter letterExporter = new IBank2LetterExporter(exportInfo, os);
        // The letter is written into os, which the caller owns; this method neither closes nor
        // flushes it.
        letterExporter.export();
        // The same list, or null, is returned so the caller can write the attachment bodies under
        // the same names.
        return attachments;
    }

    /**
     * Список вложений документа (идентификатор и имя каждого).
     *
     * @param srcDoc Документ
     * @return Список вложений или null, если у документа нет вложений
     */
    private List<Map<String, String>> getAttachments(PersistentDocument srcDoc) {
        List<Map<String, String>> attachmentList = new ArrayList<>();

        // Attribute "A" holds the serialized attachment list. If it is empty or absent, null is
        // returned instead of an empty list.
        String attachesStr = srcDoc.getAttribule("A");

        if (StringUtils.isNotEmpty(attachesStr)) {
            List<Content> attaches = ContentConverter.toContentList(attachesStr);
            for (Content attache : attaches) {
                Map<String, String> attachInfo = new HashMap<>();
                // The ID and NAME values are copied as they are; a missing NAME gives a null name,
                // which becomes the text "null" in the paths.
                attachInfo.put("attachId", attache.get("ID"));
                attachInfo.put("attachName", attache.get("NAME"));
                attachmentList.add(attachInfo);
            }
            return attachmentList;
        }
        return null;
    }

}
