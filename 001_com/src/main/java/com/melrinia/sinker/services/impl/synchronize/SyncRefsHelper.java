/*
 * Builds the reference-data synchronization request and applies the server's answer to the local
 * stores. getRequest assembles a sync element with two parts. The header, from makeRefsHeader,
 * carries the stored version of each whole-table reference, or an id and version map (or full
 * content when a refresh is flagged) for per-item tables. The body carries a rates request, the
 * local XLS template versions and the pending local add, update and delete requests taken from the
 * replication status table. Every request element is registered in ClientRequests, so
 * processServerResponse can later look up its type, period and document id by the answer's id. The
 * response handler applies those answers first, then the server-pushed ref sections through
 * syncRefs, which saves the RefsMetaInfo record after each table, and finally the XLS templates;
 * progress and errors go into the shared actions list under fixed keys.
 */
package com.melrinia.sinker.services.impl.synchronize;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import serial.CountersException;
import com.google.gson.reflect.TypeToken;

import com.melrinia.pc_banking.xml.AbstractNodeHandler;
import com.melrinia.pc_banking.xml.XmlFileParser;
import com.melrinia.pc_banking.engine.ActionInfo;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.sinker.SinkerException;
import com.melrinia.pc_banking.engine.SyncParams;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.core.AcceptCriteriaAcceptorsInfo;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.core.AcceptLimitsInfo;
import com.melrinia.sinker.core.AcceptRuleClausesInfo;
import com.melrinia.sinker.core.AcceptRuleInfo;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.BankCrossRateInfo;
import com.melrinia.sinker.core.BanksDetailsHistory;
import com.melrinia.sinker.core.BenInfo;
import com.melrinia.sinker.core.BranchInfo;
import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.BudgetCalendar;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetCodesRefInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.CBCInfo;
import com.melrinia.sinker.core.CalendarInfo;
import com.melrinia.sinker.core.CardTypesCurrencyInfo;
import com.melrinia.sinker.core.CashReportType;
import com.melrinia.sinker.core.ClientGroupLimit;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.CommissionKind;
import com.melrinia.sinker.core.CommonCardTypesInfo;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.ContractPayer;
import com.melrinia.sinker.core.CountryInfo;
import com.melrinia.sinker.core.CurmContractInfo;
import com.melrinia.sinker.core.CurmContractRemovalReason;
import com.melrinia.sinker.core.CurmGtd;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.CustomPrintForm;
import com.melrinia.sinker.core.CustomsInstitution;
import com.melrinia.sinker.core.DefAccountInfo;
import com.melrinia.sinker.core.DefBankInfo;
import com.melrinia.sinker.core.DefMailboxInfo;
import com.melrinia.sinker.core.GeneralAgreement;
import com.melrinia.sinker.core.HcsProvider;
import com.melrinia.sinker.core.InvestmentInfo;
import com.melrinia.sinker.core.KbkUnused;
import com.melrinia.sinker.core.KeyInfo;
import com.melrinia.sinker.core.MailboxInfo;
import com.melrinia.sinker.core.PaymentType;
import com.melrinia.sinker.core.PrintFormsSettings;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.RateKind;
import com.melrinia.sinker.core.RcptChargeAccountsInfo;
import com.melrinia.sinker.core.RcptControlListBanksInfo;
import com.melrinia.sinker.core.RcptControlListInfo;
import com.melrinia.sinker.core.RcptControlListRecipientsInfo;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.SWIFTInfo;
import com.melrinia.sinker.core.SalaryCardTypesInfo;
import com.melrinia.sinker.core.SalaryEmployeesInfo;
import com.melrinia.sinker.core.SalaryPaymentTypesInfo;
import com.melrinia.sinker.core.SalaryTransitAccountsInfo;
import com.melrinia.sinker.core.ServiceType;
import com.melrinia.sinker.core.SmsTokenInfo;
import com.melrinia.sinker.core.TreasuryAccount;
import com.melrinia.sinker.core.VascoTokenInfo;
import com.melrinia.sinker.core.WebTexts;
import com.melrinia.sinker.core.XLSTemplate;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportHelper;
import com.melrinia.sinker.export.OfflineJasperFormContainer;
import com.melrinia.sinker.sync.CladdrUpdateWorker;
import com.melrinia.sinker.sync.ClientRequests;
import com.melrinia.pc_banking.engine.RequestFactory;
import com.melrinia.sinker.sync.XLSTemplatesResponse;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.ui.Base64Encoder;
import com.melrinia.util.XmlElement;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Хелпер для запросов по синхронизации справочников
 */
class SyncRefsHelper extends AbstractSyncRequestHelper {

	/**
	 * Passes SYNCREFS as this helper's request kind to the superclass constructor.
	 */
	SyncRefsHelper() {
		super("SYNCREFS");
	}

	/**
	 * Builds the whole request tree in a fixed order: the header first, then a body holding the
	 * rate element, the xls-templates element and one ref element per locally editable table. A
	 * null jeevesDao only yields a null ClientSyncInfo here. Nothing is sent from this method; the
	 * returned element is logged and handed back to the caller.
	 */
	@Override
	protected XmlElement getRequest(SyncParams syncParams, IJeevesDao jeevesDao, IJeevesDao offlineDao, ClientRequests allRequests, List<ServerResponse> actionsList) throws Exception {

		XmlElement root = new XmlElement("sync");

		Handler.writeLog("Синхронизация: Создание запроса: Синхронизация справочников");

		// With a null ClientSyncInfo, fillingMap never finds a refresh flag and sends id and
		// version maps for every per-item table.
		ClientSyncInfo clientSyncInfo = (jeevesDao == null ? null : jeevesDao.loadClientSyncInfo());
		XmlElement headerElement = prepareHeader(clientSyncInfo, syncParams);
		// makeRefsHeader throws when no RefsMetaInfo is stored, so no request is built without
		// version metadata; when rates are requested it also opens the REQUBankRates entry in
		// actionsList.
		makeRefsHeader(jeevesDao, offlineDao, headerElement, clientSyncInfo, syncParams, actionsList);
		root.addChild(headerElement);
		Handler.writeLog("[ClientRequ] : Заголовок запроса : " + headerElement);

		XmlElement bodyElement = new XmlElement("body");
		// One factory serves both addRates and addRef, so all request elements in this body come
		// from a single makeNextRequest sequence.
		RequestFactory rf = new RequestFactory();

		// addRates always returns a rate element, empty when rates are not requested, so the body
		// always contains it.
		bodyElement.addChild(addRates(rf, syncParams, allRequests, actionsList));
		bodyElement.addChild(getXLSTemplates(offlineDao));

		// addRef yields six ref elements, possibly without children, in the order recipients,
		// beneficiaries, default banks, default accounts, default mailboxes, salary employees.
		Enumeration<XmlElement> en = addRef(rf, jeevesDao, allRequests);
		while (en.hasMoreElements()) {
			bodyElement.addChild(en.nextElement());
		}

		root.addChild(bodyElement);
		Handler.writeLog("Синхронизация: Запрос создан: Синхронизация справочников");
		Handler.writeLog("[ClientRequ] : Запрос : " + root);

		return root;
	}

	/**
	 * Only registers a handler for the sync element; the parser calls it when that node is
	 * reached, so all processing below happens during parsing, not when this method returns. The
	 * final parameters are captured by the anonymous handler.
	 */
	@Override
	protected void processServerResponse(final ClientSyncInfo clientSyncInfo, boolean isPolling, XmlFileParser parser, final List<ServerResponse> actionsList,
			final ClientRequests allRequests, final IJeevesDao jeevesDao, final IJeevesDao offlineDao) throws Exception {

		parser.addNodeListener("sync", new AbstractNodeHandler(true) {
			@Override
			public void handle(XmlElement parentElement, Enumeration<XmlElement> childrenEnum) throws Exception {
				// A null element means there is nothing to apply, and no action entries are
				// written.
				if (parentElement == null)
					return;

				// Children are attached to the parent first so that path lookups such as
				// body/answ/ref and body/ref resolve against the complete subtree.
				while (childrenEnum.hasMoreElements())
					parentElement.addChild(childrenEnum.nextElement());

				// Answers to this client's own requests are applied before the server-pushed refs
				// further down, so replication statuses and external ids are already updated when
				// body/ref is processed.
				if (parentElement.getSingleNode("body/answ") != null) {
					// Server answer
					processAnswRate(offlineDao, parentElement.getSingleNode("body/answ/rate"), allRequests, actionsList);
					// Each processAnsw method returns at once on a null node, so a missing section
					// leaves its table untouched, while a present section replaces or merges
					// stored data.
					processAnswInvestmentInfo(parentElement.getSingleNode("body/answ/investment_info"), jeevesDao);
					processAnswClientGroupLimits(parentElement.getSingleNode("body/answ/client_group_limits"), jeevesDao);
					processAnswContractReportInfo(parentElement.getSingleNode("body/answ/contract_report"), jeevesDao);
					// Web texts and treasury accounts go to the offline store, the other answer
					// sections to jeevesDao.
					processAnswWebTextsInfo(parentElement.getSingleNode("body/answ/web_texts"), offlineDao);
					processAnswCurmGtdInfo(parentElement.getSingleNode("body/answ/curm_gtd"), jeevesDao);
					processAnswTreasuryAccounts(parentElement.getSingleNode("body/answ/treasury_accounts"), offlineDao);

					// getNodes is called once for the null check and again for the emptiness
					// check; the REF progress entry and all per-table processing happen only when
					// at least one ref answer exists.
					if (parentElement.getNodes("body/answ/ref") != null && parentElement.getNodes("body/answ/ref").hasMoreElements()) {

						actionsList.add(ActionInfo.makeInsert("REF", Messages.get("ProcessThes")));
						// isOK is combined with &= so every table is still processed after a
						// failure, and the REF entry is closed with OK only when all of them
						// succeeded.
						boolean isOK = true;

						// Each reference name is looked up and processed in a fixed order.
						// getSingleNode may return null for a name that is absent; processAnswRef
						// treats that as success, and the countChildren calls below check for it.
						XmlElement refNode = parentElement.getSingleNode("body/answ/ref[@name=recipients]");
						// processedRef is kept apart from isOK so the recipients status depends
						// only on this table's answers.
						boolean processedRef = processAnswRef(refNode, "recipients", RcptInfo.class, allRequests, jeevesDao, actionsList);
						isOK &= processedRef;
						actionsList.add(ActionInfo.makeInsert("UWrecipients", Messages.get("RecRef")));
						// Example: a recipients ref with two answers, both with code 0, gives
						// RefreshRef; a missing node, a node with no children or any non-zero code
						// gives NoRefreshRef. Either way the UWrecipients entry is closed as OK.
						if (refNode != null && refNode.countChildren() > 0 && processedRef) {
							actionsList.add(ActionInfo.makeUpdate("UWrecipients", "OK", Messages.get("RefreshRef"), Messages.get("RecRef")));
						} else {
							actionsList.add(ActionInfo.makeUpdate("UWrecipients", "OK", Messages.get("NoRefreshRef"), Messages.get("RecRef")));
						}

						refNode = parentElement.getSingleNode("body/answ/ref[@name=beneficiaries]");
						isOK &= processAnswRef(refNode, "beneficiaries", BenInfo.class, allRequests, jeevesDao, actionsList);
						actionsList.add(ActionInfo.makeInsert("UWbeneficiaries", Messages.get("BenRef")));
						// The beneficiaries status uses the same node checks, combined with isOK
						// as accumulated up to this point.
						if (refNode != null && refNode.countChildren() > 0 && isOK) {
							actionsList.add(ActionInfo.makeUpdate("UWbeneficiaries", "OK", Messages.get("RefreshRef"), Messages.get("BenRef")));
						} else {
							actionsList.add(ActionInfo.makeUpdate("UWbeneficiaries", "OK", Messages.get("NoRefreshRef"), Messages.get("BenRef")));
						}

						refNode = parentElement.getSingleNode("body/answ/ref[@name=default_banks]");
						// The following tables are processed without their own progress entries;
						// only their success feeds isOK.
						isOK &= processAnswRef(refNode, "default_banks", DefBankInfo.class, allRequests, jeevesDao, actionsList);

						refNode = parentElement.getSingleNode("body/answ/ref[@name=default_accounts]");
						isOK &= processAnswRef(refNode, "default_accounts", DefAccountInfo.class, allRequests, jeevesDao, actionsList);

						refNode = parentElement.getSingleNode("body/answ/ref[@name=default_mailboxes]");
						isOK &= processAnswRef(refNode, "default_mailboxes", DefMailboxInfo.class, allRequests, jeevesDao, actionsList);

						refNode = parentElement.getSingleNode("body/answ/ref[@name=budget]");
						isOK &= processAnswRef(refNode, "budget", BudgetInfo.class, allRequests, jeevesDao, actionsList);

						refNode = parentElement.getSingleNode("body/answ/ref[@name=budget_accounts]");
						isOK &= processAnswRef(refNode, "budget_accounts", BudgetAccountsInfo.class, allRequests, jeevesDao, actionsList);

						refNode = parentElement.getSingleNode("body/answ/ref[@name=budget_item]");
						isOK &= processAnswRef(refNode, "budget_item", BudgetItemInfo.class, allRequests, jeevesDao, actionsList);

						refNode = parentElement.getSingleNode("body/answ/ref[@name=budget_codes_sections]");
						isOK &= processAnswRef(refNode, "budget_codes_sections", BudgetCodeSectionInfo.class, allRequests, jeevesDao, actionsList);

						refNode = parentElement.getSingleNode("body/answ/ref[@name=salary_employees]");
						isOK &= processAnswRef(refNode, "salary_employees", SalaryEmployeesInfo.class, allRequests, jeevesDao, actionsList);
						// salary_employees is always reported as NoRefreshRef here; a RefreshRef
						// for it can only come from syncRefs when a diff with children arrives in
						// body/ref of the same response.
						actionsList.add(ActionInfo.makeInsert("UWsalary_employees", Messages.get("SalaryEmployeeRef")));
						actionsList.add(ActionInfo.makeUpdate("UWsalary_employees", "OK", Messages.get("NoRefreshRef"), Messages.get("SalaryEmployeeRef")));

						refNode = parentElement.getSingleNode("body/answ/ref[@name=salary_transit_accounts]");
						isOK &= processAnswRef(refNode, "salary_transit_accounts", SalaryTransitAccountsInfo.class, allRequests, jeevesDao, actionsList);

						refNode = parentElement.getSingleNode("body/answ/ref[@name=salary_payment_types]");
						isOK &= processAnswRef(refNode, "salary_payment_types", SalaryPaymentTypesInfo.class, allRequests, jeevesDao, actionsList);

						refNode = parentElement.getSingleNode("body/answ/ref[@name=salary_card_types]");
						isOK &= processAnswRef(refNode, "salary_card_types", SalaryCardTypesInfo.class, allRequests, jeevesDao, actionsList);

						refNode = parentElement.getSingleNode("body/answ/ref[@name=card_types_currency]");
						isOK &= processAnswRef(refNode, "card_types_currency", CardTypesCurrencyInfo.class, allRequests, jeevesDao, actionsList);
						// The worker runs once all ref answers have been applied, whatever the
						// value of isOK.
						new CladdrUpdateWorker(actionsList, jeevesDao).update();
						// Without success the REF entry is left as inserted here, apart from any
						// ERR update processAnswRef already made for a rejected answer.
						if (isOK)
							actionsList.add(ActionInfo.makeUpdate("REF", "OK", Messages.get("Ready")));
					}
				}

				// body/ref is processed whether or not body/answ was present; clientSyncInfo
				// supplies the client id used in the per-client refresh keys.
				processRefs(parentElement.getNodes("body/ref"), clientSyncInfo.clientId, jeevesDao, offlineDao, actionsList);

				// Templates come last; processXlsTemplates catches its own errors, so a template
				// failure cannot undo or interrupt the ref updates above.
				processXlsTemplates(parentElement.getSingleNode("body/xls-templates"), offlineDao, actionsList);
			}
		});
	}

	/**
	 * Tells the server what the client already holds: a version for tables replaced as a whole, a
	 * bare ref for tables always sent in full, and a map or full item list for per-item tables.
	 * Children are appended in the order written here, and the method throws before touching the
	 * header when RefsMetaInfo is missing.
	 */
	private void makeRefsHeader(final IJeevesDao jeevesDao, final IJeevesDao offlineDao, XmlElement header, ClientSyncInfo info, SyncParams syncParams, List<ServerResponse> actionList)
			throws Exception {
		// Versions are kept in the offline store even for tables that live in jeevesDao.
		RefsMetaInfo refsMeta = offlineDao.load(RefsMetaInfo.class);
		if (refsMeta == null)
			throw new SinkerException(4, Messages.get("RefMetaNotFound", 0));

		// Запрос только изменения от таймстамп
		if (syncParams.getSyncTimestamp() != null) {
			// The timestamp string from SyncParams is passed on as given; without a timestamp no
			// curm_gtd element is sent.
			XmlElement gtd = new XmlElement("curm_gtd");
			gtd.setAttribute("timestamp", syncParams.getSyncTimestamp());
			header.addChild(gtd);
		}

		// ru_swift and swift are sent only when a version is stored, whereas the versioned tables
		// below fall back to 0 when none is stored.
		String version = refsMeta.refs.get("ru_swift");
		if (version != null) {
			header.addChild(makeRefElement("ru_swift", version));
			Handler.writeLog("Версия справочника БИК: " + version);
		}

		version = refsMeta.refs.get("swift");
		if (version != null) {
			header.addChild(makeRefElement("swift", version));
			Handler.writeLog("Версия справочника SWIFT: " + version);
		}

		version = refsMeta.refs.get("cbc");
		if (version == null) {
			// Example: with no stored cbc entry the element becomes a ref named cbc with version
			// 0.
			version = "0";
		}
		header.addChild(makeRefElement("cbc", version));
		Handler.writeLog("Версия справочника КБК: " + version);

		version = refsMeta.refs.get("currency");
		if (version == null) {
			version = "0";
		}
		header.addChild(makeRefElement("currency", version));
		Handler.writeLog("Версия справочника Валют: " + version);

		version = refsMeta.refs.get("countries");
		if (version == null) {
			version = "0";
		}
		header.addChild(makeRefElement("countries", version));
		Handler.writeLog("Версия справочника стран: " + version);

		// These tables are named without a version; syncRefs applies whatever refresh or diff the
		// server returns for them.
		header.addChild(makeRefElement("rcpt_charge_accounts"));
		header.addChild(makeRefElement("rate_kind"));
		header.addChild(makeRefElement("commission_kind"));
		header.addChild(makeRefElement("cash_report_type"));

		version = refsMeta.refs.get("contract");
		if (version == null) {
			version = "0";
		}
		header.addChild(makeRefElement("contract", version));
		Handler.writeLog("Версия справочника договоров: " + version);

		version = refsMeta.refs.get("contract_payer");
		if (version == null) {
			version = "0";
		}
		header.addChild(makeRefElement("contract_payer", version));
		// The contract_payer version is stored under its own key, separate from contract.
		Handler.writeLog("Версия справочника договоров: " + version);

		header.addChild(makeRefElement("salary_transit_accounts"));
		header.addChild(makeRefElement("salary_payment_types"));
		header.addChild(makeRefElement("salary_card_types"));

		header.addChild(makeRefElement("common_card_types"));
		header.addChild(makeRefElement("card_types_currency"));

		header.addChild(makeRefElement("keys_info"));
		header.addChild(makeRefElement("employee_keys_info"));

		header.addChild(makeRefElement("vasco_token"));
		header.addChild(makeRefElement("sms_token"));

		header.addChild(makeRefElement("payment_types"));
		header.addChild(makeRefElement("banks_details_history"));
		header.addChild(makeRefElement("calendar"));
		header.addChild(makeRefElement("bank_branches"));
		header.addChild(makeRefElement("service_type"));
		header.addChild(makeRefElement("general_agreement"));
		header.addChild(makeRefElement("kbk_unused"));
		header.addChild(makeRefElement("curm_contract_removal_ref"));

		// hcs_provider sends its stored value in a crc attribute rather than version; syncRefs
		// stores the crc that comes back with a refresh under the same key.
		version = refsMeta.refs.get("hcs_provider");
		if (version == null) {
			version = "0";
		}
		XmlElement element = makeRefElement("hcs_provider");
		element.setAttribute("crc", version);
		header.addChild(element);
		header.addChild(makeRefElement("customs_institution"));

		// When rates are requested the bank cross rates period is sent in the header and the
		// REQUBankRates entry is opened; syncBankCrossRatesInfo later closes it with the number of
		// rates inserted.
		if (syncParams.isUpdateRates()) {
			XmlElement refNode = makeRefElement("bank_cross_rates");
			// The same begin and end dates from SyncParams also drive the rates request built by
			// addRates.
			String begin = DateUtils.formatDate(syncParams.getRatesBeginDate());
			String end = DateUtils.formatDate(syncParams.getRatesEndDate());
			refNode.setAttribute("begin", begin);
			refNode.setAttribute("end", end);
			header.addChild(refNode);

			actionList.add(ActionInfo.makeInsert("REQUBankRates", Messages.get("BankRatesRequest", begin, end)));
		}

		// Per-item tables go through fillingMap, which sends either a map or the full item list;
		// print_forms_settings and branches are read from the offline store, the rest from
		// jeevesDao.
		fillingMap(jeevesDao, header, "recipients", refsMeta, info, RcptInfo.class);
		fillingMap(jeevesDao, header, "beneficiaries", refsMeta, info, BenInfo.class);
		fillingMap(jeevesDao, header, "default_banks", refsMeta, info, DefBankInfo.class);
		fillingMap(jeevesDao, header, "default_accounts", refsMeta, info, DefAccountInfo.class);
		fillingMap(jeevesDao, header, "default_mailboxes", refsMeta, info, DefMailboxInfo.class);
		fillingMap(jeevesDao, header, "mailboxes", refsMeta, info, MailboxInfo.class);
		fillingMap(offlineDao, header, "print_forms_settings", refsMeta, info, PrintFormsSettings.class);
		fillingMap(jeevesDao, header, "budget", refsMeta, info, BudgetInfo.class);
		fillingMap(jeevesDao, header, "budget_accounts", refsMeta, info, BudgetAccountsInfo.class);
		fillingMap(jeevesDao, header, "budget_item", refsMeta, info, BudgetItemInfo.class);
		fillingMap(jeevesDao, header, "budget_codes_ref", refsMeta, info, BudgetCodesRefInfo.class);
		fillingMap(jeevesDao, header, "budget_codes_sections", refsMeta, info, BudgetCodeSectionInfo.class);
		// budget_calendar is versioned like the whole-table refs, defaulting to 0, though it sits
		// among the per-item tables.
		version = refsMeta.refs.get("budget_calendar");
		if (version == null) {
			version = "0";
		}
		header.addChild(makeRefElement("budget_calendar", version));
		Handler.writeLog("Версия справочника с платежным календарем: " + version);
		fillingMap(jeevesDao, header, "salary_employees", refsMeta, info, SalaryEmployeesInfo.class);
		fillingMap(jeevesDao, header, "salary_card_types", refsMeta, info, SalaryCardTypesInfo.class);

		fillingMap(offlineDao, header, "branches", refsMeta, info, BranchInfo.class);

		fillingMap(jeevesDao, header, "accept_rule", refsMeta, info, AcceptRuleInfo.class);
		fillingMap(jeevesDao, header, "accept_rule_clauses", refsMeta, info, AcceptRuleClausesInfo.class);
		fillingMap(jeevesDao, header, "accept_limits", refsMeta, info, AcceptLimitsInfo.class);
		fillingMap(jeevesDao, header, "accept_criteria", refsMeta, info, AcceptCriteriaInfo.class);
		fillingMap(jeevesDao, header, "accept_criteria_acceptors", refsMeta, info, AcceptCriteriaAcceptorsInfo.class);

		fillingMap(jeevesDao, header, "rcpt_control_list", refsMeta, info, RcptControlListInfo.class);
		fillingMap(jeevesDao, header, "rcpt_control_list_recipients", refsMeta, info, RcptControlListRecipientsInfo.class);
		fillingMap(jeevesDao, header, "rcpt_control_list_banks", refsMeta, info, RcptControlListBanksInfo.class);

	}

	/**
	 * Creates a ref element with only a name; it also serves as the container for maps, item lists
	 * and change requests.
	 */
	private XmlElement makeRefElement(String name) {
		XmlElement refNode = new XmlElement("ref");
		refNode.setAttribute("name", name);
		return refNode;
	}

	/**
	 * Same as the one-argument form plus a version attribute, used for tables the server compares
	 * by version.
	 */
	private XmlElement makeRefElement(String name, String version) {
		XmlElement refNode = new XmlElement("ref");
		refNode.setAttribute("name", name);
		refNode.setAttribute("version", version);
		return refNode;
	}

	/**
	 * Chooses full content or a map for one table. The stored value under contentName, a dot and
	 * the client id, for example recipients.42, equal to refresh makes getAllRef send every item;
	 * any other value, including no entry and whatever syncRefs writes after a refresh, sends a
	 * map.
	 */
	private void fillingMap(final IJeevesDao jeevesDao, XmlElement clientQueryElement, String contentName, final RefsMetaInfo refsMeta, ClientSyncInfo info,
			Class<? extends ContentRef> c) throws Exception {
		if (info != null && "refresh".equals(refsMeta.refs.get(contentName + "." + info.clientId))) {
			clientQueryElement.addChild(getAllRef(jeevesDao, contentName, c));
		} else {
			clientQueryElement.addChild(getRefMap(jeevesDao, contentName, c));
		}
	}

	private XmlElement getAllRef(final IJeevesDao jeevesDao, String tagName, Class<? extends ContentRef> c) throws Exception {
		Handler.writeLog("Получение содержания справочника " + tagName);

		XmlElement refNode = makeRefElement(tagName);

		List<? extends ContentRef> l = jeevesDao.list(c);
		for (ContentRef item : l) {
			XmlElement itemXElement = new XmlElement("item");
			itemXElement.setContent(toDocumentString(item));
			refNode.addChild(itemXElement);
		}

		Handler.writeLog("Получено " + l.size() + " статей");
		return refNode;
	}

	/**
	 * Builds a compact map of stored items as external id, comma, version, joined by semicolons;
	 * items with external id 0 are left out. Example: items (5, v2), (0, v1) and (9, v1) give
	 * 5,2;9,1. An empty result, or a null dao, still sends the ref with an empty map element.
	 */
	private XmlElement getRefMap(final IJeevesDao jeevesDao, String name, Class<? extends ContentRef> c) throws CountersException {
		Handler.writeLog("Создание <map> для справочника " + name);

		XmlElement refNode = makeRefElement(name);
		XmlElement mapNode = new XmlElement("map");

		if (jeevesDao != null) {
			List<? extends ContentRef> l = jeevesDao.list(c);

			StringBuilder sb = new StringBuilder();
			for (ContentRef ref : l) {
				if (ref.getExternalId() != 0) {
					// The separator goes before every entry except the first, so the string never
					// starts or ends with a semicolon.
					if (sb.length() > 0)
						sb.append(';');
					sb.append(ref.getExternalId()).append(',').append(ref.getVersion());
				}
			}

			if (sb.length() > 0) {
				mapNode.setContent(sb.toString());
			}

			Handler.writeLog("Подготовлена информация о " + l.size() + " статей справочника " + name);
		}

		refNode.addChild(mapNode);
		return refNode;
	}

	/**
	 * Returns an empty rate element when rates are not requested. Otherwise both dates are
	 * required, a rates request with begin and end attributes is built and registered, and the
	 * REQURates entry is opened for processAnswRate and syncRates to close.
	 */
	private XmlElement addRates(RequestFactory rf, SyncParams syncParams, ClientRequests allRequests, List<ServerResponse> actionsList) throws SinkerException {
		XmlElement rateNode = new XmlElement("rate");

		if (!syncParams.isUpdateRates())
			return rateNode;

		Date beginDate = syncParams.getRatesBeginDate();
		Date endDate = syncParams.getRatesEndDate();

		// A missing date throws before any request is registered, so no half-built rates request
		// is sent.
		if (beginDate == null || endDate == null)
			throw new SinkerException(4, Messages.get("UndefinedRatesPeriod"));

		String begin = DateUtils.formatDate(beginDate);
		String end = DateUtils.formatDate(endDate);

		// запрос на получение курсов валют
		XmlElement requestNode = rf.makeNextRequest();
		XmlElement ratesElement = new XmlElement("rates");
		ratesElement.setAttribute("begin", begin);
		ratesElement.setAttribute("end", end);
		requestNode.addChild(ratesElement);
		rateNode.addChild(requestNode);

		// Registration records the request so syncRates can read the same begin and end back by
		// request id, and processAnswRate stops at answers whose id has no registered type.
		allRequests.register(requestNode);
		actionsList.add(ActionInfo.makeInsert("REQURates", Messages.get("RatesRequest", begin, end)));

		Handler.writeLog("Запрос на получение курсов валют с " + begin + " по " + end);

		return rateNode;
	}

	/**
	 * Lists the templates stored under the Thoth key and reports each name and version; an empty
	 * list returns the bare element without logging.
	 */
	private XmlElement getXLSTemplates(IJeevesDao offlineDao) throws CountersException {
		XmlElement xlsTemplatesElement = new XmlElement("xls-templates");
		List<XLSTemplate> xlsTemplates = offlineDao.listXlsTemplate("Thoth");
		if (xlsTemplates.isEmpty())
			return xlsTemplatesElement;

		for (XLSTemplate template : xlsTemplates) {
			XmlElement item = new XmlElement("item");
			item.setAttribute("name", template.name);
			item.setAttribute("version", template.version);
			xlsTemplatesElement.addChild(item);
		}
		Handler.writeLog("[ClientRequ] : Сформировали тэг <xls-templates> : " + xlsTemplatesElement);

		return xlsTemplatesElement;
	}

	/**
	 * Turns pending local changes into change requests grouped by table. Each ReplicationStatus
	 * row names a document; its schema id decides whether it belongs to one of the six editable
	 * tables, and its status string decides the request kind. Rows of other schemas, or with a
	 * status other than add, update or delete, produce no request.
	 */
	private Enumeration<XmlElement> addRef(RequestFactory rf, final IJeevesDao jeevesDao, ClientRequests allRequests) throws Exception {
		Handler.writeLog("Создание запросов на изменение справочников");

		XmlElement recipirntsNode = makeRefElement("recipients");
		XmlElement beneficiariesNode = makeRefElement("beneficiaries");
		XmlElement defBanksNode = makeRefElement("default_banks");
		XmlElement defAccountsNode = makeRefElement("default_accounts");
		XmlElement defMailboxesNode = makeRefElement("default_mailboxes");
		XmlElement salaryEmployeesNode = makeRefElement("salary_employees");

		int rcptSchema = jeevesDao.getSchemaId(RcptInfo.class);
		int benSchema = jeevesDao.getSchemaId(BenInfo.class);
		int defBankSchema = jeevesDao.getSchemaId(DefBankInfo.class);
		int defAccountSchema = jeevesDao.getSchemaId(DefAccountInfo.class);
		int defMailboxSchema = jeevesDao.getSchemaId(DefMailboxInfo.class);
		int salaryEmployeesSchema = jeevesDao.getSchemaId(SalaryEmployeesInfo.class);

		List<ReplicationStatus> l = jeevesDao.list(ReplicationStatus.class);
		for (ReplicationStatus status : l) {
			// Schema ids are looked up per document, so only documents of the six schemas read
			// above go on.
			int schema = jeevesDao.getSchemaId(status.doc_id.longValue());

			if (rcptSchema != schema && benSchema != schema && defBankSchema != schema && defAccountSchema != schema && defMailboxSchema != schema
					&& salaryEmployeesSchema != schema)
				continue;

			// A request element is taken from the factory before the status is examined; for an
			// unknown status it is dropped and never registered.
			XmlElement child = rf.makeNextRequest();

			// add sends the local document id and the full serialised item; processAnswRef later
			// uses that id to load the item and set the external id returned by the server.
			if ("add".equals(status.status)) {
				XmlElement addNode = new XmlElement("add");
				addNode.setAttribute("id", status.doc_id);

				ContentRef ref = (ContentRef) jeevesDao.load(status.doc_id.longValue());
				addNode.setContent(toDocumentString(ref));
				child.addChild(addNode);

				Handler.writeLog("Добавление статьи " + addNode);
			} else if ("update".equals(status.status)) {
				// update is keyed by the item's external id and serialised with checkAllFields
				// false; the answer path then finds the item again by that external id.
				XmlElement updateNode = new XmlElement("update");

				ContentRef ref = (ContentRef) jeevesDao.load(status.doc_id.longValue());
				updateNode.setAttribute("id", Long.toString(ref.getExternalId()));
				updateNode.setContent(toDocumentString(ref, false));
				child.addChild(updateNode);

				Handler.writeLog("Обновление статьи " + updateNode);
			} else if (status.status.startsWith("delete")) {
				// The id sent is the text after the first slash of the status. Example: delete/123
				// gives 123; with no slash indexOf returns -1 and the whole status string is sent.
				XmlElement delNode = new XmlElement("delete");
				int pos = status.status.indexOf("/");
				delNode.setAttribute("id", status.status.substring(pos + 1));
				child.addChild(delNode);

				Handler.writeLog("Удаление статьи " + delNode);
			} else {
				child = null;
			}

			// A registered request is attached to exactly one table element, chosen by the same
			// schema comparison used to filter the rows.
			if (child != null) {
				allRequests.register(child);

				if (rcptSchema == schema) {
					recipirntsNode.addChild(child);
				} else if (benSchema == schema) {
					beneficiariesNode.addChild(child);
				} else if (defBankSchema == schema) {
					defBanksNode.addChild(child);
				} else if (defAccountSchema == schema) {
					defAccountsNode.addChild(child);
				} else if (defMailboxSchema == schema) {
					defMailboxesNode.addChild(child);
				} else if (salaryEmployeesSchema == schema) {
					salaryEmployeesNode.addChild(child);
				}
			}
		}

		// An unnamed holder element is used only to return the six table elements as one
		// enumeration in fixed order, including those without children.
		XmlElement ref = new XmlElement();
		ref.addChild(recipirntsNode);
		ref.addChild(beneficiariesNode);
		ref.addChild(defBanksNode);
		ref.addChild(defAccountsNode);
		ref.addChild(defMailboxesNode);
		ref.addChild(salaryEmployeesNode);

		return ref.enumerateChildren();
	}

	/**
	 * Walks the rate answers in order. An answer whose id has no registered type ends the whole
	 * loop; a non-zero code marks REQURates as ERR and moves to the next answer; a zero code for a
	 * request that is not of type rates throws. The caller passes offlineDao, so rates are stored
	 * there.
	 */
	private void processAnswRate(IJeevesDao jeevesDao, XmlElement rate, ClientRequests allRequests, List<ServerResponse> actionList) throws Exception {
		if (rate == null)
			return;

		Enumeration<XmlElement> children = rate.getNodes();
		while (children.hasMoreElements()) {
			XmlElement answ = children.nextElement();

			String type = allRequests.getType(answ.getStringAttribute("id"));
			if (type == null)
				return;

			if (!"0".equals(answ.getStringAttribute("code"))) {
				actionList.add(ActionInfo.makeUpdate("REQURates", "ERR", Messages.get("Error"), answ.getStringAttribute("message")));
				continue;
			}

			if (!"rates".equals(type))
				throw new SinkerException(4, Messages.get("ServerRespError"));

			syncRates(jeevesDao, answ, allRequests, actionList);
		}
	}

	/**
	 * Replaces stored rates for the requested period: the begin and end recorded when the request
	 * was registered are parsed back, rates in that range are deleted, then every row of the
	 * answer content is inserted and counted for the REQURates entry.
	 */
	private void syncRates(IJeevesDao jeevesDao, XmlElement ratesNode, ClientRequests allRequests, List<ServerResponse> actionList) throws Exception {
		String requestId = ratesNode.getStringAttribute("id");

		String begin = allRequests.getBeginDate(requestId);
		String end = allRequests.getEndDate(requestId);

		jeevesDao.deleteRates(DateUtils.parseDate(begin), DateUtils.parseDate(end));

		List<Content> rates = ContentConverter.toContentList(ratesNode.getContent());
		Rate rate = new Rate();
		int counter = 0;
		for (Content fields : rates) {
			// Each content row is read by key: NAME, DATE, C, CBR and Q; DATE goes through sdf.
			rate.currencyName = fields.get("NAME");
			rate.date = sdf.parse(fields.get("DATE"));
			rate.isoCode = fields.get("C");
			String currencyRate = fields.get("CBR");
			// An absent or empty CBR becomes 0.0 so the BigDecimal constructor never receives an
			// empty string; a missing or non-numeric Q makes parseInt throw NumberFormatException.
			currencyRate = (currencyRate == null || currencyRate.length() == 0 ? "0.0" : currencyRate);
			rate.cbr = new BigDecimal(currencyRate);
			rate.nominal = Integer.parseInt(fields.get("Q"));
			jeevesDao.insertOrm(rate);
			counter++;
		}

		actionList.add(ActionInfo.makeUpdate("REQURates", "OK", Messages.get("RatesCount", Integer.toString(counter))));

		Handler.writeLog("Получено " + counter + " курсов по запросу: " + allRequests.toString(requestId));
	}

	/**
	 * Keeps exactly one InvestmentInfo record: all stored ones are deleted before the raw node
	 * content is saved.
	 */
	private void processAnswInvestmentInfo(XmlElement investNode, IJeevesDao jeevesDao) throws Exception {
		if (investNode == null)
			return;
		jeevesDao.deleteOrms(InvestmentInfo.class);
		InvestmentInfo investInfo = new InvestmentInfo();
		investInfo.xml = investNode.getContent();
		jeevesDao.insertOrm(investInfo);
	}

	/**
	 * All limits are deleted before the children are read, so a present node with no
	 * client_group_limit children leaves the table empty.
	 */
	private void processAnswClientGroupLimits(XmlElement limitsNode, IJeevesDao jeevesDao) throws Exception {
		if (limitsNode == null)
			return;
		jeevesDao.deleteOrms(ClientGroupLimit.class);

		Enumeration<XmlElement> limits = limitsNode.getNodes("client_group_limit");
		if (limits == null)
			return;

		while (limits.hasMoreElements()) {
			XmlElement limitNode = limits.nextElement();
			ClientGroupLimit limit = new ClientGroupLimit();
			// type and amount attributes are required; a missing one makes the conversion throw
			// after the delete has already run.
			limit.limitType = Integer.valueOf(limitNode.getStringAttribute("type"));
			limit.limitAmount = new BigDecimal(limitNode.getStringAttribute("amount"));
			jeevesDao.insertOrm(limit);
		}

	}

	/**
	 * Same single-record replace as investment info, holding the raw contract report content.
	 */
	private void processAnswContractReportInfo(XmlElement cNode, IJeevesDao jeevesDao) throws Exception {
		if (cNode == null)
			return;
		jeevesDao.deleteOrms(CurmContractInfo.class);
		CurmContractInfo cInfo = new CurmContractInfo();
		cInfo.data = cNode.getContent();
		jeevesDao.insertOrm(cInfo);
	}

	/**
	 * Same single-record replace, holding the raw web texts content in whichever store the caller
	 * passes.
	 */
	private void processAnswWebTextsInfo(XmlElement cNode, IJeevesDao jeevesDao) throws Exception {
		if (cNode == null)
			return;
		jeevesDao.deleteOrms(WebTexts.class);
		WebTexts cInfo = new WebTexts();
		cInfo.data = cNode.getContent();
		jeevesDao.insertOrm(cInfo);
	}

	/**
	 * Merges declarations from a JSON array into jeevesDao, keyed by external id: status DELETED
	 * removes the matching record, an existing record is updated in place by reusing its oid,
	 * anything else is inserted. Example: one DELETED entry with a stored match, one already
	 * stored and one new give the log counts 1 added, 1 updated, 1 deleted.
	 */
	private void processAnswCurmGtdInfo(XmlElement cNode, IJeevesDao jeevesDao) throws Exception {
		if (cNode == null)
			return;
		int ins = 0;
		int upd = 0;
		int del = 0;
		JsonArray curmGtdList = OfflineUtils.parseObject(cNode.getContent(), JsonArray.class);

		for (JsonElement apduCommand : curmGtdList) {
			JsonObject obj = apduCommand.getAsJsonObject();
			// Each entry is parsed in full before its status is checked, so a DELETED entry must
			// still carry every required field.
			CurmGtd curmGtd = parseCurmGtd(obj);
			if ("DELETED".equals(curmGtd.zStatus)) {
				// Delete
				CurmGtd existingCurmGtd = jeevesDao.loadCurmGtd(obj.get("id").getAsLong());
				if (existingCurmGtd != null) {
					// A DELETED entry with no stored match is skipped and not counted.
					jeevesDao.deleteOrm(existingCurmGtd.oid);
					del++;
				}
				continue;
			}
			CurmGtd existingCurmGtd = jeevesDao.loadCurmGtd(curmGtd.externalId);
			if (existingCurmGtd != null) {
				curmGtd.oid = existingCurmGtd.oid;
				jeevesDao.updateOrm(curmGtd);
				upd++;
				continue;
			}
			jeevesDao.insertOrm(curmGtd);
			ins++;
		}

		Handler.writeLog(MessageFormat.format("Деклараций на товары добавлено - {0}; обновлено - {1}; удалено: - {2}", ins, upd, del));
	}

	/**
	 * Full replace: every treasury account is deleted, then the JSON list in the content is
	 * inserted; both counts are logged.
	 */
	private void processAnswTreasuryAccounts(XmlElement cNode, IJeevesDao jeevesDao) throws Exception {
		if (cNode == null)
			return;
		int del = jeevesDao.deleteOrms(TreasuryAccount.class);
		Handler.writeLog(MessageFormat.format("Удалено {0} единых казначейских счетов", del));
		List<TreasuryAccount> items = OfflineUtils.parseObject(cNode.getContent(), new TypeToken<List<TreasuryAccount>>() {
		});
		for (TreasuryAccount item : items) {
			jeevesDao.insertOrm(item);
		}
		Handler.writeLog(MessageFormat.format("Добавлено {0} единых казначейских счетов", items.size()));
	}

	/**
	 * Maps one JSON object to a CurmGtd. id, branchId, gtd, gtdDate, unc, direction, amount,
	 * currency and status are read without checks; gtdDate and releaseDate are parsed with sdf.
	 */
	private CurmGtd parseCurmGtd(JsonObject obj) throws ParseException {

		CurmGtd curmGtd = new CurmGtd();

		curmGtd.externalId = obj.get("id").getAsLong();
		curmGtd.branchId = obj.get("branchId").getAsLong();
		curmGtd.gtd = obj.get("gtd").getAsString();
		curmGtd.gtdDate = sdf.parse(obj.get("gtdDate").getAsString());
		curmGtd.unc = obj.get("unc").getAsString();
		// getDirectionCode throws for any direction other than IMPORT or EXPORT, so such an entry
		// stops the whole merge.
		curmGtd.direction = getDirectionCode(obj.get("direction").getAsString());
		JsonElement c;
		// Optional fields are sent as explicit JsonNull values and leave the field unset. Required
		// fields have no such check, so a null in one of them throws.
		if (!((c = obj.get("customsProcedureCode")) instanceof JsonNull)) {
			curmGtd.customsProcedureCode = c.getAsString();
		}
		if (!((c = obj.get("declarationSpecificCode")) instanceof JsonNull)) {
			curmGtd.declarationSpecificCode = c.getAsString();
		}
		curmGtd.amount = obj.get("amount").getAsBigDecimal();
		curmGtd.currency = obj.get("currency").getAsString();
		if (!((c = obj.get("notReleasedAmount")) instanceof JsonNull)) {
			curmGtd.notReleasedAmount = c.getAsBigDecimal();
		}
		if (!((c = obj.get("releaseDate")) instanceof JsonNull)) {
			curmGtd.releaseDate = sdf.parse(obj.get("releaseDate").getAsString());
		}
		if (!((c = obj.get("contractRequisites")) instanceof JsonNull)) {
			curmGtd.contractRequisites = c.getAsString();
		}
		curmGtd.zStatus = obj.get("status").getAsString();
		return curmGtd;
	}

	/**
	 * Maps the two known direction names to their Cyrillic codes; any other value, including a
	 * different letter case, throws IllegalArgumentException.
	 */
	private String getDirectionCode(String direction) {
		switch (direction) {
		case "IMPORT":
			return "ИМ";
		case "EXPORT":
			return "ЭК";
		default:
			throw new IllegalArgumentException("Неизвестное значение направления перемещения товаров: " + direction);
		}
	}

	/**
	 * Applies the server's answers to this client's change requests for one table and returns
	 * false when any answer has a non-zero code. A null node counts as success. The request type
	 * and document id are looked up in allRequests by the answer's id attribute.
	 */
	private boolean processAnswRef(XmlElement refNode, String name, Class<? extends ContentRef> c, ClientRequests allRequests, final IJeevesDao jeevesDao,
			List<ServerResponse> actionList) throws Exception {
		if (refNode == null)
			return true;

		boolean success = true;

		Enumeration<XmlElement> children = refNode.getNodes();
		while (children.hasMoreElements()) {
			XmlElement answ = children.nextElement();

			String type = allRequests.getType(answ.getStringAttribute("id"));
			String docId = allRequests.getExtDocId(answ.getStringAttribute("id"));

			if (!"0".equals(answ.getStringAttribute("code"))) {
				actionList.add(ActionInfo.makeUpdate("REF", "ERR", Messages.get("Error"), answ.getStringAttribute("message")));
				success = false;

				// A rejected delete still has its replication status removed, so addRef no longer
				// finds it; rejected add and update keep theirs.
				if ("delete".equals(type))
					jeevesDao.deleteReplicationStatus("delete/" + docId);

				continue;
			}

			if ("add".equals(type)) {
				// The answer content is turned into Cp1251 bytes before RefInformator reads it
				// into a field map.
				ByteArrayInputStream input = new ByteArrayInputStream(answ.getContent().getBytes("Cp1251"));
				Content map = RefInformator.REF_INFORMATOR.toContent(input);

				// For add the document id is the local one sent by addRef, so the item is loaded
				// directly by it.
				ContentRef item = (ContentRef) jeevesDao.load(new Long(docId).longValue());

				// budget_item takes its external id from key 10, every other table from key ID; V
				// always gives the version.
				if ("budget_item".equals(name))
					item.setExternalId(Long.parseLong(map.get("10")));
				else
					item.setExternalId(Long.parseLong(map.get("ID")));

				item.setVersion(Integer.parseInt(map.get("V")));

				jeevesDao.updateOrm(item);

				// The replication status of an add is removed by the local document id.
				jeevesDao.deleteReplicationStatus(new Long(docId).longValue());

			} else if ("update".equals(type)) {
				ByteArrayInputStream input = new ByteArrayInputStream(answ.getContent().getBytes("Cp1251"));
				Content map = RefInformator.REF_INFORMATOR.toContent(input);

				// For update the document id is the external id sent by addRef; an item not found
				// by it is left alone and its replication status is kept.
				ContentRef item = jeevesDao.loadContentRef(new Long(docId), c);

				if (item != null) {
					item.setExternalId(Long.parseLong(docId));
					item.setVersion(Integer.parseInt(map.get("V")));
					jeevesDao.updateOrm(item);

					// Here the status is removed by the item's own oid rather than by the document
					// id.
					jeevesDao.deleteReplicationStatus(item.oid.longValue());
				}

			} else if ("delete".equals(type)) {
				jeevesDao.deleteReplicationStatus("delete/" + docId);

			} else
				throw new SinkerException(4, Messages.get("ServerRespError"));
		}

		return success;
	}

	/**
	 * Обработка справочников, полученных с сервера
	 * 
	 * @throws Exception
	 */
	private void processRefs(Enumeration<XmlElement> en, String clientId, IJeevesDao jeevesDao, IJeevesDao offlineDao, List<ServerResponse> actionsList) throws Exception {
		// A response without body/ref gives a null enumeration and nothing is done. Each ref
		// element goes through syncRefs on its own, so a throw in one stops the ones after it
		// while earlier tables stay saved.
		if (en == null)
			return;
		while (en.hasMoreElements())
			syncRefs(en.nextElement(), clientId, jeevesDao, offlineDao, actionsList);
	}

	/**
	 * Обновление справочников по данным с сервера
	 * 
	 * @param refNode
	 *            узел <code>&lt;ref&gt;</code>
	 * @param clientId
	 *            ID банковского клиента
	 * @param jeevesDao
	 *            интерфейс для доступа к основным данным автоклиента
	 * @param offlineDao
	 *            интерфейс для доступа к данным ibank-сервера
	 * @throws Exception
	 */
	private void syncRefs(XmlElement refNode, String clientId, IJeevesDao jeevesDao, IJeevesDao offlineDao, List<ServerResponse> actionsList) throws Exception {

		Handler.writeLog("Обновление справочников");

		// RefsMetaInfo is reloaded for every ref element and saved at the end of this call, so
		// each table's version is stored as soon as that table has been applied.
		RefsMetaInfo refsMeta = offlineDao.load(RefsMetaInfo.class);
		if (refsMeta == null)
			throw new RuntimeException(Messages.get("RefMetaNotFound", 0));

		// refName selects exactly one branch; an unknown name throws before the metadata is saved.
		String refName = refNode.getStringAttribute("name");

		XmlElement refreshNode, diffNode;

		if ("ru_swift".equals(refName)) {
			// Whole-table refs pass their first child, expected to be a diff element, and store
			// the ref's version attribute only if the sync method returns normally.
			syncRuSwift(refNode.getSingleNode("*"), offlineDao, actionsList);
			refsMeta.refs.set("ru_swift", refNode.getStringAttribute("version"));
		} else if ("swift".equals(refName)) {
			syncSwift(refNode.getSingleNode("*"), offlineDao, actionsList);
			refsMeta.refs.set("swift", refNode.getStringAttribute("version"));
		} else if ("cbc".equals(refName)) {
			syncCbc(refNode.getSingleNode("*"), offlineDao, actionsList);
			refsMeta.refs.set("cbc", refNode.getStringAttribute("version"));
		} else if ("currency".equals(refName)) {
			syncCurrency(refNode.getSingleNode("*"), offlineDao, actionsList);
			refsMeta.refs.set("currency", refNode.getStringAttribute("version"));
		} else if ("countries".equals(refName)) {
			// countries receives the ref node itself, whose children are country elements.
			syncCountries(refNode, offlineDao, actionsList);
			refsMeta.refs.set("countries", refNode.getStringAttribute("version"));
		} else if ("contract".equals(refName)) {
			syncContract(refNode.getSingleNode("*"), jeevesDao);
			refsMeta.refs.set("contract", refNode.getStringAttribute("version"));
		} else if ("contract_payer".equals(refName)) {
			syncContractPayers(refNode.getSingleNode("*"), offlineDao);
			refsMeta.refs.set("contract_payer", refNode.getStringAttribute("version"));
		} else if ("keys_info".equals(refName)) {
			// keys_info and employee_keys_info share one method but write to different stores;
			// these, the token, cross rate, calendar and branch refs store no version.
			syncKeysInfo(refNode.getSingleNode("*"), jeevesDao);
		} else if ("employee_keys_info".equals(refName)) {
			syncKeysInfo(refNode.getSingleNode("*"), offlineDao);
		} else if ("vasco_token".equals(refName)) {
			syncVascoTokenInfo(refNode.getSingleNode("*"), jeevesDao);
		} else if ("sms_token".equals(refName)) {
			syncSmsTokenInfo(refNode.getSingleNode("*"), jeevesDao);
		} else if ("bank_cross_rates".equals(refName)) {
			syncBankCrossRatesInfo(refNode.getSingleNode("*"), jeevesDao, actionsList);
		} else if ("calendar".equals(refName)) {
			syncCalendarInfo(refNode.getSingleNode("*"), offlineDao);
		} else if ("bank_branches".equals(refName)) {
			syncBankBranchesInfo(refNode.getSingleNode("*"), offlineDao);
		} else if ("recipients".equals(refName)) {
			// Per-item refs: a refresh child goes to refreshRef, after which the key of this table
			// and client is overwritten so fillingMap no longer finds refresh there; a diff child
			// is applied afterwards, so both may arrive in one ref.
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				actionsList.add(ActionInfo.makeUpdate("UWrecipients", "OK", Messages.get("RefreshRef"), Messages.get("RecRef")));
				refreshRef(refreshNode, "recipient", RcptInfo.class, jeevesDao);
				refsMeta.refs.set("recipients." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				// A diff with no children still goes through syncRef, which then only logs zero
				// counts.
				if (diffNode.countChildren() > 0)
					actionsList.add(ActionInfo.makeUpdate("UWrecipients", "OK", Messages.get("RefreshRef"), Messages.get("RecRef")));
				syncRef(diffNode, "recipient", RcptInfo.class, jeevesDao);
			}
		} else if ("beneficiaries".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "beneficiar", BenInfo.class, jeevesDao);
				refsMeta.refs.set("beneficiaries." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "beneficiar", BenInfo.class, jeevesDao);
				if (diffNode.countChildren() > 0)
					actionsList.add(ActionInfo.makeUpdate("UWbeneficiaries", "OK", Messages.get("RefreshRef"), Messages.get("BenRef")));
			}
		} else if ("salary_employees".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "salary_employees", SalaryEmployeesInfo.class, jeevesDao);
				refsMeta.refs.set("salary_employees." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "salary_employees", SalaryEmployeesInfo.class, jeevesDao);
				if (diffNode.countChildren() > 0)
					actionsList.add(ActionInfo.makeUpdate("UWsalary_employees", "OK", Messages.get("RefreshRef"), Messages.get("SalaryEmployeeRef")));
			}
		} else if ("salary_transit_accounts".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "salary_transit_accounts", SalaryTransitAccountsInfo.class, jeevesDao);
				refsMeta.refs.set("salary_transit_accounts." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "salary_transit_accounts", SalaryTransitAccountsInfo.class, jeevesDao);
			}
		} else if ("salary_payment_types".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "salary_payment_types", SalaryPaymentTypesInfo.class, jeevesDao);
				refsMeta.refs.set("salary_payment_types." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "salary_payment_types", SalaryPaymentTypesInfo.class, jeevesDao);
			}
		} else if ("salary_card_types".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "salary_card_types", SalaryCardTypesInfo.class, jeevesDao);
				refsMeta.refs.set("salary_card_types." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "salary_card_types", SalaryCardTypesInfo.class, jeevesDao);
			}
		} else if ("common_card_types".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				// Tables held in the offline store write keys that carry no client id.
				refreshRef(refreshNode, "common_card_types", CommonCardTypesInfo.class, offlineDao);
				refsMeta.refs.set("common_card_types.", "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "common_card_types", CommonCardTypesInfo.class, offlineDao);
			}
		} else if ("card_types_currency".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "card_types_currency", CardTypesCurrencyInfo.class, jeevesDao);
				refsMeta.refs.set("card_types_currency." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "card_types_currency", CardTypesCurrencyInfo.class, jeevesDao);
			}
		} else if ("branches".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "branches", BranchInfo.class, offlineDao);
				refsMeta.refs.set("branches", "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "branches", BranchInfo.class, offlineDao);
			}
		} else if ("default_banks".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "default_banks", DefBankInfo.class, jeevesDao);
				refsMeta.refs.set("default_banks." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "default_banks", DefBankInfo.class, jeevesDao);
			}
		} else if ("default_accounts".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "default_accounts", DefAccountInfo.class, jeevesDao);
				refsMeta.refs.set("default_accounts." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "default_accounts", DefAccountInfo.class, jeevesDao);
			}
		} else if ("default_mailboxes".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "default_mailboxes", DefMailboxInfo.class, jeevesDao);
				refsMeta.refs.set("default_mailboxes." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "default_mailboxes", DefMailboxInfo.class, jeevesDao);
			}
		} else if ("budget".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "budget", BudgetInfo.class, jeevesDao);
				refsMeta.refs.set("budget." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "budget", BudgetInfo.class, jeevesDao);
			}
		} else if ("budget_accounts".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "budget_accounts", BudgetAccountsInfo.class, jeevesDao);
				refsMeta.refs.set("budget_accounts." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "budget_accounts", BudgetAccountsInfo.class, jeevesDao);
			}
		} else if ("budget_item".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "budget_item", BudgetItemInfo.class, jeevesDao);
				refsMeta.refs.set("budget_item." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "budget_item", BudgetItemInfo.class, jeevesDao);
			}
		} else if ("budget_codes_ref".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "budget_codes_ref", BudgetCodesRefInfo.class, jeevesDao);
				refsMeta.refs.set("budget_codes_ref." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "budget_codes_ref", BudgetCodesRefInfo.class, jeevesDao);
			}
		} else if ("budget_codes_sections".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "budget_codes_sections", BudgetCodeSectionInfo.class, jeevesDao);
				refsMeta.refs.set("budget_codes_sections." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "budget_codes_sections", BudgetCodeSectionInfo.class, jeevesDao);
			}
		} else if ("budget_calendar".equals(refName)) {
			syncBudgetCalendar(refNode.getSingleNode("*"), offlineDao, actionsList);
			refsMeta.refs.set("budget_calendar", refNode.getStringAttribute("version"));
		} else if ("mailboxes".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "mailboxes", MailboxInfo.class, jeevesDao);
				refsMeta.refs.set("mailboxes." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "mailboxes", MailboxInfo.class, jeevesDao);
			}
		} else if ("payment_types".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "payment_types", PaymentType.class, offlineDao);
				refsMeta.refs.set("payment_types.", "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "payment_types", PaymentType.class, offlineDao);
			}
		} else if ("banks_details_history".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "banks_details_history", BanksDetailsHistory.class, offlineDao);
				refsMeta.refs.set("banks_details_history.", "");
			}
		} else if ("accept_rule".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "accept_rule", AcceptRuleInfo.class, jeevesDao);
				refsMeta.refs.set("accept_rule." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "accept_rule", AcceptRuleInfo.class, jeevesDao);
			}
		} else if ("accept_rule_clauses".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "accept_rule_clauses", AcceptRuleClausesInfo.class, jeevesDao);
				refsMeta.refs.set("accept_rule_clauses." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "accept_rule_clauses", AcceptRuleClausesInfo.class, jeevesDao);
			}
		} else if ("accept_limits".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "accept_limits", AcceptLimitsInfo.class, jeevesDao);
				refsMeta.refs.set("accept_limits." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "accept_limits", AcceptLimitsInfo.class, jeevesDao);
			}
		} else if ("accept_criteria".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "accept_criteria", AcceptCriteriaInfo.class, jeevesDao);
				refsMeta.refs.set("accept_criteria." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "accept_criteria", AcceptCriteriaInfo.class, jeevesDao);
			}
		} else if ("accept_criteria_acceptors".equals(refName)) {
			// accept_criteria_acceptors accepts only a diff; a refresh child is ignored and no key
			// is written.
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "accept_criteria_acceptors", AcceptCriteriaAcceptorsInfo.class, jeevesDao);
			}
		} else if ("rcpt_control_list".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "rcpt_control_list", RcptControlListInfo.class, jeevesDao);
				refsMeta.refs.set("rcpt_control_list." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "rcpt_control_list", RcptControlListInfo.class, jeevesDao);
			}
		} else if ("rcpt_control_list_recipients".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "rcpt_control_list_recipients", RcptControlListRecipientsInfo.class, jeevesDao);
				refsMeta.refs.set("rcpt_control_list_recipients." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "rcpt_control_list_recipients", RcptControlListRecipientsInfo.class, jeevesDao);
			}
		} else if ("rcpt_control_list_banks".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "rcpt_control_list_banks", RcptControlListBanksInfo.class, jeevesDao);
				refsMeta.refs.set("rcpt_control_list_banks." + clientId, "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "rcpt_control_list_banks", RcptControlListBanksInfo.class, jeevesDao);
			}
		} else if ("rcpt_charge_accounts".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "rcpt_charge_accounts", RcptChargeAccountsInfo.class, offlineDao);
				refsMeta.refs.set("rcpt_charge_accounts.", "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "rcpt_charge_accounts", RcptChargeAccountsInfo.class, offlineDao);
			}
		} else if ("rate_kind".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "rate_kind", RateKind.class, offlineDao);
				refsMeta.refs.set("rate_kind", "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "rate_kind", RateKind.class, offlineDao);
			}
		} else if ("commission_kind".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "commission_kind", CommissionKind.class, offlineDao);
				refsMeta.refs.set("commission_kind", "");
			}
			if ((diffNode = refNode.getSingleNode("diff")) != null) {
				syncRef(diffNode, "commission_kind", CommissionKind.class, offlineDao);
			}
		} else if ("cash_report_type".equals(refName)) {
			// cash_report_type, service_type, customs_institution and curm_contract_removal_ref
			// refresh without writing any key to the metadata.
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "cash_report_type", CashReportType.class, offlineDao);
			}
		} else if ("service_type".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "service_type", ServiceType.class, offlineDao);
			}
		} else if ("print_forms_settings".equals(refName)) {
			diffNode = refNode.getSingleNode("diff");
			XmlElement formsNode = refNode.getSingleNode("forms");
			if (diffNode != null) {
				// The form files are processed before the settings diff because updateForms reads
				// the settings rows of deleted ids to find which custom forms to remove, and
				// syncRef deletes those rows.
				updateForms(diffNode, formsNode, offlineDao);
				syncRef(diffNode, "print_forms_settings", PrintFormsSettings.class, offlineDao);
				// Перезагружаем новые xml-шаблоны
				new OfflineJasperFormContainer().reloadJasperFormInfo();
			}
		} else if ("general_agreement".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "general_agreement", GeneralAgreement.class, jeevesDao);
				refsMeta.refs.set("general_agreement." + clientId, "");
			}
		} else if ("hcs_provider".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "hcs_provider", HcsProvider.class, offlineDao);
				// The crc returned with the refresh is stored and sent back in the next header's
				// hcs_provider element.
				refsMeta.refs.set("hcs_provider", refreshNode.getStringAttribute("crc"));
			}
		} else if ("kbk_unused".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "kbk_unused", KbkUnused.class, offlineDao);
				refsMeta.refs.set("kbk_unused", "");
			}
		} else if ("customs_institution".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "customs_institution", CustomsInstitution.class, offlineDao);
			}
		} else if ("curm_contract_removal_ref".equals(refName)) {
			if ((refreshNode = refNode.getSingleNode("refresh")) != null) {
				refreshRef(refreshNode, "curm_contract_removal_ref", CurmContractRemovalReason.class, offlineDao);
			}
		} else {
			throw new SinkerException(4, Messages.get("ServerRespError"));
		}

		// The record loaded at the start is written back, carrying whatever version or key this
		// branch set.
		offlineDao.updateOrm(refsMeta);
		Handler.writeLog("Обновлена информация о справочнике: " + refName);
	}

	/**
	 * Обновление справочника БИК-ов
	 * 
	 * @param refNode
	 *            узел <code>&lt;*&gt;</code>
	 * @param offlineDao
	 *            интерфейс для доступа к данным ibank-сервера
	 * @throws Exception
	 */
	private void syncRuSwift(XmlElement refNode, IJeevesDao offlineDao, List<ServerResponse> actionsList) throws Exception {

		Handler.writeLog("Обновление справочника БИКов");

		// The RESPUpdBic entry is opened first and closed with OK only when every child was
		// applied; a throw leaves it as inserted.
		actionsList.add(ActionInfo.makeInsert("RESPUpdBic", Messages.get("RefreshBICRef")));

		// Only a diff root is accepted. delete children carry the key in their content; add and
		// update are both upserts keyed by BIC that reuse the stored oid when found. Empty content
		// is skipped and any other child name throws.
		if ("diff".equals(refNode.getName())) {
			Enumeration<XmlElement> children = refNode.getNodes();
			while (children.hasMoreElements()) {
				XmlElement child = children.nextElement();

				if ("delete".equals(child.getName())) {
					offlineDao.deleteRussianSwiftInfo(child.getContent());
					Handler.writeLog("Удален " + child.getContent());
					continue;
				}

				if ("update".equals(child.getName()) || "add".equals(child.getName())) {
					String CData = child.getContent();
					if (CData != null && !CData.isEmpty()) {
						RussianSWIFTInfo russianSwift = parseRussianSwiftInfo(CData);
						RussianSWIFTInfo dbBic = offlineDao.loadRussianSwiftInfo(russianSwift.bic);
						if (dbBic != null) {
							russianSwift.oid = dbBic.oid;
							offlineDao.updateOrm(russianSwift);
							Handler.writeLog("Обновлен " + russianSwift);
						} else {
							offlineDao.insertOrm(russianSwift);
							Handler.writeLog("Вставлен " + russianSwift);
						}
					}
					continue;
				}

				throw new SinkerException(4, Messages.get("ServerRespError"));

			}
		} else
			throw new SinkerException(4, Messages.get("ServerRespError"));

		actionsList.add(ActionInfo.makeUpdate("RESPUpdBic", "OK", "OK"));
	}

	/**
	 * Reads one field per content line in this fixed order; a missing line gives null for string
	 * fields and 0 for the two int fields.
	 */
	private RussianSWIFTInfo parseRussianSwiftInfo(String CData) throws IOException {
		RussianSWIFTInfo russianSwift = new RussianSWIFTInfo();
		try (CDataParser cDataParser = new CDataParser(CData)) {
			russianSwift.account = cDataParser.nextString();
			russianSwift.bic = cDataParser.nextString();
			russianSwift.city = cDataParser.nextString();
			russianSwift.name = cDataParser.nextString();
			russianSwift.regn = cDataParser.nextString();
			russianSwift.zState = cDataParser.nextInt();
			russianSwift.zz0FederalTreasury = cDataParser.nextInt();
			russianSwift.zz1ParticipantName = cDataParser.nextString();
		}
		return russianSwift;
	}

	/**
	 * Обновление справочника SWIFT
	 * 
	 * @param refNode
	 *            узел <code>&lt;*&gt;</code>
	 * @param offlineDao
	 *            интерфейс для доступа к данным ibank-сервера
	 * @throws Exception
	 */
	private void syncSwift(XmlElement refNode, IJeevesDao offlineDao, List<ServerResponse> actionsList) throws Exception {

		Handler.writeLog("Обновление справочника SWIFT");

		// Same upsert scheme as the BIC table, keyed by the SWIFT BIC, with its own RESPUpdSwift
		// entry.
		actionsList.add(ActionInfo.makeInsert("RESPUpdSwift", Messages.get("RefreshSwiftRef")));

		if ("diff".equals(refNode.getName())) {
			Enumeration<XmlElement> children = refNode.getNodes();
			while (children.hasMoreElements()) {
				XmlElement child = children.nextElement();

				if ("delete".equals(child.getName())) {
					offlineDao.deleteSwiftInfo(child.getContent());

					Handler.writeLog("Удален " + child.getContent());

					continue;
				}

				if ("update".equals(child.getName()) || "add".equals(child.getName())) {
					String CData = child.getContent();
					if (CData != null && !CData.isEmpty()) {
						SWIFTInfo swift = parseSwiftInfo(CData);
						SWIFTInfo dbSwift = offlineDao.loadSwiftInfo(swift.bic);
						if (dbSwift != null) {
							swift.oid = dbSwift.oid;
							offlineDao.updateOrm(swift);
							Handler.writeLog("Обновлен " + swift);
						} else {
							offlineDao.insertOrm(swift);
							Handler.writeLog("Вставлен " + swift);
						}
					}
					continue;
				}

				throw new SinkerException(4, Messages.get("ServerRespError"));

			}
		} else
			throw new SinkerException(4, Messages.get("ServerRespError"));

		actionsList.add(ActionInfo.makeUpdate("RESPUpdSwift", "OK", "OK"));
	}

	/**
	 * The field order must match the content lines exactly; a shorter block leaves the trailing
	 * fields null.
	 */
	private SWIFTInfo parseSwiftInfo(String CData) throws IOException {
		SWIFTInfo swift = new SWIFTInfo();
		try (CDataParser cDataParser = new CDataParser(CData)) {
			swift.address = cDataParser.nextString();
			swift.bic = cDataParser.nextString();
			swift.city = cDataParser.nextString();
			swift.country_code = cDataParser.nextString();
			swift.name = cDataParser.nextString();
		}
		return swift;
	}

	/**
	 * Обновление справочника КБК
	 * 
	 * @param refNode
	 *            узел <code>&lt;*&gt;</code>
	 * @param offlineDao
	 *            интерфейс для доступа к данным ibank-сервера
	 * @throws Exception
	 */
	private void syncCbc(XmlElement refNode, IJeevesDao offlineDao, List<ServerResponse> actionsList) throws Exception {

		Handler.writeLog("Обновление справочника КБК");

		// Same diff handling as the BIC table under the RESPUpdCbc entry.
		actionsList.add(ActionInfo.makeInsert("RESPUpdCbc", Messages.get("RefreshCbcRef")));

		if ("diff".equals(refNode.getName())) {
			Enumeration<XmlElement> children = refNode.getNodes();
			while (children.hasMoreElements()) {
				XmlElement child = children.nextElement();

				if ("delete".equals(child.getName())) {
					offlineDao.deleteCbcInfo(child.getContent());
					Handler.writeLog("Удален " + child.getContent());
					continue;
				}

				if ("update".equals(child.getName()) || "add".equals(child.getName())) {
					String CData = child.getContent();
					if (CData != null && !CData.isEmpty()) {
						CBCInfo cbcInfo = parseCbcInfo(CData);
						// Unlike the BIC and SWIFT tables, an existing CBC row is kept and only
						// its description is overwritten.
						CBCInfo dbCbcInfo = offlineDao.loadCbcInfo(cbcInfo.cbc);
						if (dbCbcInfo != null) {
							dbCbcInfo.description = cbcInfo.description;
							offlineDao.updateOrm(dbCbcInfo);
							Handler.writeLog("Обновлен " + cbcInfo);
						} else {
							offlineDao.insertOrm(cbcInfo);
							Handler.writeLog("Вставлен " + cbcInfo);
						}
					}
					continue;
				}

				throw new SinkerException(4, Messages.get("ServerRespError"));
			}
		} else
			throw new SinkerException(4, Messages.get("ServerRespError"));

		actionsList.add(ActionInfo.makeUpdate("RESPUpdCbc", "OK", "OK"));
	}

	/**
	 * Two lines: code, then description.
	 */
	private CBCInfo parseCbcInfo(String CData) throws IOException {
		CBCInfo cdcInfo = new CBCInfo();
		try (CDataParser cDataParser = new CDataParser(CData)) {
			cdcInfo.cbc = cDataParser.nextString();
			cdcInfo.description = cDataParser.nextString();
		}
		return cdcInfo;
	}

	/**
	 * Обновление справочника стран мира
	 * 
	 * @param refNode
	 *            узел <code>&lt;ref&gt;</code>
	 * @param offlineDao
	 *            интерфейс для доступа к данным ibank-сервера
	 */
	private void syncCountries(XmlElement refNode, IJeevesDao offlineDao, List<ServerResponse> actionsList) {

		Handler.writeLog("Обновление справочника стран");

		// Countries are replaced as a whole: the schema is created on first use, otherwise
		// emptied, then every country child is inserted. A failure is logged and reported as ERR
		// rather than thrown, so syncRefs still stores the new version even when only part of the
		// list was inserted.
		actionsList.add(ActionInfo.makeInsert("RESPUpdCountries", Messages.get("RefreshCountriesRef")));

		try {
			if (!offlineDao.existsSchema(CountryInfo.class)) {
				offlineDao.createSchema(CountryInfo.class);
			} else {
				offlineDao.deleteOrms(CountryInfo.class);
			}

			Enumeration<XmlElement> children = refNode.getNodes();
			while (children.hasMoreElements()) {
				XmlElement child = children.nextElement();

				if (!"country".equals(child.getName())) {
					throw new SinkerException(4, Messages.get("ServerRespError"));
				}

				CountryInfo country = parseCountryInfo(child);
				offlineDao.insertOrm(country);

				Handler.writeLog("В справочник добавлена страна " + country);

			}

			actionsList.add(ActionInfo.makeUpdate("RESPUpdCountries", "OK", "OK"));
		} catch (Exception e) {
			Handler.writeLog(e);
			actionsList.add(ActionInfo.makeUpdate("RESPUpdCountries", "ERR", Messages.get("Error"), e.getMessage()));
		}

	}

	/**
	 * All fields come from attributes of the country element; a missing attribute gives whatever
	 * getStringAttribute returns for it.
	 */
	private CountryInfo parseCountryInfo(XmlElement child) throws IOException {
		CountryInfo country = new CountryInfo();
		country.code = child.getStringAttribute("code");
		country.name = child.getStringAttribute("country");
		country.name_latin = child.getStringAttribute("eng_name");
		country.ziso_code = child.getStringAttribute("iso_code");
		country.ibanISOCode = child.getStringAttribute("iban_iso_code");
		country.ibanLength = child.getStringAttribute("iban_length");

		return country;
	}

	/**
	 * Загрузка информации о банковских договорах
	 * 
	 * @param refNode
	 *            узел <code>&lt;*&gt;</code>
	 * @param jeevesDao
	 *            интерфейс для доступа к основным данным автоклиента
	 */
	private void syncContract(XmlElement refNode, IJeevesDao jeevesDao) {

		Handler.writeLog("Обновление справочника договоров");

		try {
			// The schema is created on first use; the table is emptied only after the root has
			// been confirmed to be a diff element.
			if (!jeevesDao.existsSchema(Contract.class)) {
				jeevesDao.createSchema(Contract.class);
			}
			// Contracts, payers, keys, tokens, branches, calendar, cross rates and the budget
			// calendar are all full replaces. The table is emptied and only "update" children are
			// inserted. Any other child throws. Contracts and payers pass the exception on, so
			// the new version is not stored; the others catch it, which leaves a partly filled
			// table.
			if ("diff".equals(refNode.getName())) {
				jeevesDao.deleteOrms(Contract.class);
				Enumeration<XmlElement> children = refNode.getNodes();
				while (children.hasMoreElements()) {
					XmlElement child = children.nextElement();
					if ("update".equals(child.getName())) {

						Contract contract = parseContract(child.getContent());
						jeevesDao.insertOrm(contract);

						Handler.writeLog("Вставлен договор c ID=" + contract.id);
					} else {
						throw new SinkerException(4, Messages.get("ServerRespError"));
					}
				}
			} else {
				throw new SinkerException(4, Messages.get("ServerRespError"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Загрузка информации о платеьщиках, участвующих в банковских договорах
	 * 
	 * @param refNode
	 *            узел <code>&lt;*&gt;</code>
	 * @param jeevesDao
	 *            интерфейс для доступа к данным ibank-сервера
	 */
	private void syncContractPayers(XmlElement refNode, IJeevesDao jeevesDao) {

		Handler.writeLog("Обновление справочника плательщиков по договорам");

		try {
			// Same flow as contracts, applied to ContractPayer in the store the caller passes,
			// which is offlineDao.
			if (!jeevesDao.existsSchema(ContractPayer.class)) {
				jeevesDao.createSchema(ContractPayer.class);
			}
			if ("diff".equals(refNode.getName())) {
				jeevesDao.deleteOrms(ContractPayer.class);
				Enumeration<XmlElement> children = refNode.getNodes();
				while (children.hasMoreElements()) {
					XmlElement child = children.nextElement();
					if ("update".equals(child.getName())) {

						ContractPayer payer = parseContractPayer(child.getContent());
						jeevesDao.insertOrm(payer);

						Handler.writeLog("Вставлен плательщик " + payer.payer + " по договору c ID=" + payer.contractId);
					} else {
						throw new SinkerException(4, Messages.get("ServerRespError"));
					}
				}
			} else {
				throw new SinkerException(4, Messages.get("ServerRespError"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Обновление справочника валют
	 * 
	 * @param refNode
	 *            узел <code>&lt;*&gt;</code>
	 * @param jeevesDao
	 *            интерфейс для доступа к данным ibank-сервера
	 */
	private void syncCurrency(XmlElement refNode, IJeevesDao jeevesDao, List<ServerResponse> actionsList) {

		Handler.writeLog("Обновление справочника Валют");

		// Any error, including a non-diff root, is caught and turns RESPUpdCur into ERR, so
		// syncRefs still records the new version.
		actionsList.add(ActionInfo.makeInsert("RESPUpdCur", Messages.get("RefreshCurRef")));

		try {
			if ("diff".equals(refNode.getName())) {
				Enumeration<XmlElement> children = refNode.getNodes();
				while (children.hasMoreElements()) {
					XmlElement child = children.nextElement();

					if ("delete".equals(child.getName())) {
						String NumCode;
						// An empty delete content is skipped; otherwise currencies with that
						// numeric code are removed.
						if (!StringUtils.isEmpty(NumCode = child.getContent())) {
							jeevesDao.deleteCurrencyInfoByCode(NumCode);

							Handler.writeLog("Удалена валюта с кодом " + NumCode);
						}
						continue;
					}

					if ("update".equals(child.getName()) || "add".equals(child.getName())) {
						CurrencyInfo currency = parseCurrencyInfo(child.getContent());
						// Upsert keyed by num_code: a stored match keeps its oid and is
						// overwritten, otherwise a new row is inserted.
						CurrencyInfo dbCurrency = jeevesDao.loadCurrencyInfoByCode(currency.num_code);
						if (dbCurrency != null) {
							currency.oid = dbCurrency.oid;
							jeevesDao.updateOrm(currency);
							Handler.writeLog("Обновлена валюта " + currency);
						} else {
							jeevesDao.insertOrm(currency);
							Handler.writeLog("Вставлена валюта " + currency);
						}
						continue;
					}
					throw new SinkerException(4, Messages.get("ServerRespError"));
				}
			} else
				throw new SinkerException(4, Messages.get("ServerRespError"));

			actionsList.add(ActionInfo.makeUpdate("RESPUpdCur", "OK", "OK"));
		} catch (Exception e) {
			actionsList.add(ActionInfo.makeUpdate("RESPUpdCur", "ERR", Messages.get("Error"), e.getMessage()));
		}
	}

	/**
	 * Missing trailing lines fall back to defaults: xid -1, decimals 2, zState 1, and null for the
	 * string fields.
	 */
	private CurrencyInfo parseCurrencyInfo(String CData) throws IOException {
		CurrencyInfo currency = new CurrencyInfo();
		try (CDataParser cDataParser = new CDataParser(CData)) {
			currency.xid = cDataParser.nextLong(-1);
			currency.num_code = cDataParser.nextString();
			currency.iso_code = cDataParser.nextString();
			currency.name = cDataParser.nextString();
			currency.nameV = cDataParser.nextString();
			currency.nameR = cDataParser.nextString();
			currency.nameP = cDataParser.nextString();
			currency.decimals = cDataParser.nextInt(2);
			currency.decimalsR = cDataParser.nextString();
			currency.decimalsV = cDataParser.nextString();
			currency.decimalsP = cDataParser.nextString();
			currency.zState = cDataParser.nextInt(1);

		}
		return currency;
	}

	/**
	 * Обновление информации об ЭП-ключах
	 * 
	 * @param refNode
	 *            узел <code>&lt;*&gt;</code>
	 * @param dao
	 *            интерфейс для доступа к данным
	 */
	private void syncKeysInfo(XmlElement refNode, IJeevesDao dao) {

		Handler.writeLog("Обновление информации о ключах ЭП");

		try {
			// Failures are only logged, with no action entry, and whatever was inserted before the
			// failure stays in the table.
			if (!dao.existsSchema(KeyInfo.class)) {
				dao.createSchema(KeyInfo.class);
			}
			if ("diff".equals(refNode.getName())) {
				dao.deleteOrms(KeyInfo.class);
				Enumeration<XmlElement> children = refNode.getNodes();
				while (children.hasMoreElements()) {
					XmlElement child = children.nextElement();
					if ("update".equals(child.getName())) {

						KeyInfo keyInfo = parseKeyInfo(child.getContent());
						dao.insertOrm(keyInfo);

						Handler.writeLog("Вставлен " + keyInfo);
					} else {
						throw new SinkerException(4, Messages.get("ServerRespError"));
					}
				}
			} else {
				throw new SinkerException(4, Messages.get("ServerRespError"));
			}
		} catch (Exception e) {
			Handler.writeLog(e);
		}
	}

	/**
	 * Обновление информации о телефонах для получения одноразовых паролей
	 * 
	 * @param refNode
	 *            узел <code>&lt;*&gt;</code>
	 * @param dao
	 *            интерфейс для доступа к основным данным автоклиента
	 */
	private void syncSmsTokenInfo(XmlElement refNode, IJeevesDao dao) {

		Handler.writeLog("Обновление информации о телефонах для получения одноразовых паролей");

		try {
			// Same replace flow as the key table, into SmsTokenInfo.
			if (!dao.existsSchema(SmsTokenInfo.class)) {
				dao.createSchema(SmsTokenInfo.class);
			}
			if ("diff".equals(refNode.getName())) {
				dao.deleteOrms(SmsTokenInfo.class);
				Enumeration<XmlElement> children = refNode.getNodes();
				while (children.hasMoreElements()) {
					XmlElement child = children.nextElement();
					if ("update".equals(child.getName())) {

						SmsTokenInfo smsTokenInfo = parseSmsTokenInfo(child.getContent());
						dao.insertOrm(smsTokenInfo);

						Handler.writeLog("Вставлен " + smsTokenInfo);
					} else {
						throw new SinkerException(4, Messages.get("ServerRespError"));
					}
				}
			} else {
				throw new SinkerException(4, Messages.get("ServerRespError"));
			}
		} catch (Exception e) {
			Handler.writeLog(e);
		}
	}

	/**
	 * Обновление информации об ОТР-токенах
	 * 
	 * @param refNode
	 *            узел <code>&lt;*&gt;</code>
	 * @param dao
	 *            интерфейс для доступа к основным данным автоклиента
	 */
	private void syncVascoTokenInfo(XmlElement refNode, IJeevesDao dao) {

		Handler.writeLog("Обновление информации об ОТР-токенах");

		try {
			// Same replace flow as the key table, into VascoTokenInfo.
			if (!dao.existsSchema(VascoTokenInfo.class)) {
				dao.createSchema(VascoTokenInfo.class);
			}
			if ("diff".equals(refNode.getName())) {
				dao.deleteOrms(VascoTokenInfo.class);
				Enumeration<XmlElement> children = refNode.getNodes();
				while (children.hasMoreElements()) {
					XmlElement child = children.nextElement();
					if ("update".equals(child.getName())) {

						VascoTokenInfo vascoTokenInfo = parseVascoTokeInfo(child.getContent());
						dao.insertOrm(vascoTokenInfo);

						Handler.writeLog("Вставлен " + vascoTokenInfo);
					} else {
						throw new SinkerException(4, Messages.get("ServerRespError"));
					}
				}
			} else {
				throw new SinkerException(4, Messages.get("ServerRespError"));
			}
		} catch (Exception e) {
			Handler.writeLog(e);
		}
	}

	/**
	 * Обновление информации о системных банках
	 * 
	 * @param refNode
	 *            узел <code>&lt;*&gt;</code>
	 * @param dao
	 *            интерфейс для доступа к данным ibank-сервера
	 */
	private void syncBankBranchesInfo(XmlElement refNode, IJeevesDao dao) {

		Handler.writeLog("Обновление информации о системных банках");

		try {
			// Unlike the token tables there is no schema check; the table is emptied and refilled
			// from update children.
			if ("diff".equals(refNode.getName())) {
				dao.deleteOrms(BankBranchInfo.class);
				Enumeration<XmlElement> children = refNode.getNodes();
				while (children.hasMoreElements()) {
					XmlElement child = children.nextElement();
					if ("update".equals(child.getName())) {

						BankBranchInfo bankBranchInfo = parseBankBranchesInfo(child.getContent());
						dao.insertOrm(bankBranchInfo);

						Handler.writeLog("Вставлен " + bankBranchInfo);
					} else {
						throw new SinkerException(4, Messages.get("ServerRespError"));
					}
				}
			} else {
				throw new SinkerException(4, Messages.get("ServerRespError"));
			}
		} catch (Exception e) {
			Handler.writeLog(e);
		}
	}

	/**
	 * Обновление информации о календаре
	 * 
	 * @param refNode
	 *            узел <code>&lt;*&gt;</code>
	 * @param dao
	 *            интерфейс для доступа к данным ibank-сервера
	 */
	private void syncCalendarInfo(XmlElement refNode, IJeevesDao dao) {

		Handler.writeLog("Обновление информации о календаре");

		try {
			// Same replace flow as bank branches, into CalendarInfo.
			if ("diff".equals(refNode.getName())) {
				dao.deleteOrms(CalendarInfo.class);
				Enumeration<XmlElement> children = refNode.getNodes();
				while (children.hasMoreElements()) {
					XmlElement child = children.nextElement();
					if ("update".equals(child.getName())) {

						CalendarInfo calendarInfo = parseCalendarInfo(child.getContent());
						dao.insertOrm(calendarInfo);

						Handler.writeLog("Вставлен " + calendarInfo);
					} else {
						throw new SinkerException(4, Messages.get("ServerRespError"));
					}
				}
			} else {
				throw new SinkerException(4, Messages.get("ServerRespError"));
			}
		} catch (Exception e) {
			Handler.writeLog(e);
		}
	}

	/**
	 * Обновление информации о кросс-курсах валют банка
	 * 
	 * @param refNode
	 *            узел <code>&lt;*&gt;</code>
	 * @param dao
	 *            интерфейс для доступа к основным данным автоклиента
	 */
	private void syncBankCrossRatesInfo(XmlElement refNode, IJeevesDao dao, List<ServerResponse> actionsList) {

		Handler.writeLog("Обновление информации о курсах валют банка");

		try {
			if ("diff".equals(refNode.getName())) {
				// i counts inserted rates and closes the REQUBankRates entry opened in
				// makeRefsHeader; on failure the exception is only logged and the entry stays as
				// inserted.
				int i = 0;
				dao.deleteOrms(BankCrossRateInfo.class);
				Enumeration<XmlElement> children = refNode.getNodes();
				while (children.hasMoreElements()) {
					XmlElement child = children.nextElement();
					if ("update".equals(child.getName())) {
						++i;
						BankCrossRateInfo bankcrossRateInfo = parseBankCrossRateInfo(child.getContent());
						dao.insertOrm(bankcrossRateInfo);

						Handler.writeLog("Вставлен " + bankcrossRateInfo);
					} else {
						throw new SinkerException(4, Messages.get("ServerRespError"));
					}

				}

				actionsList.add(ActionInfo.makeUpdate("REQUBankRates", "OK", Messages.get("BankRatesCount", Integer.toString(i))));
			} else
				throw new SinkerException(4, Messages.get("ServerRespError"));

		} catch (Exception e) {
			Handler.writeLog(e);
		}
	}

	/**
	 * Применение изменений справочника: удаление, добавление и обновление статей
	 */
	private void syncRef(XmlElement diffNode, String tagName, Class<? extends ContentRef> c, IJeevesDao jeevesDao) throws Exception {
		// Deletes run first, then adds, then updates. An update whose external id has no stored
		// match is skipped and not counted, so it never becomes an insert. Example: a diff with 1
		// delete, 2 adds and 3 updates of which one is unknown logs added 2, updated 2, deleted 1.
		int added = 0;
		int updated = 0;
		int deleted = 0;

		Enumeration<XmlElement> toDelete = diffNode.getNodes("delete");
		while (toDelete.hasMoreElements()) {
			deleteRefTopic(toDelete.nextElement(), c, jeevesDao);
			deleted++;
		}

		Enumeration<XmlElement> toAdd = diffNode.getNodes("add");
		while (toAdd.hasMoreElements()) {
			jeevesDao.insertOrm(node2ClientRef(toAdd.nextElement(), tagName));
			added++;
		}

		Enumeration<XmlElement> toUpdate = diffNode.getNodes("update");
		while (toUpdate.hasMoreElements()) {
			ContentRef ref = node2ClientRef(toUpdate.nextElement(), tagName);
			// The match is by external id; copying the stored oid makes updateOrm rewrite that
			// row.
			ContentRef dbRef = jeevesDao.loadContentRef(ref.getExternalId(), c);
			if (dbRef != null) {
				ref.oid = dbRef.oid;
				jeevesDao.updateOrm(ref);
				updated++;
			}
		}

		Handler.writeLog("Добавлено: " + added + ", обновлено: " + updated + ", удалено: " + deleted);
	}

	/**
	 * Reads one field per content line in fixed order. Dates and amounts may be empty lines and
	 * then stay unset; id, client id, status, statusDate and version are required, and a missing
	 * line for them throws.
	 */
	private Contract parseContract(String CData) throws IOException, ParseException {
		BufferedReader br = new BufferedReader(new StringReader(CData));

		Contract contract = new Contract();

		contract.id = Long.parseLong(br.readLine());
		contract.mclientId = Long.parseLong(br.readLine());
		String dateStr = br.readLine();
		if (dateStr != null && dateStr.length() > 0)
			contract.contractConcludeDate = sdf.parse(dateStr);
		contract.contractNum = br.readLine();
		dateStr = br.readLine();
		if (dateStr != null && dateStr.length() > 0)
			contract.contractBeginDate = sdf.parse(dateStr);
		dateStr = br.readLine();
		if (dateStr != null && dateStr.length() > 0)
			contract.contractEndDate = sdf.parse(dateStr);
		String contractSum = br.readLine();
		if (contractSum != null && contractSum.length() > 0)
			contract.contractSum = new BigDecimal(contractSum);
		// Text fields are taken as read, so a missing line leaves them null.
		contract.isSumControl = br.readLine();
		contract.counteragent = br.readLine();
		contract.counteragentInn = br.readLine();
		contract.counteragentKpp = br.readLine();
		contract.details = br.readLine();
		String sum = br.readLine();
		if (sum != null && sum.length() > 0)
			contract.startingExecutedSum = new BigDecimal(sum);
		sum = br.readLine();
		if (sum != null && sum.length() > 0)
			contract.executed = new BigDecimal(sum);
		sum = br.readLine();
		if (sum != null && sum.length() > 0)
			contract.onProcessing = new BigDecimal(sum);
		contract.status = Integer.parseInt(br.readLine());
		contract.statusDate = sdf.parse(br.readLine());
		contract.version = Integer.parseInt(br.readLine());

		return contract;
	}

	/**
	 * Four lines: id, payer id, payer text, contract id; the three numbers are required.
	 */
	private ContractPayer parseContractPayer(String CData) throws IOException, ParseException {
		BufferedReader br = new BufferedReader(new StringReader(CData));

		ContractPayer payer = new ContractPayer();

		payer.id = Long.parseLong(br.readLine());
		payer.payerId = Long.parseLong(br.readLine());
		payer.payer = br.readLine();
		payer.contractId = Long.parseLong(br.readLine());

		return payer;
	}

	/**
	 * The owner name is trimmed and the literal marker {$NO_NAME}, in any letter case, becomes
	 * empty. lastLoginTime and chip type are optional lines, the rest are required; lastLoginTime
	 * and endDate are parsed with sdfh, zzBeginDate with sdf.
	 */
	private KeyInfo parseKeyInfo(String CData) throws IOException, ParseException {
		BufferedReader br = new BufferedReader(new StringReader(CData));

		KeyInfo keyInfo = new KeyInfo();

		keyInfo.ownerFIO = br.readLine().trim();
		if ("{$NO_NAME}".equalsIgnoreCase(keyInfo.ownerFIO))
			keyInfo.ownerFIO = "";
		String dateStr = br.readLine();
		if (dateStr != null && !dateStr.isEmpty())
			keyInfo.lastLoginTime = sdfh.parse(dateStr);
		keyInfo.id = Long.parseLong(br.readLine());
		keyInfo.endDate = sdfh.parse(br.readLine());
		keyInfo.type = Integer.parseInt(br.readLine());
		dateStr = br.readLine();
		if (dateStr != null && !dateStr.isEmpty())
			keyInfo.zChipType = dateStr;
		keyInfo.group = Integer.parseInt(br.readLine());
		keyInfo.status = Integer.parseInt(br.readLine());
		keyInfo.zzBeginDate = sdf.parse(br.readLine());

		return keyInfo;
	}

	/**
	 * Six lines; id, status and dateStatus are required, the three text fields may be null.
	 */
	private SmsTokenInfo parseSmsTokenInfo(String cData) throws IOException, ParseException {
		BufferedReader br = new BufferedReader(new StringReader(cData));

		SmsTokenInfo smsToken = new SmsTokenInfo();

		smsToken.id = Long.parseLong(br.readLine());
		smsToken.phoneNumber = br.readLine();
		smsToken.status = Integer.parseInt(br.readLine());
		smsToken.dateStatus = sdf.parse(br.readLine());
		smsToken.statementNum = br.readLine();
		smsToken.adminFio = br.readLine();

		return smsToken;
	}

	/**
	 * Seven lines; tokenId, status and dateStatus are required.
	 */
	private VascoTokenInfo parseVascoTokeInfo(String cData) throws IOException, ParseException {
		BufferedReader br = new BufferedReader(new StringReader(cData));
		VascoTokenInfo vasco = new VascoTokenInfo();

		vasco.tokenId = Long.parseLong(br.readLine());
		vasco.status = Integer.parseInt(br.readLine());
		vasco.tokenType = br.readLine();
		vasco.dateStatus = sdf.parse(br.readLine());
		vasco.statementNum = br.readLine();
		vasco.adminFio = br.readLine();
		vasco.serialId = br.readLine();

		return vasco;
	}

	/**
	 * Two lines: a date parsed with sdf, then the holiday text.
	 */
	private CalendarInfo parseCalendarInfo(String cData) throws IOException, ParseException {
		CalendarInfo calendarInfo = new CalendarInfo();
		BufferedReader br = new BufferedReader(new StringReader(cData));
		calendarInfo.calendarDate = sdf.parse(br.readLine());
		calendarInfo.holiday = br.readLine();
		return calendarInfo;
	}

	/**
	 * Six lines; only branchId on the last one is parsed and therefore required.
	 */
	private BankBranchInfo parseBankBranchesInfo(String cData) throws IOException, ParseException {
		BankBranchInfo branchInfo = new BankBranchInfo();
		BufferedReader br = new BufferedReader(new StringReader(cData));
		branchInfo.bik = br.readLine();
		branchInfo.address = br.readLine();
		branchInfo.name = br.readLine();
		branchInfo.shortName = br.readLine();
		branchInfo.engName = br.readLine();
		branchInfo.branchId = Long.parseLong(br.readLine());
		return branchInfo;
	}

	/**
	 * All eight lines are parsed; rate is a BigDecimal and both nominals are ints, so any missing
	 * line throws.
	 */
	private BankCrossRateInfo parseBankCrossRateInfo(String cData) throws IOException, ParseException {
		BufferedReader br = new BufferedReader(new StringReader(cData));
		BankCrossRateInfo bankCrossRate = new BankCrossRateInfo();
		bankCrossRate.branchId = Long.parseLong(br.readLine());
		bankCrossRate.clientCategoryId = Long.parseLong(br.readLine());
		bankCrossRate.rateDate = sdf.parse(br.readLine());
		bankCrossRate.rate = new BigDecimal(br.readLine());
		bankCrossRate.currencyFrom = br.readLine();
		bankCrossRate.currencyTo = br.readLine();
		bankCrossRate.nominalFrom = Integer.parseInt(br.readLine());
		bankCrossRate.nominalTo = Integer.parseInt(br.readLine());
		return bankCrossRate;
	}

	/**
	 * A delete element without an id uses 0, which deleteContentRef receives as the external id.
	 */
	private void deleteRefTopic(XmlElement refNode, Class<? extends ContentRef> c, IJeevesDao jeevesDao) throws CountersException {
		String id = refNode.getStringAttribute("id", "0");
		jeevesDao.deleteContentRef(new Long(id), c);
	}

	private void processXlsTemplates(XmlElement xlsNode, IJeevesDao offlineDao, List<ServerResponse> actionsList) {
		// Если прилетел пустой тэг <xls-templates/>, значит обновлять нечего
		if (xlsNode == null || xlsNode.countChildren() == 0)
			return;

		// The entry is opened only when templates arrived; any error is caught and reported as ERR
		// instead of thrown.
		actionsList.add(ActionInfo.makeInsert("RESPUpdXLSTemplates", Messages.get("RefreshXLSTemplates")));
		try {
			XLSTemplatesResponse.processXLSTemplates(offlineDao, xlsNode);
			actionsList.add(ActionInfo.makeUpdate("RESPUpdXLSTemplates", "OK", "OK"));
		} catch (Exception e) {
			actionsList.add(ActionInfo.makeUpdate("RESPUpdXLSTemplates", "ERR", Messages.get("Error"), e.getMessage()));
		}
	}

	/**
	 * The one-argument form checks all fields; update requests call the two-argument form with
	 * false.
	 */
	private String toDocumentString(ContentRef ref) throws IOException {
		return toDocumentString(ref, true);
	}

	/**
	 * Delegates to RefInformator with its first flag set to false.
	 */
	private String toDocumentString(ContentRef ref, boolean checkAllFields) throws IOException {
		return RefInformator.REF_INFORMATOR.toDocumentString(false, ref, checkAllFields);
	}

	/**
	 * Three required lines: budget item id, payment date via sdf, and sum limit.
	 */
	private BudgetCalendar parseBudgetCalendar(String cData) throws IOException, ParseException {
		BufferedReader br = new BufferedReader(new StringReader(cData));

		BudgetCalendar calendar = new BudgetCalendar();

		calendar.budget_item_id = Long.parseLong(br.readLine());
		calendar.payment_date = sdf.parse(br.readLine());
		calendar.sum_limit = new BigDecimal(br.readLine());

		return calendar;
	}

	/**
	 * Обновление справочника с платежным календарем
	 * 
	 * @param refNode
	 *            узел <code>&lt;*&gt;</code>
	 * @param jeevesDao
	 *            интерфейс для доступа к данным ibank-сервера
	 */
	private void syncBudgetCalendar(XmlElement refNode, IJeevesDao jeevesDao, List<ServerResponse> actionsList) {

		Handler.writeLog("Обновление справочника с платежным календарем");

		// Replaces the table like the other calendar tables but reports OK or ERR through the
		// RESPUpdBudgetCalendar entry, which is also its message key.
		actionsList.add(ActionInfo.makeInsert("RESPUpdBudgetCalendar", Messages.get("RESPUpdBudgetCalendar")));

		try {
			if (!jeevesDao.existsSchema(BudgetCalendar.class)) {
				jeevesDao.createSchema(BudgetCalendar.class);
			}
			if ("diff".equals(refNode.getName())) {
				jeevesDao.deleteOrms(BudgetCalendar.class);
				Enumeration<XmlElement> children = refNode.getNodes();
				while (children.hasMoreElements()) {
					XmlElement child = children.nextElement();
					if ("update".equals(child.getName())) {

						BudgetCalendar channel = parseBudgetCalendar(child.getContent());
						jeevesDao.insertOrm(channel);

						Handler.writeLog("Вставлен " + channel);
					} else {
						throw new SinkerException(4, Messages.get("ServerRespError"));
					}
				}

				actionsList.add(ActionInfo.makeUpdate("RESPUpdBudgetCalendar", "OK", "OK"));
			} else {
				throw new SinkerException(4, Messages.get("ServerRespError"));
			}
		} catch (Exception e) {
			Handler.writeLog(e);
			actionsList.add(ActionInfo.makeUpdate("RESPUpdBudgetCalendar", "ERR", Messages.get("Error"), e.getMessage()));
		}
	}

	/**
	 * Brings stored custom print forms in line with a print_forms_settings diff. For deleted
	 * settings ids, the settings rows are read to find each form name and those forms are removed.
	 * Then every child of the forms node becomes a form with Base64-decoded data: update reuses
	 * the oid of the form stored under that name, any other element inserts. The export cache is
	 * reset after each phase that ran.
	 */
	private void updateForms(XmlElement diffNode, XmlElement answNode, IJeevesDao dao) throws CountersException {
		// Удаляем ненужные объекты
		List<Long> oids = new ArrayList<Long>();
		Enumeration<XmlElement> toDelete = diffNode.getNodes("delete");
		while (toDelete.hasMoreElements()) {
			XmlElement elem = toDelete.nextElement();
			// A delete element without an id attribute adds 0.
			oids.add(Long.valueOf(elem.getStringAttribute("id", "0")));
		}
		if (!oids.isEmpty()) {
			List<PrintFormsSettings> pfSettings = dao.listPrintFormsSettings(oids);
			for (PrintFormsSettings pfs : pfSettings) {
				// Example: settings whose first content entry is payment delete the form named
				// custom_payment.
				dao.deleteCustomPrintForm("custom_" + pfs.content[0]);
			}
			ExportHelper.resetCache();
		}

		// Добавляем новые/обновляем существующие
		if (answNode != null) {
			Enumeration<XmlElement> enumForms = answNode.enumerateChildren();
			while (enumForms.hasMoreElements()) {
				XmlElement formElem = enumForms.nextElement();
				CustomPrintForm form = new CustomPrintForm();
				form.entityName = formElem.getStringAttribute("name");
				form.printData = Base64Encoder.decode(formElem.getContent());

				if ("update".equals(formElem.getName())) {
					CustomPrintForm oldForm = dao.loadCustomPrintForm(form.entityName);
					form.oid = oldForm.oid;
					dao.updateOrm(form);
				} else {
					dao.insertOrm(form);
				}
			}
			ExportHelper.resetCache();
		}
	}

	/**
	 * Reads a CDATA-wrapped block line by line. The reader is created on the first read, which
	 * also skips the opening line. Each call returns the next line trimmed, or null for a blank
	 * line, the closing ]]> line or the end of input. Example: lines <![CDATA[, 15, a blank line
	 * and ]]> give nextInt 15, then nextString null twice.
	 */
	static class CDataParser implements AutoCloseable {
		private final String content;
		private BufferedReader reader;

		CDataParser(String content) {
			this.content = content;
		}

		@Override
		public void close() throws IOException {
			// Nothing to close when no field was ever read.
			if (reader != null) {
				reader.close();
			}
		}

		String nextString() throws IOException {
			if (reader == null) {
				reader = new BufferedReader(new StringReader(content));
				// в первой строке - начало CDATA
				reader.readLine();
			}
			String line = StringUtils.trimToNull(reader.readLine());
			if (line == null || "]]>".equals(line)) {
				return null;
			}
			return line;
		}

		int nextInt() throws IOException {
			return nextInt(0);
		}

		/**
		 * A null line gives the default; any other non-numeric text throws NumberFormatException.
		 */
		int nextInt(int defaultValue) throws IOException {
			String value = nextString();
			if (value != null) {
				return Integer.parseInt(value);
			}
			return defaultValue;
		}

		/**
		 * Same as nextInt for long values, with the caller's default on a null line.
		 */
		long nextLong(long defaultValue) throws IOException {
			String value = nextString();
			if (value != null) {
				return Long.parseLong(value);
			}
			return defaultValue;
		}
	}
}
