/*
 * Runs three storage queries for the account, period and budget code given to the constructor:
 * payment documents, debit account operations and a budget limit. The first two build a query
 * string, bind parameters, run it through the shared DatabaseConnection and map each hit with a
 * fresh DocumentMapper into a Vector, keeping result order. getBudgetLimit parses the period
 * strings and takes the first matching reference record. The methods do not depend on each other,
 * and no field changes after construction.
 */
package com.melrinia.util;

import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Reference;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Provides budget data retrieved from the storage: payment documents,
 * account operations and budget limits.
 */
public class BudgetDataSource {

	private DatabaseConnection service;
	private AccountInfo accountInfo;
	private String dateFrom;
	private String dateTo;
	private String budgetCode;
	private Integer contractId;
	private String docPath;
	/**
	 * getBudgetLimit parses dateFrom and dateTo with this day.month.year pattern, so those strings
	 * must follow it; getPaymentDocuments pastes the same strings into its query unparsed.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	public BudgetDataSource(DatabaseConnection service, Integer contractId,
			AccountInfo accountInfo, String dateFrom, String dateTo,
			String budgetCode) {
		this.service = service;
		this.accountInfo = accountInfo;
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		this.budgetCode = budgetCode;
		this.contractId = contractId;
		// Document type path, used both inside the nested criteria expression and as query
		// parameter 0 for the type comparison.
		docPath = "doc/ua_payment";
	}

	/**
	 * Retrieves payment documents having the budget code specified from
	 * database.
	 *
	 * @return Vector of mapped documents or empty Vector if no matching
	 *         documents are found.
	 */
	public Vector getPaymentDocuments() throws FormattedSinkerException,
			DocSyncException {
		String template = "type=={0} && status IN{1}";
		// Positional document fields are compared as quoted literals: the period bounds on [0],
		// the account on [5], the bic on [7] and the budget code on [17]. Values are concatenated
		// as they are.
		String docCriteria = "([0]>='" + dateFrom + "')" + " && ([0]<='"
				+ dateTo + "') " + "&& ([5]=='" + accountInfo.account + "')"
				+ " && ([7]=='" + accountInfo.bic + "')"
				+ " && ([17] =='" + budgetCode + "')";
		String contractQuery = new ExpressionBuilder(docPath, docCriteria,
				"xcont").build();
		String fullQuery = template + " && " + contractQuery;
		ObjectQuery query = new ObjectQuery(PersistentDocument.class, fullQuery)
				.setParameter(0, docPath);
		// Bound as parameter 1 for the IN clause, so the query returns only documents with one of
		// these four status values.
		Integer[] statuses = new Integer[4];
		statuses[0] = new Integer(2);
		statuses[1] = new Integer(3);
		statuses[2] = new Integer(4);
		statuses[3] = new Integer(12);

		query.bindParameter(1, statuses);
		Vector result = new Vector();
		SortableObjectSet results = service.query(query);
		int count = results.size();
		DocumentMapper mapper = new DocumentMapper();
		for (int i = 0; i < count; i++) {
			result.addElement(mapper
					.fromDocument((PersistentDocument) results.getObject(i)));
		}
		return result;
	}

	/**
	 * Retrieves account operations from database. Queries AccountOperations
	 * using selected budget code and period.
	 *
	 * @return Vector of mapped operations or empty Vector if no matching
	 *         operations are found.
	 */
	public Vector getOperations() throws DocSyncException {
		String template = "accountId=={0} && date>={2} && date<={3} && debit!=null";
		String fullQuery = template + " && zzBudgetCode=={1}";
		// The constructor arguments fill parameters 0 and 1, and the period strings are set
		// separately as parameters 2 and 3.
		Integer accountId = new Integer(accountInfo.id);
		ObjectQuery query = new ObjectQuery(AccountOperation.class, fullQuery,
				accountId, budgetCode).setParameter(2, dateFrom)
				.setParameter(3, dateTo);
		DecimalFormat format = new DecimalFormat();
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
		format.setGroupingUsed(false);
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		format.setDecimalFormatSymbols(symbols);
		String account = accountInfo.account;
		SortableObjectSet results = service.query(query);
		Vector result = new Vector();
		int count = results.size();
		DocumentMapper mapper = new DocumentMapper();
		for (int i = 0; i < count; i++) {
			result.addElement(mapper.fromOperation(
					(AccountOperation) results.getObject(i), account));
		}
		return result;
	}

	/**
	 * Retrieves budget limit from budget item reference.
	 *
	 * @return budget limit or null if reference was not found.
	 */
	public BigDecimal getBudgetLimit() throws DocSyncException {
		// Without a budget code no reference can match, so the query is skipped.
		if (budgetCode == null)
			return null;
		String query = "name==\"budget_item\" && content.0=={0} && content.1=={1}";
		ObjectQuery recordQuery = new ObjectQuery(Reference.class, query,
				contractId, budgetCode);
		SortableObjectSet results = service.query(recordQuery);
		int count = results.size();
		Reference reference = null;
		try {
			Date from = dateFormat.parse(dateFrom);
			Date to = dateFormat.parse(dateTo);
			for (int i = 0; i < count; i++) {
				Reference ref = (Reference) results.getObject(i);
				// having no interval set implies default limit.
				Date fromLim = (Date) ref.content[14];
				Date toLim = (Date) ref.content[15];
				// A record is accepted only if its interval lies inside the requested period, and
				// a record that lacks either bound is accepted at once. For a quarter, a limit for
				// its middle month passes, but one that starts a day before the quarter is
				// skipped.
				if (fromLim != null && toLim != null) {
					if (fromLim.before(from))
						continue;
					if (toLim.after(to))
						continue;
				}
				reference = ref;
				// The first accepted record wins, in query result order.
				break;
			}
		} catch (ParseException pe) {
			// A period string that cannot be parsed yields null, the same as finding no matching
			// record.
			return null;
		}
		if (reference == null)
			return null;
		return (BigDecimal) reference.getFieldByName("sum_limit");
	}

}
