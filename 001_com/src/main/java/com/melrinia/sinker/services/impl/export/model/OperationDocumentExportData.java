package com.melrinia.sinker.services.impl.export.model;

import java.util.List;

/**
 * Параметры экспорта документов из выписки: счет и операции (по их хешам).
 */
public class OperationDocumentExportData {
    private long accountId;
    private boolean external;
    private List<OperationInfo> operations;

    public long getAccountId() {
        return accountId;
    }

    public boolean isExternal() {
        return external;
    }

    public List<OperationInfo> getOperations() {
        return operations;
    }

    /**
     * Операция выписки, выбранная для экспорта.
     */
    public static class OperationInfo {
        private String hash;

        public String getHash() {
            return hash;
        }
    }
}
