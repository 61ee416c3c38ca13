/*
 * Saves the request data as a named profile in the main database obtained from Handler, not in a
 * database passed with the request. Given a PID parameter, load finds profiles with that name. It
 * inserts a new Profile when none exist, or otherwise rewrites the content of the first match, and
 * returns an empty object-typed ServiceResponse. A missing PID, or a DocSyncException from the
 * query, insert or update, becomes SinkerException code 4.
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

class ProfileSaver implements DataLoader {

    @Override
    public boolean isReusable() {
        return true;
    }

    @Override
    public ServiceResponse load(ServiceRequest3 req) throws SinkerException {
        String pid = req.params.getProperty("PID");
        Handler.writeLog("[ProfileSaver] : pid = " + pid);
        if (pid == null)
            throw new SinkerException(4, Messages.getMessage("ParamNotFound", "PID"));

        try {
            DatabaseConnection mainDB = Handler.getMainDatabase();
            SortableObjectSet qr = mainDB.query(new ObjectQuery(Profile.class, "name=={0}").setParameter(0, pid));
            // An empty result means no profile has this name yet; for example, PID "p1" with no
            // match inserts a profile named p1 whose content is req.data as text.
            if (qr.size() == 0) {
                Handler.writeLog("[ProfileSaver] : creating new profile... = ");
                Profile prf = new Profile();
                prf.name = pid;
                prf.content = req.data.toString();
                Handler.writeLog("[ProfileSaver] : profile.name=" + prf.name);
                Handler.writeLog("[ProfileSaver] : profile.content=" + prf.content);
                mainDB.insert(prf);
            } else {
                Handler.writeLog("[ProfileSaver] : profile exists... = ");
                Profile prf = (Profile) qr.getObject(0);
                prf.content = req.data.toString();
                Handler.writeLog("[ProfileSaver] : profile.name=" + prf.name);
                Handler.writeLog("[ProfileSaver] : profile.content=" + prf.content);
                // The update goes through the key of the record that was read, so the name stays
                // the same and only the content changes.
                mainDB.update(qr.getKey(0), prf);
            }
            return new ServiceResponse(req.uid, "", "object");
        } catch (DocSyncException iii) {
            Handler.writeLog("ProfileSaver: " + Messages.getMessage("CanNotSaveClientsProfile"), iii);
            throw new SinkerException(4, Messages.getMessage("CanNotSaveClientsProfile"), iii);
        }
    }
}
