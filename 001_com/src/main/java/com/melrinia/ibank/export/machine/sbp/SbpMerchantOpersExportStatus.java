/*
 * Serializable result of a merchant-operations export: an ExportResultStatus plus a message, set
 * once in the constructor and afterwards only read through the getters.
 */
package com.melrinia.ibank.export.machine.sbp;

import com.melrinia.ibank.export.machine.ExportResultStatus;

import java.io.Serializable;

public class SbpMerchantOpersExportStatus implements Serializable {
    private ExportResultStatus status;

    private String message;

    public SbpMerchantOpersExportStatus(ExportResultStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    public ExportResultStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
