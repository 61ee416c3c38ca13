package com.melrinia.sinker.services.impl.export.model;

import java.util.Date;

/**
 * Параметры экспорта выписок с электронной подписью за период.
 */
public class MachineExportOpersWithEdsRequest {
    private Date beginDate;
    private Date endDate;
    private long accountId;
    private boolean external;

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public long getAccountId() {
        return accountId;
    }

    public boolean isExternal() {
        return external;
    }
}
