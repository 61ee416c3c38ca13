/*
 * Serves a request for a list of budget operations. It first turns the BIC and ACCOUNT parameters
 * into a set of account ids by querying BudgetAccountsInfo records. It then builds a date
 * condition from BDate, EDate and DATE_DOC and parses the ';'-separated STATUS list. With these it
 * queries BudgetInfo records and turns each into a named DefaultContent. The results are wrapped
 * with a "doc/budget" parameter block in a "list" response; when no account matches, the budget
 * query is skipped and the list is empty.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ChainedException;
import com.melrinia.util.ObjectQuery;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.document.DefaultContent;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.DateRangeFilter;
import com.melrinia.ui.Messages;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.BudgetInfo;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class BudgetListLoader implements RequestHandler {

	@SuppressWarnings("unchecked")
	public Response handle(ServiceRequest req) throws ServiceException {

		Properties params = req.parameters;
		DatabaseSession db = (DatabaseSession) params.get("$client_db");

		// An empty BIC is turned into null here so that it adds no condition to the account query,
		// exactly as if it were absent.
		String BIC 				 = params.getProperty("BIC");
		if (BIC != null && BIC.length() == 0)
			BIC = null;

		// An empty ACCOUNT is made null for the same reason as BIC.
		String AccountNum   = params.getProperty("ACCOUNT");
		if (AccountNum != null && AccountNum.length() == 0)
			AccountNum = null;

		Long[] accountIds 	= loadAccountIds(db, BIC, AccountNum);
		String dateFilter 	= buildDateFilter(params);
		String st 			= params.getProperty("STATUS");
		// Определяем список значений статуса для выборки
		Long[] statuses = null;
		// STATUS "1;3" becomes the array {1, 3}; an empty STATUS gives a zero-length array, which
		// is still non-null and so still adds the status condition in loadBudgets; a token that is
		// not a number makes new Long throw NumberFormatException.
		if (st != null) {
			StringTokenizer t = new StringTokenizer(st, ";");
			int cnt = t.countTokens();
			statuses = new Long[cnt];
			String s;
			for (int i = 0; i < cnt; i++) {
				s = t.nextToken();
				statuses[i] = new Long(s);
			}
		}
		BudgetOperationBundle res = new BudgetOperationBundle();
		// loadAccountIds returns null rather than an empty array when nothing matches, so this
		// branch is the only path for "no accounts".
		if (accountIds == null) {
			res.operations = new Vector();
		} else {
			res.operations = loadBudgets(db, accountIds, statuses, dateFilter);
		}
		String contentType = "doc/budget";
		res.parameters = new KeyValueContent(contentType);
		// The incoming Filter value is passed back unchanged so the list view can show it.
		String filter = params.getProperty("Filter");
		res.parameters.putField("Filter", filter);
		res.parameters.putField("CT", contentType);
		return new Response(req.queryName, res, "list");
	}


	/**
	 * Builds the condition from whichever inputs are present, e.g. BIC only gives "content.2=={0}"
	 * and both give "content.2=={0} && content.3=={1} && content.4!={2}"; the placeholder numbers
	 * stay fixed, which is why setParameter uses 0, 1 and 2 regardless of which clauses exist. The
	 * account clause also excludes records whose content.4 equals 2. The result array is created
	 * on the first record, so zero records return null, and each id is read from content[0] as a
	 * Long. Any exception is logged and rethrown as ServiceException code 4.
	 */
	private Long[] loadAccountIds(DatabaseSession db, String BIC,
			String AccountNum) throws ServiceException {
		try {
			Long[] result = null;
			String q = null;
			if (BIC != null) {
				q = "content.2=={0}";
			}
			if (AccountNum != null) {
				String string = "content.3=={1} && content.4!={2}";
				if (q == null) {
					q = string;
				} else {
					q += " && " + string;
				}
			}
			ObjectQuery query = new ObjectQuery(BudgetAccountsInfo.class, q);

			// номера параметров соответствуют {0}, {1} и {2} в условии
			if (BIC != null) {
				query.setParameter(0, BIC);
			}
			if (AccountNum != null) {
				query.setParameter(1, AccountNum);
				query.setParameter(2, new Integer("2"));
			}
			SortableObjectSet records = db.query(query);
			int n = records.size();
			for (int i = 0; i < n; i++) {
				if (result == null) {
					result = new Long[n];
				}
				result[i] = (Long) ((BudgetAccountsInfo) records.getObject(i)).content[0];
			}
			return result;
		} catch (Exception e) {
			SinkerServer.logError("BudgetListLoader: " + Messages.getMessage("CanNotGetBudgetAccounts"), e);
			throw new ServiceException(4,
			                           Messages.getMessage("CanNotGetBudgetAccounts"), e);
		}
	}

	/** Строит фильтр по датам */
	private String buildDateFilter(Properties params) {
		String fromDate = params.getProperty("BDate");
		String toDate   = params.getProperty("EDate");
		// по параметру DATE_DOC выбираются операции,
		// для которых его значение попадает в интервал дат
		String docDate  = params.getProperty("DATE_DOC");
		String str = "";
		if (fromDate != null && fromDate.length() != 0) {
			str += "&& [0]>='" + checkDateValue(fromDate) + "'";
		}
		if (toDate != null && toDate.length() != 0) {
			String s = " && [1]<='" + checkDateValue(toDate) + "'";
			str += s;
		}
		if (docDate != null && docDate.length() != 0) {
			String s = " && [0]<='" + checkDateValue(docDate) + "' && [1]>='" + checkDateValue(docDate) + "'";
			str += s;
		}
		return str;
	}

	/** Проверяет значение даты перед подстановкой в фильтр */
	private static String checkDateValue(String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\'' || c == '\\' || c == '[' || c == ']')
				throw new IllegalArgumentException("Invalid date value: " + value);
		}
		return value;
	}

	/** Загружает бюджеты по списку идентификаторов */
	private Vector loadBudgets(DatabaseSession db, Long[] ids, Long[] st, String dateFilter)
			throws ServiceException {
		try {
			String q = "externalId IN {0}";
			if (st != null) {
				q += " && content.2 IN {1}";
			}
			if (dateFilter.length() != 0) {
				q += " && ";
				String f = new DateRangeFilter("budget", dateFilter).buildString();
				q += f;
			}
			ObjectQuery query = new ObjectQuery(BudgetInfo.class, q);
			query.bindParameter(0, ids);
			if (st != null) {
				query.bindParameter(1, st);
			}
			SinkerServer.logMessage("[BudgetListLoader] : query:\n" + query);
			SortableObjectSet records = db.query(query);
			int n = records.size();
			DefaultContent attr;
			Vector elem = new Vector();
			int i = 0;
			for (i = 0; i < n; i++) {
				BudgetInfo rec = (BudgetInfo) records.getObject(i);
				attr = rec.toDefaultContentWithNames();
				attr.set("ID", String.valueOf(rec.externalId));
				attr.set("ST", ((Long) rec.content[2]).toString());
				attr.set("V", String.valueOf(rec.version));
				elem.addElement(attr);
			}
			return elem;
		} catch (ChainedException e) {
			SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadBudgetRef"), e);
			throw new ServiceException(4,
			                           Messages.getMessage("CanNotLoadBudgetRef"), e);
		}
	}

	public boolean usesClientDb() {
		return true;
	}

}
