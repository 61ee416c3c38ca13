/*
 * Builds a budget-item extract for one UAH account. handleRequest checks the request properties
 * and passes them to buildBudgetOperations. That method finds the account through findAccount and
 * asks BudgetItemReport for the limit and the items. When a budget code is given, it keeps a
 * running expense total across all items via accumulateItem. The LoadResult it returns holds a
 * header with the content type and the optional limit, plus the item rows.
 */
package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.support.DocQuery;
import com.melrinia.support.DocStorage;
import com.melrinia.support.IconFactory;
import com.melrinia.support.ProcessingException;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.support.RequestContext;
import com.melrinia.support.Response;

import java.math.BigDecimal;
import java.util.Properties;
import java.util.Vector;

public class BudgetOperationLoader implements RequestHandler {
	
	@Override
	public boolean isAsync() {
		return true;
	}
	
	@Override
	public Response handleRequest(RequestContext context) 
	throws SinkerException {
		// All five required properties must be non-empty. The checks stop at the first gap and
		// raise SinkerException code 4 naming that property.
		Properties props = context.properties;
		DocStorage db = (DocStorage)props.get("$client_db");
		LoadResult result;

		String account_no = props.getProperty("ACCS");
		if(account_no == null || account_no.length() == 0) {
			throw new SinkerException(4, IconFactory.getMessage("ParamNotFound", "ACCS"));
		}
		String bic = props.getProperty("BIC");
		if(bic == null || bic.length() == 0) {
			throw new SinkerException(4, IconFactory.getMessage("ParamNotFound", "BIC"));
		}
		String beginDate = props.getProperty("BDATE");
		if(beginDate == null || beginDate.length() == 0) {
			throw new SinkerException(4, IconFactory.getMessage("ParamNotFound", "BDATE"));
		}
		String endDate = props.getProperty("EDATE");
		if(endDate == null || endDate.length() == 0) {
			throw new SinkerException(4, IconFactory.getMessage("ParamNotFound", "EDATE"));
		}		
		String budgetIdStr = props.getProperty("BUDGET_ID");
		if(budgetIdStr == null || budgetIdStr.length() == 0) {
			throw new SinkerException(4, IconFactory.getMessage("ParamNotFound", "BUDGET_ID"));
		}
		// A non-numeric BUDGET_ID throws NumberFormatException here, before the try below, so it
		// is neither logged nor wrapped as CanNotGetBudgetOperation.
		Integer budgetId = new Integer(budgetIdStr);
		String budgetCode = props.getProperty("BUDGET_CODE");
		// An empty BUDGET_CODE counts as absent, which turns off the running totals and the extra
		// items in buildBudgetOperations.
		if(budgetCode != null && budgetCode.length() == 0) {
			budgetCode = null;
		}
		try {
			result = buildBudgetOperations(db, budgetId, account_no, bic, beginDate, endDate, budgetCode);
			return new Response(context.requestId, result, "list");
		} catch(Exception exc) {
			Handler.writeLog("BudgetOperationLoader: "+IconFactory.getMessage("CanNotGetBudgetOperation"), exc);
			throw new SinkerException(4, IconFactory.getMessage("CanNotGetBudgetOperation"), exc);
		}		
	}
	
	public LoadResult buildBudgetOperations(DocStorage db, Integer budgetId, String account, String bic, String begin, String end, String budgetCode)
	throws BudgetException, ProcessingException {
		LoadResult result = new LoadResult();
 		result.header = new DefaultContent("doc/budget_item_extract");
 		result.header.add("CT", "doc/budget_item_extract");
 		
		AccountInfo accountInfo = findAccount(db, bic, account);
		BudgetItemReport budgetItemReport = new BudgetItemReport(db, budgetId, accountInfo, begin, end, budgetCode);	
		BigDecimal budgetLimit = budgetItemReport.getLimit();
		if(budgetLimit != null) {
			result.header.add("L", budgetLimit.toString());
		}
		Vector budgetItems = budgetItemReport.getItems();
		// The total starts at zero and carries on from the last regular item into the extra items,
		// so "IE" on the final row is the sum of "D" over all rows. Without a budget code the
		// items come back untouched and no extra items are added.
		BigDecimal expenseSum = new BigDecimal("0.00");
		for(int i=0; i < budgetItems.size(); i++) {
			DefaultContent budgetItem = (DefaultContent)budgetItems.elementAt(i);
			if(budgetCode != null) {
				expenseSum = accumulateItem(budgetItem, expenseSum, budgetLimit);		
			}
		}
		if(budgetCode != null) {
			Vector budgetItemExtra = budgetItemReport.getExtraItems();
			for(int i=0; i < budgetItemExtra.size(); i++) {
				DefaultContent budgetItem = (DefaultContent)budgetItemExtra.elementAt(i);
				if(budgetCode != null) {
					expenseSum = accumulateItem(budgetItem, expenseSum, budgetLimit);
					budgetItems.addElement(budgetItem);
				}
			}
		}
		result.rows = budgetItems;
		return result;
	}
	
	/**
	 * Adds the item's "D" amount to the running total and stores the new total as "IE". With a
	 * non-zero limit, "IEP" is the total as a percent of the limit, divided with rounding mode 5
	 * (half-down) at the scale of the product. For example, total 150.00 and limit 600.00 give
	 * 15000.0000 / 600.00 = 25.0000. A zero or missing limit leaves "IEP" unset and avoids
	 * division by zero.
	 */
	private BigDecimal accumulateItem(DefaultContent budgetItem, BigDecimal expenseSum, BigDecimal budgetLimit) {
		BigDecimal expenseItemSum = new BigDecimal(budgetItem.getValue("D"));
		BigDecimal endExpenseSum = expenseSum.add(expenseItemSum);
		budgetItem.set("IE", endExpenseSum.toString());
		if(budgetLimit != null && budgetLimit.signum() != 0) {
			BigDecimal itemPercent = endExpenseSum.multiply(new BigDecimal("100.00")).divide(budgetLimit, 5);
			budgetItem.set("IEP", itemPercent.toString());
		}
		return endExpenseSum;
	}
	
	public AccountInfo findAccount(DocStorage db, String bic, String account)
	throws ProcessingException {
		// The account must match number, BIC and currency "UAH" exactly once. Zero or several
		// matches both end in a RuntimeException.
		SortableObjectSet qr = db.query(new DocQuery(AccountInfo.class, 
			"account=={0} && bic=={1} && currency=={2}", account, bic, "UAH"));
		if(qr.size() != 1) {
			throw new RuntimeException("Account not found");
		}
		AccountInfo account_info =  (AccountInfo)qr.get(0); 
		return account_info;
	}
}
