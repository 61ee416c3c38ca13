/*
 * Decides whether a document's signing settings come from the payee account or from the document
 * type, then loads the matching sign-count settings or signer combinations from the DAO. Each
 * loader first reads the document's sign right category from the DAO, using the document type and
 * its "sign_category" meta value. isSignByAccount then picks the lookup: by account number plus
 * the "BID" attribute, or by document type alone. The same decision picks which message key is
 * used when signing is refused.
 */
package com.melrinia.sinker.core.sign;

import serial.CountersException;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;

import java.util.List;

public class SignCategoryUtils {
    /**
     * Always throws, with code 4 in both branches: with account-based settings the message names
     * the account, otherwise it names the document type's description, or "?" if the definition
     * has none.
     */
    public static void throwCategoryDependentException(PersistentDocument persistentDoc, SignRightCategory signRightCategory,
                                                       String signingErrorKeyPrefix, String settingsErrorKeyPrefix) throws SinkerException {
        if (isSignByAccount(persistentDoc, signRightCategory)) {
            String accountNumber = persistentDoc.getMetaValue("account");
            throw new SinkerException(4,
                    Messages.get(signingErrorKeyPrefix, accountNumber));

        } else {
            String documentType = Handler.getDocDefenition(persistentDoc.getType()).getStringAttribute("description", "?");
            throw new SinkerException(4,
                    Messages.get(settingsErrorKeyPrefix, documentType));
        }
    }

    /**
     * Возвращает true, если настройки подписи документа определяются "по счету-получателю".
     * Иначе - false (настройки определяются "по типу докумета").
     */
    public static boolean isSignByAccount(PersistentDocument persistentDoc, SignRightCategory signRightCategory) {
        // BY_ACCOUNT is account-based for every document; the numbered and variable by-account
        // categories count only when the document is a payment; any category with byAccount false
        // yields false.
        return (signRightCategory == SignRightCategory.BY_ACCOUNT) ||
                (signRightCategory.isByAccount() && isPaymentSignCategory(persistentDoc));
    }

    /**
     * Возвращает настройки по номеру подписи ({@link DocSignNum}) для подписи переданного документа.
     * @param dao    ДАО работы с данными клиента
     * @throws CountersException
     */
    public static List<DocSignNum> getDocSignNumList(PersistentDocument persistentDoc, IJeevesDao dao)
            throws CountersException {
        // The meta value is upper-cased so that, for example, "mixed" matches the MIXED constant;
        // a value with no matching constant makes SignCategory.valueOf throw.
        SignRightCategory signRightCategory = dao.getDocSignRightCategory(persistentDoc.getType(),
        		SignCategory.valueOf(persistentDoc.getMetaValue("sign_category").toUpperCase()));

        if (isSignByAccount(persistentDoc, signRightCategory)) {
            /* определение настроек по счету */
            return dao.listDocSignNum(persistentDoc.getMetaValue("account"), persistentDoc.getAttribule("BID"));
        } else {
            /* определение настроек по типу */
            return dao.listDocSignNum(persistentDoc.getType());
        }
    }

    /**
     * Uses the same category lookup and branch as getDocSignNumList, but returns the allowed
     * signer combinations that SignCombinationsHelper checks.
     */
    public static List<SignCombination> getSignCombinations(PersistentDocument persistentDoc, IJeevesDao dao)
            throws CountersException {
        SignRightCategory signRightCategory = dao.getDocSignRightCategory(persistentDoc.getType(),
        		SignCategory.valueOf(persistentDoc.getMetaValue("sign_category").toUpperCase()));
        if (isSignByAccount(persistentDoc, signRightCategory)) {
            return dao.listSignCombination(persistentDoc.getMetaValue("account"), persistentDoc.getAttribule("BID"));
        } else {
            return dao.listSignCombination(persistentDoc.getType());
        }
    }


    /**
     * Возвращает true, если документ по категории подписи является платежным документом.
     */
    private static boolean isPaymentSignCategory(PersistentDocument persistentDoc) {
        SignCategory signCategory = SignCategory.valueOf(persistentDoc.getMetaValue("sign_category").toUpperCase());
        switch (signCategory) {
            case PAYMENT:
                return true;
            case NON_PAYMENT:
                return false;

            /* В зависимости от значения поля SALE_KIND платежный документ куплю/продажу валюты, для
             * остальных нулдоков проверяется дополнительный мета-атрибут "account". */
            case MIXED:
                // Currency purchase and conversion are payments only when SALE_KIND equals
                // "WRITING", ignoring case; any other document is a payment when its "account"
                // meta value is non-null and non-empty, so an empty string gives false.
                switch (persistentDoc.getType()) {
                    case "doc/currency_purchase":
                    case "doc/currency_convert":
                        return "WRITING".equalsIgnoreCase(persistentDoc.getStringValue("SALE_KIND"));
                    default:
                        String accountNumber = persistentDoc.getMetaValue("account");
                        if (accountNumber != null && !accountNumber.isEmpty()) {
                            return true;
                        }
                        return false;
                }
            default:
                // Reached for any SignCategory constant other than the three handled above.
                throw new IllegalStateException("Неизвестный тип логики подписи для документов: " + signCategory);
        }
    }
}
