/*
 * Captures the eight charge-related values of one statement operation. Each value is read from a
 * Content object under its FN_CHARGE_ key when the object is constructed and is exposed through
 * package-private getters. All fields are final, so an instance does not change after it is built.
 */
package com.melrinia.sinker.services.impl.statement.model;

import com.melrinia.sinker.web.protocol.Content;

class StatementOperationChargeFields {
    private final String chargeCreator;
    private final String chargeKbk;
    private final String chargeOkato;
    private final String chargeBasis;
    private final String chargePeriod;
    private final String chargeNumDoc;
    private final String chargeDateDoc;
    private final String chargeType;

    /**
     * Makes no checks: whatever content.get returns for each key is stored as is, null included,
     * and a null content throws NullPointerException at the first get.
     */
    StatementOperationChargeFields(Content content) {
        this.chargeCreator = content.get(OperationsReportFields.FN_CHARGE_CREATOR);
        this.chargeKbk = content.get(OperationsReportFields.FN_CHARGE_KBK);
        this.chargeOkato = content.get(OperationsReportFields.FN_CHARGE_OKATO);
        this.chargeBasis = content.get(OperationsReportFields.FN_CHARGE_BASIS);
        this.chargePeriod = content.get(OperationsReportFields.FN_CHARGE_PERIOD);
        this.chargeNumDoc = content.get(OperationsReportFields.FN_CHARGE_NUM_DOC);
        this.chargeDateDoc = content.get(OperationsReportFields.FN_CHARGE_DATE_DOC);
        this.chargeType = content.get(OperationsReportFields.FN_CHARGE_TYPE);
    }

    String getChargeCreator() {
        return chargeCreator;
    }

    String getChargeKbk() {
        return chargeKbk;
    }

    String getChargeOkato() {
        return chargeOkato;
    }

    String getChargeBasis() {
        return chargeBasis;
    }

    String getChargePeriod() {
        return chargePeriod;
    }

    String getChargeNumDoc() {
        return chargeNumDoc;
    }

    String getChargeDateDoc() {
        return chargeDateDoc;
    }

    String getChargeType() {
        return chargeType;
    }
}
