package com.melrinia.sinker;

import com.melrinia.sinker.core.BudgetCalendar;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.util.ChainedException;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.Predicate;
import com.melrinia.util.SortableObjectSet;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Budget calendar report (GET_BUDGET_CALENDAR_REPORT): the cash flow report whose planned sum for
 * an item is the sum of its budget calendar limits paid within the period, both bounds inclusive.
 */
public class BudgetCalendarCalculator extends CashFlowReportLoader {

  protected BigDecimal getItemLimit(BudgetItemInfo item, final Date beginDate, final Date endDate)
    throws ChainedException
  {
    ObjectQuery query = new ObjectQuery(BudgetCalendar.class, "budget_item_id=={0} && payment_date match {1}");
    query.setParameter(0, Long.valueOf(item.getExternalId()));
    query.setParameter(1, new Predicate() {
      public boolean matches(Object x) {
        Date date = (Date) x;
        return !(date.before(beginDate) || date.after(endDate));
      }
    });
    SortableObjectSet list = SinkerServer.getIbankDb().query(query);
    BigDecimal sumLimit = new BigDecimal("0.00");
    for (int i = 0; i < list.size(); i++) {
      sumLimit = sumLimit.add(((BudgetCalendar) list.getObject(i)).sum_limit);
    }
    return sumLimit;
  }
}
