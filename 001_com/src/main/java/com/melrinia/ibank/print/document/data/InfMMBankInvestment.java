/*
 * Exposes a money-market bank investment's contract number and contract start date.
 */
package com.melrinia.ibank.print.document.data;

import java.util.Date;

public interface InfMMBankInvestment {
    String getContractNumber();
    Date getContractBeginDate();
}
