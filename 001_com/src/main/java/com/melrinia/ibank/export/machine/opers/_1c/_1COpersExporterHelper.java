package com.melrinia.ibank.export.machine.opers._1c;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

/**
 * Supplies the lookups the 1C exporter needs. They are called once per exportTopics call, except
 * getOperationDescription, which is called for every document.
 */
public interface _1COpersExporterHelper {

    /**
     * Get operation description by code and currency
     * @param trnType operation code
     * @param currency currency
     * @return operation description
     */
    String getOperationDescription(String trnType, String currency);
    
    /**
     * Get organization name
     * @param organizationId organization identifier
     * @return organization name
     */
    String getOrganizationName(long organizationId);

    /**
     * Get organization INN 
     * @param organizationId organization identifier
     * @return organization inn
     */
    String getOrganizationInn(long organizationId);
    
    /**
     * Get organization KPP
     * @param organizationId organization identifier
     * @return organization kpp
     */
    String getOrganizationKpp(long organizationId);
    
    /**
     * Get account information
     * @param info export information
     * @return account currency and bank details
     */
    AccountInfo getAccountInfo(OpersExportInfo info);
    
    /**
     * Immutable holder for the account currency and bank details. The exporter compares the
     * currency with "RUB" to decide whether tax fields are written, and uses the bank fields when
     * a row has no bank BIC.
     */
    class AccountInfo {
        
        private final String currency;
        private final String bankName;
        private final String bankBic;
        private final String bankCorrAcc;
        
        public AccountInfo(String currency, String bankName, String bankBic, String bankCorrAcc) {
            super();
            this.currency = currency;
            this.bankName = bankName;
            this.bankBic = bankBic;
            this.bankCorrAcc = bankCorrAcc;
        }
        
        public String getCurrency() {
            return currency;
        }
        
        public String getBankName() {
            return bankName;
        }
        
        public String getBankBic() {
            return bankBic;
        }
        
        public String getBankCorrAcc() {
            return bankCorrAcc;
        }
    }
    
}
