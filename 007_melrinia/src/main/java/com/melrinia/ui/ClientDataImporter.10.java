package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import com.melrinia.sinker.ActionResult;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.ExtAccountOperation;
import com.melrinia.sinker.core.ExtAccountSaldo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.StateCharge;
import com.melrinia.sinker.core.Table;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class ClientDataImporter {
	private DataSession dataStore;
	private DataSession referenceStore;
	private ResponseSink outbox;
	private RequestStore idResolver;

	/**
	 * SimpleDateFormat is not thread-safe, so these shared instances require the importer to be
	 * used from one thread at a time.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	/** Принятие от сервера обновленного справочника валют. */
	private void updateCurrencies(XmlElement dataItems) {
		SinkerServer.logMessage("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0441\u043f\u0440\u0430\u0432\u043e\u0447\u043d\u0438\u043a\u0430 \u0412\u0430\u043b\u044e\u0442");
		// This notice is sent before processing starts, so it is pushed even when the update then
		// fails.
		outbox.push(ActionResult.ok("RESPUpdCur", Messages.getString("RefreshCurRef")));

		try {
			// Only a "diff" root is accepted. Its children must be delete, update or add; any
			// other child aborts the loop partway through.
			if (!"diff".equals(dataItems.getName())) {
				throw new ServiceException(4, Messages.getString("ServerRespError"));
			}
			for (Enumeration en = dataItems.getChildren(); en.hasMoreElements();) {
				XmlElement item = (XmlElement) en.nextElement();
				if ("delete".equals(item.getName())) {
					referenceStore.delete(new ObjectQuery(CurrencyInfo.class, "num_code=={0}").setParameter(0, item.getContent()));
					SinkerServer.logMessage("\u0423\u0434\u0430\u043b\u0435\u043d\u0430 \u0432\u0430\u043b\u044e\u0442\u0430 \u0441 \u043a\u043e\u0434\u043e\u043c " + item.getContent());
				}
				else if ("update".equals(item.getName()) || "add".equals(item.getName())) {
					CurrencyInfo currency = parseCurrency(item.getContent());
					ObjectSet currencies = referenceStore.query(new ObjectQuery(CurrencyInfo.class,
							"num_code=={0}").setParameter(0, currency.num_code));
					// "update" and "add" are handled the same way: an existing currency with the
					// same num_code is overwritten, otherwise a new one is inserted.
					if (currencies.size() != 0) {
						referenceStore.update(currencies.getKey(0), currency);
						SinkerServer.logMessage("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0430 \u0432\u0430\u043b\u044e\u0442\u0430 " + currency);
					}
					else {
						referenceStore.insert(currency);
						SinkerServer.logMessage("\u0412\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u0430 \u0432\u0430\u043b\u044e\u0442\u0430 " + currency);
					}

				}
				else {
					throw new ServiceException(4, Messages.getString("ServerRespError"));
				}
			}
			// This reports success, with status "OK", even though ActionResult.fail is used; the
			// status argument, not the factory name, carries the outcome.
			outbox.push(ActionResult.fail("RESPUpdCur", "OK", "OK"));
		}
		catch (Exception e) {
			// Any failure, including an unknown child element, is reported with status "ERR".
			// Changes made before the failure have already been applied to the reference store and
			// stay in place.
			outbox.push(ActionResult.fail("RESPUpdCur", "ERR", Messages.getString("Error"), e.getMessage()));
		}
	}

	/** Разбор описания валюты: первая строка пропускается, далее по строке на каждое поле. */
	private CurrencyInfo parseCurrency(String currencyInf) throws IOException {
		BufferedReader rdr = new BufferedReader(new StringReader(currencyInf));
		rdr.readLine();
		CurrencyInfo ret = new CurrencyInfo();
		String field = rdr.readLine();
		ret.xid = field.length() == 0 ? -1L : Long.parseLong(field);
		field = rdr.readLine();
		ret.num_code = field.length() == 0 ? null : field;
		field = rdr.readLine();
		ret.iso_code = field.length() == 0 ? null : field;
		field = rdr.readLine();
		ret.name = field.length() == 0 ? null : field;
		field = rdr.readLine();
		ret.nameV = field.length() == 0 ? null : field;
		field = rdr.readLine();
		ret.nameR = field.length() == 0 ? null : field;
		field = rdr.readLine();
		ret.nameP = field.length() == 0 ? null : field;
		field = rdr.readLine();
		ret.decimals = field.length() == 0 ? 2 : Integer.parseInt(field);
		field = rdr.readLine();
		ret.decimalsR = field.length() == 0 ? null : field;
		field = rdr.readLine();
		ret.decimalsV = field.length() == 0 ? null : field;
		field = rdr.readLine();
		ret.decimalsP = field.length() == 0 ? null : field;
		return ret;
	}

	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
	"dd.MM.yyyy HH:mm");

	/** Принятие от сервера списков изменений по операциям. */
	private void requestOperations(XmlElement dataItems) throws Exception {
		String requestId = dataItems.getAttribute("id");
		String start = idResolver.getBegin(requestId);
		// The end date is advanced by one day so the half-open range date>=start && date<endStr
		// covers the whole last day, including operations with a time of day; e.g. an end of
		// 31.12.2023 becomes 01.01.2024.
		Date end = dateFormat.parse(idResolver.getEnd(requestId));
		// Добавим к конечной дате 1 день, чтобы она вошла в диапазон.
		end.setDate(end.getDate() + 1);
		// The bounds are compared as dd.MM.yyyy strings inside the query text, so start and endStr
		// must keep the same format that the stored dates are matched against.
		String endStr = dateFormat.format(end);
		ObjectQuery clean = new ObjectQuery(AccountOperation.class,
				"date>='" + start + "' && date<'" + endStr + "'");
		// Each kind of record is deleted for the requested range before its replacements are
		// inserted, so repeating the same request replaces rows instead of duplicating them. If a
		// later step throws, the rows already deleted are not restored.
		dataStore.delete(clean);
		int operCount = 0;
		for (Enumeration en = dataItems.getChildren("item"); en.hasMoreElements(); operCount++) {
			storeOperation((XmlElement) en.nextElement(), false);
		}
		clean = new ObjectQuery(ExtAccountOperation.class,
				"date>='" + start + "' && date<'" + endStr + "'");
		dataStore.delete(clean);
		int eOperCount = 0;
		for (Enumeration en = dataItems.getChildren("ext_item"); en.hasMoreElements(); eOperCount++) {
			storeOperation((XmlElement) en.nextElement(), true);
		}

		clean = new ObjectQuery(AccountSaldo.class,
				"date>='" + start + "' && date<'" + endStr + "'");
		dataStore.delete(clean);

		clean = new ObjectQuery(ExtAccountSaldo.class,
				"date>='" + start + "' && date<'" + endStr + "'");
		dataStore.delete(clean);

		for (Enumeration en = dataItems.getChildren("saldo"); en.hasMoreElements();) {
			readAccountSaldo((XmlElement) en.nextElement());
		}

		for (Enumeration en = dataItems.getChildren("ext_saldo"); en.hasMoreElements();) {
			readExtAccountSaldo((XmlElement) en.nextElement());
		}

		for (Enumeration en = dataItems.getChildren("account_details"); en.hasMoreElements();) {
			updateAccount((XmlElement) en.nextElement());
		}

		storeCertificates(dataItems);

		outbox.push(ActionResult.fail("REQUOpers", "OK", Messages.getString("OpersCount",
				Integer.toString(operCount) + "; "
				+ Messages.getString("ExtOpersCount", Integer.toString(eOperCount)))));
		SinkerServer.logMessage("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u043e " + operCount
				+ " \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438 \u043f\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u0443: "
				+ idResolver.toString(requestId));
		SinkerServer.logMessage("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u043e " + eOperCount
				+ " \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438 \u043f\u043e \u0432\u043d\u0435\u0448\u043d\u0438\u043c \u0441\u0447\u0435\u0442\u0430\u043c \u043f\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u0443: "
				+ idResolver.toString(requestId));

	}

	private void requestStateCharges(XmlElement dataItems) throws Exception {
		String requestId = dataItems.getAttribute("id");

		// A null filter deletes every StateCharge, so each response replaces the whole list
		// instead of a date range.
		ObjectQuery clean = new ObjectQuery(StateCharge.class, null);
		dataStore.delete(clean);
		int acc = 0;
		for (Enumeration en = dataItems.getChildren("state_charge"); en.hasMoreElements();) {
			dataStore.insert(readStateCharge((XmlElement)en.nextElement()));
			acc++;
		}

		outbox.push(ActionResult.fail("REQUStateCharges", "OK", Messages.getString(
				"StateChargesCount", Integer.toString(acc))));
		SinkerServer.logMessage("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u043e " + acc
				+ " \u043d\u0430\u0447\u0438\u0441\u043b\u0435\u043d\u0438\u0439 \u043f\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u0443: "
				+ idResolver.toString(requestId));

	}

	private void storeCertificates(XmlElement element) throws ChainedException {
		// referenceStore must be a CachedDataStore here, or the cast throws ClassCastException.
		// The type is registered before the first insert.
		CachedDataStore s = (CachedDataStore) referenceStore;
		if (!s.getTypeNames().contains(CertificateInfo.class.getName())) {
			s.addType(CertificateInfo.class.getName());
		}
		for (Enumeration en = element.getChildren("cert"); en.hasMoreElements();) {
			XmlElement z = (XmlElement) en.nextElement();
			CertificateInfo certInfo = new CertificateInfo();
			certInfo.keyId = z.getAttribute("id");
			// Any certificate with the same keyId is deleted first, so each key keeps only its
			// latest certificate.
			referenceStore
			.delete(new ObjectQuery(CertificateInfo.class, "keyId=={0}", certInfo.keyId));
			certInfo.signGroup = Integer.parseInt(z.getAttribute("signGroup"));
			// The whole CERTIFICATE child element is stored as text, markup included. A missing
			// child causes a NullPointerException.
			certInfo.cert = z.getChild("CERTIFICATE").toString();
			referenceStore.insert(certInfo);
		}
	}

	/**
	 * The account owning the operation must already be present in dataStore; ext items are matched
	 * against external accounts and saved as ExtAccountOperation.
	 */
	private void storeOperation(XmlElement item, boolean isExternal) throws Exception {
		String ACCOUNT = getText(item, "AC");
		String IC = getText(item, "IC");
		String IB = getText(item, "IB");

		ObjectQuery q = null;

		if (isExternal) {
			// A blank or absent currency code drops the currency condition from the account lookup
			// instead of matching an empty value.
			if (IC != null && IC.length() != 0) {
				q = new ObjectQuery(ExtAccountsInfo.class, "content.0=={0} && content.2=={1} && content.3=={2}", ACCOUNT, IB, IC);
			} else {
				q = new ObjectQuery(ExtAccountsInfo.class, "content.0=={0} && content.2=={1}",	ACCOUNT, IB);
			}
		} else {
			if (IC != null && IC.length() != 0) {
				q = new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1} && currency=={2}",	ACCOUNT, IB, IC);
			} else {
				q = new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1}",	ACCOUNT, IB);
			}
		}

		ObjectSet accounts = dataStore.query(q);
		// Exactly one matching account is required; no match or several matches (for example, when
		// the currency code is missing and an account exists in two currencies) both abort the
		// whole request.
		if ((accounts==null)||(accounts.size() != 1)) {
			throw new Exception("\u0423\u043a\u0430\u0437\u0430\u043d\u043d\u044b\u0439 \u0441\u0447\u0435\u0442 \u043d\u0435 \u043f\u0440\u0438\u043d\u0430\u0434\u043b\u0435\u0436\u0438\u0442 \u043a\u043b\u0438\u0435\u043d\u0442\u0443");
		}
		int accountId = 0;
		if (isExternal) {
			// The external account id is narrowed from long to int, so the operation keeps only
			// the low 32 bits of externalId.
			accountId = (int)((ExtAccountsInfo) accounts.get(0)).externalId;
		} else {
			accountId = ((AccountInfo) accounts.get(0)).id;
		}
		AccountOperation operation = null;
		if (isExternal) {
			operation = new ExtAccountOperation();
		} else {
			operation = new AccountOperation();
		}
		operation.accountId = accountId;
		operation.operationCode = getText(item, "OC");
		operation.date = getDateTime(item, "OD");
		operation.documentDate = getDate(item, "DD");
		operation.valueDate = getDate(item, "VD");
		operation.documentNumber = getText(item, "ND");
		operation.debit = getDecimal(item, "D");
		operation.credit = getDecimal(item, "C");
		operation.corrAcc = getText(item, "CA");
		operation.corrName = getText(item, "CN");
		operation.corrInn = getText(item, "CI");
		operation.corrBankBic = getText(item, "CBB");
		operation.corrBankAcc = getText(item, "CBA");
		operation.corrBankName = getText(item, "CBN");
		operation.paymentPurpose = getText(item, "NP");
		operation.rurOperAmount = getText(item, "RP");
		operation.rcptKpp = getText(item, "RC");
		operation.chargeCreator = getText(item, "CC");
		operation.chargeKbk = getText(item, "CK");
		operation.chargeOkato = getText(item, "CO");
		operation.chargeBasis = getText(item, "CB");
		operation.chargePeriod = getText(item, "CP");
		operation.chargeNumDoc = getText(item, "CND");
		operation.chargeDateDoc = getText(item, "CDD");
		operation.chargeType = getText(item, "CT");
		operation.rezField = getText(item, "RF");
		operation.zInn = getText(item, "UI");
		operation.zKpp = getText(item, "UKPP");
		operation.zName = getText(item, "UN");
		operation.zBankBic = getText(item, "UBB");
		operation.zBankAcc = getText(item, "UBA");
		operation.zBankName = getText(item, "UBN");
		operation.zzBudgetCode = getText(item, "BC");
		operation.zzzClnAcc = getText(item, "UA");
		operation.zzzQueue = getText(item, "QUEUE");
		operation.zzzzKeyId = getText(item, "KEY_ID");
		operation.zzzzSign = getText(item, "SIGN");
		operation.zzzzSignTs = getText(item, "SIGN_TS");
		operation.zzzzOwneKeyInf = getText(item, "OWNER_KEY_INF");
		operation.zzzzOperId = getText(item, "OPERID");
		operation.zzzzOperatorId = getText(item, "OPERATOR_ID");
		operation.zzzzzConditionPayType = getText(item, "CONDITION_PAY_TYPE");
		operation.zzzzzConditionPay = getText(item, "CONDITION_PAY");
		operation.zzzzzPaymentType = getText(item, "PT");
		operation.zzzzzAppDocId = getText(item, "ADI");
		operation.zzzzzAppDocType = getText(item, "ADT");
		operation.zzzzzzNumPartialPay = getText(item, "NPP");
		operation.zzzzzzPayDocCipher = getText(item, "PDC");
		operation.zzzzzzPayDocDate = getDate(item, "PDD");
		operation.zzzzzzPayDocNum = getText(item, "PDN");
		operation.zzzzzzRemainderSum = getDecimal(item, "RS");
		operation.zzzzzzzDocCurrency = getText(item, "DC");
		operation.zzzzzzzDocSum = getDecimal(item, "DS");
		operation.zzzzzzzOperationRef = getText(item, "REF");
		operation.zzzzzzzzincomeBankDate = getDate(item, "IBD");
		operation.zzzzzzzzcreditDate = getDate(item, "CD");
		operation.zzzzzzzzzoperHash = getText(item, "OPERHASH");
		operation.zzzzzzzzzzdocumentId = getText(item, "IDD");
		operation.zzzzzzzzzzzCode = getText(item, "CODE");
		operation.zzzzzzzzzzzzCreditDebtAmount = getDecimal(item, "CDA");
		operation.zzzzzzzzzzzzRate = getDecimal(item, "RATE");
		operation.zzzzzzzzzzzzReasonPayment = getText(item, "REASON_PAYMENT");
		operation.zzzzzzzzzzzzRest = getDecimal(item, "REST");
		operation.zzzzzzzzzzzzzOperationUid = getText(item, "OPERATION_UID");

		dataStore.insert(operation);

	}

	/**
	 * An absent child gives null. A present child gives its content trimmed, which may be an empty
	 * string.
	 */
	private String getText(XmlElement parent, String name) throws Exception {
		XmlElement child = parent.getChild(name);
		return child == null ? null : child.getContent().trim();
	}

	/**
	 * An empty date element throws ParseException instead of returning null; the same holds for
	 * getDateTime and getDecimal.
	 */
	private Date getDate(XmlElement parent, String name) throws Exception {
		XmlElement child = parent.getChild(name);
		return child == null ? null : dateFormat.parse(child.getContent().trim());
	}

	private Date getDateTime(XmlElement parent, String name) throws Exception {
		XmlElement child = parent.getChild(name);
		return child == null ? null : dateTimeFormat.parse(child.getContent().trim());
	}

	/**
	 * If a parameter name is repeated, the call to set is made again with the later value.
	 */
	private Table toTable(XmlElement item) {
		if (item == null) {
			return null;
		}
		Enumeration en = item.getChildren();
		Table ret = new Table();
		while (en.hasMoreElements()) {
			XmlElement parameter = (XmlElement) en.nextElement();
			ret.set(parameter.getName(), parameter.getContent());
		}
		return ret;
	}

	private BigDecimal getDecimal(XmlElement parent, String name) throws Exception {
		XmlElement child = parent.getChild(name);
		return child == null ? null : new BigDecimal(child.getContent().trim());
	}
}
