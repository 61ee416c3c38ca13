package com.melrinia.imp.core.converter.format1c;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps a 1C document type name to a two-digit operation code. Several types share a code, for
 * example both cash order kinds map to 03 or 04.
 */
class OperCodeRef {

    private static Map<String,String> DOC_TYPE_2_OPER_CODE;

    static {
        init();
    }

    /**
     * Returns null for any type not in the table, including a name that differs only in case or
     * spacing.
     */
    static String getOperCodeByType(String paymentType){
        return DOC_TYPE_2_OPER_CODE.get(paymentType);
    }

    private static void init(){
        Map<String, String> tpm = new HashMap<>();
        tpm.put( "Платежное поручение", "01");
        tpm.put( "Платежное требование", "02");
        tpm.put( "Денежный чек", "03");
        tpm.put( "Расходный кассовый ордер", "03");
        tpm.put( "Объявление на взнос наличными", "04");
        tpm.put( "Приходный кассовый ордер", "04");
        tpm.put( "Препроводительная ведомость к сумке 0402300", "04");
        tpm.put( "Требование-поручение", "05");
        tpm.put( "Инкассовое поручение", "06");
        tpm.put( "Расчетный чек", "07");
        tpm.put( "Аккредитив", "08");
        tpm.put( "Мемориальный ордер", "09");
        tpm.put( "Погашение кредита", "10");
        tpm.put( "Выдача кредита", "11");
        tpm.put( "Авизо", "12");
        tpm.put( "Банковская карта", "13");
        tpm.put( "Платежный ордер", "16");
        tpm.put( "Банковский ордер", "17");
        // The table is wrapped as read-only after filling, so later put calls throw.
        DOC_TYPE_2_OPER_CODE = Collections.unmodifiableMap(tpm);
    }

    private OperCodeRef(){}
}
