/*
 * Returns the history text stored on a persisted document. load checks that Content-Type and ID
 * are present and that the content type has a known definition, then loadDocument fetches the
 * document by its numeric ID and its H attribute is sent back as an object response.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.sinker.core.PersistentDocument;

import java.util.Properties;

public class HistoryLoader  implements DataLoader {
    
    @Override
    public boolean isReusable() { return true; }
    
    @Override
    public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
       
        Properties properties = request.params;
        DatabaseConnection database = (DatabaseConnection)
            properties.get("$client_db");
        
        String contentType = properties.getProperty("Content-Type");
        // Only null is rejected here; an empty Content-Type or ID passes these checks.
        if( contentType == null) {
            throw new SinkerException(4, 
                Messages.getMessage("ParamNotFound", "Content-Type"));
        }
        
        String _id = properties.getProperty("ID");
        if( _id == null) {
            throw new SinkerException(4, 
                Messages.getMessage("ParamNotFound", "ID"));
        }
        
        if(Handler.getDocDefenition(contentType) == null) {
            throw new SinkerException(4, 
                    Messages.getMessage("UnknownDocumentType", contentType));
        }
        
        // The content type is only validated; the document itself is loaded by ID alone.
        PersistentDocument document = loadDocument(database, _id);
        String history = document.getAttribule("H");
        
        // A document with no H attribute yields an empty string rather than null.
        if(history == null) history = "";
        
        return new ServiceResponse(request.uid, history, 
                "object");
        
    }
    
    protected PersistentDocument loadDocument(DatabaseConnection database, 
            String documentId) throws SinkerException {
        try {
            // A non-numeric ID throws NumberFormatException, which the catch below does not cover,
            // so it leaves without being logged.
            Long _id = new Long(documentId);
            return (PersistentDocument)database.load(_id);
        } catch(DocSyncException e) {
            Handler.writeLog("HistoryLoader: " +
                    Messages.getMessage("CanNotLoadDocument"), e);
            
            throw new SinkerException(4,
                    Messages.getMessage("CanNotLoadDocument"), e);
        }        
    }
    
}
