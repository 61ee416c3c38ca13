/*
 * Holds the filter for an operations export: a date period, organization and account ids, an
 * external-operations flag, an operation hash, a sort state and an extended filter keyed by the
 * nested enum. newInstance builds a copy with its own Date and map objects, while the setters and
 * getters hand over the very objects the caller passed. equals and hashCode compare the same
 * fields and both leave out columnSortState, so filters that differ only in sort state are equal
 * and hash alike.
 */
package com.melrinia.ibank.export.machine.opers;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Класс, задающий параметры фильтра
 */
public class OpersExportInfo implements Serializable {

    private Date startDate;
    private Date endDate;
    /**
     * Ids are primitive longs, so an unset id reads as 0 rather than null.
     */
    private long organizationId;
    private long accountId;
    private boolean isExternal; // Внешние операции
    private String operationHash; // хеш операции для поиска операции по значению поля "hash"

    private String columnSortState;
    /**
     * Значения фильтра
     */
    private Map<ExtendedFilterField, String> extendedFilter;

    /**
     * "Пустой" конструктор
     */
    public OpersExportInfo() {
    }

    /**
     * Создает новый экземпляр с такими же свойствами, что и указанный
     */
    public static OpersExportInfo newInstance(OpersExportInfo newData) {
        // A null newData throws NullPointerException on the first field read below.
        OpersExportInfo info = new OpersExportInfo();

        // A null date stays null in the copy; a non-null one gets a new Date with the same
        // millisecond value, so a later setTime on either side does not affect the other.
        if (newData.startDate != null)
            info.startDate = new Date(newData.startDate.getTime());

        if (newData.endDate != null)
            info.endDate = new Date(newData.endDate.getTime());

        info.organizationId = newData.organizationId;
        info.accountId = newData.accountId;
        info.isExternal = newData.isExternal;
        info.operationHash = newData.operationHash;
        info.columnSortState = newData.columnSortState;

        // The map is copied into a new HashMap, so adding or removing entries in the copy leaves
        // the source unchanged; its enum keys and String values are shared.
        if (newData.extendedFilter != null)
            info.extendedFilter = new HashMap<ExtendedFilterField, String>(newData.extendedFilter);

        return info;
    }

    /*=============================================================================
                                Аксессоры
     =============================================================================*/

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(long organizationId) {
        this.organizationId = organizationId;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public boolean isExternal() {
        return isExternal;
    }

    public void setExternal(boolean isExternal) {
        this.isExternal = isExternal;
    }

    public String getOperationHash() {
        return operationHash;
    }

    public void setOperationHash(String operationHash) {
        this.operationHash = operationHash;
    }

    public String getColumnSortState() {
        return columnSortState;
    }

    public void setColumnSortState(String columnSortState) {
        this.columnSortState = columnSortState;
    }

    public Map<ExtendedFilterField, String> getExtendedFilter() {
        return extendedFilter;
    }

    public void setExtendedFilter(Map<ExtendedFilterField, String> extendedFilter) {
        this.extendedFilter = extendedFilter;
    }

    /*=============================================================================
                                Переопределенные методы Object
     =============================================================================*/

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass is never
        // equal to a plain OpersExportInfo.
        if (o == null || getClass() != o.getClass()) return false;

        OpersExportInfo info = (OpersExportInfo) o;

        if (accountId != info.accountId) return false;
        if (isExternal != info.isExternal) return false;
        if (organizationId != info.organizationId) return false;
        // Each nullable field counts as equal when both sides are null or equals returns true;
        // columnSortState is not compared.
        if (endDate != null ? !endDate.equals(info.endDate) : info.endDate != null) return false;
        if (startDate != null ? !startDate.equals(info.startDate) : info.startDate != null) return false;
        if (operationHash != null ? !operationHash.equals(info.operationHash) : info.operationHash != null)
            return false;
        if (extendedFilter != null ? !extendedFilter.equals(info.extendedFilter) : info.extendedFilter != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = startDate != null ? startDate.hashCode() : 0;
        result = 31 * result + (endDate != null ? endDate.hashCode() : 0);
        // A long is folded to int by XORing its high and low 32 bits: organizationId 5 gives 5,
        // while 0x100000001 gives 1 ^ 1 = 0.
        result = 31 * result + (int) (organizationId ^ (organizationId >>> 32));
        result = 31 * result + (int) (accountId ^ (accountId >>> 32));
        result = 31 * result + (isExternal ? 1 : 0);
        result = 31 * result + (operationHash != null ? operationHash.hashCode() : 0);
        result = 31 * result + (extendedFilter != null ? extendedFilter.hashCode() : 0);
        return result;
    }

    /**
     * ID значения фильтра
     */
    public static enum ExtendedFilterField {
        /**
         * These constants are the keys of extendedFilter; each maps to its String filter value.
         */
        CORR_NAME,
        CORR_BANK_BIC,
        CORR_ACC,
        CORR_INN,
        AMOUNT_FROM,
        AMOUNT_TO,
        DOC_NUM,
        CHARGE_KBK,
        OPER_DETAILS,
        OPER_TYPE,
        EF_NAME,
        EF_VALUE,
        EF_OPERAND,
    }
}
