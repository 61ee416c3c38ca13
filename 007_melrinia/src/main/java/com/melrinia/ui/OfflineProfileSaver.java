/*
 * Saves the request context as the stored profile named by the PID parameter. It creates the
 * Profile if none has that name and otherwise overwrites the content of the first match. The
 * content is the context's string form, and the reply is an empty object. A missing PID or a
 * ChainedException from the client database becomes a ServiceException.
 */
package com.melrinia.ui;

import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectQuery;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.Messages;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;

import java.util.Properties;

public class OfflineProfileSaver implements RequestHandler
{

    public OfflineProfileSaver()
    {
    }

    public boolean usesClientDb()
    {
        return true;
    }

    public Response handle(ServiceRequest request) throws ServiceException
    {
        Properties params = request.parameters;
        DatabaseSession clientDB = (DatabaseSession)params.get("$client_db");
        String pID = params.getProperty("PID");
        SinkerServer.logMessage("[OfflineProfileSaver] : pid = " + pID);
        // Only null is rejected; an empty PID is accepted and used as a profile name.
        if(null == pID)
            throw new ServiceException(4, Messages.getMessage("ParamNotFound", "PID"));
        try {
            SinkerServer.logMessage("[OfflineProfileSaver] : Handler.getClientDatabase() = " + clientDB);
            ObjectQuery query = new ObjectQuery(Profile.class, "name=={0}");
            query.setParameter(0, pID);
            SortableObjectSet profiles = clientDB.query(query);
            // Insert when no profile has this name; otherwise update the first one found by its
            // key, keeping its name.
            if(profiles.size() == 0) {
                SinkerServer.logMessage("[OfflineProfileSaver] : creating new profile... = ");
                Profile profile = new Profile();
                profile.setName(pID);
                profile.setContent(request.context.toString());
                SinkerServer.logMessage("[OfflineProfileSaver] : " + profile);
                clientDB.insert(profile);
            } else
            {
                SinkerServer.logMessage("[OfflineProfileSaver] : profile exists... = ");
                Profile profile = (Profile)profiles.getObject(0);
                profile.setContent(request.context.toString());
                SinkerServer.logMessage("[OfflineProfileSaver] : " + profile);
                clientDB.update(profiles.getKey(0), profile);
            }
        }
        catch(ChainedException e) {
            SinkerServer.logError("OfflineProfileSaver: " + Messages.getMessage("CanNotSaveOfflineClientsProfile"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotSaveOfflineClientsProfile"), e);
        }
        return new Response(request.queryName, "", "object");
    }
}
