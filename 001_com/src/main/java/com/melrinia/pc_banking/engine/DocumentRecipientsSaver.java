package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.List;

/**
 * Write handler that stores a recipient string in a document's RCPT attribute.
 */
public class DocumentRecipientsSaver implements RequestHandler {
    
    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    @SuppressWarnings({"EqualsBetweenInconvertibleTypes"})
    public Response invoke(Request r_param) throws Exception {
        RequestParam param = r_param.param;
        IJeevesDao jeevesDao = (IJeevesDao) param.get("$client_dao");
        String ct = param.getProperty("Content-Type");
        if (ct == null) throw new SinkerException(4, Messages.get("ParamNotFound", "ContentType"));
        if (Handler.getDocDefenition(ct) == null) {
            throw new SinkerException(4, Messages.get("UnknownDocumentType", ct));
        }

        // The ID is read from the IDD parameter, although the missing-parameter message names
        // "ID".
        Long id = new Long(-1);
        String idString = param.getProperty("IDD");
        if (idString == null) throw new SinkerException(4, Messages.get("ParamNotFound", "ID"));
        try {
            id = new Long(idString);
        } catch (NumberFormatException ex){
            throw new SinkerException(4, Messages.get("DocBadID"));
        }
		
        String recipients = param.getProperty("RECIPIENTS");
        // A recipient value that is blank or only whitespace is rejected the same way as a missing
        // one.
        if (recipients == null || recipients.trim().length() == 0) {
            throw new SinkerException(4, Messages.get("ParamNotFound", "RECIPIENTS"));
        }
		
       saveRecipients(id, recipients, jeevesDao);
		
        return new Response(r_param.uid, "", "object");
    }
	
	/**
	 * Joins the list with ";" before storing it, e.g. ["a","b"] is stored as "a;b".
	 */
	public void saveRecipients(final long docId, final List<String> recipients, final IJeevesDao jeevesDao) throws SinkerException {
		saveRecipients(docId, String.join(";", recipients), jeevesDao);
	}

   private void saveRecipients(long docId, String recipients, IJeevesDao jeevesDao) throws SinkerException {
       try{
           PersistentDocument doc = jeevesDao.loadDocumentById(docId);
           // Setting RCPT_CH to "1" alongside RCPT marks the recipients as changed before the
           // document is persisted.
           doc.setAttribule("RCPT", recipients);
           doc.setAttribule("RCPT_CH", "1");
           jeevesDao.updateOrm(doc);
       }catch(CountersException ce){
           throw new SinkerException(4, Messages.get("CanNotSaveDocument"), ce);
       }
   }
    
}
