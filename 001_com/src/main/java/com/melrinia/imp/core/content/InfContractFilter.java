/*
 * Contract search criteria: the number and conclusion date are fixed at construction, while the
 * recipient INN and KPP are optional and set afterwards. hasInn and hasKpp report, via
 * ImportUtils.isEmpty, whether those optional criteria are present.
 */
package com.melrinia.imp.core.content;

import java.util.Date;

import static com.melrinia.imp.core.utils.ImportUtils.isEmpty;

public class InfContractFilter {

    private String contractNumber;
    private Date concludeDate;
    private String rcptInn;
    private String rcptKpp;

    public InfContractFilter(String number, Date date) {
        this.contractNumber = number;
        this.concludeDate = date;
    }

    public String getContractNumber() {
        return contractNumber;
    }

    public Date getConcludeDate() {
        return concludeDate;
    }

    public void setRcptKpp(String rcptKpp) {
        this.rcptKpp = rcptKpp;
    }

    public String getRcptKpp() {
        return rcptKpp;
    }

    public void setRcptInn(String rcptInn) {
        this.rcptInn = rcptInn;
    }

    public String getRcptInn() {
        return rcptInn;
    }

    public boolean hasInn() {
        return !isEmpty(rcptInn);
    }

    public boolean hasKpp() {
        return !isEmpty(rcptKpp);
    }
}
