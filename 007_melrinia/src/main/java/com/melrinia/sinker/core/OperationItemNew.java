/*
 * Extends a statement line with nine more text fields. Each conversion first lets the base class
 * handle its own keys, then writes or reads these fields under extra short keys.
 */
package com.melrinia.sinker.core;

import com.melrinia.ui.KeyValueContent;

import java.text.DecimalFormat;
import java.util.Date;

public class OperationItemNew extends OperationItem {

    public String rcptKpp;
    public String chargeCreator;
    public String chargeKbk;
    public String chargeOkato;
    public String chargeBasis;
    public String chargePeriod;
    public String chargeNumDoc;
    public String chargeDateDoc;
    public String chargeType;

    public OperationItemNew(){}

    public OperationItemNew(KeyValueContent dc){
        // The implicit no-arg super constructor runs first, so this override runs once and fills
        // both the base fields and the extra fields.
        fromDefaultContent(dc);
    }

    public KeyValueContent toDefaultContent(String account, Date operationDate, DecimalFormat df){
        KeyValueContent dc = super.toDefaultContent(account, operationDate, df);
        // None of these keys is among those the base method writes, so the base fields stay as
        // they were.
        dc.putField("RC",   rcptKpp);
        dc.putField("CC",   chargeCreator);
        dc.putField("CK",   chargeKbk);
        dc.putField("CO",   chargeOkato);
        dc.putField("CB",   chargeBasis);
        dc.putField("CP",   chargePeriod);
        dc.putField("CND",  chargeNumDoc);
        dc.putField("CDD",  chargeDateDoc);
        dc.putField("CT",   chargeType);
        return dc;
    }
    public void fromDefaultContent(KeyValueContent dc){
        super.fromDefaultContent(dc);
        // The extra fields are copied as plain strings with no parsing, unlike the base amounts
        // and date.
        rcptKpp         = dc.getString("RC");
        chargeCreator   = dc.getString("CC");
        chargeKbk       = dc.getString("CK");
        chargeOkato     = dc.getString("CO");
        chargeBasis     = dc.getString("CB");
        chargePeriod    = dc.getString("CP");
        chargeNumDoc    = dc.getString("CND");
        chargeDateDoc   = dc.getString("CDD");
        chargeType      = dc.getString("CT");
    }
}
