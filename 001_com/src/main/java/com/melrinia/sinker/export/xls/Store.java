package com.melrinia.sinker.export.xls;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Класс свойств, используемый для именования и наполнения таблиц в excel документе
 */
public class Store extends HashMap<String, Object> {
    /**
     * Номер строки
     */
    private long index;

    /**
     * Header stores carry index 0; list rows start from 1.
     */
    public Store(Map<String, Object> m) {
        this(m, 0);
    }

    public Store(Map<String, Object> m, long index) {
        super(m);
        this.index = index;
    }

    /**
     * This overloads get(Object) rather than overriding it; only calls with a String-typed
     * argument upper-case the key, and get(null) through here looks up "".
     */
    public Object get(String key) {
        return super.get(Convertor.correctKey(key));
    }

    /**
     * Возвращает свойство по имени в типе {@link BigDecimal}
     *
     * @param key имя свойства
     *
     * @return Возвращает свойство по имени в типе {@link BigDecimal}
     */
    public BigDecimal getNumber(String key) {
        return Convertor.toNumber(get(key));
    }

    /**
     * Возвращает свойство по имени в целочисленном типе
     *
     * @param key имя свойства
     *
     * @return Возвращает свойство по имени в целочисленном типе
     */
    public int getInt(String key) {
        return Convertor.toInt(get(key));
    }

    /**
     * Возвращает свойство по имени в типе {@link Date}
     *
     * @param key имя свойства
     *
     * @return Возвращает свойство по имени в типе {@link Date}
     */
    public Date getDate(String key) {
        return Convertor.toDate(get(key));
    }

    public String getDateTime(String key) {
        return Convertor.toDateTime(get(key));
    }

    /**
     * Возвращает свойство по имени в виде строки
     *
     * @param key имя свойства
     *
     * @return Возвращает свойство по имени в виде строки
     */
    public String getString(String key) {
        return Convertor.toString(get(key));
    }

    public String getRCPTCode(String key) {
        // Converts to a string first, so a Date or number is formatted before the text after the
        // last "_" is taken.
        return Convertor.toRCPTCode(getString(key));
    }

    public String toVerbalNumber(String key) {
        // A null or missing value makes the conversion throw from split, since only
        // NumberFormatException is caught there.
        return Convertor.toVerbalNumber(getString(key));
    }

    /**
     * Возвращает номер строки
     *
     * @return Возвращает номер строки
     */
    public long getIndex() {
        return index;
    }
}
