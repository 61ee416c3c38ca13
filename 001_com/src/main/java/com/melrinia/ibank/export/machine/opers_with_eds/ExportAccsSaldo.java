/*
 * Holds statement-level values for the signed operations export. IBank2OpersWithEdsExporter reads
 * them: names, BIC and rate for the header, and key id, sign timestamp and sign for the closing
 * signature block.
 */
package com.melrinia.ibank.export.machine.opers_with_eds;

import java.math.BigDecimal;

public class ExportAccsSaldo {
    /**
     * The exporter collapses this and bankName to a single line before writing.
     */
    private String clientName;
    private String bankName;
    private String bic;
    private String currencyRate;
    private String signTs;
    private String sign;
    /**
     * The exporter calls toString on this value unconditionally, so it must be set before export.
     */
    private BigDecimal keyId;

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientName() {
        return clientName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBic(String bic) {
        this.bic = bic;
    }

    public String getBic() {
        return bic;
    }

    public void setCurrencyRate(String currencyRate) {
        this.currencyRate = currencyRate;
    }

    public String getCurrencyRate() {
        return currencyRate;
    }

    public void setSignTs(String signTs) {
        this.signTs = signTs;
    }

    public String getSignTs() {
        return signTs;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }

    public void setKeyId(BigDecimal keyId) {
        this.keyId = keyId;
    }

    public BigDecimal getKeyId() {
        return keyId;
    }

}
