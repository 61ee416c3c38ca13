/*
 * Static lookup from 1C document type names to two-digit operation codes. The map is filled once
 * in the static initializer and wrapped as unmodifiable. Several types share a code, as 03 and 04
 * do. Names must match exactly, and the getter returns null for an unknown name.
 */
package com.melrinia.imp.core.converter.format1c;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class OperCodeRef {

    /**
     * Assigned only in init and read-only after that.
     */
    private static Map<String,String> DOC_TYPE_2_OPER_CODE;

    static {
        init();
    }

    static String getOperCodeByType(String paymentType){
        return DOC_TYPE_2_OPER_CODE.get(paymentType);
    }

    private static void init(){
        Map<String, String> docTypeToOperCode = new HashMap<>();
        docTypeToOperCode.put( "Платежное поручение", "01");
        docTypeToOperCode.put( "Платежное требование", "02");
        docTypeToOperCode.put( "Денежный чек", "03");
        docTypeToOperCode.put( "Расходный кассовый ордер", "03");
        docTypeToOperCode.put( "Объявление на взнос наличными", "04");
        docTypeToOperCode.put( "Приходный кассовый ордер", "04");
        docTypeToOperCode.put( "Препроводительная ведомость к сумке 0402300", "04");
        docTypeToOperCode.put( "Требование-поручение", "05");
        docTypeToOperCode.put( "Инкассовое поручение", "06");
        docTypeToOperCode.put( "Расчетный чек", "07");
        docTypeToOperCode.put( "Аккредитив", "08");
        docTypeToOperCode.put( "Мемориальный ордер", "09");
        docTypeToOperCode.put( "Погашение кредита", "10");
        docTypeToOperCode.put( "Выдача кредита", "11");
        docTypeToOperCode.put( "Авизо", "12");
        docTypeToOperCode.put( "Банковская карта", "13");
        docTypeToOperCode.put( "Платежный ордер", "16");
        docTypeToOperCode.put( "Банковский ордер", "17");
        DOC_TYPE_2_OPER_CODE = Collections.unmodifiableMap(docTypeToOperCode);
    }

    /**
     * Cannot be instantiated; the static getter is the only way to use it.
     */
    private OperCodeRef(){}
}
