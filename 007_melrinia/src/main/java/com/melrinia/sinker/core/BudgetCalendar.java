/*
 * Plain holder pairing a budget item id and version with a sum limit and a payment date.
 */
package com.melrinia.sinker.core;

import java.math.BigDecimal;
import java.util.Date;

public class BudgetCalendar {
    
    public long budget_item_id;
    public int version;
    public BigDecimal sum_limit;
    public Date payment_date;
    
    @Override
    public String toString() {
        // The version field is left out of this text.
        return "budget_item_id=" + budget_item_id
                + ", sum_limit=" + sum_limit
                + ", payment_date=" + payment_date;
    }
}
