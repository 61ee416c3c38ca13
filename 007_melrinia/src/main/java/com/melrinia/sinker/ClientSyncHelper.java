package com.melrinia.sinker;

import com.melrinia.ui.DataSession;
import com.melrinia.util.ChainedException;
import com.melrinia.ui.ObjectQuery;
import com.melrinia.ui.Messages;
import com.melrinia.ui.ObjectSet;
import com.melrinia.sinker.core.ClientSyncInfo;

public class ClientSyncHelper {
    /**
     * Get client id of current profile
     */

    public static long getClientId(DataSession conn){

        // If the query fails, the exception is only printed and sInfo stays null, so the next line
        // throws NullPointerException. An empty result throws as well. The clientId must be
        // numeric text.
        ObjectSet sInfo = null;
        try {
            sInfo = conn.query(new ObjectQuery(ClientSyncInfo.class, null));
        } catch (ChainedException e) {
            e.printStackTrace();
        }
        return Long.parseLong(((ClientSyncInfo)sInfo.get(0)).clientId);
    }

    public static ClientSyncInfo getClientSyncInfo(DataSession conn) throws Exception {
        // Returns null when no database session is open. Otherwise exactly one sync record must
        // exist.
        if (conn == null) return null;

        ObjectSet sInfo = conn.query(new ObjectQuery(ClientSyncInfo.class, null));
        if (sInfo.size() != 1) {
            throw new ServiceException(4,
                    Messages.getMessage("SyncInfoNotFound", Integer.toString(sInfo.size())));
        }
        return (ClientSyncInfo) sInfo.get(0);
    }
}
