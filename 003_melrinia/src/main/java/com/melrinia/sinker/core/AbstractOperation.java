package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Базовый класс операции по счёту
 */
public abstract class AbstractOperation implements java.lang.Comparable {

    /** формат даты */
    protected static final SimpleDateFormat SDF = new SimpleDateFormat("dd.MM.yyyy");
    /** формат дата-время */
    protected static final SimpleDateFormat SDFH = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     *  возращает дату операции
     */
    protected abstract Date getOperDate();

    /**
     *  Возращает сумму операции
     */
    protected abstract BigDecimal getAmount();

    /**
     * Сравнение операций
     */
    public int compareTo(AbstractOperation oper) {
        // Orders by operation date first; a null date from getOperDate would throw here.
        int ret = this.getOperDate().compareTo(oper.getOperDate());
        // On equal dates the amounts decide, so two operations compare as 0 only when date and
        // amount both match.
        if (ret == 0) {
            // если даты равны, то сравнение по сумме
            return this.getAmount().compareTo(oper.getAmount());
        }
        return ret;
    }

    /**
     * Преобразование в дефолтное содержимое
     */
    public abstract DefaultContent toDefaultContent(DecimalFormat df);

    /**
     * формирует печатное значение поля, подставляя пустое значение, в случае если оно не установлено
     */
    protected String addFieldValue(String val) {
        // Null becomes an empty string so printed fields are never "null".
        return val == null ? "" : val;
    }

    @Override
    public int compareTo(Object obj) {
        // Raw Comparable bridge; a non-AbstractOperation argument throws ClassCastException.
        return this.compareTo((AbstractOperation) obj);
    }

}
