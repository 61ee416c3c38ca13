/*
 * Plain ORM record, with a transient oid from JeevesOrm, for one declaration entry: external and
 * branch ids, codes, dates, an amount and not-released amount in a currency, and a status.
 */
package com.melrinia.sinker.core;

import java.math.BigDecimal;
import java.util.Date;

public class CurmGtd extends JeevesOrm {
    /**
     * Status strings defined beside zStatus; the class does not check what is assigned.
     */
    public static final String ACTIVE = "ACTIVE";
    public static final String DELETED = "DELETED";

    public long externalId;
    public long branchId;
    public String gtd;
    public Date gtdDate;
    public String unc;
    public String direction;
    public String customsProcedureCode;
    public String declarationSpecificCode;
    public BigDecimal amount;
    public String currency;
    public BigDecimal notReleasedAmount;
    public Date releaseDate;
    public String contractRequisites;
    public String zStatus;
}
