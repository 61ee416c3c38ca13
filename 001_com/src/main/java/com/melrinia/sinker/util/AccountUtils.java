/*
 * Works out the last closed operational date for an account as the later of two sources. One is
 * the date stored on the matching AccountInfo record in the client database; the other is a date
 * string held as a system property in the main database. Parse and database failures are rethrown
 * as an unchecked RuntimeException carrying a localized message.
 */
package com.melrinia.sinker.util;

import org.apache.commons.lang.StringUtils;

import com.melrinia.util.DocSyncException;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import serial.CounterStore;
import serial.CountersException;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.SystemProperty;

import java.text.ParseException;
import java.util.Date;

public class AccountUtils {
    private AccountUtils() {
    }

    /**
     * Получить переменную lastClosedOperDate.
     * В выборке участвуют значения в счете и свойства банка
     * @param account счет
     * @param bic бик
     * @return Date
     */
    public static Date getLastClosedOperDate(String account, String bic) {
        try {
            ObjectQuery objectQuery = new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1}");
            objectQuery.bindParameter(0, account);
            objectQuery.bindParameter(1, bic);
            SortableObjectSet accountInfoSet = Handler.getClientDatabase().getPage(objectQuery);
            // Only the first matching AccountInfo is used; with no match, this source contributes
            // null.
            Date lastClosedDate = accountInfoSet.size() == 0 ? null : ((AccountInfo)accountInfoSet.getObject(0)).zzzlastClosedOperDate;

            CounterStore mainDatabase = Handler.getMainDatabase();
            // The bank-specific property "<bic>.abs.lod" is tried first, then the general
            // "abs.lod". If neither exists or the value is empty, clientLodDate stays null.
            objectQuery = new ObjectQuery(SystemProperty.class, "name=={0}", bic + ".abs.lod");
            SortableObjectSet systemPropertySet = mainDatabase.getPage(objectQuery);
            if (systemPropertySet.size() == 0) { // если вдруг нет свойства <BIC>.abs.lod используем abs.lod
                objectQuery = new ObjectQuery(SystemProperty.class, "name=={0}", "abs.lod");
                systemPropertySet = mainDatabase.getPage(objectQuery);
            }


            String clientLod = systemPropertySet.size() == 0
                    ? null
                    : ((SystemProperty)systemPropertySet.getObject(0)).value;
            Date clientLodDate = null;
            if (StringUtils.isNotEmpty(clientLod)) {
                clientLodDate = DateUtils.getSDF().parse(clientLod);
            }

            // With one date missing, the other is returned, and with both missing, the result is
            // null. With both present, the later one is returned, and equal dates give
            // lastClosedDate.
            if (clientLodDate == null) {
                return lastClosedDate;
            }
            if (lastClosedDate == null) {
                return clientLodDate;
            }

            return clientLodDate.after(lastClosedDate) ? clientLodDate : lastClosedDate;
        }
        catch (ParseException | CountersException | DocSyncException e) {
            throw new RuntimeException(Messages.get("GetLastClosedOperDateError"), e);
        }
    }
}
