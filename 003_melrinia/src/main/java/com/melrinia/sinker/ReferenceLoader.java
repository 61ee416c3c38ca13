/*
 * Resolves a reference identifier from the TID parameter to a reference entry returned as
 * DefaultContent. resolveReference picks the database from the identifier's first character and
 * splits out the reference type and external ID. queryReference then looks up a Reference with
 * that external ID and type name and converts the first match.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.DocumentTypes;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.Reference;

import java.util.Properties;

public class ReferenceLoader implements DataLoader {
    
    @Override
    public boolean isReusable() { return true; }
    
    @Override
    public ServiceResponse load(ServiceRequest3 request) throws SinkerException {

        Properties parameters = request.params;
        
        String tid = parameters.getProperty("TID");
        // Only a missing TID is rejected here; a malformed one fails later in resolveReference.
        if(tid == null) {
            throw new SinkerException(4,
                    Messages.getMessage("ParamNotFound", "TID"));
        } 

        // The request data may be null or a DefaultContent; anything else is refused with code 4.
        if((request.data != null) && !(request.data instanceof DefaultContent)) {
        	throw new SinkerException(4, 
                    Messages.getMessage("DataNotFound"));
        }
        
        DefaultContent content = 
        	resolveReference(tid, (DefaultContent)request.data);
        
        return new ServiceResponse(request.uid, content, 
                "object");
    }

    protected DefaultContent resolveReference(String referenceId, DefaultContent columnList) throws SinkerException {
        
        DatabaseConnection connection;
        
        // Identifiers starting with 2 are read from the client database, all others from the main
        // one.
        if(referenceId.startsWith("2")) {
        	connection = Handler.getClientDatabase();	
        } else {
        	connection = Handler.getMainDatabase();
        }
        
        // The identifier needs at least two dots: the type is the text between the first and last
        // dot, and the external ID is everything after the last. Example: 1.acc.77 goes to the
        // main database with type acc and external ID 77, while 1.77 has one dot and is rejected
        // as an unknown reference type.
        int prefixIndex = referenceId.indexOf('.');
        int suffixIndex = referenceId.lastIndexOf('.');
        
        if((prefixIndex != -1) && (suffixIndex != prefixIndex)) {
        	String refType = referenceId.substring(prefixIndex + 1, suffixIndex);
        	
        	if(DocumentTypes.isKnownType(refType)) {
        		return queryReference(connection, refType, 
        		                    referenceId.substring(suffixIndex + 1));
        	} else {
        		throw new SinkerException(4, 
                                Messages.getMessage(
                                        "UnknownRefernceType", referenceId));    		
        	}
        } else {
        	throw new SinkerException(4, 
                                Messages.getMessage(
                                        "UnknownRefernceType", referenceId));    		        	
        }
    }
    
    protected DefaultContent queryReference(DatabaseConnection connection, 
    		String type, String externalId) throws SinkerException {
    	
        try {
            ObjectQuery query = 
                  new ObjectQuery(Reference.class, 
                          "externalId=={0} && name=={1}")
                  .setParameter(0, externalId)
                  .setParameter(1, type);
            
            SortableObjectSet result = connection.query(query);
            // This SinkerException is not a DocSyncException, so it passes the catch below without
            // being logged. When several references match, the first in the result is used.
            if(result.size() == 0) {
            	throw new SinkerException(4,
            	        Messages.getMessage("ReferenceItemNotFound", externalId));
            }
            
            Reference reference = (Reference)result.getObject(0);
            return reference.toDefaultContent();
          } catch(DocSyncException e) {
              Handler.writeLog("ReferenceItemLoader: " +
                      Messages.getMessage("ReferenceItemNotFound", externalId), e);
              throw new SinkerException(4,
                      Messages.getMessage("ReferenceItemNotFound", externalId), e);
          }
    	
    }
}
