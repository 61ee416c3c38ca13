/*
 * Declares what StfOpersExporter needs from its caller: organization name, INN and KPP looked up
 * by organization id, plus an AccountInfo for the export parameters. AccountInfo holds final
 * values fixed at construction.
 */
package com.melrinia.ibank.export.machine.opers.stf;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

/**
 * Поставщик информации о сущностях для экспорта операций.
 */
public interface StfOpersExporterHelper {
    String getOrganizationName(long organizationId);
    String getOrganizationInn(long organizationId);
    String getOrganizationKpp(long organizationId);
    AccountInfo getAccountInfo(OpersExportInfo exportInfo);

    /**
     * currency fills ACC_CCY and comments fills ACC_NAME, while bankBillCorr fills BAT_CORR_ACC
     * when UBB is blank. If either active or loan is true, debits and credits move the running
     * balances in reverse.
     */
    public class AccountInfo {
        final private String currency;
        final private String comments;
        final private boolean active;
        final private boolean loan;
        final private String bankBillCorr;

        public AccountInfo(String currency, String comments, boolean active, boolean loan, String bankBillCorr) {
            this.currency = currency;
            this.comments = comments;
            this.active = active;
            this.loan = loan;
            this.bankBillCorr = bankBillCorr;
        }

        public String getCurrency() {
            return currency;
        }

        public String getComments() {
            return comments;
        }

        public boolean isActive() {
            return active;
        }

        public boolean isLoan() {
            return loan;
        }

        public String getBankBillCorr() {
            return bankBillCorr;
        }
    }
}
