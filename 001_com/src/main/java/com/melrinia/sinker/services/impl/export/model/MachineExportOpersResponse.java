package com.melrinia.sinker.services.impl.export.model;

import java.util.Map;

/**
 * Ответ машинного экспорта выписок: файл экспорта и итог по каждому счету.
 */
public class MachineExportOpersResponse {
    private String fileId;
    private Map<Long, String> accountResults;

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public Map<Long, String> getAccountResults() {
        return accountResults;
    }

    public void setAccountResults(Map<Long, String> accountResults) {
        this.accountResults = accountResults;
    }
}
