package com.melrinia.ui;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;

/**
 * Certificates of the client's keys, as kept in the mounted client database.
 */
public class CertificateStore {

    /**
     * The certificate stored for the key, or null when no client database is mounted or it holds
     * none for that key.
     */
    public static String findCertificate(String keyId) {
        DatabaseSession db = SinkerServer.getClientDb();
        if (db == null) {
            return null;
        }
        try {
            SortableObjectSet found = db.query(
                    new ObjectQuery(CertificateInfo.class, "keyId=={0}").setParameter(0, keyId));
            return found.size() == 0 ? null : ((CertificateInfo) found.getObject(0)).cert;
        } catch (ChainedException e) {
            SinkerServer.logError(e);
            return null;
        }
    }
}
