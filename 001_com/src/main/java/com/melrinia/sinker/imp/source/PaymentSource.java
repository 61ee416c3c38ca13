/*
 * Decides whether a payment counts as a budget charge, using recipient account masks from a
 * reference table and the protocol code. Which table rows are used depends on whether the document
 * date falls before a start date read from system properties.
 */
package com.melrinia.sinker.imp.source;

import serial.CountersException;

import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.source.IPaymentSource;
import com.melrinia.imp.core.utils.ImportUtils;
import com.melrinia.sinker.core.RcptChargeAccountsInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.util.DateUtils;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Реализация источника данных для списка известных платежей. Это маски счетов,
 * при которых признак платежа в бюджет определяется по этим маскам. Также
 * факторами, влияющие на маски счетов, является дата.
 *
 */
public class PaymentSource implements IPaymentSource {

	private final IJeevesDao ibankDao;

	/**
	 * Конструктор.
	 */
	public PaymentSource(IJeevesDao ibankDao) {
		this.ibankDao = ibankDao;
	}

	/**
	 * @see IPaymentSource#isCharge(String, String, String, Date)
	 */
	@Override
	public boolean isCharge(String rcptAccount, String socc, String protocolCode, Date docDate) {
		boolean result = false;

		if (!ImportUtils.isEmpty(rcptAccount)) {
			RcptChargeAccountsInfo rcptChargeAccount = getRcptChargeAccountRecord(rcptAccount, socc,
					isBefore735P199N(docDate));
			// A matching mask row makes the payment a charge when the row is flagged CHARGE_ONLY
			// or any protocol code is present. For example, protocol code "0" with a matching row
			// gives true.
			if (rcptChargeAccount != null
					&& (rcptChargeAccount.getIntValue("CHARGE_ONLY") == 1 || !ImportUtils.isEmpty(protocolCode)))
				result = true;
		}

		if (!result) {
			// Without a qualifying match, any protocol code other than empty, "0" or "00" still
			// makes it a charge.
			if (ImportUtils.isEmpty(protocolCode) || "0".equals(protocolCode) || "00".equals(protocolCode)) {
				result = false;
			} else
				result = true;
		}
		return result;
	}

	@Override
	public boolean isBefore735P199N(Date date) {
		try {
			// The start date comes from a system property that has a built-in default string. A
			// failed property read is wrapped in RuntimeException.
			return date.before(DateUtils.parseDate(SystemProperties
					.load("documents.payment.735P_199N.start_date", "01.01.2021")));
		} catch (CountersException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Метод кэшированием не занимается.
	 */
	private RcptChargeAccountsInfo getRcptChargeAccountRecord(String rcptAccount, String socc, boolean is735P199N) {
		if (rcptAccount == null)
			return null;
		for (RcptChargeAccountsInfo rcptChargeAccount : getRcptChargeAccounts(is735P199N)) {
			// Each * in a mask becomes one digit, and the pattern allows extra trailing digits.
			// For example, mask "401*" gives ^401\d\d*$, which matches "40102" and "401025" but
			// not "401".
			Pattern patternAcc = Pattern
					.compile("^" + rcptChargeAccount.getStringValue("ACC_MASK").replaceAll("\\*", "\\\\d") + "\\d*$");
			Pattern patternSocc = Pattern
					.compile("^" + rcptChargeAccount.getStringValue("BIC_MASK").replaceAll("\\*", "\\\\d") + "\\d*$");

			// A null socc skips the bank mask check, and the first row in list order that matches
			// wins.
			if (patternAcc.matcher(rcptAccount).matches() && (socc == null || patternSocc.matcher(socc).matches()))
				return rcptChargeAccount;
		}
		return null;
	}

	private List<RcptChargeAccountsInfo> getRcptChargeAccounts(boolean is735P199N) {
		try {
			return ibankDao.list(RcptChargeAccountsInfo.class).stream()
					.filter(row -> is735P199N == (row.getIntValue("IS_735P_199N") == 0)).collect(Collectors.toList());
		} catch (CountersException e) {
			throw new ImportCoreException("Невозможно загрузить справочник масок счетов для бюджетных платежей");
		}
	}
}
