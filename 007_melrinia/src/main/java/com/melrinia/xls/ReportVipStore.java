/*
 * Wraps one ObservableItem from VIP_DATA so templates can read it with the same typed getters as
 * Store. Each getter upper-cases the key, reads the field through getField and converts it with
 * Convertor.
 */
package com.melrinia.xls;

import com.melrinia.ui.ObservableItem;

import java.math.BigDecimal;
import java.util.Date;

public class ReportVipStore {

    private ObservableItem vipData;

    public ReportVipStore(ObservableItem vipData) {
        this.vipData = vipData;
    }

    public Object get(String key) {
        return vipData.getField(Convertor.correctKey(key));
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

    /**
     * Works on the string form, so a BigDecimal amount is first formatted with two decimals, e.g.
     * 100 becomes "100.00" before any further conversion.
     */
    public String getRCPTCode(String key) {
        return Convertor.toRCPTCode(getString(key));
    }

    public String toVerbalNumber(String key) {
        return Convertor.toVerbalNumber(getString(key));
    }
}
