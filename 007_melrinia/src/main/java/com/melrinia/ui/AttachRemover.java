/*
 * Removes one attachment from a document. handle checks DOC_TYPE, DOC_ID and ID, then
 * removeAttachLink strips the attachment from the document's "A" and "AH" attributes and saves the
 * document. Only after that does deleteAttach delete the attachment record, because removeFromList
 * may still load it; a failed unlink therefore leaves the attachment in place. Every failure ends
 * as a ServiceException with code 4, database errors being logged first.
 */
package com.melrinia.ui;

import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * <p>Класс компонента обработки удаления вложения.<p>
 * <p/>
 * <h4>Входные параметры</h4>
 * <i>DOC_ID</i><br>
 * <i>DOC_TYPE</i><br>
 * <i>ID</i><br>
 */
public class AttachRemover implements RequestHandler
{
    /**
     * <p>Возвращает, что компоненту не нужно подключение к клиентской БД.<p>
     */
    public boolean usesClientDb()
    {
        return false;
    }

    /**
     * <p>Обработка операции обработки удаления вложения.<p>
     */

    public Response handle(ServiceRequest request) throws ServiceException
    {
        Properties param = request.parameters;
        DatabaseSession ds = (DatabaseSession) param.get("$client_db");
        // DOC_TYPE is only checked for presence and is not used afterwards.
        String docType = param.getProperty("DOC_TYPE");

        // NumberFormatException может появиться при отсутствии параметров
        if (docType == null || docType.length() == 0)
        {
            throw new ServiceException(4, Messages.getMessage("AttachDocTypeNotFound"));
        }

        Long docId;
        try
        {
            // A missing DOC_ID also lands in the catch, since new Long(null) throws
            // NumberFormatException, so the message shows "null".
            docId = new Long(param.getProperty("DOC_ID"));
        }
        catch (NumberFormatException e)
        {
            throw new ServiceException(4, Messages.getMessage("DocBadID", param.getProperty("DOC_ID")));
        }

        Long attachId;
        try
        {
            attachId = new Long(param.getProperty("ID"));
        }
        catch (NumberFormatException e)
        {
            throw new ServiceException(4, Messages.getMessage("AttachBadID", param.getProperty("ID")));
        }

        //Тут нужно удалить привязку приложения к операции

        removeAttachLink(docId, attachId, ds);

        //Тут нужно удалить само приложение

        deleteAttach(attachId, ds);

        return new Response(request.queryName, "", "object");
    }

    //Удаляет привязку приложения к документу

    private void removeAttachLink(Long docId, Long attachId, DatabaseSession ds)
            throws ServiceException
    {
        try
        {
            PersistentDocument pd = (PersistentDocument) ds.load(docId);
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // "A" holds a sequence of key-value blocks encoded as Cp1251; the same charset is used
            // to read them and to write the survivors back.
            String attribs = pd.getAttribule("A");

            if (attribs != null && attribs.length() > 0)
                try
                {
                    ByteArrayInputStream bai = new ByteArrayInputStream(attribs.getBytes("Cp1251"));
                    KeyValueContent kvc = new KeyValueContent(bai, "Cp1251");

                    // Blocks are read one after another from the same stream until an empty one
                    // marks the end; every block whose ID differs from attachId is copied to bao,
                    // so only the matching block is dropped.
                    while (kvc.size() > 0)
                    {
                        if (!kvc.getFieldValue("ID").equals(attachId.toString()))
                            kvc.writeTo(bao);
                        kvc = new KeyValueContent(bai, "Cp1251");
                    }
                }
                catch (IOException e)
                {
                    // such s*** never happens ...
                }

            try
            {
                // If "A" was null or empty, bao stays empty and the attribute is set to "".
                pd.setAttribule("A", bao.toString("Cp1251"));
            }
            catch (UnsupportedEncodingException e)
            {
                // и это тоже не случится
            }

            // Both attribute changes are held in pd and saved together by the single update below.
            pd.setAttribule("AH", removeFromList(pd.getAttribule("AH"), attachId, ds));

            ds.update(docId, pd);
        }
        catch (ChainedException e)
        {
            SinkerServer.logError("AttachRemover: " + Messages.getMessage("CanNotDeleteAttachLink") , e);
            throw new ServiceException(4, Messages.getMessage("CanNotDeleteAttachLink"), e);
        }
    }

    //Удаляет само приложение

    private void deleteAttach(Long attachId, DatabaseSession ds)
            throws ServiceException
    {
        try
        {
            // Runs only after removeAttachLink has finished, because removeFromList may still need
            // to load this attachment.
            ds.delete(attachId);
        }
        catch (ChainedException e)
        {
            SinkerServer.logError("AttachRemover: " + Messages.getMessage("CanNotDeleteAttach") , e);
            throw new ServiceException(4, Messages.getMessage("CanNotDeleteAttach"), e);
        }
    }

    //Обновляет список прикрепленных файлов

    private String removeFromList(String list, Long attachId, DatabaseSession ds)
            throws ServiceException
    {
        StringBuffer res = new StringBuffer();

        try
        {
            if (list == null)
                list = "";

            // Entries in "AH" have the form "#<id>", e.g. attachId 7 is matched as "#7".
            String attachToken = "#" + attachId;
            boolean changed = false;
            // StringTokenizer skips empty pieces, so "#5,,#7," yields just "#5" and "#7"; with
            // attachId 7 the result is "#5," and changed is set.
            StringTokenizer st = new StringTokenizer(list, ",");

            while (st.hasMoreTokens())
            {
                String token = st.nextToken();

                if (!token.equals(attachToken))
                    res.append(token).append(",");
                else
                    changed = true;
            }

            // When no entry matched, including a null or empty list, the attachment is loaded and
            // its externalId is appended instead.
            if (!changed)
            {
                //Изменений в списке не было (или он был пустой)

                Attachment attachment = (Attachment) ds.load(attachId);
                res.append(attachment.externalId).append(",");
            }
        }
        catch (ChainedException e)
        {
            SinkerServer.logError("AttachRemover: " + Messages.getMessage("CanNotDeleteAttach") , e);
            throw new ServiceException(4, Messages.getMessage("CanNotDeleteAttach"), e);
        }

        // A non-empty result always ends with a comma, e.g. "#5,".
        return res.toString();
    }
}
