package com.melrinia.support;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.ClientsQuery;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.RequestProcessor;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class SksOperationLoader extends RequestProcessor {

    @Override
    public Response process(RequestContext request) {
        Properties properties = request.properties;
        Vector contents = (Vector) request.contents;
        Vector result = new Vector();
        Enumeration elements = contents.elements();
        while (elements.hasMoreElements()) {
            // Each certificate gets its own status content, so one failure does not change
            // another's code.
            DefaultContent content = new DefaultContent("");
            try {
                DefaultContent certificateContent = (DefaultContent) elements.nextElement();
                String CID = certificateContent.getValue("CID");
                DocStorage db =  Handler.getSubDatabase(CID);
                if (db == null) {
                    // With no sub-database for the CID, the request's "$client_db" property is
                    // used.
                    db = (DocStorage) properties.get("$client_db");
                }
                ClientsQuery query = createQuery(db, certificateContent);
                SksOperationResult operation = new SksOperationResult(query.operationId, query.operationArgs);
                content.add("code", "0");
                result.addElement(content);
                // On success a status is followed by an operation, but on failure only a status is
                // added, so readers must check each status first.
                result.addElement(operation);
            } catch(Exception e) {
                Handler.writeLog("SksLoader: " + BundleManager.message("CanNotGetSksOpers"), e);
                content.add("code", "4");
                content.add("msg", e.getMessage());
                result.addElement(content);
            }
        }
        return new Response(request.requestId, result, "object");
    }
}
