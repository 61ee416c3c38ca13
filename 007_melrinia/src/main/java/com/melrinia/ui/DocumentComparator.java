package com.melrinia.ui;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

class DocumentComparator implements Comparator {
    
    /**
     * Сравнение записей с данными документов:
     * сначала по дате документа (DATE_DOC),
     * при совпадении дат - по номеру документа (NUM_DOC)
     * @param rec1 первая запись
     * @param rec2 вторая запись
     * @return результат сравнения записей
     */
    public int compareRecords(Map rec1, Map rec2){
        // Both records need a non-null Date in DATE_DOC and a BigInteger in NUM_DOC; otherwise the
        // cast or compareTo throws.
        int result=((Date)rec1.get("DATE_DOC")).compareTo((Date)rec2.get("DATE_DOC"));
        if(result!=0){
            return result;
        }
        // For equal dates, NUM_DOC 5 against 12 gives a negative result.
        return ((BigInteger)rec1.get("NUM_DOC")).compareTo((BigInteger)rec2.get("NUM_DOC"));
    }
    
    /**
     * сравнение записей
     * @param o1 первая запись
     * @param o2 вторая запись
     * @return результат сравнения записей
     */
    @Override
    public int compare(Object o1, Object o2) {
        return compareRecords((Map)o1, (Map)o2);
    }
}
