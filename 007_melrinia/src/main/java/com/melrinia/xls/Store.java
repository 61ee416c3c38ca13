/*
 * Row and header container for the XLS context: a HashMap copy of the builder's map plus an index.
 * Its typed getters upper-case the key and convert the value through Convertor.
 */
package com.melrinia.xls;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Store extends HashMap {

    private long index;

    public Store(Map source) {
        // Headers take index 0, and rows get 1 and up from the builder.
        this(source, 0L);
    }

    public Store(Map source, long index) {
        super(source);
        this.index = index;
    }

    /**
     * Only calls with a String-typed key reach this overload; a call through Map.get(Object) skips
     * upper-casing and needs the exact stored key.
     */
    public Object get(String key) {
        return super.get(Convertor.correctKey(key));
    }

    public BigDecimal getNumber(String key) {
        return Convertor.toNumber(get(key));
    }

    public int getInt(String key) {
        return Convertor.toInt(get(key));
    }

    public Date getDate(String key) {
        return Convertor.toDate(get(key));
    }

    public String getDateTime(String key) {
        return Convertor.toDateTime(get(key));
    }

    public String getString(String key) {
        return Convertor.toString(get(key));
    }

    public String getRCPTCode(String key) {
        return Convertor.toRCPTCode(getString(key));
    }

    public String toVerbalNumber(String key) {
        return Convertor.toVerbalNumber(getString(key));
    }

    public long getIndex() {
        return index;
    }
}
