package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

/**
 * Read-only handler that returns the RCPT attribute of the document with the numeric ID parameter.
 */
public class DocumentRecipientsLoader implements RequestHandler {
    
    /** Creates a new instance of DocumentRecipientsLoader */
    public DocumentRecipientsLoader() {
    }
    
    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    @SuppressWarnings({"EqualsBetweenInconvertibleTypes"})
    public Response invoke(Request r_param) throws SinkerException {
        RequestParam param = r_param.param;
        IJeevesDao jeevesDao = (IJeevesDao) param.get("$client_dao");        
        String ct = param.getProperty("Content-Type");
        if (ct == null) throw new SinkerException(4, Messages.get("ParamNotFound", "ContentType"));
        if (Handler.getDocDefenition(ct) == null) {
            throw new SinkerException(4, Messages.get("UnknownDocumentType", ct));
        }

        // The ID must parse as a long, otherwise the request fails with code 4 and a bad-ID
        // message.
        long id;
        String idString = param.getProperty("ID");
        if (idString == null) throw new SinkerException(4, Messages.get("ParamNotFound", "ID"));
        try {
            id = Long.parseLong(idString);
        } catch (NumberFormatException ex){
            throw new SinkerException(4, Messages.get("DocBadID"));
        }
		
	String recipients = getRecipient(id, jeevesDao);
		
        // A document without recipients gives an empty string, not null.
        return new Response(r_param.uid, recipients == null ? "" : recipients, "object");
    }

   public String getRecipient(long id, IJeevesDao jeevesDao) throws SinkerException {
       PersistentDocument doc = jeevesDao.loadDocumentById(id);
       return doc.getAttribule("RCPT");
   }
    
}
