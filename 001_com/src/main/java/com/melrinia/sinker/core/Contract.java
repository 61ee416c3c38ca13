/*
 * Contract record with dates, counterparty details, sums and a status taken from constants 0 to 5;
 * getRemainderSum derives the amount still available.
 */
package com.melrinia.sinker.core;

import java.math.BigDecimal;
import java.util.Date;

public class Contract extends JeevesOrm {

    public static final int RATIFIED = 0;    // черновик
    public static final int ACTIVE = 1;      // активный
    public static final int BLOCKED = 2;     // приостановлен
    public static final int CLOSED = 3;      // закрыт
    public static final int ARCHIVAL = 4;    // архивный
    public static final int DELETED = 5;     // удален

    public long id;
    public long mclientId;
    public Date contractConcludeDate;
    public String contractNum;
    public Date contractBeginDate;
    public Date contractEndDate;
    public BigDecimal contractSum;
    public String isSumControl;
    public String counteragent;
    public String counteragentInn;
    public String counteragentKpp;
    public String details;
    public BigDecimal startingExecutedSum;
    public BigDecimal executed;
    public BigDecimal onProcessing;
    public int status;
    public Date statusDate;
    public long version;

    /**
     * Subtracts executed and in-processing amounts from contractSum, for example 1000 - 300 - 200
     * = 500. It returns null when contractSum is unset; executed and onProcessing must then be
     * non-null.
     */
    public BigDecimal getRemainderSum() {
        if(contractSum == null) return null;
        return contractSum.subtract(executed).subtract(onProcessing);
    }
}
