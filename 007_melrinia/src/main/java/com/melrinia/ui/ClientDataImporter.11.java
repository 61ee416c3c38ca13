package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import com.melrinia.sinker.ActionResult;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.AcceptCriteriaAcceptorsInfo;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.core.AcceptLimitsInfo;
import com.melrinia.sinker.core.AcceptRuleClausesInfo;
import com.melrinia.sinker.core.AcceptRuleInfo;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.BankCrossRateInfo;
import com.melrinia.sinker.core.BenInfo;
import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetCodesRefInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.CardTypesCurrencyInfo;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.DefAccountInfo;
import com.melrinia.sinker.core.DefBankInfo;
import com.melrinia.sinker.core.DefMailboxInfo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.ExtAccountOperation;
import com.melrinia.sinker.core.ExtAccountSaldo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.InvestmentInfo;
import com.melrinia.sinker.core.MailboxInfo;
import com.melrinia.sinker.core.Operation;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.RcptControlListBanksInfo;
import com.melrinia.sinker.core.RcptControlListInfo;
import com.melrinia.sinker.core.RcptControlListRecipientsInfo;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.SalaryCardTypesInfo;
import com.melrinia.sinker.core.SalaryEmployeesInfo;
import com.melrinia.sinker.core.SalaryPaymentTypesInfo;
import com.melrinia.sinker.core.SalaryTransitAccountsInfo;
import com.melrinia.sinker.core.SentMessageInfo;
import com.melrinia.sinker.core.StaffCardsInfo;
import com.melrinia.sinker.core.StaffInfo;
import com.melrinia.sinker.core.StateCharge;
import com.melrinia.sinker.core.iBankBIC;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Maps XML and key-value payloads into the client and reference stores. The two SimpleDateFormat
 * fields are shared and unsynchronized, so one instance must not be used from several threads at
 * once.
 */
public class ClientDataImporter {
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	
	private RequestStore requests;
	private ResponseSink outputQueue;
	private DataSession referenceDataStore;
	private DataSession mainDataStore;
	
	private void updateAccount(XmlElement accountNode) throws Exception
	{
		String accountNumber = accountNode.getChild("A").getText();
		Date openDate = dateFormat.parse(accountNode.getChild("D").getText());
		String bic = accountNode.getChild("B").getText();
		String currency = accountNode.getChild("C").getText();
		String accountType = accountNode.getChild("T").getText();
		BigDecimal openSaldo = getDecimal(accountNode, "R");
		BigDecimal openSaldoN = null;
		// Optional children stay null when absent. This clears any earlier stored value on update
		// instead of keeping it.
		if (accountNode.getChild("RN") != null)
			openSaldoN = getDecimal(accountNode, "RN");
		
		BigDecimal zfreeBalance = null;
		if (accountNode.getChild("FREE_BALANCE") != null)
			zfreeBalance = getDecimal(accountNode, "FREE_BALANCE");
		
		Date zzfreeBalanceDate = null;
		if (accountNode.getChild("FREE_BALANCE_DATE") != null)
			zzfreeBalanceDate = dateTimeFormat.parse(accountNode.getChild("FREE_BALANCE_DATE").getText());
		
		Date zzzlastClosedOperDate = null;
		if (accountNode.getChild("LAST_CLOSED_OPER_DATE") != null)
			zzzlastClosedOperDate = dateFormat.parse(accountNode.getChild("LAST_CLOSED_OPER_DATE").getText());
		
		ObjectQuery query = new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1} && currency=={2}", accountNumber, bic, currency);
		ObjectSet querySet = mainDataStore.query(query);
		
		// The record is updated only when exactly one account matches number, BIC and currency.
		// Both zero matches and duplicate matches only log a message.
		if (querySet != null && querySet.size() == 1) {
			AccountInfo account = (AccountInfo) querySet.get(0);
			account.openDate = openDate;
			account.openSaldo = openSaldo;
			account.openSaldoN = openSaldoN;
			// The account type must be a plain integer string, or parseInt throws and no field is
			// saved.
			account.type = Integer.parseInt(accountType);
			account.zfreeBalance = zfreeBalance;
			account.zzfreeBalanceDate = zzfreeBalanceDate;
			account.zzzlastClosedOperDate = zzzlastClosedOperDate;
			mainDataStore.update(querySet.getId(0), account);
		} else {
			// Счёт не найден
			SinkerServer.logMessage("\u0423\u043a\u0430\u0437\u0430\u043d\u043d\u044b\u0439 \u0441\u0447\u0435\u0442 \u043d\u0435 \u043f\u0440\u0438\u043d\u0430\u0434\u043b\u0435\u0436\u0438\u0442 \u043a\u043b\u0438\u0435\u043d\u0442\u0443");
		}
	}

	private StateCharge readStateCharge(XmlElement container) throws Exception
	{
		StateCharge result;
		
		result = new StateCharge();
		result.uin = getText(container, "UIN");
		result.chargeDate = getDate(container, "DATE");
		result.description = getText(container, "DESC");
		result.validUntil = getDate(container, "VU");
		result.amountTotal = getDecimal(container, "AT");
		result.amountToPay = getDecimal(container, "ATP");
		result.recipientName = getText(container, "RN");
		result.recipientInn = getText(container, "RINN");
		result.recipientKpp = getText(container, "RKPP");
		result.recipientOgrn = getText(container, "ROGRN");
		result.recipientAccount = getText(container, "RACC");
		result.recipientSubAccount = getText(container, "RSUBACC");
		result.recipientBankName = getText(container, "RBN");
		result.recipientBankAccount = getText(container, "RBACC");
		result.recipientBankBic = getText(container, "RBB");
		result.recipientAddresses = toTable(container.getChild("RADDR"));
		result.recipientContacts = toTable(container.getChild("RC"));
		result.kbk = getText(container, "KBK");
		result.okato = getText(container, "OKATO");
		result.payerStatus = getText(container, "PS");
		result.payerInn = getText(container, "PINN");
		result.payerKpp = getText(container, "PKPP");
		result.paymentBasis = getText(container, "PB");
		result.paymentTaxPeriod = getText(container, "PTP");
		result.paymentDocNumber = getText(container, "PDN");
		result.paymentDocDate = getText(container, "PDD");
		
		return result;
	}
	
	private void readAccountSaldo(XmlElement node) throws Exception {
		AccountSaldo saldo = new AccountSaldo();
		
		// AI may be a decimal string. intValue() truncates the fraction, so "12.7" becomes 12. A
		// missing AI becomes 0.
		saldo.accountId = (node.getChild("AI") != null) ?
				new BigDecimal(node.getChild("AI").getText()).intValue() : 0;
		
		saldo.date = dateFormat.parse(node.getChild("D").getText());
		saldo.inSaldo = getDecimal(node, "I");
		saldo.saldoInN = getDecimal(node, "IN");
		saldo.sDebit = getDecimal(node, "VD");
		saldo.sDebitN = getDecimal(node, "VDN");
		saldo.sCredit = getDecimal(node, "VC");
		saldo.sCreditN = getDecimal(node, "VCN");
		saldo.outSaldo = getDecimal(node, "O");
		saldo.outSaldoN = getDecimal(node, "ON");
		saldo.zClientName = getText(node, "CN");		// <!-- Наименование (владелец счета) -->
		saldo.zBankName = getText(node, "BN");			// <!-- Наименование (обслуживающий банк) -->
		saldo.zBic = getText(node, "B");				// <!-- БИК  -->
		saldo.zCurrencyRate = getText(node, "CR");		// <!-- КОТИРОВКА ИСО КОДА ВАЛЮТЫ -->
		saldo.zSignTs = getText(node, "ST");			// <!-- ПОДПИСЬ С ВРЕМЕННОЙ МЕТКОЙ -->
		saldo.zSign = getText(node, "S");				// <!-- ПОДПИСЬ -->
		saldo.zKeyId = getDecimal(node, "KI");			// <!-- Номер ключа -->
		saldo.zzOwnerKeyInf = getText(node, "OKI");		// <!-- Реквизиты владельца сертификата ключа проверки ЭП -->
		
		mainDataStore.insert(saldo);
	}

	private void readExtAccountSaldo(XmlElement node) throws Exception {
		ExtAccountSaldo saldo = new ExtAccountSaldo();
		
		saldo.accountId = (node.getChild("AI") != null) ?
				new BigDecimal(node.getChild("AI").getText()).intValue() : 0;
		
		saldo.date = dateFormat.parse(node.getChild("D").getText());
		saldo.inSaldo = getDecimal(node, "I");
		saldo.saldoInN = getDecimal(node, "IN");
		saldo.sDebit = getDecimal(node, "VD");
		saldo.sDebitN = getDecimal(node, "VDN");
		saldo.sCredit = getDecimal(node, "VC");
		saldo.sCreditN = getDecimal(node, "VCN");
		saldo.outSaldo = getDecimal(node, "O");
		saldo.outSaldoN = getDecimal(node, "ON");
		
		mainDataStore.insert(saldo);
	}

	private void importRates(XmlElement node) throws Exception {
		// Удаляем старые данные
		String requestId = node.getAttribute("id");
		String dateBegin = requests.getBegin(requestId);
		String dateEnd = requests.getEnd(requestId);
		// The removal range comes from the stored request, not from the payload. Its bounds are
		// spliced into the query text as literals, so their format must match how Rate.date
		// compares in the store.
		ObjectQuery removeQuery = new ObjectQuery(Rate.class, "date>='" + dateBegin + "' && date<='" + dateEnd + "'");
		referenceDataStore.delete(removeQuery);
		
		// The payload text is re-encoded as Cp1251 before parsing. The reader therefore sees
		// Cp1251 bytes, and characters outside that charset cannot survive the round trip.
		ByteArrayInputStream ins = new ByteArrayInputStream(node.getText().getBytes("Cp1251"));
		int counter = 0;
		
		// Размещение курсов валют
		Rate rate = new Rate();
		KeyValueContent b = new KeyValueContent(ins, null);
		// The loop keeps reusing one Rate instance and mutating its fields before each insert, so
		// the store must take the values at insert time. Holding the reference after the loop
		// would show only the last rate.
		while (b.next() != 0) {
			rate.date = dateFormat.parse((String)b.getValue("DATE"));
			rate.isoCode = (String)b.getValue("C");
			String cbrString = (String)b.getValue("CBR");
			// An empty CBR value becomes "0.0" because new BigDecimal("") throws
			// NumberFormatException. A missing key would still fail at length().
			if (cbrString.length() == 0)
				cbrString = "0.0";
			rate.cbr = new BigDecimal(cbrString);
			String micexrString = (String)b.getValue("MICEXR");
			// MICEXR gets the same empty-to-zero rule as CBR.
			if (micexrString.length() == 0)
				micexrString = "0.0";
			rate.micexr = new BigDecimal(micexrString);
			rate.nominal = Integer.parseInt((String)b.getValue("Q"));
			referenceDataStore.insert(rate);
			
			// Each record needs a fresh KeyValueContent on the same stream. A new reader is built
			// after every processed record, and next() returning 0 ends the import.
			b = new KeyValueContent(ins, null);
			counter++;
		}
		
		// Информируем клиента
		outputQueue.push(
			ActionResult.fail("REQURates", "OK", 
			Messages.format("RatesCount", Integer.toString(counter))));
		
		SinkerServer.logMessage("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u043e " + counter + " \u043a\u0443\u0440\u0441\u043e\u0432 \u043f\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u0443: " + requests.toString(requestId));
	}

	private void importBanks(XmlElement node) throws Exception {
		// A missing banks node leaves the existing directory untouched, because nothing is deleted
		// before this return.
		if (node == null)
			return;
		
		// Удаляем все предыдущие записи
		ObjectQuery query = new ObjectQuery(iBankBIC.class, null);
		referenceDataStore.delete(query);
		
		// インポートする
		ByteArrayInputStream ins = new ByteArrayInputStream(node.getText().getBytes("Cp1251"));
		int counter = 0;
		
		// As with rates, one iBankBIC object is refilled and inserted for each record.
		iBankBIC bank = new iBankBIC();
		KeyValueContent b = new KeyValueContent(ins, null);
		while (b.next() != 0) {
			bank.bic = (String)b.getValue("BIC");
			bank.name = (String)b.getValue("NAME");
			bank.branchId = (String)b.getValue("ID");
			referenceDataStore.insert(bank);
			
			b = new KeyValueContent(ins, null);
			counter++;
		}
		
		SinkerServer.logMessage("\u0411\u0430\u043d\u043a\u043e\u0432 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e - " + counter);
	}

	
	private void registerClientData(String clientId) throws Exception {
		// This cast assumes the main store is a CachedDataStore. Every class must be registered
		// before the first insert below.
		CachedDataStore mainDataStore = (CachedDataStore) this.mainDataStore;
		
		// データベースを作成する
		mainDataStore.registerClass(ClientInfo.class);
		mainDataStore.registerClass(ReplicationStatus.class);
		mainDataStore.registerClass(IdMapClass.class);
		mainDataStore.registerClass(Operation.class);
		mainDataStore.registerClass(StateCharge.class);
		mainDataStore.registerClass(InvestmentInfo.class);
		mainDataStore.registerClass(AccountInfo.class);
		mainDataStore.registerClass(AccountOperation.class);
		mainDataStore.registerClass(ExtAccountOperation.class);
		mainDataStore.registerClass(AccountSaldo.class);
		mainDataStore.registerClass(ExtAccountSaldo.class);
		mainDataStore.registerClass(PersistentDocument.class);
		mainDataStore.registerClass(RcptInfo.class);
		mainDataStore.registerClass(BenInfo.class);
		mainDataStore.registerClass(DefBankInfo.class);
		mainDataStore.registerClass(DefAccountInfo.class);
		mainDataStore.registerClass(DefMailboxInfo.class);
		mainDataStore.registerClass(StaffInfo.class);
		mainDataStore.registerClass(StaffCardsInfo.class);
		mainDataStore.registerClass(BudgetInfo.class);
		mainDataStore.registerClass(BudgetAccountsInfo.class);
		mainDataStore.registerClass(BudgetItemInfo.class);
		mainDataStore.registerClass(BudgetCodesRefInfo.class);
		mainDataStore.registerClass(BudgetCodeSectionInfo.class);
		mainDataStore.registerClass(Contract.class);
		mainDataStore.registerClass(Attachment.class);
		mainDataStore.registerClass(DocumentSign.class);
		mainDataStore.registerClass(CertificateInfo.class);
		mainDataStore.registerClass(DocSignNum.class);
		mainDataStore.registerClass(DocLinks.class);
		mainDataStore.registerClass(Profile.class);
		mainDataStore.registerClass(Rate.class);
		mainDataStore.registerClass(SalaryEmployeesInfo.class);
		mainDataStore.registerClass(SalaryTransitAccountsInfo.class);
		mainDataStore.registerClass(SalaryPaymentTypesInfo.class);
		mainDataStore.registerClass(SalaryCardTypesInfo.class);
		mainDataStore.registerClass(CardTypesCurrencyInfo.class);
		mainDataStore.registerClass(ClientSyncInfo.class);
		mainDataStore.registerClass(MailboxInfo.class);
		mainDataStore.registerClass(ExtAccountsInfo.class);
		mainDataStore.registerClass(AcceptRuleInfo.class);
		mainDataStore.registerClass(AcceptRuleClausesInfo.class);
		mainDataStore.registerClass(AcceptLimitsInfo.class);
		mainDataStore.registerClass(AcceptCriteriaInfo.class);
		mainDataStore.registerClass(AcceptCriteriaAcceptorsInfo.class);
		mainDataStore.registerClass(RcptControlListInfo.class);
		mainDataStore.registerClass(RcptControlListRecipientsInfo.class);
		mainDataStore.registerClass(RcptControlListBanksInfo.class);
		mainDataStore.registerClass(SentMessageInfo.class);
		mainDataStore.registerClass(BankCrossRateInfo.class);
		
		// Регистрируем
		ClientSyncInfo syncInfo = new ClientSyncInfo();
		syncInfo.clientId = clientId;
		// The password starts as an empty string, not null.
		syncInfo.password = "";
		// The ClientSyncInfo record is what checkClientNotExists later reads, as the first row, to
		// identify which client owns a database.
		this.mainDataStore.insert(syncInfo);
	}

	private void checkClientNotExists(String clientId) throws Exception {
		Vector dbs = SinkerServer.listClientDatabases();
		for (int i=0; i<dbs.size(); i++) {
			KeyValueContent dbInfo = (KeyValueContent)dbs.elementAt(i);
			DataSession session = DatabaseFactory.openDatabase(dbInfo.getString("ID") + ".odb");
			try {
				session.open();
				
				ClientSyncInfo c;
				ObjectSet s = session.query(new ObjectQuery(ClientSyncInfo.class, null));
				// Only the first ClientSyncInfo of each database is compared. The comparison
				// throws ServiceException code 4 on the first database whose client id matches.
				c = (ClientSyncInfo)s.get(0);
				if (c.clientId.equals(clientId))
					throw new ServiceException(4,
							Messages.getString("ClientDataAlreadyExists"));
			}
			finally {
				// The session is closed even when a duplicate is found or the query fails.
				session.close();
			}
		}		
	}
	
	private void storeRsaKeys(Enumeration keyValuePairs) throws Exception {
		// Keys are stored only when the enumeration holds exactly one element. Zero elements or
		// more than one leaves the profile unchanged.
		if (keyValuePairs == null || !keyValuePairs.hasMoreElements())
			return;
			
		XmlElement e = (XmlElement)keyValuePairs.nextElement();
		if (keyValuePairs.hasMoreElements())
			return;
		
		String exponent = e.getAttribute("RSAPublicExponent");
		String modulus = e.getAttribute("RSAModulus");
		// Both RSA attributes must be present and non-empty, so a half-filled key pair is never
		// written.
		if (exponent == null || exponent.length() == 0 || modulus == null || modulus.length() == 0)
			return;
		
		ObjectQuery query = new ObjectQuery(Profile.class, "name==\"$PROFILE\"");
		ObjectSet pairSet = referenceDataStore.query(query);
		// Exactly one profile named "$PROFILE" is required. Otherwise nothing is updated.
		if (pairSet.size() != 1)
			// Требуется только 1 профиль
			return;
		
		Profile profile = (Profile)pairSet.get(0);
		XmlElement doc = XmlElement.parse(profile.getContent());
		XmlElement transport = doc.getChild("transport");
		// The new key is written into the "transport" element of the profile XML, and the whole
		// document is then reserialized and saved.
		transport.setAttribute("RSAPUBLICEXPONENT", exponent);
		transport.setAttribute("RSAMODULUS", modulus);
		profile.setContent(doc.toString());
		referenceDataStore.update(pairSet.getId(0), profile);
	}
	
	/**
	 * Always returns true. Failures surface only as exceptions from execute().
	 */
	private boolean runDatabaseUpdate() throws Exception {
		new CladdrUpdateWorker(outputQueue, mainDataStore).execute();
		return true;
	}
}
