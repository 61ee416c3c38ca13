/*
 * Payment limit for one budget item on one payment date, with a version number.
 */
package com.melrinia.sinker.core;

import java.math.BigDecimal;
import java.util.Date;

public class BudgetCalendar extends JeevesOrm {
    
    public long budget_item_id;
    public BigDecimal sum_limit;
    public Date payment_date;
    public int version; 
    
    
    @Override
    public String toString() {
        // version is not printed.
        StringBuilder b = new StringBuilder()
        .append("budget_item_id=").append(budget_item_id)
        .append(", sum_limit=").append(sum_limit)
        .append(", payment_date=").append(payment_date);
        return b.toString();
    }
}
