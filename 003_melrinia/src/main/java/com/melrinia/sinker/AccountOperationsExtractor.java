/*
 * Loads an account's operations for a date period from the client database and returns them as
 * content rows plus a header with balances and turnover totals. load takes one of two routes: a
 * Vector of filter contents, each resolved by account id and answered with a code header and its
 * own result group, or plain request params naming account, bank code and type. Both routes end in
 * buildOperations, which builds a query condition through buildFilter, queries and sums the
 * operations, sorts them, then finds the saldo dates and records that give the opening and closing
 * balances. Dates are strings in dd.MM.yyyy form, parsed and formatted through one shared
 * formatter.
 */
package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.util.ContentGroup;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.sinker.util.ArraySort;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SortableObjectSet;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class AccountOperationsExtractor implements DataLoader {
	/** format used to print dates */
	protected static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd.MM.yyyy");

	/**
	 * The two arrays are parallel: the filter field at each index is queried through the operation
	 * property at the same index, e.g. CORR_INN becomes corrInn.
	 */
	private static final String[] filterFields = { "CORR_NAME", "CORR_BANK_BIC", "CORR_INN", "CORR_ACC", "PAYMENT_DETAILS" };
	private static final String[] filterParams = { "corrName", "corrBankBic", "corrInn", "corrAcc", "paymentPurpose" };

	/**
	 * Prints amounts with exactly two decimals, a dot separator and no grouping, so 1234.5 becomes
	 * "1234.50" and 7 becomes "7.00".
	 */
	protected final DecimalFormat decimalFormat;
	
	private String dateField = "date";
	
	public AccountOperationsExtractor() {
		decimalFormat = new DecimalFormat();
		decimalFormat.setMinimumFractionDigits(2);
		decimalFormat.setMaximumFractionDigits(2);
		decimalFormat.setGroupingUsed(false);
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		decimalFormat.setDecimalFormatSymbols(symbols);
	}

	public boolean isReusable() {
		return true;
	}
	
	/**
	 * Returns operations for an account. Without request data the params
	 * "accs", "bic" and "TYPE" are required, "bDate", "eDate" and "cur" are
	 * optional. With a Vector of filters as request data, each filter yields
	 * a header with "code" (and "msg" on error) followed by its operations.
	 * 
	 * @param request
	 *            Service request
	 * @return Server response
	 * @throws SinkerException
	 *             if a required parameter is missing or the operations cannot
	 *             be loaded
	 */
	public ServiceResponse load(ServiceRequest3 request) 
	throws SinkerException 
	{
		Properties params = request.params;
		DatabaseConnection db = (DatabaseConnection) params.get("$client_db");
		// Non-null data selects the filter route; its result is a flat list in which each
		// successful filter adds a header followed by its group, and each failed filter adds a
		// header alone.
		if (request.data != null) {
			Vector filters = null;
			Vector result = new Vector();
			if (request.data instanceof Vector) {
				filters = (Vector) request.data;
			}
			for (Enumeration e = filters.elements(); e.hasMoreElements();) {
				DefaultContent resultsHeader = new DefaultContent("");
				try {
					DefaultContent filter = (DefaultContent) e.nextElement();
					String startDate = (String) filter.getFieldValue("BDATE");
					// Empty date strings count as absent, so buildOperations defaults the end to
					// today and leaves the start open.
					if (startDate != null && startDate.length() == 0)
						startDate = null;
					String endDate = (String) filter.getFieldValue("EDATE");
					if (endDate != null && endDate.length() == 0)
						endDate = null;
					// The filter route passes an empty account type, so the result header's name
					// and "CT" are empty.
					String type = "";
					AccountInfo info = findAccountInfoById(db, filter);
					ContentResult contentResult = buildOperations(db, startDate,
							endDate, type, info, filter);
					ContentGroup results = new ContentGroup(contentResult.header, contentResult.rows);
					// Code 0 marks success; the header is added to the list before its operations
					// group.
					resultsHeader.add("code", String.valueOf(0));
					result.addElement(resultsHeader);
					result.addElement(results);
				} catch (Exception th) {
					Handler.writeLog("ExtractLoader: " + Messages.getMessage("CanNotGetOpers"), th);
					DefaultContent sg = resultsHeader;
					sg.add("code", String.valueOf(4));
					sg.add("msg", th.getMessage());
					result.addElement(sg);
				}
			}
		    return new ServiceResponse(request.uid, result, "object");
		}

		// Parameter route: accs, bic and TYPE must be present or a SinkerException with code 4 is
		// thrown; an empty cur means any currency.
		String startDate = params.getProperty("bDate");
		if (startDate != null && startDate.length() == 0)
			startDate = null;
		String endDate = params.getProperty("eDate");
		if (endDate != null && endDate.length() == 0)
			endDate = null;
		String accountNo = params.getProperty("accs");
		if (accountNo == null) {
			throw new SinkerException(4, Messages
					.getMessage("ParamNotFound", "accs"));
		}
		String bic = params.getProperty("bic");
		if (bic == null) {
			throw new SinkerException(4, Messages
					.getMessage("ParamNotFound", "bic"));
		}
		String currency = params.getProperty("cur");
		if (currency != null && currency.length() == 0) {
			currency = null;
		}
		String accountType = params.getProperty("TYPE");

		if (accountType == null) {
			throw new SinkerException(4, Messages
					.getMessage("ParamNotFound", "TYPE"));
		}
		
		AccountInfo info;
		try {
			info = findAccountInfo(db, bic, accountNo, currency);
		} catch (Exception th) {
			Handler.writeLog("ExtractLoader: " + Messages.getMessage("CanNotGetOpers"), th);
			throw new SinkerException(4, Messages
					.getMessage("CanNotGetOpers"), th);
	    }
	    ContentResult result = buildOperations(db, startDate, endDate,
				accountType, info, null);

		// This route returns the ContentResult itself, tagged "list", whereas the filter route
		// returns a Vector tagged "object".
		return new ServiceResponse(request.uid, result, "list");
	}
	
	/**
	 * Builds the query text with {0} bound to the account id. The end bound is exclusive and one
	 * day after endDate, so operations on the whole last day are kept; endDate must be non-null
	 * and parseable, which buildOperations ensures. Extra filter clauses are added only when a
	 * filter is given.
	 */
	protected String buildFilter(String startDate, String endDate, DefaultContent filter) throws ParseException
	{
		String condition = "accountId=={0}";
		if( filter != null ) {
			String withCard = (String)filter.getFieldValue("WITH_CARD");
			if( withCard != null ) setDateField("date");
		}
		if (startDate != null) {
			condition += " && " + getDateFieldName() + ">='" + checkDate(startDate) + "'";
		}
		Date endDateExcluded = parseDate(endDate);
		// Date.setDate rolls over past the month end, so the last day of a month becomes the first
		// day of the next.
		endDateExcluded.setDate(endDateExcluded.getDate() + 1);
		condition += " && " + getDateFieldName() + "<'" + formatDate(endDateExcluded) + "'";

		if( filter != null ) {
			// Wildcard placeholders are numbered from 2, in the same field order that
			// addWildcardParams uses to bind matchers to those numbers; both must change together.
			int paramIndex = 2;
			String operType = (String)filter.getFieldValue("OPER_TYPE");
			condition = applyOperTypeFilter(operType, condition);
			String aFrom = (String)filter.getFieldValue("AMOUNT_FROM");
			if( aFrom != null ) {
				// Passing the amount through BigDecimal rejects non-numeric text with
				// NumberFormatException and writes it in plain notation, e.g. " 1E+3 " becomes
				// 1000.
				aFrom = new BigDecimal(aFrom.trim()).toPlainString();
				// An operation passes when either its credit or its debit reaches the lower bound.
				condition += " && (credit>=" + aFrom + " || debit>=" + aFrom + ")";
			}
			String withCard = (String)filter.getFieldValue("WITH_CARD");
			condition = applyCardFilter(withCard, condition);
			String aTo = (String)filter.getFieldValue("AMOUNT_TO");
			if( aTo != null ) {
				aTo = new BigDecimal(aTo.trim()).toPlainString();
				condition += " && (credit<=" + aTo + "|| debit<=" + aTo + ")";
			}
			String[] fields = getFilterFields();
			String[] params = getFilterParams();
			for( int i = 0; i < fields.length; ++i ) {
				String val = (String)filter.getFieldValue(fields[i]);
				if( val != null ) {
					// Escaping happens before the wildcard check; it adds no '*', so both methods
					// still treat the same fields as wildcards.
					val = escapeQuotes(val);
					// Example: CORR_NAME "ABC" and CORR_INN "77*" append corrName=="ABC" and then
					// corrInn match {2}.
					if( val.indexOf('*') != -1 ) {
						condition += " && " + params[i] + " match {" + (paramIndex++) + "}";
					} else {
						condition += " && " + params[i] + "==\"" + val + "\"";
					}
				}
			}
		}
		return condition;
	}
	
	/**
	 * Returns the condition unchanged; being protected, it lets subclasses add card-related
	 * clauses.
	 */
	protected String applyCardFilter(String withCard, String filter) 
	{
		return filter;
	}
	
	/**
	 * A value of "-1" keeps debits only, any other non-null value keeps credits only, and null
	 * leaves the condition unchanged.
	 */
	protected String applyOperTypeFilter(String operType, String filter) 
	{
		if( operType != null ) {
			if( operType.equals("-1") ) {
				filter += " && debit>0.00";
			} else {
				filter += " && credit>0.00";
			}
		}
		return filter;
	}
	
	protected ContentResult buildOperations(DatabaseConnection db,
			String startDate, String endDate, String accountType,
			AccountInfo info, DefaultContent filter) throws SinkerException {
		// construct and execute database query
		ContentResult ret = new ContentResult();
		try {
			// A missing end date means today, which also becomes the "ED" header value.
			if( endDate == null ) {
				endDate = formatDate(new Date());
			}
			
			String condition = buildFilter(startDate, endDate, filter);
			
			// Parameter 0 is the account id referenced as {0} in the condition.
			ObjectQuery query = new ObjectQuery(AccountOperation.class,
					condition, new Object[] { new Integer(info.id) });
			if( filter != null ) {
				addWildcardParams(query, filter);
			}

			SortableObjectSet set = db.query(query);

			Vector rows = new Vector(set.size());
			// Zeros with scale 2, so an empty result still sums to 0.00.
			BigDecimal credit = BigDecimal.valueOf(0, 2);
			BigDecimal debit = BigDecimal.valueOf(0, 2);
			
			BigDecimal creditN = BigDecimal.valueOf(0, 2);
			BigDecimal debitN = BigDecimal.valueOf(0, 2);

			// sum credits and debits
			int size = set.size();
			AccountOperation ops[] = new AccountOperation[size];
			// Totals skip operations whose code is "I", yet those operations still appear in the
			// rows. The N totals add rurOperAmount only when it is non-empty; text that is not a
			// number throws, and the whole call fails.
			for (int i = 0; i < size; i++) {
				AccountOperation account = (AccountOperation) set.getObject(i);
				if (account.debit != null) {
					if( !"I".equals(account.operationCode) ) {
						debit = debit.add(account.debit);						
						if( account.rurOperAmount != null && account.rurOperAmount.length() > 0 ) {
							debitN = debitN.add(new BigDecimal(account.rurOperAmount));
						}
					}
				}
				if (account.credit != null) {
					if( !"I".equals(account.operationCode) ) {
						credit = credit.add(account.credit);
						if( account.rurOperAmount != null && account.rurOperAmount.length() > 0 ) {
							creditN = creditN.add(new BigDecimal(account.rurOperAmount));
						}
					}
				}
				
				ops[i] = account;
			}
			
			// Rows follow the sorted order, so each "ID" is the position after sorting, counted
			// from 0.
			ArraySort.sort(ops);

			for (int i = 0; i < ops.length; i++) {
				DefaultContent data = ops[i].toDefaultContent(info.account,
						ops[i].date, decimalFormat);
				data.add("CUR", info.currency);
				data.add("ID", Integer.toString(i));
				rows.addElement(data);
			}

			// These are the saldo dates bounding the period; either one may be null when no saldo
			// record is found for the account.
			Date minDate = findStartDate(db, info.id, startDate);
			Date maxDate = findEndDate(db, info.id, endDate);
			// construct account description
			ret.header = new DefaultContent(accountType);
			ret.header.add("AC", info.account);
			ret.header.add("CT", accountType);
			
			BigDecimal outRur;
			BigDecimal outRurN;
			BigDecimal inRur;
			BigDecimal inRurN;
			// With both dates, balances come from the saldo records on those dates; with only the
			// end date, the opening balance falls back to the account's openSaldo; with only the
			// start date, the closing balance equals the opening; with neither, both use
			// openSaldo.
			if( maxDate != null && minDate != null ) {
				AccountSaldo endSaldo = findSaldo(db, info.id, maxDate);
				outRur = getClosingSaldo(endSaldo, maxDate, parseDate(endDate));
				outRurN = getClosingSaldoN(endSaldo, maxDate, parseDate(endDate));
				AccountSaldo startSaldo = findSaldo(db, info.id, minDate);
				inRur = getOpeningSaldo(startSaldo, minDate,
						startDate == null ? null : parseDate(startDate));
				inRurN = getOpeningSaldoN(startSaldo, minDate,
						startDate == null ? null : parseDate(startDate));
				
			} else if( maxDate != null && minDate == null ) {
				AccountSaldo endSaldo = findSaldo(db, info.id, maxDate);
				outRur = getClosingSaldo(endSaldo, maxDate, parseDate(endDate));
				outRurN = getClosingSaldoN(endSaldo, maxDate, parseDate(endDate));
				inRur = info.openSaldo;
				inRurN = info.openSaldoN;
			} else if( maxDate == null && minDate != null ) { 
				AccountSaldo startSaldo = findSaldo(db, info.id, minDate);
				inRur = getOpeningSaldo(startSaldo, minDate, startDate == null
						? null : parseDate(startDate));
				inRurN = getOpeningSaldoN(startSaldo, minDate, startDate == null
						? null : parseDate(startDate));
				outRur = inRur;
				outRurN = inRurN;
			} else if( maxDate == null && minDate == null) {
				inRur = outRur = info.openSaldo;
				inRurN = outRurN = info.openSaldoN;
			} else {
				throw new RuntimeException("Assert");
			}
			
			// Missing balances are printed as 0.00.
			if( inRur == null ) inRur= new BigDecimal(0);
			if( inRurN == null )  inRurN = new BigDecimal(0);
			
			if( outRur == null ) outRur = new BigDecimal(0);
			if( outRurN == null ) outRurN = new BigDecimal(0);
			
			// Without a start date, BD shows the saldo start date that was found, or stays empty
			// when there is none.
			ret.header.add("BD", startDate == null ? 
					(minDate == null ? "" : formatDate(minDate)) : startDate);
			ret.header.add("ED", endDate);
			ret.header.add("IB", this.decimalFormat.format(inRur));
			ret.header.add("OB", this.decimalFormat.format(outRur));
			ret.header.add("CV", this.decimalFormat.format(credit));
			ret.header.add("DV", this.decimalFormat.format(debit));
			ret.header.add("IBN", this.decimalFormat.format(inRurN));
			ret.header.add("OBN", this.decimalFormat.format(outRurN));
			ret.header.add("CVN", this.decimalFormat.format(creditN));
			ret.header.add("DVN", this.decimalFormat.format(debitN));
			MaxDateTracker maxDateTracker = new MaxDateTracker(this);
			String max = maxDateTracker.formatMaxDate(db, info.id, startDate);
			ret.header.add("LOD", max);
			ret.header.add("BIC", info.bic);
			// "F" is set to "1" when the period reaches past the "abs.lod" date
			SortableObjectSet settings =
				Handler.getMainDatabase().query(
					new ObjectQuery( SystemProperty.class, "name==\"abs.lod\""));
			
			// Only the first abs.lod property is used, and only when its value is not blank.
			if(settings.size() != 0) {
				SystemProperty s = (SystemProperty)settings.getObject(0);
				if (s.value != null && s.value.trim().length() != 0) {
					Date dateInternalAccount = parseDate(s.value);
					Date endDay = parseDate(endDate, new ParsePosition(0));
					Date d1s = endDay;
					if (startDate != null)
						d1s = parseDate(startDate, new ParsePosition(0));
					
					// When startDate is null, the end date stands in for the start, so the flag
					// then depends on the end date alone.
					if (d1s.getTime() > dateInternalAccount.getTime() || 
						endDay.getTime() > dateInternalAccount.getTime()) {
						ret.header.add("F", "1");
					}
				}
			}			
			ret.rows = rows;
		} catch (Exception th) {
			// Any failure, including parse errors and missing records, is logged and wrapped in a
			// SinkerException with code 4.
			Handler.writeLog("ExtractLoader: " + Messages.getMessage("CanNotGetOpers"), th);
			throw new SinkerException(4, Messages
					.getMessage("CanNotGetOpers"), th);
		}
		return ret;
	}
	
	/**
	 * Binds a WildcardNameFilter for each filter field whose value contains '*', numbered from 2
	 * in getFilterFields order to match the placeholders written by buildFilter. The matcher gets
	 * the raw value, while buildFilter checked only its escaped copy.
	 */
	protected void addWildcardParams(ObjectQuery query, DefaultContent filter) throws DocSyncException
	{
		int paramIndex = 2;
		String[] fields = getFilterFields();
		for( String field : fields ) {
			String val = (String)filter.getFieldValue(field);
			if( val != null && val.indexOf('*') != -1 ) {
				WildcardNameFilter matcher = new WildcardNameFilter(this, val);
				query.setParameter(paramIndex++, matcher);
			}
		}
	}
	
	/**
	 * A saldo record dated before the period start lies outside the period, so its outgoing
	 * balance opens it; a record on or after the start opens with its incoming balance. With no
	 * start date, the incoming balance is used.
	 */
	protected BigDecimal getOpeningSaldo(AccountSaldo saldoRecord, Date d,
			Date startDate) {
		if( startDate == null ) {
			return saldoRecord.inSaldo;
		}
		if (d.getTime() < startDate.getTime()) {
			return saldoRecord.outSaldo;
		} else {
			return saldoRecord.inSaldo;
		}
	}
	
	/**
	 * Same rule as getOpeningSaldo, applied to the N balances.
	 */
	private BigDecimal getOpeningSaldoN(AccountSaldo saldo, Date d,
			Date startDate) {
		if( startDate == null ) {
			return saldo.saldoInN;
		}
		if (d.getTime() < startDate.getTime()) {
			return saldo.outSaldoN;
		} else {
			return saldo.saldoInN;
		}
	}
	
	/**
	 * Mirror of the opening rule: a record dated after the period end contributes its incoming
	 * balance, otherwise its outgoing balance closes the period.
	 */
	protected BigDecimal getClosingSaldo(AccountSaldo saldoRecord, Date d,
			Date endDate) {
		if ( d.getTime() > endDate.getTime()) {
			return saldoRecord.inSaldo;
		} else {
			return saldoRecord.outSaldo;
		}
	}
	
	private BigDecimal getClosingSaldoN(AccountSaldo saldo, Date d,
			Date endDate) {
		if ( d.getTime() > endDate.getTime()) {
			return saldo.saldoInN;
		} else {
			return saldo.outSaldoN;
		}
	}

	/**
	 * Returns the date of the saldo record exactly on startDate when one exists. Otherwise the
	 * query runs with a tracker as the match parameter, and the tracker's before date is preferred
	 * over its after date; a null start date reaches the tracker as null.
	 */
	protected Date findStartDate(DatabaseConnection db, int accountId, String startDate)
			throws DocSyncException, ParseException {
		SortableObjectSet set;
		if( startDate != null && startDate.length() != 0) {
			set =	db.query(
					new ObjectQuery(getSaldoType(), "accountId=={0} && date=='" + 
						checkDate(startDate) + "'", new Object[] { new Integer(accountId) }));
			if( set.size() > 0 ) {
				AccountSaldo saldo = (AccountSaldo)set.getObject(0);
				return saldo.date;
			}
		}
		OriginatorIdentifier tracker = new OriginatorIdentifier(startDate == null ? null : parseDate(startDate));
		ObjectQuery query = new ObjectQuery(getSaldoType(),
				"accountId=={0} && date match {1}");
		query.setParameter(0, new Integer(accountId));
		query.setParameter(1, tracker);
		db.query(query);
		// the query result is ignored, only the tracker's state is used
		return tracker.getBeforeDate() != null ? tracker.getBeforeDate() : tracker
				.getAfterDate();
	}

	/**
	 * Works like findStartDate for the period end, but prefers the tracker's after date over its
	 * before date. endDate is required here and must pass checkDate.
	 */
	protected Date findEndDate(DatabaseConnection db, int accountId, String endDate)
			throws DocSyncException, ParseException {
		SortableObjectSet set = 
				db.query(
				new ObjectQuery(getSaldoType(), "accountId=={0} && date=='" +
						checkDate(endDate) + "'", new Object[] { new Integer(accountId) }));
		if( set.size() > 0 ) {
			AccountSaldo saldo = (AccountSaldo)set.getObject(0);
			return saldo.date;
		}
		OriginatorIdentifier tracker = new OriginatorIdentifier(parseDate(endDate));
		ObjectQuery query = new ObjectQuery(getSaldoType(),
				"accountId=={0} && date match {1}");
		query.setParameter(0, new Integer(accountId));
		query.setParameter(1, tracker);
		db.query(query);
		// the query result is ignored, only the tracker's state is used
		return tracker.getAfterDate() != null ? tracker.getAfterDate() : tracker
				.getBeforeDate();
	}

	/**
	 * Returns the first saldo record for the account on exactly the given date.
	 */
	protected AccountSaldo findSaldo(DatabaseConnection db, int accountId, Date date)
			throws DocSyncException {
		ObjectQuery query = new ObjectQuery(getSaldoType(),
				"accountId=={0} && date=={1}");
		query.setParameter(0, new Integer(accountId)).setParameter(1, date);
		SortableObjectSet set = db.query(query);
		return (AccountSaldo) set.getObject(0);
	}

	/**
	 * Exactly one account must match, otherwise a RuntimeException is thrown. With currency null,
	 * the match uses only number and bank code, so an account held in several currencies counts as
	 * no match.
	 */
	protected AccountInfo findAccountInfo(DatabaseConnection db, String bic,
			String account, String currency) throws DocSyncException {
		ObjectQuery query;
		if( currency != null ) {
			query = new ObjectQuery(AccountInfo.class,
					"account=={0} && bic=={1} && currency=={2}", account, bic, currency);
		} else {
			query = new ObjectQuery(AccountInfo.class,
					"account=={0} && bic=={1}", account, bic);
		}
		SortableObjectSet set = db.query(query);
		if (set.size() != 1) {
			throw new RuntimeException("Account not found");
		}
		return (AccountInfo) set.getObject(0);
	}

	/**
	 * Looks up the account by the numeric ACC_ID of a filter; the id text goes through new
	 * Integer, so non-numeric text throws NumberFormatException. Exactly one match is required.
	 */
	protected AccountInfo findAccountInfoById(DatabaseConnection db,
			DefaultContent filter) throws DocSyncException {
		ObjectQuery query = null;
		String account = (String) filter.getFieldValue("ACC_ID");
		if (account != null) {
			query = new ObjectQuery(AccountInfo.class, "id=={0}",
					new Object[] { new Integer(account) });
		}
		SortableObjectSet set = db.query(query);
		if (set.size() != 1) {
			throw new RuntimeException("Account not found");
		}
		return (AccountInfo) set.getObject(0);
	}

	/**
	 * Checks that the whole string parses as dd.MM.yyyy and returns it unchanged, since callers
	 * embed it in quotes inside query text. A valid date followed by extra characters is rejected,
	 * because the parse index stops short of the length.
	 */
	private static String checkDate(String date) throws ParseException {
		ParsePosition pos = new ParsePosition(0);
		parseDate(date, pos);
		if (pos.getErrorIndex() >= 0 || pos.getIndex() != date.length()) {
			throw new ParseException("Unparseable date: " + date,
					pos.getErrorIndex() >= 0 ? pos.getErrorIndex() : pos.getIndex());
		}
		return date;
	}

	/**
	 * SimpleDateFormat is not thread-safe, so every use of the shared instance locks on it.
	 */
	static Date parseDate(String date) throws ParseException {
		synchronized (dateFormat) {
			return dateFormat.parse(date);
		}
	}

	private static Date parseDate(String date, ParsePosition pos) {
		synchronized (dateFormat) {
			return dateFormat.parse(date, pos);
		}
	}

	static String formatDate(Date date) {
		synchronized (dateFormat) {
			return dateFormat.format(date);
		}
	}

	/**
	 * Puts a backslash before double quotes and backslashes so the value fits inside a
	 * double-quoted literal: a"b becomes a\"b.
	 */
	private String escapeQuotes( String val ) {
		StringBuffer ret = new StringBuffer(val.length());
		char[] chars = val.toCharArray();
		for( int i = 0; i < val.length(); ++i ) {
			if( chars[i] == '"' || chars[i] == '\\' ) {
				ret.append('\\');
			}
			ret.append(chars[i]);
		}
		return ret.toString();
	}

	/**
	 * Returns the fixed name "date"; subclasses may override it to query another date property.
	 */
	protected String getDateFieldName() {
		return "date";
	}
	
	public void setDateField(String dateField) {
		this.dateField = dateField;
	}

	protected String[] getFilterFields() {
		return filterFields;
	}

	protected String[] getFilterParams() {
		return filterParams;
	}
	
	/**
	 * Builds a saldo query for dates before endDate with a nonzero debit or credit, plain or N,
	 * and the tracker as match parameter {5}. endDate is inserted into the text as given, without
	 * checkDate.
	 */
	protected ObjectQuery buildSaldoQuery(int accId, String endDate, MaxDateTracker tracker) 
	throws DocSyncException
	{
		ObjectQuery saldosQuery = new ObjectQuery(getSaldoType(),
				"accountId=={0} && date<'" + endDate 
				+ "'" + " && (sDebit>{1} || sDebitN>{2} || sCredit>{3} || sCreditN>{4}) && date match {5}");
		BigDecimal zero = new BigDecimal(0);
		saldosQuery.setParameter(0, new Integer(accId));
		saldosQuery.setParameter(1, zero);
		saldosQuery.setParameter(2, zero);
		saldosQuery.setParameter(3, zero);
		saldosQuery.setParameter(4, zero);
		saldosQuery.setParameter(5, tracker);
		return saldosQuery;
	}
	
	/**
	 * Saldo record class queried by the find methods and buildSaldoQuery; overriding it switches
	 * all of them at once.
	 */
	protected Class getSaldoType() {
		return AccountSaldo.class;
	}
}
