package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.util.ArraySort;
import com.melrinia.util.ContentGroup;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SortableObjectSet;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Выписка остатков и оборотов по счёту клиента (CREATE_OBR): дневные остатки счёта accs (bic,
 * cur) за период bDate..eDate, по умолчанию с даты открытия счёта по сегодня; or, as
 * AccountOperationsExtractor takes them, a Vector of filters (ACC_ID, BDATE, EDATE) in the data.
 * <p>Rows are the saldo records of getSaldoClass() with IR (incoming balance) and CUR added;
 * the header holds CT, AC, BD, ED and the turnovers CV, DV.
 */
public class AccountBalanceLoader implements DataLoader {

	@Override
	public boolean isReusable() {
		return true;
	}

	@Override
	public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
		Properties params = request.params;
		DatabaseConnection db = (DatabaseConnection) params.get("$client_db");
		if (request.data instanceof Vector) {
			// One answer per filter (ACC_ID, BDATE, EDATE): a header with code "0" and its list, or
			// code "4" with msg.
			Vector result = new Vector();
			for (Enumeration e = ((Vector) request.data).elements(); e.hasMoreElements();) {
				DefaultContent resultsHeader = new DefaultContent("");
				try {
					DefaultContent filter = (DefaultContent) e.nextElement();
					SortableObjectSet found = db.query(new ObjectQuery(AccountInfo.class, "id=={0}",
							new Object[] {new Integer((String) filter.getFieldValue("ACC_ID"))}));
					if (found.size() != 1) {
						throw new SinkerException(4, Messages.getMessage("AccountNotFound", (String) filter.getFieldValue("ACC_ID")));
					}
					AccountInfo info = (AccountInfo) found.getObject(0);
					ContentResult balance = buildBalance(db, info, info.account, emptyToNull((String) filter.getFieldValue("BDATE")),
							emptyToNull((String) filter.getFieldValue("EDATE")), "");
					resultsHeader.add("code", "0");
					result.addElement(resultsHeader);
					result.addElement(new ContentGroup(balance.header, balance.rows));
				} catch (Exception ex) {
					Handler.writeLog("BalanceLoader: " + Messages.getMessage("CanNotGetBalance"), ex);
					resultsHeader.add("code", "4");
					resultsHeader.add("msg", ex.getMessage());
					result.addElement(resultsHeader);
				}
			}
			return new ServiceResponse(request.uid, result, "object");
		}
		String account = params.getProperty("accs");
		if (account == null) {
			throw new SinkerException(4, Messages.getMessage("ParamNotFound", "accs"));
		}
		String bic = params.getProperty("bic");
		if (bic == null) {
			throw new SinkerException(4, Messages.getMessage("ParamNotFound", "bic"));
		}
		String type = params.getProperty("TYPE");
		if (type == null) {
			throw new SinkerException(4, Messages.getMessage("ParamNotFound", "TYPE"));
		}
		String currency = emptyToNull(params.getProperty("cur"));
		try {
			ObjectQuery accountQuery = new ObjectQuery(AccountInfo.class,
					currency == null ? "bic=={0} && account=={1}" : "bic=={0} && account=={1} && currency=={2}");
			accountQuery.setParameter(0, bic).setParameter(1, account);
			if (currency != null) {
				accountQuery.setParameter(2, currency);
			}
			SortableObjectSet accounts = db.query(accountQuery);
			if (accounts.size() == 0) {
				throw new SinkerException(4, Messages.getMessage("AccountNotFound", account));
			}
			ContentResult result = buildBalance(db, (AccountInfo) accounts.getObject(0), account,
					emptyToNull(params.getProperty("bDate")), emptyToNull(params.getProperty("eDate")), type);
			return new ServiceResponse(request.uid, result, "list");
		} catch (SinkerException e) {
			throw e;
		} catch (Exception e) {
			Handler.writeLog("BalanceLoader: " + Messages.getMessage("CanNotGetBalance"), e);
			throw new SinkerException(4, Messages.getMessage("CanNotGetBalance"), e);
		}
	}

	private ContentResult buildBalance(DatabaseConnection db, AccountInfo info, String account, String bDate, String eDate,
			String type) throws Exception {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		DecimalFormat format = new DecimalFormat();
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
		format.setGroupingUsed(false);
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		format.setDecimalFormatSymbols(symbols);

		Date beginDate = bDate == null ? info.openDate : dateFormat.parse(bDate);
		if (info.openDate != null && beginDate.before(info.openDate)) {
			beginDate = info.openDate;
		}
		Date endDate = dateFormat.parse(eDate != null ? eDate : dateFormat.format(new Date()));
		endDate.setDate(endDate.getDate() + 1);
		SortableObjectSet found = db.query(new ObjectQuery(getSaldoClass(),
				"accountId=={0}" + (beginDate != null ? " && date>='" + dateFormat.format(beginDate) + "'" : "")
						+ " && date<'" + dateFormat.format(endDate) + "'",
				new Object[] {new Integer(info.id)}));
		AccountSaldo[] saldos = new AccountSaldo[found.size()];
		for (int i = 0; i < saldos.length; i++) {
			saldos[i] = (AccountSaldo) found.getObject(i);
		}
		ArraySort.sort(saldos);

		ContentResult result = new ContentResult();
		result.rows = new Vector();
		BigDecimal credit = BigDecimal.valueOf(0, 2);
		BigDecimal debit = BigDecimal.valueOf(0, 2);
		for (int i = 0; i < saldos.length; i++) {
			AccountSaldo saldo = saldos[i];
			DefaultContent row = saldo.toDefaultContent(account, format);
			row.add("IR", format.format(getInSaldo(saldo, info.type)));
			row.add("CUR", info.currency);
			result.rows.addElement(row);
			if (saldo.sDebit != null) {
				debit = debit.add(saldo.sDebit);
			}
			if (saldo.sCredit != null) {
				credit = credit.add(saldo.sCredit);
			}
		}
		result.header = new DefaultContent(type);
		result.header.add("CT", type);
		result.header.add("AC", account);
		result.header.add("BD", saldos.length > 0 ? dateFormat.format(saldos[0].date)
				: (beginDate != null ? dateFormat.format(beginDate) : ""));
		result.header.add("ED", saldos.length > 0 ? dateFormat.format(saldos[saldos.length - 1].date)
				: (eDate != null ? eDate : dateFormat.format(new Date())));
		result.header.add("CV", format.format(credit));
		result.header.add("DV", format.format(debit));
		return result;
	}

	/** The day's incoming balance: the outgoing one less the day's turnover (passive accounts, type 0) or plus it. */
	private BigDecimal getInSaldo(AccountSaldo saldo, int accountType) {
		if (saldo.inSaldo != null) {
			return saldo.inSaldo;
		}
		BigDecimal turnover = saldo.sCredit != null ? saldo.sCredit : BigDecimal.valueOf(0, 2);
		if (saldo.sDebit != null) {
			turnover = turnover.subtract(saldo.sDebit);
		}
		return accountType == AccountInfo.TYPE_PASSIVE ? saldo.outSaldo.subtract(turnover) : saldo.outSaldo.add(turnover);
	}

	private static String emptyToNull(String value) {
		return value == null || value.length() == 0 ? null : value;
	}

	/** The saldo records read; AccountSaldoListView reads card account saldos. */
	protected Class getSaldoClass() {
		return AccountSaldo.class;
	}
}
