package com.melrinia.sinker.services.impl.export.model;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.export.json.OperationsRequest;
import java.util.Date;
import java.util.List;

/**
 * Параметры машинного экспорта выписок: период, счета, формат и настройки файла.
 */
public class MachineExportOpersRequest {
    private Date beginDate;
    private Date endDate;
    private List<OpersAccountData> accountsList;
    private ExporterType exportFormat;
    private String[] hideFieldNames;
    private boolean notEmptyOverturns;
    private boolean oneFile;
    private String columnSortState;
    private String clientFileName;
    private OperationsRequest.ExtendedFilterRequestData extendedFilter;

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public List<OpersAccountData> getAccountsList() {
        return accountsList;
    }

    public ExporterType getExportFormat() {
        return exportFormat;
    }

    public String[] getHideFieldNames() {
        return hideFieldNames;
    }

    public boolean isNotEmptyOverturns() {
        return notEmptyOverturns;
    }

    public boolean isOneFile() {
        return oneFile;
    }

    public String getColumnSortState() {
        return columnSortState;
    }

    public String getClientFileName() {
        return clientFileName;
    }

    public OperationsRequest.ExtendedFilterRequestData getExtendedFilter() {
        return extendedFilter;
    }
}
