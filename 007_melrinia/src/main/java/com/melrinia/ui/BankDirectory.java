/*
 * Looks up one bank record by its branch identifier in the ibank database and turns every failure
 * into an unchecked exception.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.iBankBIC;

public class BankDirectory {

    private BankDirectory() {
    }

    public static iBankBIC findBank(String barnchId) {
        try {
            SortableObjectSet result = SinkerServer.getIbankDb().query(
                    new ObjectQuery(iBankBIC.class, "branchId=={0}").setParameter(0, barnchId));
            // When several records share the identifier, the first one returned is used; an empty
            // result throws rather than returning null.
            if (result.size() > 0) {
                return (iBankBIC) result.getObject(0);
            } else {
                throw new RuntimeException("Банк с идентифкатором " + barnchId + " не найден в справочнике.");
            }
        } catch (ChainedException e) {
            // Query errors are rethrown unchecked, with the original ChainedException kept as the
            // cause.
            throw new RuntimeException("Ошибка при получении банка по его идентификатору.", e);
        }
    }

}
