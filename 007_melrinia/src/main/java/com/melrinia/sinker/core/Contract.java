/*
 * Describes a contract with a counteragent: its status, validity and conclusion dates, total sum,
 * executed and in-process amounts, and a version. getRemainderSum derives the amount still left.
 */
package com.melrinia.sinker.core;

import java.math.BigDecimal;
import java.util.Date;

public class Contract {
    
    /**
     * Status codes stored in the status field, numbered 0 to 5.
     */
    public static final int RATIFIED = 0;
    public static final int ACTIVE = 1;
    public static final int BLOCKED = 2;
    public static final int CLOSED = 3;
    public static final int ARCHIVAL = 4;
    public static final int DELETED = 5;
    
    public long id;
    // контрагент 
    public String counteragent;
    public String counteragentInn;
    public String counteragentKpp;
    
    public long mclientId;
    
    // состояние контракта
    public int status;

    // дата начала действия контракта
    public Date contractBeginDate;
    // дата окончания действия контракта
    public Date contractEndDate;
    // сумма контракта
    public BigDecimal contractSum;
    
    public Date contractConcludeDate;
  
    // начальная сумма, исполнено по контракту
    public BigDecimal startingExecutedSum;
    
    // примечание
    public String details;
    // признак контроля суммы
    public String isSumControl;
    
    public String contractNum;
    
    // номер версии контракта
    public long version;
    
    /**
     * Returns null when no contract sum is set. Otherwise executed and onProcessing must both be
     * non-null, since BigDecimal.subtract throws on null. For example, 1000 minus 300 executed
     * minus 200 in process leaves 500.
     */
    public BigDecimal getRemainderSum(){
        if (contractSum == null) return null;
        return contractSum.subtract(executed).subtract(onProcessing);
    }

    public Date statusDate;
    public BigDecimal executed;
    public BigDecimal onProcessing;
    
}
