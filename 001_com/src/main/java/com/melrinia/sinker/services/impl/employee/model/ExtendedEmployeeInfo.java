/*
 * Adds to the basic employee snapshot counts of active and blocked Es items and tokens, a mobile
 * bank account count and three flags, all passed in by the caller and fixed at construction. The
 * base constructor fills the shared fields from the same ClientEmployee.
 */
package com.melrinia.sinker.services.impl.employee.model;

import com.melrinia.sinker.core.ClientEmployee;

/**
 * Расширенная информация по сотруднику
 */
public class ExtendedEmployeeInfo extends EmployeeInfo {

    /**
     * Количество активных мобилк
     */
    private final int activeEsCount;

    /**
     * Количество заблокированных мобилк
     */
    private final int blockedEsCount;

    /**
     * Количество активных токенов
     */
    private final int activeTokensCount;

    /**
     * Количество заблокированных токенов
     */
    private final int blockedTokensCount;

    /**
     * Признак наличия уч.записи представителя
     */
    private final boolean hasLogin;

    /**
     * Количество счетов для мобильного банка
     */
    private final int mobileBankAccCount;

    /**
     * Признак наличия счета АС 1C
     */
    private final boolean has1CAcc;

    /**
     * Признак редактируемости сотрудника
     */
    private final boolean editable;

    /**
     * Parameter order differs from field order: hasLogin comes after has1CAcc, so swapping these
     * two booleans at a call site still compiles but sets the wrong flags. Counts are stored as
     * given, with no range check, so a negative value passes through.
     */
    public ExtendedEmployeeInfo(ClientEmployee employee,
                                int activeEsCount, int blockedEsCount,
                                int activeTokensCount, int blockedTokensCount,
                                int mobileBankAccCount, boolean has1CAcc,
                                boolean hasLogin, boolean editable) {
        // Must run first, as Java requires; it sets the base fields from employee before the extra
        // values are assigned.
        super(employee);
        this.activeEsCount = activeEsCount;
        this.blockedEsCount = blockedEsCount;
        this.activeTokensCount = activeTokensCount;
        this.blockedTokensCount = blockedTokensCount;
        this.mobileBankAccCount = mobileBankAccCount;
        this.has1CAcc = has1CAcc;
        this.hasLogin = hasLogin;
        this.editable = editable;
    }

    public int getActiveEsCount() {
        return activeEsCount;
    }

    public int getBlockedEsCount() {
        return blockedEsCount;
    }

    public int getActiveTokensCount() {
        return activeTokensCount;
    }

    public int getBlockedTokensCount() {
        return blockedTokensCount;
    }

    public int getMobileBankAccCount() {
        return mobileBankAccCount;
    }

    public boolean isHas1CAcc() {
        return has1CAcc;
    }

    public boolean isHasLogin() {
        return hasLogin;
    }

    public boolean isEditable() {
        return editable;
    }
}
