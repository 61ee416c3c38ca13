package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Внутренний класс хранения операций по счёту
 */
public class AquiringOperation extends AbstractOperation {
    // для AquiringOperation
    // ID терминала
    public String terminalId;
    // Дата и время транзакции
    public Date transDate;
    // Номер карты
    public String cardNumber;
    // Код транзакции
    public String transCode;
    // Сумма транзакции в валюте транзакции
    public BigDecimal amount;
    // Процент взимаемый с клиента
    public BigDecimal feePercent;
    // Сумма взимаемая с клиента
    public BigDecimal feeAmount;
    // Дата совершения транзакции
    public Date xprocDate;
    // Признак банка-эмитента карточки
    public int xcardBnk;

    /**
     * Orders by transaction time, then by amount, through AbstractOperation.compareTo.
     */
    @Override
    protected Date getOperDate() {
        return transDate;
    }
    @Override
    protected BigDecimal getAmount() {
        return amount;
    }

    @Override
    public DefaultContent toDefaultContent(DecimalFormat df) {
        DefaultContent dc = new DefaultContent("");

        dc.add("TERMINAL_ID", addFieldValue(terminalId)); // ID терминала
        // transDate must be non-null; only xprocDate is null-guarded.
        dc.add("TRANS_DATE", addFieldValue(SDFH.format(transDate))); // Дата и время транзакции
        dc.add("PROC_DATE", addFieldValue(xprocDate==null?"":SDF.format(xprocDate))); // Дата совершения транзакции
        dc.add("CARD_NUMBER", addFieldValue(cardNumber)); // Номер карты
        dc.add("TRANS_CODE", addFieldValue(transCode)); // Код транзакции
        // amount, feePercent and feeAmount must be non-null, since df.format rejects null.
        dc.add("AMOUNT", addFieldValue(df.format(amount))); // Сумма транзакции в валюте транзакции
        dc.add("FEE_PERCENT", addFieldValue(df.format(feePercent))); // Процент взимаемый с клиента
        dc.add("FEE_AMOUNT", addFieldValue(df.format(feeAmount))); // Сумма взимаемая с клиента
        dc.add("CARD_BNK", addFieldValue(String.valueOf(xcardBnk))); // Признак банка-эмитента карточки

        return dc;

    }
}
