/*
 * Derives operation fields from one parsed 1C document, whose direction depends only on whether
 * "ДатаПоступило" is non-null, which counts as a credit. That direction chooses the operation
 * type, the date key that gets converted and the side whose keys each Member reads. Members are
 * inner instances bound to this helper's document, so every getter reads the document live and
 * nothing is cached.
 */
package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.utils.ImportUtils;

class OpersHelper {

    private final ImportDocument format1cDocument;

    OpersHelper(ImportDocument format1cDocument) {
        this.format1cDocument = format1cDocument;
    }


    /**
     * On a credit document this Member reads the "Плательщик…" keys, otherwise the "Получатель…"
     * keys; getRcptMember does the reverse.
     */
    Member getPayerMember() {
        return new Member(isCredit());
    }

    Member getRcptMember() {
        return new Member(!isCredit());
    }



    String getOperType() {
        if (isCredit()) {
            return "1";
        } else {
            return "-1";
        }
    }


    String getOperCode() {
        String operCode;
        // An empty "ВидОплаты" falls back to a code looked up from the "СекцияДокумент" value, and
        // either result goes through ImportUtils.formatNumber.
        if (ImportUtils.isEmpty(operCode = format1cDocument.get("ВидОплаты"))) {
            operCode = OperCodeRef.getOperCodeByType(format1cDocument.get("СекцияДокумент"));
        }
        return ImportUtils.formatNumber(operCode);
    }


    String getOperDate() {
        String dateKey = isCredit() ? "ДатаПоступило" : "ДатаСписано";
        String dateValue;
        return FieldConverterUtils.date1CtoIbank(dateValue = format1cDocument.get(dateKey));
    }


    String getOperDetails() {
        String details;
        // Empty purpose text is rebuilt by FieldConverterUtils.join from the same key with a count
        // of 6.
        if (ImportUtils.isEmpty(details = format1cDocument.get("НазначениеПлатежа"))) {
            return FieldConverterUtils.join("НазначениеПлатежа", format1cDocument, 6);
        }
        return details;
    }



    /**
     * Only null counts: a present but empty "ДатаПоступило" still marks a credit, and getOperDate
     * then converts that empty value.
     */
    private boolean isCredit() {
        if (format1cDocument.get("ДатаПоступило") != null) {
            return true;
        } else {
            return false;
        }
    }


    class Member {

        private final boolean credit;


        private Member(boolean credit) {
            this.credit = credit;
        }


        String getName() {
            String name = getValue("Плательщик", "Получатель");
            String altName = getValue("Плательщик1", "Получатель1");
            // The plain "Плательщик"/"Получатель" value wins, and only when it is empty is the
            // "…1" variant passed with this side's INN to FieldConverterUtils.getName.
            if (ImportUtils.isEmpty(name)) {
                return FieldConverterUtils.getName(altName, getInn());
            }
            return name;
        }

        String getInn() {
            return getValue("ПлательщикИНН", "ПолучательИНН");
        }

        String getKpp() {
            return getValue("ПлательщикКПП", "ПолучательКПП");
        }

        String getAccount() {
            return getValue("ПлательщикСчет", "ПолучательСчет");
        }

        String getBankBic() {
            return getValue("ПлательщикБИК", "ПолучательБИК");
        }

        String getBankAccount() {
            return getValue("ПлательщикКорсчет", "ПолучательКорсчет");
        }

        String getBankName() {
            return getValue("ПлательщикБанк1", "ПолучательБанк1");
        }

        private String getValue(String payerKey, String rcptKey) {
            return format1cDocument.get(credit ? payerKey : rcptKey);
        }

    }




}
