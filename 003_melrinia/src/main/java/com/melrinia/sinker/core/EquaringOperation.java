/*
 * Describes one card acquiring operation and flattens it into a DefaultContent with short keys.
 * Through getOperDate and getAmount it hands its date and amount to the inherited
 * AbstractOperation logic. The formatters SDFH and SDF and the helper addFieldValue come from that
 * base class.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

public class EquaringOperation extends AbstractOperation {
    public BigDecimal operId;
    public String shopId;
    public String terminalId;
    public Date operDate;
    public Date cycleDate;
    public String slipNumber;
    public String binCode;
    public String cardNumber;
    public String operCode;
    public BigDecimal amount;
    public BigDecimal feeAmount;
    public BigDecimal compensAmount;
    public String operationId;
    public String cycleCode;
    public Date compensDate;
    public BigDecimal feePercent;
    public int compensNum;

    /**
     * Exposes this subclass's own operDate field to the base class.
     */
    protected Date getOperDate() {
        return operDate;
    }

    /**
     * Exposes the amount field to the base class.
     */
    protected BigDecimal getAmount() {
        return amount;
    }

    /**
     * Every field is written on every call, optional or not. The values passed to smf.format
     * (operId, amount, feeAmount, compensAmount, feePercent) must be non-null, since DecimalFormat
     * rejects null. The operation date uses SDFH, while the cycle and compensation dates use SDF.
     */
    public DefaultContent toDefaultContent(DecimalFormat smf) {
        DefaultContent content = new DefaultContent("");
        content.add("ID", addFieldValue(smf.format(operId)));
        content.add("S_ID", addFieldValue(shopId));
        content.add("T_ID", addFieldValue(terminalId));
        content.add("OD", addFieldValue(SDFH.format(operDate)));
        content.add("CD", addFieldValue(SDF.format(cycleDate)));
        content.add("SN", addFieldValue(slipNumber));
        content.add("BC", addFieldValue(binCode));
        content.add("CN", addFieldValue(cardNumber));
        content.add("OC", addFieldValue(operCode));
        content.add("A", addFieldValue(smf.format(amount)));
        content.add("FA", addFieldValue(smf.format(feeAmount)));
        content.add("CA", addFieldValue(smf.format(compensAmount)));
        // operationId is passed as is, like the other optional string fields.
        content.add("O_ID", addFieldValue(operationId));
        content.add("CC", addFieldValue(cycleCode));
        content.add("COMP_D", addFieldValue(SDF.format(compensDate)));
        content.add("FP", addFieldValue(smf.format(feePercent)));
        // The int is written as plain digits, so 3 becomes "3" with no grouping.
        content.add("COMP_N", addFieldValue(String.valueOf(compensNum)));

        return content;
    }

}
