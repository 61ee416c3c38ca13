/*
 * Stores the request data as the text of a named profile in the client database passed with the
 * request, inserting a new profile or overwriting an existing one. load requires PID and looks up
 * profiles whose name equals it. It either creates a Profile with that name or replaces the
 * content of the first match, then answers with an empty object-typed ServiceResponse. Database
 * failures are logged and rethrown as SinkerException code 4, and isReusable returns true.
 */
package com.melrinia.sinker;

import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.ServiceResponse;
import com.melrinia.sinker.core.Profile;

import java.util.Properties;

public class OfflineProfileSaver implements DataLoader {

    @Override
    public boolean isReusable() {
        return true;
    }

    @Override
    public ServiceResponse load(ServiceRequest3 req) throws SinkerException {
        Properties params = req.params;

        DatabaseConnection db = (DatabaseConnection) params.get("$client_db");
        String pid = params.getProperty("PID");
        Handler.writeLog("[OfflineProfileSaver] : pid = " + pid);
        // PID is logged before it is checked, so a missing PID still shows up in the log as pid =
        // null.
        if (pid == null)
            throw new SinkerException(4, Messages.getMessage("ParamNotFound", "PID"));

        try {
            Handler.writeLog("[OfflineProfileSaver] : Handler.getClientDatabase() = " + db);

            SortableObjectSet qr = db.query(new ObjectQuery(Profile.class, "name=={0}").setParameter(0, pid));
            if (qr.size() == 0) {
                Handler.writeLog("[OfflineProfileSaver] : creating new profile... = ");
                Profile prf = new Profile();
                prf.name = pid;
                // The content is the string form of req.data, whatever its type.
                prf.content = req.data.toString();
                Handler.writeLog("[OfflineProfileSaver] : profile.name=" + prf.name);
                Handler.writeLog("[OfflineProfileSaver] : profile.content=" + prf.content);
                db.insert(prf);
            } else {
                Handler.writeLog("[OfflineProfileSaver] : profile exists... = ");
                // If several profiles share the name, only the first is changed; its key comes
                // from the same result set, so getKey(0) and getObject(0) refer to the same
                // record.
                Profile prf = (Profile) qr.getObject(0);
                prf.content = req.data.toString();
                Handler.writeLog("[OfflineProfileSaver] : profile.name=" + prf.name);
                Handler.writeLog("[OfflineProfileSaver] : profile.content=" + prf.content);
                db.update(qr.getKey(0), prf);
            }
            return new ServiceResponse(req.uid, "", "object");
        } catch (DocSyncException iii) {
            Handler.writeLog("OfflineProfileSaver: " + Messages.getMessage("CanNotSaveOfflineClientsProfile"), iii);
            throw new SinkerException(4, Messages.getMessage("CanNotSaveOfflineClientsProfile"), iii);
        }
    }
}
