package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import com.melrinia.sinker.ActionResult;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.BankCrossRateInfo;
import com.melrinia.sinker.core.BudgetCalendar;
import com.melrinia.sinker.core.CBCInfo;
import com.melrinia.sinker.core.CalendarInfo;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.ContractPayer;
import com.melrinia.sinker.core.CountryInfo;
import com.melrinia.sinker.core.KeyInfo;
import com.melrinia.sinker.core.LoginInfo;
import com.melrinia.sinker.core.SWIFTInfo;
import com.melrinia.sinker.core.SentMessageInfo;
import com.melrinia.sinker.core.SmsTokenInfo;
import com.melrinia.sinker.core.VascoTokenInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;

public class ClientDataImporter
{	
	private DataSession dataStore;
	private ResponseSink outbox;
	private DataSession referenceStore;
	/**
	 * SimpleDateFormat is not thread-safe, so an instance must not be shared across threads while
	 * these formats are being parsed.
	 */
	private final SimpleDateFormat dateFormat_mask = new SimpleDateFormat("dd.MM.yyyy");
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	/**
	 * An empty line maps to 0. A missing line (end of input) throws NullPointerException, and
	 * non-numeric text throws NumberFormatException.
	 */
	private static int readIntLine(BufferedReader reader) throws IOException {
		String sNext = reader.readLine();
		return sNext.length() == 0 ? 0 : Integer.parseInt(sNext);
	}

	/**
	 * An empty line maps to null, so callers can't tell an empty value from an absent one. Reading
	 * past the end throws NullPointerException.
	 */
	private static String readNullableLine(BufferedReader reader) throws IOException {
		String sNext = reader.readLine();
		return sNext.length() == 0 ? null : sNext;
	}

	private void updateBankCrossRates(XmlElement node) {
		SinkerServer.logMessage("Обновление информации о курсах валют банка");

		BankCrossRateInfo[] aBankCrossRates = null;

		try {
			if (!"diff".equals(node.getTagName())) {
				throw new ServiceException(4, Messages.get("ServerRespError"));
			}

			// nCount counts every child, and the loop header increments it only after the insert.
			// A child that throws ends the loop before its increment, so the count pushed below
			// equals the number of rows inserted.
			int nCount = 0;
			// All rates are wiped before any child is parsed. If the second child fails, the table
			// keeps only the first row, because nothing restores the deleted rows.
			dataStore.deleteAll(new ObjectQuery(BankCrossRateInfo.class,
				null));

			for (Enumeration chElms = node.getChildren(); chElms
				.hasMoreElements(); nCount++) {
				XmlElement elmentChld = (XmlElement) chElms.nextElement();

				if ("update".equals(elmentChld.getTagName())) {
					aBankCrossRates = new BankCrossRateInfo[1];
					aBankCrossRates[0] = parseBankCrossRate(elmentChld
						.getText());
				} else {
					throw new ServiceException(4, Messages.get("ServerRespError"));
				}

				dataStore.insert(aBankCrossRates[0]);
				SinkerServer.logMessage("Вставлен " + aBankCrossRates[0]);
			}

			// This push happens only if every child parsed and inserted. On any exception no
			// result is pushed and the error is only logged. With zero children the count is "0"
			// and the table is left empty.
			outbox.push(ActionResult.fail("REQUBankRates", "OK",
				Messages.format("BankRatesCount", Integer.toString(nCount))));
		} catch (Exception caughtEx) {
			SinkerServer.logError(caughtEx);
		}
	}

	private void updateBankBranches(XmlElement node) {
		SinkerServer.logMessage("Обновление информации о системных банках");

		try {
			if (!"diff".equals(node.getTagName())) {
				throw new ServiceException(4, Messages.get("ServerRespError"));
			}

			// The "diff" is a full replacement, not a merge: every existing branch row is deleted
			// and each "update" child is inserted fresh. A child with any other tag aborts the
			// rest, leaving whatever was inserted before it.
			referenceStore.deleteAll(new ObjectQuery(BankBranchInfo.class,
				null));

			for (Enumeration chElms = node.getChildren(); chElms
				.hasMoreElements();) {
				XmlElement elmentChld = (XmlElement) chElms.nextElement();
				BankBranchInfo[] aBankBranches = null;

				if ("update".equals(elmentChld.getTagName())) {
					aBankBranches = new BankBranchInfo[1];
					aBankBranches[0] = parseBankBranch(elmentChld
						.getText());
				} else {
					throw new ServiceException(4, Messages.get("ServerRespError"));
				}

				referenceStore.insert(aBankBranches[0]);
				SinkerServer.logMessage("Вставлен " + aBankBranches[0]);
			}

		} catch (Exception caughtEx) {
			SinkerServer.logError(caughtEx);
		}
	}

	private void updateCalendar(XmlElement node) {
		SinkerServer.logMessage("Обновление информации о календаре");

		try {
			if (!"diff".equals(node.getTagName())) {
				throw new ServiceException(4, Messages.get("ServerRespError"));
			}

			// The calendar is replaced wholesale just like the branches. An empty "diff" clears
			// it.
			referenceStore.deleteAll(new ObjectQuery(CalendarInfo.class,
				null));

			for (Enumeration chElms = node.getChildren(); chElms
				.hasMoreElements();) {
				XmlElement elmentChld = (XmlElement) chElms.nextElement();
				CalendarInfo[] aCalendar = null;

				if ("update".equals(elmentChld.getTagName())) {
					aCalendar = new CalendarInfo[1];
					aCalendar[0] = parseCalendar(elmentChld.getText());
				} else {
					throw new ServiceException(4, Messages.get("ServerRespError"));
				}

				referenceStore.insert(aCalendar[0]);
				SinkerServer.logMessage("Вставлен " + aCalendar[0]);
			}

		} catch (Exception caughtEx) {
			SinkerServer.logError(caughtEx);
		}
	}

	private void updateVascoTokens(XmlElement node) {
		SinkerServer.logMessage("Обновление информации об ОТР-токенах");

		VascoTokenInfo[] aTokens;

		try {
			// The cast assumes dataStore is a CachedDataStore, and any other session type ends in
			// a logged ClassCastException. The set is created first so that the deleteAll and
			// insert below have a set named after the class to work on.
			CachedDataStore cdbStore = (CachedDataStore) dataStore;
			// The set name is the fully qualified class name, so renaming or moving VascoTokenInfo
			// makes a new, empty set.
			boolean setExists = cdbStore.getSetNames().contains(VascoTokenInfo.class.getName());

			if (!setExists) {
				cdbStore.createSet(VascoTokenInfo.class.getName());
			}

			// The set is created even when the tag check then fails, so a bad response still
			// leaves an empty set behind.
			if (!"diff".equals(node.getTagName())) {
				throw new ServiceException(4, Messages.get("ServerRespError"));
			}

			dataStore.deleteAll(new ObjectQuery(VascoTokenInfo.class, null));

			for (Enumeration chElms = node.getChildren(); chElms
				.hasMoreElements();) {
				XmlElement elmentChld = (XmlElement) chElms.nextElement();

				if ("update".equals(elmentChld.getTagName())) {
					aTokens = new VascoTokenInfo[1];
					aTokens[0] = parseVascoToken(elmentChld.getText());
				} else {
					throw new ServiceException(4, Messages.get("ServerRespError"));
				}

				dataStore.insert(aTokens[0]);
				SinkerServer.logMessage("Вставлен " + aTokens[0]);
			}
		} catch (Exception caughtEx) {
			SinkerServer.logError(caughtEx);
		}
	}

	private void updateSmsTokens(XmlElement node) {
		SinkerServer.logMessage("Обновление информации о телефонах для получения одноразовых паролей");

		SmsTokenInfo[] aTokens;

		try {
			// This is the same set bootstrap as for the OTP tokens, keyed by the SmsTokenInfo
			// class name.
			CachedDataStore cdbStore = (CachedDataStore) dataStore;
			boolean setExists = cdbStore.getSetNames()
				.contains(SmsTokenInfo.class.getName());

			if (!setExists) {
				cdbStore.createSet(SmsTokenInfo.class.getName());
			}

			if (!"diff".equals(node.getTagName())) {
				throw new ServiceException(4, Messages.get("ServerRespError"));
			}

			dataStore.deleteAll(new ObjectQuery(SmsTokenInfo.class, null));

			for (Enumeration chElms = node.getChildren(); chElms
				.hasMoreElements();) {
				XmlElement elmentChld = (XmlElement) chElms.nextElement();

				if ("update".equals(elmentChld.getTagName())) {
					aTokens = new SmsTokenInfo[1];
					aTokens[0] = parseSmsToken(elmentChld.getText());
				} else {
					throw new ServiceException(4, Messages.get("ServerRespError"));
				}

				dataStore.insert(aTokens[0]);
				SinkerServer.logMessage("Вставлен " + aTokens[0]);
			}
		} catch (Exception caughtEx) {
			SinkerServer.logError(caughtEx);
		}
	}

	private CalendarInfo parseCalendar(String updateReq) throws IOException,
		ParseException {

		CalendarInfo calendar = new CalendarInfo();
		BufferedReader data = new BufferedReader(new StringReader(updateReq));
		String dateString;

		dateString = data.readLine();
		// The day comes first and the year has four digits, e.g. "05.03.2021". A parse failure
		// propagates and aborts the whole calendar update.
		calendar.calendarDate = dateFormat_mask.parse(dateString);
		calendar.holiday = data.readLine();

		return calendar;
	}

	private BankBranchInfo parseBankBranch(String updateReq)
		throws IOException, ParseException {

		BankBranchInfo bankBranch = new BankBranchInfo();
		BufferedReader data = new BufferedReader(new StringReader(updateReq));
		String dataLine;

		bankBranch.bik = data.readLine();
		bankBranch.address = data.readLine();
		bankBranch.name = data.readLine();
		bankBranch.shortName = data.readLine();
		bankBranch.engName = data.readLine();
		dataLine = data.readLine();
		// The sixth line must be a long, and an empty line throws NumberFormatException.
		bankBranch.branchId = Long.parseLong(dataLine);

		return bankBranch;
	}

	private BankCrossRateInfo parseBankCrossRate(String updateReq)
		throws IOException, ParseException {

		BankCrossRateInfo crossRate = null;
		BufferedReader data = new BufferedReader(new StringReader(updateReq));
		String dataLine;
		crossRate = new BankCrossRateInfo();

		// Each field sits on its own line in a fixed order, and the order must match the sender.
		// Line 3 is a "dd.MM.yyyy" date, line 4 is parsed by BigDecimal so the decimal separator
		// has to be a dot, and lines 7 and 8 are plain ints.
		dataLine = data.readLine(); // 1. branchId
		crossRate.branchId = Long.parseLong(dataLine);
		dataLine = data.readLine(); // 2. clientCategory
		crossRate.clientCategoryId = Long.parseLong(dataLine);
		dataLine = data.readLine(); // 3. rateDate
		crossRate.rateDate = dateFormat_mask.parse(dataLine);
		dataLine = data.readLine(); // 4. rate
		crossRate.rate = new BigDecimal(dataLine);
		dataLine = data.readLine(); // 5. currencyFrom
		crossRate.currencyFrom = dataLine;
		dataLine = data.readLine(); // 6. currencyTo
		crossRate.currencyTo = dataLine;
		dataLine = data.readLine(); // 7. nominalFrom
		crossRate.nominalFrom = Integer.parseInt(dataLine);
		dataLine = data.readLine(); // 8. nominalTo
		crossRate.nominalTo = Integer.parseInt(dataLine);

		return crossRate;
	}

	private SWIFTInfo parseSwift(String updateReq) throws IOException {
		BufferedReader data = new BufferedReader(new StringReader(updateReq));
		// the first line is skipped
		data.readLine();
		SWIFTInfo swift = new SWIFTInfo();
		swift.address = readNullableLine(data);
		swift.bic = readNullableLine(data);
		swift.city = readNullableLine(data);
		swift.country_code = readNullableLine(data);
		swift.name = readNullableLine(data);
		return swift;
	}

	private CBCInfo parseCbc(String updateReq) throws IOException {
		BufferedReader data = new BufferedReader(new StringReader(updateReq));
		// the first line is skipped
		data.readLine();
		CBCInfo cbcInfo = new CBCInfo();
		cbcInfo.cbc = readNullableLine(data);
		cbcInfo.description = readNullableLine(data);
		return cbcInfo;
	}

	private CountryInfo parseCountry(XmlElement node) throws IOException {
		CountryInfo country = new CountryInfo();
		// Countries are read from XML attributes rather than from lines, so the order of the
		// values does not matter here.
		country.code = node.getAttribute("code");
		country.name = node.getAttribute("country");
		country.name_latin = node.getAttribute("eng_name");
		country.ziso_code = node.getAttribute("iso_code");
		country.ibanISOCode = node.getAttribute("iban_iso_code");
		country.ibanLength = node.getAttribute("iban_length");
		return country;
	}

	private BudgetCalendar parseBudgetCalendar(String updateReq)
		throws IOException, ParseException {

		BufferedReader data = new BufferedReader(new StringReader(updateReq));
		BudgetCalendar calendar = new BudgetCalendar();
		calendar.budget_item_id = Long.parseLong(data.readLine());
		calendar.payment_date = dateFormat_mask.parse(data.readLine());
		calendar.sum_limit = new BigDecimal(data.readLine());
		return calendar;
	}

	private Contract parseContract(String updateReq)
		throws IOException, ParseException {

		BufferedReader data = new BufferedReader(new StringReader(updateReq));
		Contract contract = new Contract();
		contract.id = Long.parseLong(data.readLine());
		contract.mclientId = Long.parseLong(data.readLine());
		String concludeDate = data.readLine();
		// The optional dates and sums are skipped when their line is empty or absent, so the field
		// keeps its default. The status, statusDate and version lines at the end are mandatory,
		// and an empty or missing one throws.
		if (concludeDate != null && concludeDate.length() > 0) {
			contract.contractConcludeDate = dateFormat_mask.parse(concludeDate);
		}
		contract.contractNum = data.readLine();
		String beginDate = data.readLine();
		if (beginDate != null && beginDate.length() > 0) {
			contract.contractBeginDate = dateFormat_mask.parse(beginDate);
		}
		String endDate = data.readLine();
		if (endDate != null && endDate.length() > 0) {
			contract.contractEndDate = dateFormat_mask.parse(endDate);
		}
		String sum = data.readLine();
		if (sum != null && sum.length() > 0) {
			contract.contractSum = new BigDecimal(sum);
		}
		contract.isSumControl = data.readLine();
		contract.counteragent = data.readLine();
		contract.counteragentInn = data.readLine();
		contract.counteragentKpp = data.readLine();
		contract.details = data.readLine();
		String startingExecutedSum = data.readLine();
		if (startingExecutedSum != null && startingExecutedSum.length() > 0) {
			contract.startingExecutedSum = new BigDecimal(startingExecutedSum);
		}
		String executed = data.readLine();
		if (executed != null && executed.length() > 0) {
			contract.executed = new BigDecimal(executed);
		}
		String onProcessing = data.readLine();
		if (onProcessing != null && onProcessing.length() > 0) {
			contract.onProcessing = new BigDecimal(onProcessing);
		}
		contract.status = Integer.parseInt(data.readLine());
		contract.statusDate = dateFormat_mask.parse(data.readLine());
		contract.version = Integer.parseInt(data.readLine());
		return contract;
	}

	private ContractPayer parseContractPayer(String updateReq)
		throws IOException, ParseException {

		BufferedReader data = new BufferedReader(new StringReader(updateReq));
		ContractPayer payer = new ContractPayer();
		payer.id = Long.parseLong(data.readLine());
		payer.payerId = Long.parseLong(data.readLine());
		payer.payer = data.readLine();
		payer.contractId = Long.parseLong(data.readLine());
		return payer;
	}

	private LoginInfo parseLoginInfo(String updateReq)
		throws IOException, ParseException {

		BufferedReader data = new BufferedReader(new StringReader(updateReq));
		LoginInfo login = new LoginInfo();
		login.credentialId = Long.parseLong(data.readLine());
		login.credentialType = readIntLine(data);
		login.channel = readNullableLine(data);
		// The timestamp has 17 digits with no separators, e.g. "20210305143000123" for 05.03.2021
		// 14:30:00.123.
		login.time = timestampFormat.parse(data.readLine());
		login.address = readNullableLine(data);
		login.authResult = readNullableLine(data);
		// the sign group is only sent for credential type 0
		if (login.credentialType == 0) {
			login.signGroup = readIntLine(data);
		}
		// region and permission follow only when an address is present
		if (login.address != null && login.address.length() > 0) {
			login.region = readNullableLine(data);
			login.isAllowed = readNullableLine(data);
		}
		return login;
	}

	private SentMessageInfo parseSentMessage(String updateReq)
		throws IOException, ParseException {

		BufferedReader data = new BufferedReader(new StringReader(updateReq));
		SentMessageInfo message = new SentMessageInfo();
		message.messageId = Long.parseLong(data.readLine());
		message.addressType = readNullableLine(data);
		message.address = readNullableLine(data);
		message.messageType = readNullableLine(data);
		message.subject = readNullableLine(data);
		String body = null;
		// The body travels encoded, and the decoded bytes are read as Cp1251. An empty line leaves
		// the body null.
		String encodedBody = readNullableLine(data);
		if (encodedBody != null && encodedBody.length() > 0) {
			byte[] bodyBytes = EncodingUtils.decode(encodedBody);
			body = new String(bodyBytes, "Cp1251");
		}
		message.body = body;
		message.status = readNullableLine(data);
		// Both times are mandatory 17-digit timestamps, and an empty line throws ParseException.
		message.statusTime = timestampFormat.parse(data.readLine());
		message.parts = readNullableLine(data);
		message.externalStatusTime = timestampFormat.parse(data.readLine());
		return message;
	}

	private KeyInfo parseKeyInfo(String updateReq)
		throws IOException, ParseException {

		BufferedReader data = new BufferedReader(new StringReader(updateReq));
		KeyInfo key = new KeyInfo();
		// trim() fails with NullPointerException on empty input. Placeholder matching ignores
		// case, so "{$no_name}" also becomes "".
		key.ownerFIO = data.readLine().trim();
		// placeholder sent for keys without an owner name
		if ("{$NO_NAME}".equalsIgnoreCase(key.ownerFIO)) {
			key.ownerFIO = "";
		}
		String lastLogin = data.readLine();
		if (lastLogin != null && !lastLogin.isEmpty()) {
			// The last login uses minutes precision, "dd.MM.yyyy HH:mm", e.g. "05.03.2021 14:30".
			// An empty line leaves it unset.
			key.lastLoginTime = dateTimeFormat.parse(lastLogin);
		}
		key.id = Long.parseLong(data.readLine());
		key.endDate = dateFormat_mask.parse(data.readLine());
		key.type = Integer.parseInt(data.readLine());
		String chipType = data.readLine();
		// An empty chip type leaves zChipType at its default rather than storing "".
		if (chipType != null && !chipType.isEmpty()) {
			key.zChipType = chipType;
		}
		key.group = Integer.parseInt(data.readLine());
		key.status = Integer.parseInt(data.readLine());
		return key;
	}

	private SmsTokenInfo parseSmsToken(String updateReq)
		throws IOException, ParseException {

		BufferedReader data = new BufferedReader(new StringReader(updateReq));
		SmsTokenInfo token = new SmsTokenInfo();
		token.id = Long.parseLong(data.readLine());
		token.phoneNumber = data.readLine();
		token.status = Integer.parseInt(data.readLine());
		token.dateStatus = dateFormat_mask.parse(data.readLine());
		token.statementNum = data.readLine();
		token.adminFio = data.readLine();
		return token;
	}

	private VascoTokenInfo parseVascoToken(String updateReq)
		throws IOException, ParseException {

		BufferedReader data = new BufferedReader(new StringReader(updateReq));
		VascoTokenInfo token = new VascoTokenInfo();
		token.tokenId = Long.parseLong(data.readLine());
		token.status = Integer.parseInt(data.readLine());
		token.tokenType = data.readLine();
		token.dateStatus = dateFormat_mask.parse(data.readLine());
		token.statementNum = data.readLine();
		token.adminFio = data.readLine();
		token.serialId = data.readLine();
		return token;
	}
}
