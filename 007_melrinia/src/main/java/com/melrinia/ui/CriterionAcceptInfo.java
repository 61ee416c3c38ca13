/*
 * Holds a criterion id, an MKEY_ID string and a timestamp, set in the constructor and read through
 * getters. fromParams builds one from named string parameters.
 */
package com.melrinia.ui;

import com.melrinia.document.DefaultContent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Сведения о принятии критерия: идентификатор критерия,
 * идентификатор ключа и время
 */
public class CriterionAcceptInfo {
    /**
     * One shared parser for TIMESTAMP values in dd.MM.yyyy HH:mm:ss form.
     */
    private static final SimpleDateFormat DATE_FORMAT;

    static {
        DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    }

    private long criterionId;
    private String mkeyId;
    private Date timestamp;

    public CriterionAcceptInfo(long criterionId,
                               String mkeyId, Date timestamp) {
        this.criterionId = criterionId;
        this.mkeyId = mkeyId;
        this.timestamp = timestamp;
    }

    public static CriterionAcceptInfo fromParams(DefaultContent params) {
        // CRITERION_ID must be a decimal long. Otherwise Long.parseLong throws
        // NumberFormatException, which is not caught here.
        long criterionId = Long.parseLong(params.getValue("CRITERION_ID"));
        String mkeyId = params.getValue("MKEY_ID");

        Date timestamp;
        try {
            timestamp = DATE_FORMAT.parse(params.getValue("TIMESTAMP"));
        } catch (ParseException e) {
            // A malformed TIMESTAMP surfaces as an unchecked exception with the ParseException as
            // its cause.
            throw new RuntimeException("Ошибка преобразования в CriterionAcceptInfo", e);
        }
        return new CriterionAcceptInfo(
                criterionId, mkeyId, timestamp);
    }

    public long getCriterionId() {
        return criterionId;
    }

    public String getMkeyId() {
        return mkeyId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

}
