/*
 * Builds a request asking the server for account operations over a date period and, when the
 * response arrives, replaces the locally stored operations and balances for that period with what
 * the server sent. getRequest puts a header and an "oper" body together; addOpers adds at most one
 * "opers" request to that body and registers it in ClientRequests. processServerResponse attaches
 * a listener for "oper/resp" nodes. For each successful response of type "opers", syncOpers first
 * deletes the period's rows and then sends each child element, by its name, to the handler for
 * operations, balances, account details or certificates. Progress and errors for the "REQUOpers"
 * key go into the shared infos list.
 */
package com.melrinia.sinker.services.impl.synchronize;

import serial.CountersException;

import com.melrinia.pc_banking.xml.AbstractNodeHandler;
import com.melrinia.pc_banking.xml.XmlFileParser;
import com.melrinia.pc_banking.engine.ActionInfo;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.pc_banking.engine.SyncParams;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.ExtAccountOperation;
import com.melrinia.sinker.core.ExtAccountSaldo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.sync.ClientRequests;
import com.melrinia.pc_banking.engine.RequestFactory;
import com.melrinia.sinker.sync.SyncUtils;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.util.XmlElement;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Handles the "SYNCOPERS" request kind. It declares no fields of its own; sdf and sdfh come from
 * the superclass.
 */
class SyncOperationsHelper extends AbstractSyncRequestHelper {

	SyncOperationsHelper() {
		super("SYNCOPERS");
	}

	@Override
	protected XmlElement getRequest(SyncParams params, IJeevesDao clientDao, IJeevesDao mainDao, ClientRequests cliReq, List<ServerResponse> infos) throws Exception {

		XmlElement request = new XmlElement("sync");
		Handler.writeLog("Синхронизация: Создание запроса: Получение выписки");
		XmlElement header = prepareHeader(clientDao != null ? clientDao.loadClientSyncInfo() : null, params);
		request.addChild(header);
		Handler.writeLog("[ClientRequ] : Заголовок запроса : " + header);
		
		// Обновление операций если надо
		XmlElement body = new XmlElement("body");		 
		body.addChild(addOpers(params, cliReq, infos));
		request.addChild(body);

		Handler.writeLog("Синхронизация: Запрос создан: Получение выписки");
		Handler.writeLog("[ClientRequ] : Запрос : " + request);

		return request;
	}

	@Override
	protected void processServerResponse(
			ClientSyncInfo clientSyncInfo, 
			boolean oldVersion, 
			XmlFileParser xmlFileParser, 
			final List<ServerResponse> infos,
			final ClientRequests cliReq, 
			final IJeevesDao clientDao, 
			final IJeevesDao mainDao) throws Exception
	{

		// Must be registered before the parser runs; the parser then calls handle for each
		// "oper/resp" node, passing that node's child elements as the enumeration.
		xmlFileParser.addNodeListener("oper/resp", new AbstractNodeHandler(true) {

			@Override
			public void handle(XmlElement node, Enumeration<XmlElement> children) throws Exception {

				if (node == null)
					return;

				String id = node.getStringAttribute("id");
				String sCode = node.getStringAttribute("code");

				// Any code other than "0", including a missing code attribute, adds an error entry
				// carrying the server's message and skips this response's body.
				if (!"0".equals(sCode)) {
					infos.add(ActionInfo.makeUpdate("REQUOpers", "ERR", Messages.get("Error"), node.getStringAttribute("message")));
					return;
				}

				// The type comes from what addOpers registered under this id, so only requests
				// this helper created are accepted; any other type throws SinkerException with
				// code 4.
				String type = cliReq.getType(id);

				// операции по счетам
				if ("opers".equals(type)) {
					syncOpers(id, children, cliReq, clientDao, mainDao, infos);
				} else {
					throw new SinkerException(4, Messages.get("ServerRespError"));
				}
			}
		});		
	}

	/**
	 * Returns an "oper" element holding one registered request, or none when the update flag is
	 * off. When the flag is on, both period dates are required.
	 */
	private XmlElement addOpers(SyncParams params,
			ClientRequests cliRequ, List<ServerResponse> infos)
			throws SinkerException {
		XmlElement requestsRoot = new XmlElement("oper");
		
		if (!params.isUpdateOpers()) {
			return requestsRoot;
		}
		
		Date dateB = params.getOpersBeginDate();
		Date dateE = params.getOpersEndDate();

		if (dateB == null || dateE == null) {
			throw new SinkerException(4, Messages.get("UndefinedOpersPeriod"));
		}

		String begin = DateUtils.formatDate(dateB);
		String end = DateUtils.formatDate(dateE);

		RequestFactory requestFactory = new RequestFactory();
		
		// Registering the request lets the response handler look up its type and its begin and end
		// dates by the id the server sends back.
		XmlElement request = requestFactory.makeNextRequest();
		XmlElement node = new XmlElement("opers");
		node.setAttribute("begin", begin);
		node.setAttribute("end", end);
		request.addChild(node);
		
		cliRequ.register(request);
		requestsRoot.addChild(request);
		// This insert entry is later matched by an update for the same "REQUOpers" key, either the
		// error entry in the listener or the count summary in syncOpers.
		infos.add(ActionInfo.makeInsert("REQUOpers", Messages.get("OpersRequest", begin, end)));
		Handler.writeLog("Запрос на выписку с " + begin + " по " + end);
		return requestsRoot;
	}

	/**
	 * Reads the period back from cliRequ instead of the response, so the delete covers exactly the
	 * period that was requested.
	 */
	private void syncOpers(String id,
			Enumeration<XmlElement> iConnection,
			ClientRequests cliRequ, 
			IJeevesDao clientDao, 
			IJeevesDao mainDao, 
			List<ServerResponse> infos) throws Exception {
		
		int total = 0;
		int ext_total = 0;
		String dateBeg = cliRequ.getBeginDate(id);
		Date dateBegin = sdf.parse(dateBeg);
		Date dateEnd = sdf.parse(cliRequ.getEndDate(id));
		// добавляем 1 день, надо удалять ещё и в этот день
		dateEnd.setDate(dateEnd.getDate() + 1);		
		String strEnd = sdf.format(dateEnd);

		String condition;
		condition = "date>='" + dateBeg + "' && date<'" + strEnd + "'";	
		// All four tables are cleared for the period before anything is inserted, so running the
		// same period again replaces rows instead of duplicating them.
		clientDao.deleteOrms(condition, AccountOperation.class);
		clientDao.deleteOrms(condition, ExtAccountOperation.class);
		clientDao.deleteOrms(condition, AccountSaldo.class);
		clientDao.deleteOrms(condition, ExtAccountSaldo.class);

		// The certificate schema has to exist in the main store before any "cert" child is
		// inserted below.
		if (!mainDao.existsSchema(CertificateInfo.class)) {
			mainDao.createSchema(CertificateInfo.class);
		}
		
		// Children are handled in document order. Names that match no branch are ignored, and only
		// "item" and "ext_item" add to the counts.
		while (iConnection.hasMoreElements()) {

			XmlElement xml = iConnection.nextElement();
			String xmlname = xml.getName();

			if ("item".equals(xmlname)) { // операция
				processAccountOpers(xml, false, clientDao);
				total++;
			} else if ("ext_item".equals(xmlname)) { // внешняя операция
				processAccountOpers(xml, true, clientDao);
				ext_total++;
			} else if ("saldo".equals(xmlname)) { // информация по счету

				XmlElement xd = xml.getSingleNode("D");
				String sDate = xd.getContent();
				Date date = sdf.parse(sDate);

				// A balance dated before the period start is not removed by the range delete, so
				// the existing row for that account and date is deleted first. A missing AI gives
				// account 0, the same default calcSaldo uses.
				if (date.before(dateBegin)) {
					int accountId = 0;
					if (xml.getSingleNode("AI") != null)
						accountId = new BigDecimal(xml.getSingleNode("AI").getContent()).intValue();

					clientDao.deleteOrms(String.format("accountId == %d && date == '%s'", accountId, sdf.format(date)), AccountSaldo.class);
				}
								
				calcSaldo(xml, clientDao);
			} else if ("ext_saldo".equals(xmlname)) { // информация по внешнему счету
				calcExtSaldo(xml, clientDao);
			} else if ("account_details".equals(xmlname)) {
				processAccountInfo(xml, clientDao);
			} else if ("cert".equals(xmlname)) {
				syncNonClientCertificates(xml, mainDao);
			}
		}

		// The summary puts both counts into one message, for example "5; 2" wrapped in the
		// localized labels when there are 5 own and 2 external operations.
		infos.add(ActionInfo.makeUpdate("REQUOpers", "OK", Messages.get("OpersCount",Integer.toString(total) + "; "+Messages.get("ExtOpersCount",Integer.toString(ext_total)) )));
		Handler.writeLog("Обновлено " + total + " операции по запросу: " + cliRequ.toString(id));
		Handler.writeLog("Обновлено " + ext_total + " операции по внешним счетам по запросу: " + cliRequ.toString(id));

	}

	/**
	 * ext picks ExtAccountOperation; both types are filled from the same tags. If findAccountId
	 * throws, the exception leaves syncOpers. The remaining children are then not processed, while
	 * the rows already deleted for the period stay deleted.
	 */
	private void processAccountOpers(XmlElement xref, boolean ext, IJeevesDao clientDao) throws Exception 
	{
		String accountNo = SyncUtils.getNodeValue(xref, "AC");
		String accountMfo = SyncUtils.getNodeValue(xref, "IC");
		String bic = SyncUtils.getNodeValue(xref, "IB");

		AccountOperation accountOper = null;

		if (ext) {
			accountOper = new ExtAccountOperation();
		} else {
			accountOper = new AccountOperation();
		}

		// The IC value goes into the parameter that findAccountId calls clientInn.
		accountOper.accountId = findAccountId(bic,accountNo, accountMfo, ext, clientDao);
		accountOper.operationCode = SyncUtils.getNodeValue(xref, "OC");
		// The operation date is read as a date-time, while the document, value and other date
		// fields below are read as dates only.
		accountOper.date = SyncUtils.getNodeDateTimeValue(xref, "OD");
		accountOper.documentDate = SyncUtils.getNodeDateValue(xref, "DD");
		accountOper.valueDate = SyncUtils.getNodeDateValue(xref, "VD");
		accountOper.documentNumber = SyncUtils.getNodeValue(xref, "ND");
		accountOper.debit = SyncUtils.getNodeBigDecimalValue(xref, "D");
		accountOper.credit = SyncUtils.getNodeBigDecimalValue(xref, "C");
		accountOper.corrAcc = SyncUtils.getNodeValue(xref, "CA");
		accountOper.corrName = SyncUtils.getNodeValue(xref, "CN");
		accountOper.corrInn = SyncUtils.getNodeValue(xref, "CI");
		accountOper.corrBankBic = SyncUtils.getNodeValue(xref, "CBB");
		accountOper.corrBankAcc = SyncUtils.getNodeValue(xref, "CBA");
		accountOper.corrBankName = SyncUtils.getNodeValue(xref, "CBN");
		accountOper.paymentPurpose = SyncUtils.getNodeValue(xref, "NP");
		accountOper.rurOperAmount = SyncUtils.getNodeValue(xref, "RP");
		accountOper.rcptKpp = SyncUtils.getNodeValue(xref, "RC");
		accountOper.chargeCreator = SyncUtils.getNodeValue(xref, "CC");
		accountOper.chargeKbk = SyncUtils.getNodeValue(xref, "CK");
		accountOper.chargeOkato = SyncUtils.getNodeValue(xref, "CO");
		accountOper.chargeBasis = SyncUtils.getNodeValue(xref, "CB");
		accountOper.chargePeriod = SyncUtils.getNodeValue(xref, "CP");
		accountOper.chargeNumDoc = SyncUtils.getNodeValue(xref, "CND");
		accountOper.chargeDateDoc = SyncUtils.getNodeValue(xref, "CDD");
		accountOper.chargeType = SyncUtils.getNodeValue(xref, "CT");
		accountOper.rezField = SyncUtils.getNodeValue(xref, "RF");

		accountOper.zInn = SyncUtils.getNodeValue(xref, "UI");
		accountOper.zKpp = SyncUtils.getNodeValue(xref, "UKPP");
		accountOper.zName = SyncUtils.getNodeValue(xref, "UN");
		accountOper.zBankBic = SyncUtils.getNodeValue(xref, "UBB");
		accountOper.zBankAcc = SyncUtils.getNodeValue(xref, "UBA");
		accountOper.zBankName = SyncUtils.getNodeValue(xref, "UBN");

		accountOper.zzBudgetCode = SyncUtils.getNodeValue(xref, "BC");
		accountOper.zzzClnAcc = SyncUtils.getNodeValue(xref, "UA");
		accountOper.zzzQueue = SyncUtils.getNodeValue(xref, "QUEUE");

		accountOper.zzzzKeyId = SyncUtils.getNodeValue(xref, "KEY_ID");
		accountOper.zzzzSign = SyncUtils.getNodeValue(xref, "SIGN");
		accountOper.zzzzSignTs = SyncUtils.getNodeValue(xref, "SIGN_TS");
		accountOper.zzzzOwneKeyInf = SyncUtils.getNodeValue(xref, "OWNER_KEY_INF");

		accountOper.zzzzOperId = SyncUtils.getNodeValue(xref, "OPERID");
		accountOper.zzzzOperatorId = SyncUtils.getNodeValue(xref, "OPERATOR_ID");

		accountOper.zzzzzConditionPayType = SyncUtils.getNodeValue(xref, "CONDITION_PAY_TYPE");
		accountOper.zzzzzConditionPay = SyncUtils.getNodeValue(xref, "CONDITION_PAY");
		accountOper.zzzzzPaymentType = SyncUtils.getNodeValue(xref, "PT");

		accountOper.zzzzzAppDocId = SyncUtils.getNodeValue(xref, "ADI");
		accountOper.zzzzzAppDocType = SyncUtils.getNodeValue(xref, "ADT");

		accountOper.zzzzzzNumPartialPay = SyncUtils.getNodeValue(xref, "NPP");
		accountOper.zzzzzzPayDocCipher = SyncUtils.getNodeValue(xref, "PDC");
		accountOper.zzzzzzPayDocDate = SyncUtils.getNodeDateValue(xref, "PDD");
		accountOper.zzzzzzPayDocNum = SyncUtils.getNodeValue(xref, "PDN");
		accountOper.zzzzzzRemainderSum = SyncUtils.getNodeBigDecimalValue(xref, "RS");

		accountOper.zzzzzzzDocCurrency = SyncUtils.getNodeValue(xref, "DC");
		accountOper.zzzzzzzDocSum = SyncUtils.getNodeBigDecimalValue(xref, "DS");
		accountOper.zzzzzzzOperationRef = SyncUtils.getNodeValue(xref, "REF");

		accountOper.zzzzzzzzincomeBankDate = SyncUtils.getNodeDateValue(xref, "IBD");
		accountOper.zzzzzzzzcreditDate = SyncUtils.getNodeDateValue(xref, "CD");

		accountOper.zzzzzzzzzoperHash = SyncUtils.getNodeValue(xref, "OPERHASH");

		accountOper.zzzzzzzzzzdocumentId = SyncUtils.getNodeValue(xref, "IDD");
		accountOper.zzzzzzzzzzzCode = SyncUtils.getNodeValue(xref, "CODE");

		accountOper.zzzzzzzzzzzzCreditDebtAmount = SyncUtils.getNodeBigDecimalValue(xref, "CDA");
		accountOper.zzzzzzzzzzzzRate = SyncUtils.getNodeBigDecimalValue(xref, "RATE");
		accountOper.zzzzzzzzzzzzReasonPayment = SyncUtils.getNodeValue(xref, "REASON_PAYMENT");
		accountOper.zzzzzzzzzzzzRest = SyncUtils.getNodeBigDecimalValue(xref, "REST");

		accountOper.zzzzzzzzzzzzzOperationUid = SyncUtils.getNodeValue(xref, "OPERATION_UID");
		accountOper.zzzzzzzzzzzzzzOperContent = SyncUtils.getNodeValue(xref, "OPER_CONTENT");
		accountOper.zzzzzzzzzzzzzzzCodePurpose = SyncUtils.getNodeValue(xref, "CODE_PURPOSE");

		// One row is inserted per element with no duplicate check here; this depends on the
		// earlier range delete.
		clientDao.insertOrm(accountOper);
	
	}
	
	/**
	 * For external accounts, externalId is narrowed to int and returned; otherwise the client
	 * account's id is returned. In both branches an account that is not found throws instead of
	 * returning a default.
	 */
	private int findAccountId(String bic,String accountNo, String clientInn, boolean ext, IJeevesDao clientDao) throws Exception
	{
		if (ext)
		{
			ExtAccountsInfo info = clientDao.findExtAccountsInfo(bic,accountNo, clientInn);			
			if (info != null)
			{
				return (int)info.externalId;
			}
			else
			{
				throw new Exception("Указанный счет не принадлежит клиенту");
			}
		}
		else
		{
			AccountInfo info = clientDao.findAccount(bic, accountNo, clientInn);			
			if (info != null)
			{
				return info.id;
			}
			else
			{
				throw new Exception("Указанный счет не принадлежит клиенту");
			}			
		}
		
	}

	/**
	 * The A, D, B, C and T nodes are dereferenced directly, so each one must be present. Optional
	 * nodes that are absent leave their fields null, and the update then overwrites previously
	 * stored values with null. An unknown account is only logged and skipped, unlike operations,
	 * which throw.
	 */
	private void processAccountInfo(XmlElement xbody, IJeevesDao clientDao) throws Exception 
	{
		String accountNo = xbody.getSingleNode("A").getContent();
		Date openDate = sdf.parse(xbody.getSingleNode("D").getContent());
		String bic = xbody.getSingleNode("B").getContent();
		String clientInn = xbody.getSingleNode("C").getContent();
		String strType = xbody.getSingleNode("T").getContent();

		BigDecimal openSaldo = SyncUtils.getNodeBigDecimalValue(xbody, "R");
		BigDecimal openSaldoN = null;
		if (xbody.getSingleNode("RN") != null) {
			openSaldoN = SyncUtils.getNodeBigDecimalValue(xbody, "RN");
		}		
		BigDecimal freeBalance = null;
		if (xbody.getSingleNode("FREE_BALANCE") != null) {
			freeBalance = SyncUtils.getNodeBigDecimalValue(xbody, "FREE_BALANCE");
		}
		Date freeBalanceDate = null;
		if (xbody.getSingleNode("FREE_BALANCE_DATE") != null) {
			// FREE_BALANCE_DATE is parsed with sdfh, while every other date in this method uses
			// sdf.
			freeBalanceDate = sdfh.parse(xbody.getSingleNode("FREE_BALANCE_DATE").getContent());
		}
		Date closingDate = null;
		if (xbody.getSingleNode("CLOSING_DATE") != null) {
			closingDate = sdf.parse(xbody.getSingleNode("CLOSING_DATE").getContent());
		}
		
		AccountInfo accountInfo = clientDao.findAccount(bic, accountNo, clientInn);			
		
		if (accountInfo == null)
		{
			Handler.writeLog("Указанный счет не принадлежит клиенту");
			return;
		}
		accountInfo.openDate = openDate;
		accountInfo.openSaldo = openSaldo;
		accountInfo.openSaldoN = openSaldoN;
		// T must be plain integer text; anything else makes parseInt throw NumberFormatException,
		// after all the lookups above have run.
		accountInfo.type = Integer.parseInt(strType);
		accountInfo.zfreeBalance = freeBalance;
		accountInfo.zzfreeBalanceDate = freeBalanceDate;
		accountInfo.zzzzClosingDate = closingDate;

		clientDao.updateOrm(accountInfo);
	}

	/**
	 * Builds one AccountSaldo row from a "saldo" element and inserts it. AI is parsed through
	 * BigDecimal and then intValue, so "12" and "12.7" both give account 12, and a missing AI
	 * gives 0.
	 */
	private void calcSaldo(XmlElement xs, IJeevesDao clientDao) throws Exception {

		AccountSaldo saldo = new AccountSaldo();

		saldo.accountId = 0;
		
		if (xs.getSingleNode("AI") != null)
			saldo.accountId = new BigDecimal(xs.getSingleNode("AI").getContent()).intValue();

		// D is required here; syncOpers has already parsed the same node to decide whether to
		// delete the earlier row.
		saldo.date = sdf.parse(xs.getSingleNode("D").getContent());
		saldo.inSaldo = SyncUtils.getNodeBigDecimalValue(xs, "I");
		saldo.saldoInN = SyncUtils.getNodeBigDecimalValue(xs, "IN");
		saldo.sDebit = SyncUtils.getNodeBigDecimalValue(xs, "VD");
		saldo.sDebitN = SyncUtils.getNodeBigDecimalValue(xs, "VDN");
		saldo.sCredit = SyncUtils.getNodeBigDecimalValue(xs, "VC");
		saldo.sCreditN = SyncUtils.getNodeBigDecimalValue(xs, "VCN");
		saldo.outSaldo = SyncUtils.getNodeBigDecimalValue(xs, "O");
		saldo.outSaldoN = SyncUtils.getNodeBigDecimalValue(xs, "ON");
		saldo.zClientName = SyncUtils.getNodeValue(xs, "CN");
		saldo.zBankName = SyncUtils.getNodeValue(xs, "BN");
		saldo.zBic = SyncUtils.getNodeValue(xs, "B");
		saldo.zCurrencyRate = SyncUtils.getNodeValue(xs, "CR");
		saldo.zSignTs = SyncUtils.getNodeValue(xs, "ST");
		saldo.zSign = SyncUtils.getNodeValue(xs, "S");
		saldo.zKeyId = SyncUtils.getNodeBigDecimalValue(xs, "KI");
		saldo.zzOwnerKeyInf = SyncUtils.getNodeValue(xs, "OKI");

		clientDao.insertOrm(saldo);	
	}
	
	/**
	 * Fills the same balance fields as calcSaldo but not the client, bank or signature fields.
	 * syncOpers does not run the before-period delete for this element, so only the range delete
	 * clears ext_saldo rows.
	 */
	private void calcExtSaldo(XmlElement xs, IJeevesDao clientDao) throws Exception {

		ExtAccountSaldo saldo = new ExtAccountSaldo();

		saldo.accountId = 0;
		
		if (xs.getSingleNode("AI") != null)
			saldo.accountId = new BigDecimal(xs.getSingleNode("AI").getContent()).intValue();

		saldo.date = sdf.parse(xs.getSingleNode("D").getContent());
		saldo.inSaldo = SyncUtils.getNodeBigDecimalValue(xs, "I");
		saldo.saldoInN = SyncUtils.getNodeBigDecimalValue(xs, "IN");
		saldo.sDebit = SyncUtils.getNodeBigDecimalValue(xs, "VD");
		saldo.sDebitN = SyncUtils.getNodeBigDecimalValue(xs, "VDN");
		saldo.sCredit = SyncUtils.getNodeBigDecimalValue(xs, "VC");
		saldo.sCreditN = SyncUtils.getNodeBigDecimalValue(xs, "VCN");
		saldo.outSaldo = SyncUtils.getNodeBigDecimalValue(xs, "O");
		saldo.outSaldoN = SyncUtils.getNodeBigDecimalValue(xs, "ON");

		clientDao.insertOrm(saldo);
	}
	
	/**
	 * Stores a certificate in the main store, keyed by the id attribute. The existing entry for
	 * that key is deleted first, so a repeated certificate replaces the stored one.
	 */
	private void syncNonClientCertificates(XmlElement xcert, IJeevesDao mainDao)
	throws CountersException {
		
		CertificateInfo certificateInfo = new CertificateInfo();
		certificateInfo.keyId = xcert.getStringAttribute("id");
		mainDao.deleteCertificateInfo(certificateInfo.keyId);
		
		// signGroup must be integer text; otherwise parseInt throws after the old entry has
		// already been deleted.
		certificateInfo.signGroup = Integer.parseInt(xcert.getStringAttribute("signGroup"));
		// Stores the string form of the whole CERTIFICATE node, so the stored text includes the
		// node's own markup as XmlElement renders it.
		certificateInfo.cert = xcert.getSingleNode("CERTIFICATE").toString();

		mainDao.insertOrm(certificateInfo);
	}
}
