/*
 * Carries an export's completion status and message, fixed in the constructor, plus the set of
 * key-pair ids used during the export.
 */
package com.melrinia.ibank.export.machine.opers;

import com.melrinia.ibank.export.machine.ExportResultStatus;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Set;

public class OpersExportResult implements Serializable {
    /**
     * Статус завершения
     */
    private ExportResultStatus status;

    /**
     * Сообщение
     */
    private String message;

    /**
     * набор идентификаторов пар ключей, которые были задействованы в экспорте операций
     */
    private Set<BigInteger> keyIds;

    /**
     * keyIds is not set here and stays null until setKeyIds is called, so readers must allow for a
     * null set.
     */
    public OpersExportResult(ExportResultStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    public ExportResultStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Set<BigInteger> getKeyIds() {
        return keyIds;
    }

    public void setKeyIds(Set<BigInteger> keyIds) {
        this.keyIds = keyIds;
    }
}
