/*
 * Builds a balance and turnover statement for one account as a list response. invoke validates the
 * request parameters. getAccInfo then resolves either an internal account or an external one into
 * an AccInfo. selectDocuments fetches the sorted AccountSaldo rows through getAccountSaldos and
 * adds a computed opening balance to each row. It also builds a header holding the period, the
 * totals from AccountSaldosTurnover and an optional sync timestamp. For external accounts the
 * start date comes from scanning saldo dates with the inner Matcher, and all data access goes
 * through the IJeevesDao found under "$client_dao".
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.pc_banking.engine.Synchronizer;

import serial.CountersException;

import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.ExtAccountSaldo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.util.ArraySort;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.NumberUtils;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;
import com.jeeves.IMatcher;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BalanceLoader implements RequestHandler {
	public static final String OVERTURN_BALANCE = "overturn_balance";
	public static final String BEGIN_DATE = "bDate";
	public static final String END_DATE = "eDate";
	public static final String ACCOUNT = "accs";
	public static final String BIC = "bic";
	public static final String CURRENCY = "cur";
	
	/**
	 * The report type is required and is copied unchanged into the header as both Content-Type and
	 * CT.
	 */
	public static final String TYPE = "TYPE";
	
	/**
	 * Parsed with Boolean.valueOf, so a missing value or anything other than "true" (any case)
	 * selects the internal-account path.
	 */
	public static final String IS_EXT_ACCOUNT = "IS_EXT_ACCOUNT";
	
	@Override
	public boolean isReadOnly() {
		return true;
	}
	
	@Override
	public Response invoke(Request request) throws SinkerException {
		RequestParam param = request.param;
		IJeevesDao dao = (IJeevesDao) param.get("$client_dao");
		
		// Empty dates and an empty currency become null, so later code only has to test for null.
		// Account, bic and TYPE must be present (null gives error code 4), but they may be empty
		// strings.
		String bDate = param.getProperty(BEGIN_DATE);
		if (StringUtils.isEmpty(bDate)) {
			bDate = null;
		}
		String eDate = param.getProperty(END_DATE);
		if (StringUtils.isEmpty(eDate)) {
			eDate = null;
		}
		String account = param.getProperty(ACCOUNT);
		if (account == null) {
			throw new SinkerException(4,
					Messages.get("ParamNotFound", ACCOUNT)); 
		}
		String bic = param.getProperty(BIC);
		if (bic == null) {
			throw new SinkerException(4,
					Messages.get("ParamNotFound", BIC)); 
		}
		String cur = param.getProperty(CURRENCY);
		if (StringUtils.isEmpty(cur)) {
			cur = null;
		}
		String reportType = param.getProperty(TYPE);
		if (reportType == null) {
			throw new SinkerException(4,
					Messages.get("ParamNotFound", TYPE)); 
		}
		// A SinkerException passes through unchanged. Any other failure, including the
		// RuntimeException for an unknown account, is logged and rewrapped as a code-4
		// CanNotGetBalance error.
		try {
			AccInfo accInfo = getAccInfo(dao, bic, account, cur, bDate, 
					Boolean.valueOf(param.getProperty(BalanceLoader.IS_EXT_ACCOUNT)));
			ListResponse<Content> content = selectDocuments(dao, bDate, eDate, reportType, accInfo);
			return new Response(request.uid, content, "list");
		}
		catch (SinkerException se) {
			throw se;
		}
		catch (Exception e) {
			Handler.writeLog("BalanceLoader: " + Messages.get("CanNotGetBalance"), e); //$NON-NLS-1$ //$NON-NLS-2$
			throw new SinkerException(4,
					Messages.get("CanNotGetBalance"), e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Fills an AccInfo from one of two sources. On the external path the open date is the day
	 * after the earliest date found by getStartOperDate, and a null result is reported as
	 * NoAccountOpers. On the internal path the stored open date is used as it is.
	 */
	public AccInfo getAccInfo(IJeevesDao dao, 
			String bic, String account, String currency, String bDate, 
			boolean isExtAccount)
			throws Exception {
		AccInfo accInfo = new AccInfo();
		if (isExtAccount) {
			ExtAccountsInfo extAccount = findExtAccount(dao, bic, account);
			Date openDate = getStartOperDate(dao, extAccount.getExternalId(), bDate);
			if (openDate == null) {
				throw new SinkerException(4, 
						Messages.get("NoAccountOpers"));
			}
			accInfo.setOpenDate(openDate);
			long extAccountId = extAccount.getExternalId();
			// The currency comes from element 3 of the external record's content array; the cur
			// request parameter is ignored on this path.
			String extCurrency = (String) extAccount.content[3];
			accInfo.setAccountId(extAccountId);
			accInfo.setAccountNum(account);
			// Type 0 makes getInSaldo subtract the turnover, so external accounts always use that
			// rule.
			accInfo.setType(0);
			accInfo.setCurrency(extCurrency);
			accInfo.setExtAccount(true);
		}
		else {
			// Ищем счет
			AccountInfo acc = dao.findAccount(bic, account, currency);
			// An unknown internal account raises a plain RuntimeException, which invoke turns into
			// CanNotGetBalance.
			if (acc == null) {
				throw new RuntimeException("Account not found");
			}
			// Дата с которой мы начнем считать остатки
			// обороты
			Date openDate = acc.openDate;
			accInfo.setAccountId(acc.id);
			accInfo.setAccountNum(account);
			accInfo.setType(acc.type);
			accInfo.setCurrency(acc.currency);
			accInfo.setExtAccount(false);
			accInfo.setOpenDate(openDate);
		}
		return accInfo;
	}
		
	private ListResponse<Content> selectDocuments(IJeevesDao dao,
							String bDate,
							String eDate,
							String rqType,
							AccInfo accInfo) throws Exception {
		ListResponse<Content> response = new ListResponse<Content>();
		NumberFormat nFmt = NumberUtils.getFormat();

		// A missing end date defaults to today, formatted by DateUtils, so getAccountSaldos always
		// gets a parseable end date.
		if (eDate == null) {
			eDate = DateUtils.formatDate(new Date());
		}
		List<Content> oList = new ArrayList<Content>();
		
		AccountSaldo[] saldos = getAccountSaldos(dao, accInfo, bDate, eDate);
		
		// Each row gets IR, its incoming balance derived from the outgoing balance and the row's
		// turnovers. IRN is added only when outSaldoN is present, e.g. outSaldo 100, debit 30,
		// credit 50 and type 0 give IR 80.
		for (AccountSaldo accSaldo : saldos) {
			Content stmt = accSaldo.toContent(accInfo.getAccountNum(), nFmt);
			BigDecimal inSaldo = getInSaldo(accSaldo.outSaldo, accSaldo.sDebit, accSaldo.sCredit, accInfo.getType());
			stmt.put("IR", nFmt.format(inSaldo)); //$NON-NLS-1$
			if (accSaldo.outSaldoN != null) {
				BigDecimal inSaldoN = getInSaldo(accSaldo.outSaldoN, accSaldo.sDebitN, accSaldo.sCreditN, accInfo.getType());
				stmt.put("IRN", nFmt.format(inSaldoN)); //$NON-NLS-1$
			}
			stmt.put("CUR", accInfo.currency); //$NON-NLS-1$
			oList.add(stmt);
		}

		Content sHeader = new Content();
		sHeader.put("Content-Type", rqType);
		sHeader.put("CT", rqType); //$NON-NLS-1$
		sHeader.put("AC", accInfo.getAccountNum()); //$NON-NLS-1$
		// When rows exist, the header period is taken from the first and last sorted rows.
		// Otherwise the requested dates are echoed, so BD can be null.
		if (saldos.length > 0) {
			Date beginDate = saldos[0].date;
			Date endDate = saldos[saldos.length - 1].date;
			sHeader.put("BD", DateUtils.formatDate(beginDate)); //$NON-NLS-1$
			sHeader.put("ED", DateUtils.formatDate(endDate)); //$NON-NLS-1$
		} else {
			sHeader.put("BD", bDate); //$NON-NLS-1$
			sHeader.put("ED", eDate); //$NON-NLS-1$
		}
		AccountSaldosTurnover turnover = new AccountSaldosTurnover(saldos);
	    sHeader.put("CV", nFmt.format(turnover.getCreditTurnover())); //$NON-NLS-1$
	    sHeader.put("DV", nFmt.format(turnover.getDebitTurnover())); //$NON-NLS-1$
	    sHeader.put("CVN", nFmt.format(turnover.getCreditTurnoverN())); //$NON-NLS-1$
	    sHeader.put("DVN", nFmt.format(turnover.getDebitTurnoverN())); //$NON-NLS-1$
	    // TS is added only when getTimestamp finds both the enabling property and a recorded sync
	    // time.
	    String timestamp = getTimestamp();
	    if (timestamp != null){
	    	sHeader.put("TS", timestamp);
	    }
	    
		response.setResponseType(ResponseType.list);
		response.setHeader(sHeader);
		response.setContent(oList);
		return response;
	}
	
	
	/**
	 * Returns the last sync time only when the statement.print_timestamp property has the exact
	 * value "true". A CountersException, a missing property or no recorded sync time all give
	 * null.
	 */
	public String getTimestamp() {
		SystemProperty property;
		try {
			property = SystemProperties.load("statement.print_timestamp");
		}
		catch (CountersException ff) {
			return null;
		}
		
		if (property != null && "true".equals(property.value))
		{
			Date lastSyncTime = Synchronizer.getLastSyncTime();
			if (lastSyncTime != null){
				return DateUtils.timeFormat(lastSyncTime);
			}
		}
		return null;
	}
	
	public AccountSaldo[] getAccountSaldos(IJeevesDao dao, AccInfo accInfo, String bDate, String eDate)
		throws Exception{
		Date openDate = accInfo.getOpenDate();
		Date beginDate = openDate;
		// The begin date defaults to the open date. A requested date before the open date is
		// clamped for external accounts, or when operations.accountCreationDateWarning (default
		// true) is false; otherwise it is a code-4 error.
		if (bDate != null && !bDate.isEmpty())
		{
			beginDate = DateUtils.parseDate(bDate);
		
			if (beginDate.before(openDate))
			{
				// Дата начала раньше даты открытия счета: либо ошибка, либо начинаем с даты открытия
				if (accInfo.isExtAccount() || !SystemProperties.loadBoolean("operations.accountCreationDateWarning", true)) {
					beginDate = openDate;
				}
				else {
					throw new SinkerException(4,
							Messages.get("ReportBeginDateBeforeAccountOpenDate")); //$NON-NLS-1$
				}
			}
		}
		// The end bound is one millisecond past the parsed end date, so a row stamped exactly at
		// that instant lies strictly before the bound.
		Date endDate = new Date(DateUtils.parseDate(eDate).getTime() + 1);

		AccountSaldo[] saldos;
		Class accountSaldoClass = accInfo.isExtAccount() ? 
				ExtAccountSaldo.class : AccountSaldo.class;
		
		// The account id is narrowed to int for the dao call. selectDocuments takes the first and
		// last elements as the period bounds, so it relies on the sort that follows.
		saldos = dao.listAccountSaldo((int) accInfo.getAccountId(), beginDate, endDate, accountSaldoClass);
		ArraySort.sort(saldos);
		return saldos;
	}
	
	/**
	 * возвращает входящий остаток в зависимости от типа
	 * @param type - тип счета; при 0 оборот вычитается, иначе прибавляется
	 */
	public BigDecimal getInSaldo(BigDecimal outSaldo,BigDecimal debit, BigDecimal credit, int type) {
		// The turnover is credit minus debit, where a null side counts as absent: debit alone
		// gives -debit, credit alone gives credit, and both null return outSaldo unchanged. For
		// example, outSaldo 100, debit 30, no credit and type 1 give 100 + (-30) = 70.
		BigDecimal turnover = null;
		
		if (debit != null)
			turnover = credit != null ? credit.subtract(debit) : debit.negate();
		else 
			turnover = credit;
		
		if (turnover != null){
			if (type == 0)
				return outSaldo.subtract(turnover);
			else 
				return outSaldo.add(turnover);
		}
		else
			return outSaldo;
				
	}
	
	private ExtAccountsInfo findExtAccount(IJeevesDao dao, String bic, String accountNum)
	throws Exception{
		// Looks up the external account with a null third argument. A missing record raises a
		// RuntimeException, which invoke wraps.
		ExtAccountsInfo extAccount = dao.findExtAccountsInfo(bic, accountNum, null);
		if (extAccount == null) {
			throw new RuntimeException("Account not found");
		}
		
		return extAccount;
	}
	
	private Date getStartOperDate(IJeevesDao dao, 
			long extAccountId, String bDate)
			throws Exception{
		// The matcher is seeded with the parsed bDate, and the dao call serves only to feed every
		// saldo date to Matcher.match; its return value is discarded. With bDate on the 10th and
		// the earliest saldo on the 5th, the minimum is the 5th and the 6th is returned. A given
		// bDate means the result is never null.
		Matcher matcher = new Matcher((bDate == null) ? null : (DateUtils.parseDate(bDate))); 
				
		dao.listAccountSaldo((int) extAccountId, matcher, ExtAccountSaldo.class);
		Date minOperDate = matcher.getDate();
		if (minOperDate != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(minOperDate);
			// указываем начальной дату следующий день после даты первой найденной операции
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			return new Date(calendar.getTime().getTime());
		}
		
		return null;
	}
	
	/**
	 * Inner, non-static holder filled by getAccInfo; selectDocuments reads its currency field
	 * directly.
	 */
	public class AccInfo {
		private long accountId;
		private String accountNum;
		private int type;
		private String currency;
		private Date openDate;
		private boolean isExtAccount;
		
		public void setAccountId(long accountId) {
			this.accountId = accountId;
		}
		public long getAccountId() {
			return accountId;
		}
		public void setAccountNum(String accountNum) {
			this.accountNum = accountNum;
		}
		public String getAccountNum() {
			return accountNum;
		}
		public void setType(int type) {
			this.type = type;
		}
		public int getType() {
			return type;
		}
		public void setCurrency(String currency) {
			this.currency = currency;
		}
		public String getCurrency() {
			return currency;
		}
		public void setOpenDate(Date openDate) {
			this.openDate = openDate;
		}
		public Date getOpenDate() {
			return openDate;
		}
		public void setExtAccount(boolean isExtAccount) {
			this.isExtAccount = isExtAccount;
		}
		public boolean isExtAccount() {
			return isExtAccount;
		}
	}
	
	/**
	 * Sums the four turnover columns over all rows, skipping nulls. Each total starts at 0.00
	 * (scale 2), so an empty array still yields formattable zeros.
	 */
	public static class AccountSaldosTurnover {
		private BigDecimal creditTurnover = BigDecimal.valueOf(0L,2);
		private BigDecimal creditTurnoverN = BigDecimal.valueOf(0L,2);
		private BigDecimal debitTurnover = BigDecimal.valueOf(0L,2);
		private BigDecimal debitTurnoverN = BigDecimal.valueOf(0L,2);

		public AccountSaldosTurnover(AccountSaldo[] saldos) {
			for (AccountSaldo saldo: saldos) {
				if (saldo.sCredit != null)
					creditTurnover = creditTurnover.add(saldo.sCredit);
				if (saldo.sCreditN != null)
					creditTurnoverN = creditTurnoverN.add(saldo.sCreditN);
				if (saldo.sDebit != null)
					debitTurnover = debitTurnover.add(saldo.sDebit);
				if (saldo.sDebitN != null)
					debitTurnoverN = debitTurnoverN.add(saldo.sDebitN);
			}
		}

		public BigDecimal getCreditTurnover() {
			return creditTurnover;
		}

		public BigDecimal getCreditTurnoverN() {
			return creditTurnoverN;
		}

		public BigDecimal getDebitTurnover() {
			return debitTurnover;
		}

		public BigDecimal getDebitTurnoverN() {
			return debitTurnoverN;
		}
		
		
	}
	
	/**
	 * Tracks the earliest Date passed to match while accepting every value. It casts its argument
	 * to Date and keeps mutable state, so each scan needs a fresh instance.
	 */
	class Matcher implements IMatcher{
		private Date date;
		Matcher(Date date) {
			this.date = date;
		}
		
		public Date getDate() {
			return date;
		}

		@Override
		public boolean match(Object x) {
			Date date = (Date) x;
			if (this.date == null) {
				this.date = date;
			} else if (date.before(this.date)) {
				this.date = date;
			}
			return true;
		}
	
		
	}
}
