/*
 * Answers a request for a deposit account's operations. The client passes a filter (account, date
 * range and optional operation type, amount bounds and details text). `load` unwraps the request
 * and wraps the outcome in a status record. `loadOperations` runs a database query built by
 * `buildFilterQuery`, sorts the matches, and turns each into a row with formatted amounts.
 * `numberLiteral` and `escapeQuotes` normalise the user values before they are put into the query
 * text.
 */
package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.DepositOperation;
import com.melrinia.sinker.util.ArraySort;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.ContentGroup;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SortableObjectSet;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * An object responsible for loading deposit operations.
 */
public class DepositOpersLoader implements DataLoader {

	/**
	 * Shared across calls, so `buildFilterQuery` works on a clone, because `SimpleDateFormat`
	 * keeps mutable parse state.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
	        "dd.MM.yyyy");

	@Override
	public boolean isReusable() {
		return true;
	}

	/**
	 * On success the response vector holds the status record with code "0", followed by the row
	 * group. On any exception it holds only the status record, with code "4" and the exception
	 * message.
	 */
	@Override
	public ServiceResponse load(ServiceRequest3 request) {
		DatabaseConnection db = (DatabaseConnection) request.params.get("$client_db");
		Vector results = new Vector();
		String code = "";
		DefaultContent result = new DefaultContent(code);
		try {
			// The request data must be a `Vector` whose first element is the filter content;
			// anything else lands in the catch block as a failure.
			DefaultContent content = (DefaultContent) ((Vector) request.data).elementAt(0);
			ContentResult rows = loadOperations(db, content);
			ContentGroup list = new ContentGroup(rows.header, rows.rows);

			result.add("code", "0");
			results.addElement(result);
			results.addElement(list);
		} catch (Exception e) {
			Handler.writeLog("DepositOpersLoader: "+Messages.getMessage("CanNotGetDepositOpers"), e);
			result.add("code", "4");
			result.add("msg", e.getMessage());
			results.addElement(result);
		}
		return new ServiceResponse(request.uid, results, "object");
	}

	private ContentResult loadOperations(DatabaseConnection db,
	        DefaultContent request) throws SinkerException {

		// Any failure here, including a bad filter value, is logged and rethrown as a
		// `SinkerException` with code 4, which `load` turns into an error response.
		ContentResult response = new ContentResult();
		try {
			DecimalFormat fixedAmountFormat = new DecimalFormat();
			DecimalFormat variableAmountFormat = new DecimalFormat();

			// Fixed format: always two decimals, no grouping, a dot separator; 1234.5 becomes
			// "1234.50".
			fixedAmountFormat.setMinimumFractionDigits(2);
			fixedAmountFormat.setMaximumFractionDigits(2);
			fixedAmountFormat.setGroupingUsed(false);
			DecimalFormatSymbols fixedSymbols = new DecimalFormatSymbols();
			fixedSymbols.setDecimalSeparator('.');
			fixedAmountFormat.setDecimalFormatSymbols(fixedSymbols);

			// Variable format keeps up to seven decimals and drops trailing zeros, so 0.1250000
			// gives "0.125" and 3 gives "3".
			variableAmountFormat.setMinimumFractionDigits(0);
			variableAmountFormat.setMaximumFractionDigits(7);
			variableAmountFormat.setGroupingUsed(false);
			DecimalFormatSymbols variableSymbols = new DecimalFormatSymbols();
			variableSymbols.setDecimalSeparator('.');
			variableAmountFormat.setDecimalFormatSymbols(variableSymbols);

			String filterQuery = buildFilterQuery(request);
			SortableObjectSet set = db.query(new ObjectQuery(
			        DepositOperation.class, filterQuery));
			Vector operations = new Vector(set.size());

			int operationsNum = set.size();
			DepositOperation[] sourceOperations = new DepositOperation[operationsNum];
			for (int k = 0; k < operationsNum; k++)
				sourceOperations[k] = (DepositOperation) set.getObject(k);
			ArraySort.sort(sourceOperations);

			response.header = new DefaultContent("");
			for (int i = 0; i < sourceOperations.length; i++) {
				DefaultContent operation = sourceOperations[i].toDefaultContent(
				        fixedAmountFormat, variableAmountFormat);
				// ID is the row's position after sorting, counting from 0, not a database key.
				operation.add("ID", Integer.toString(i));
				operations.addElement(operation);
			}
			response.rows = operations;
		} catch (Exception e) {
			Handler.writeLog("ExtractLoader: "+Messages.getMessage("CanNotGetOpers"), e);
			throw new SinkerException(4,
			        Messages.getMessage("CanNotGetOpers"), e);
		}
		return response;
	}

	private String buildFilterQuery(DefaultContent request)
	        throws ParseException {
		SimpleDateFormat dateFormat = (SimpleDateFormat) DepositOpersLoader.dateFormat.clone();
		String accountId = numberLiteral((String) request.getFieldValue("ACCOUNT_ID"));
		Date beginDate = dateFormat.parse((String) request
		        .getFieldValue("BEGIN_DATE"));
		Date endDate = dateFormat.parse((String) request
		        .getFieldValue("END_DATE"));

		// A value of " 12 " gives "accountId>=12.0 && accountId<=12.0", which selects exactly one
		// account.
		String query = "accountId>=" + accountId + ".0 && " + "accountId<="
		        + accountId + ".0";
		query += " && operDate>='" + dateFormat.format(beginDate) + "'";
		// Adds one day to the end date so that the exclusive bound below still includes the whole
		// end day; `setDate` rolls past month ends, so the last day of a month moves to the first
		// of the next.
		endDate.setDate(endDate.getDate() + 1);
		query += " && operDate<'" + dateFormat.format(endDate) + "'";

		String operationID = (String) request.getFieldValue("OPER_ID");
		if (operationID != null)
			query += " && operType==" + numberLiteral(operationID);

		String minAmount = (String) request.getFieldValue("MIN_AMOUNT");
		if (minAmount != null)
			query += " && amount>=" + numberLiteral(minAmount);

		String maxAmount = (String) request.getFieldValue("MAX_AMOUNT");
		if (maxAmount != null)
			query += " && amount<=" + numberLiteral(maxAmount);

		String operSignature = (String) request.getFieldValue("OPER_DETAILS");
		if (operSignature != null) {
			operSignature = escapeQuotes(operSignature);
			query += " && operDetails has \"" + operSignature + "\"";
		}

		return query;
	}

	private String numberLiteral(String value) {
		// Trims the value and reparses it, so only numeric text reaches the query; "1E+3" becomes
		// "1000", non-numeric text throws `NumberFormatException`, and null throws at `trim`.
		return new BigDecimal(value.trim()).toPlainString();
	}

	/**
	 * Puts a backslash before each double quote and backslash, so a"b\ becomes a\"b\\ and the
	 * value cannot end the quoted string early.
	 */
	private String escapeQuotes(String source) {
		StringBuffer buf = new StringBuffer(source.length());
		char[] srcChars = source.toCharArray();
		for (int i = 0; i < source.length(); i++) {
			if (srcChars[i] == '"' || srcChars[i] == '\\')
				buf.append('\\');
			buf.append(srcChars[i]);
		}
		return buf.toString();
	}

}
