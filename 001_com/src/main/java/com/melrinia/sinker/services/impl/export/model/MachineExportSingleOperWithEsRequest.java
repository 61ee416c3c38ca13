package com.melrinia.sinker.services.impl.export.model;

/**
 * Параметры экспорта одной операции выписки с электронной подписью.
 */
public class MachineExportSingleOperWithEsRequest {
    private String operHash;
    private String fileName;
    private long organizationId;
    private long accountId;
    private boolean external;

    public String getOperHash() {
        return operHash;
    }

    public String getFileName() {
        return fileName;
    }

    public long getOrganizationId() {
        return organizationId;
    }

    public long getAccountId() {
        return accountId;
    }

    public boolean isExternal() {
        return external;
    }
}
