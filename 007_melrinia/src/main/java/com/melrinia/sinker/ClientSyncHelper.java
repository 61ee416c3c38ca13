/*
 * Reads the single ClientSyncInfo record of the client database: getClientId parses its clientId
 * as a long, while getClientSyncInfo returns the record itself.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ChainedException;
import com.melrinia.util.ObjectQuery;
import com.melrinia.ui.Messages;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.sinker.core.ClientSyncInfo;

public class ClientSyncHelper {
    /**
     * Get client id of current profile
     */

    public static long getClientId(DatabaseSession conn){

        SortableObjectSet sInfo = null;
        try {
            sInfo = conn.query(new ObjectQuery(ClientSyncInfo.class, null));
        } catch (ChainedException e) {
            e.printStackTrace();
        }
        // Only the first record is used, and its clientId must be a decimal number or parseLong
        // throws.
        return Long.parseLong(((ClientSyncInfo)sInfo.getObject(0)).clientId);
    }

    /**
     * A null session gives null. Any record count other than one becomes a code 4 ServiceException
     * whose message includes the count.
     */
    public static ClientSyncInfo getClientSyncInfo(DatabaseSession conn) throws Exception {
        if (conn == null) return null;

        SortableObjectSet sInfo = conn.query(new ObjectQuery(ClientSyncInfo.class, null));
        if (sInfo.size() != 1) {
            throw new ServiceException(4,
                    Messages.getMessage("SyncInfoNotFound", Integer.toString(sInfo.size())));
        }
        return (ClientSyncInfo) sInfo.getObject(0);
    }
}
