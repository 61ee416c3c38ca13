/*
 * Loads SKS operation data for each certificate content in a request's data vector. Each content's
 * database is the sub-database found for its CID, or else the client database stored in the
 * request parameters. A successful item appends two entries: a status content with code 0, then a
 * ContentGroup of the loaded header and rows. A failed item is logged and appends only a status
 * content with code 4 and the exception message, so readers of the result must check each code
 * before expecting a group. The response carries the request uid and the result vector.
 */
package com.melrinia.support;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.ContentResult;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SksLoader;
import com.melrinia.util.ContentGroup;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.Messages;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class SksOperationLoader extends SksLoader {

    @Override
    public ServiceResponse load(ServiceRequest3 request) {
        Properties properties = request.params;
        Vector contents = (Vector) request.data;
        Vector result = new Vector();
        Enumeration elements = contents.elements();
        while (elements.hasMoreElements()) {
            DefaultContent content = new DefaultContent("");
            try {
                DefaultContent certificateContent = (DefaultContent) elements.nextElement();
                String CID = certificateContent.getValue("CID");
                DatabaseConnection db =  Handler.getSubDatabase(CID);
                // A null from getSubDatabase means no sub-database for this CID, so the connection
                // under $client_db is used instead.
                if (db == null) {
                    db = (DatabaseConnection) properties.get("$client_db");
                }
                ContentResult sksData = loadSksData(db, certificateContent);
                ContentGroup operation = new ContentGroup(sksData.header, sksData.rows);
                content.add("code", "0");
                result.addElement(content);
                result.addElement(operation);
            } catch(Exception e) {
                Handler.writeLog("SksLoader: " + Messages.getMessage("CanNotGetSksOpers"), e);
                content.add("code", "4");
                content.add("msg", e.getMessage());
                result.addElement(content);
            }
        }
        return new ServiceResponse(request.uid, result, "object");
    }
}
