/*
 * Supplies the limit amount used by CashFlowReportLoader. For a budget item over a period, it is
 * the sum of sum_limit across the item's BudgetCalendar entries dated within the period.
 */
package com.melrinia.pc_banking.engine;

import serial.CountersException;

import com.melrinia.sinker.core.BudgetCalendar;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.jeeves.IMatcher;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class BudgetCalendarReportLoader extends CashFlowReportLoader implements RequestHandler{
	
	public static final String BUDGET_CALENDAR = "budget_calendar";
	
	@Override
	protected BigDecimal getLimitAmount(IJeevesDao dao, BudgetItemInfo info, final Date beginDate, final Date endDate)
			throws CountersException {
		Long budgetItemId = (Long) info.getExternalId();
		
		List<BudgetCalendar> list = dao.listBudgetCalendar(new IMatcher() {
			@Override
			public boolean match(Object x) {
				Date date = (Date)x;
				// Both bounds are inclusive: a date equal to beginDate or endDate passes.
				if (date.before(beginDate) || date.after(endDate))
					return false;
				
				return true;
			} 
		}, 
				budgetItemId
			);
		
		// Starting from 0.00 means an item with no matching entries gets a zero limit.
		BigDecimal sum_limit = new BigDecimal("0.00");
		for (Object obj : list){
			BudgetCalendar bc = (BudgetCalendar)obj;
			sum_limit = sum_limit.add(bc.sum_limit);
		}
		
		return sum_limit;
	}
}
