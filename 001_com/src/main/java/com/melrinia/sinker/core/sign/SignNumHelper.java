package com.melrinia.sinker.core.sign;

import serial.CountersException;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;

import java.util.List;

public class SignNumHelper {
    /**
     * Возвращаемое значение, при котором число необходимых подписей
     * меняется по ходу подписи документа
     */
    public static final int VARIABLE_SIGNS_COUNT = -1;

    /**
     * Возвращаемое значение, при котором у определенной категории прав не существует подписанта
     */
    public static final int NO_SIGN_RIGHT = 0;

    private SignNumHelper() {
    }

    /**
     * Returns a fixed count, NO_SIGN_RIGHT, or VARIABLE_SIGNS_COUNT; a variable count becomes
     * concrete only once a document on signing has a complete combination.
     */
    public static int getSignNumForDocument(IJeevesDao clientDao, PersistentDocument persistentDoc)
            throws CountersException, SinkerException {
        int signNum = loadSignNum(clientDao, persistentDoc);

        if (signNum != VARIABLE_SIGNS_COUNT) {
            return signNum;
        }

        // число подписей является переменным (зависит от выбранной подписи).
        Status docStatus = Status.valueOf(persistentDoc.getStatus());
        if (docStatus == Status.ON_SIGN || docStatus == Status.ON_SIGN_LOCAL) {
            // если документ уже поставлен на подпись и все подписи собраны - число подписей известно
            SignCombinationsHelper combinationsHelper = new SignCombinationsHelper(clientDao);
            boolean allSignsCollected = combinationsHelper.isAllSignsCollected(persistentDoc);

            if (allSignsCollected) {
                // Once complete, the number of set sign-group bits is the actual signature count.
                return Integer.bitCount(persistentDoc.getSignGroups());
            }
        }

        return signNum;
    }

    private static int loadSignNum(IJeevesDao clientDao, PersistentDocument persistentDoc)
            throws CountersException {
        List<DocSignNum> docSignNumSettings = SignCategoryUtils.getDocSignNumList(persistentDoc, clientDao);

        // при настройке подписи документа "по счету-получателю" без BID может найтись несколько настроечных объектов
        if (SignCategoryUtils.isSignByAccount(persistentDoc,
                clientDao.getDocSignRightCategory(persistentDoc.getType(), 
                		SignCategory.valueOf(persistentDoc.getMetaValue("sign_category").toUpperCase()))) &&
                (persistentDoc.getAttribule("BID") == null) && (docSignNumSettings.size() > 1)) {
            Handler.writeLog("SignNumHelper: ВНИМАНИЕ! Несколько разных счетов с номером " +
                    persistentDoc.getMetaValue("account") + ". Будут использоваться настройки подписи для одного из них.");
        }

        // An empty list means no signer is configured, returned as 0 rather than failing.
        if (docSignNumSettings.size() == 0) {
            return NO_SIGN_RIGHT;
        }

        return docSignNumSettings.get(0).getSignNum();
    }
}
