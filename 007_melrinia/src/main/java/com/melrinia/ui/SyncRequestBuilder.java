/*
 * Builds the XML request messages that a client sends during synchronization, with one public
 * builder for each step: client info, notifications, documents, statement, references and
 * accruals. Each builder creates a "sync" root that holds a header, filled from the stored client
 * sync info, and then a body. Body parts that request dated data read their flag and period from
 * the shared DocumentDates. They register each request element with the RequestStore and push a
 * status ActionResult to the ResponseSink. The reference request also lists version or map entries
 * for many reference tables in the header, and puts pending change entries from ReplicationStatus
 * records into the body.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.ChainedException;

import com.melrinia.util.XmlElement;

import com.melrinia.sinker.ActionResult;
import com.melrinia.sinker.ClientSyncHelper;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.DocumentDates;
import com.melrinia.sinker.core.AcceptCriteriaAcceptorsInfo;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.core.AcceptLimitsInfo;
import com.melrinia.sinker.core.AcceptRuleClausesInfo;
import com.melrinia.sinker.core.AcceptRuleInfo;
import com.melrinia.sinker.core.BenInfo;
import com.melrinia.sinker.core.BranchInfo;
import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetCodesRefInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.ClientRef;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.DefAccountInfo;
import com.melrinia.sinker.core.DefBankInfo;
import com.melrinia.sinker.core.DefMailboxInfo;
import com.melrinia.sinker.core.MailboxInfo;
import com.melrinia.sinker.core.PrintFormsSettings;
import com.melrinia.sinker.core.RcptControlListBanksInfo;
import com.melrinia.sinker.core.RcptControlListInfo;
import com.melrinia.sinker.core.RcptControlListRecipientsInfo;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.SalaryCardTypesInfo;
import com.melrinia.sinker.core.SalaryEmployeesInfo;
import com.melrinia.sinker.core.XLSTemplate;
import com.melrinia.sinker.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

/**
 * Keeps only the two constructor arguments between calls, so one instance can build several
 * requests in a row; every builder reads the client sync info again from its session.
 */
public class SyncRequestBuilder {

    /**
     * Charset used both to write document content into bytes and to read those bytes back as a
     * string, so the text placed into XML matches what the writer produced.
     */
    private static final String CHARSET_NAME = "Cp1251";

    /**
     * Supplies the requested flags and periods for rates, operations, notifications and state
     * charges, and the first-document-sync date used when no client record exists.
     */
    private DocumentDates replicationState;

    /**
     * Receives one status ActionResult for each dated request that is added, and is also handed to
     * the document gatherer.
     */
    private ResponseSink requestQueue;

    /**
     * Both references are stored as given, with no null check; the part builders call
     * replicationState directly.
     */
    public SyncRequestBuilder(DocumentDates replicationState, ResponseSink requestQueue) {
        this.replicationState = replicationState;
        this.requestQueue = requestQueue;
    }

    /**
     * Root element created by all six public builders; the header is added under it first and the
     * body second.
     */
    private XmlElement createSyncElement() {
        return new XmlElement("sync");
    }

    /**
     * When client sync info exists, the header gets a session element and a clientId element;
     * otherwise it stays empty and only the first-sync message is logged. The timestamp argument
     * is the fallback session ID.
     */
    private XmlElement createHeader(ClientSyncInfo clientSyncInfo, String timestamp) {
        XmlElement header = new XmlElement("header");
        if (clientSyncInfo != null) {
            XmlElement session = new XmlElement("session");
            // Falls back to the caller's timestamp when the stored session ID is null: stored null
            // and timestamp "T1" give ID "T1".
            session.setAttribute("ID", clientSyncInfo.sessionId != null ? clientSyncInfo.sessionId : timestamp);
            header.addChild(session);
            SinkerServer.logMessage("SESSIONID: " + (clientSyncInfo.sessionId != null ? clientSyncInfo.sessionId : timestamp));
            XmlElement clientId = new XmlElement("clientId");
            clientId.setText(clientSyncInfo.clientId);
            header.addChild(clientId);
            SinkerServer.logMessage("ClientID: " + clientSyncInfo.clientId);
        } else {
            // A null client sync info is treated as the first synchronization, so callers add only
            // their own elements to an otherwise empty header.
            SinkerServer.logMessage("Синхронизация первая");
        }
        return header;
    }

    private XmlElement createBodyElement() {
        return new XmlElement("body");
    }

    /**
     * First request of a sync, made of a header and an empty body; sessionId serves both as the
     * session fallback and as the login timestamp.
     */
    public XmlElement buildClientInfoRequest(DatabaseSession session, String sessionId) throws Exception {
        XmlElement syncElement = createSyncElement();
        SinkerServer.logMessage("Синхронизация: Создание запроса: Получение информации о клиенте " + sessionId);
        // A null result means no client record exists yet, which createHeader logs as a first
        // sync.
        ClientSyncInfo clientSyncInfo = ClientSyncHelper.getClientSyncInfo(session);
        SinkerServer.logMessage("ClientSyncInfo " + clientSyncInfo);
        XmlElement header = createHeader(clientSyncInfo, sessionId);
        // login_info is added only when both a stored client record and a caller timestamp exist,
        // so a first sync or a null sessionId leaves it out.
        if (clientSyncInfo != null && sessionId != null) {

            XmlElement appStart = new XmlElement("login_info");
            appStart.setAttribute("timestamp", sessionId);
            header.addChild(appStart);
        }
        // Added unconditionally after any login_info, so it is the last child of the header.
        header.addChild(new XmlElement("sendLogonMessage"));
        syncElement.addChild(header);
        SinkerServer.logMessage("[ClientRequ] : Заголовок запроса : " + header);
        // The body has no children here; this request carries only header data.
        syncElement.addChild(createBodyElement());
        SinkerServer.logMessage("Синхронизация: Запрос создан: Получение информации о клиенте");
        SinkerServer.logMessage("[ClientRequ] : ЗАПРОС : " + syncElement);
        return syncElement;
    }

    /**
     * Notification request whose body holds one pegasus element, which is empty unless
     * replicationState marks notifications as requested.
     */
    public XmlElement buildNotificationRequest(DatabaseSession session, RequestStore requests, String sessionId) throws Exception {
        XmlElement syncElement = createSyncElement();
        SinkerServer.logMessage("Синхронизация: Создание запроса: Получение sms/e-mail уведомлений");
        // The same header logic as every builder: a session and clientId when a client record
        // exists, an empty header on a first sync.
        ClientSyncInfo clientSyncInfo = ClientSyncHelper.getClientSyncInfo(session);
        XmlElement header = createHeader(clientSyncInfo, sessionId);
        syncElement.addChild(header);
        SinkerServer.logMessage("[ClientRequ] : Заголовок запроса : " + header);
        XmlElement body = createBodyElement();
        // A new factory for each request; the request wrapper element of this call comes from it.
        ElementFactory factory = new ElementFactory();
        body.addChild(buildPegasusPart(factory, requests));
        syncElement.addChild(body);
        SinkerServer.logMessage("Синхронизация: Запрос создан: Получение sms/e-mail уведомлений");
        SinkerServer.logMessage("[ClientRequ] : Запрос : " + syncElement);
        return syncElement;
    }


    /**
     * Document sync request. The header's doc timestamp comes from the stored docs timestamp, else
     * from the caller's sessionId; without a client record it comes from the first-document-sync
     * date if one is set.
     */
    public XmlElement buildDocumentsRequest(DatabaseSession session, RequestStore requests, String fileId, String sessionId) throws Exception {
        XmlElement syncElement = createSyncElement();
        SinkerServer.logMessage("Синхронизация: Создание запроса: Синхронизация документов");
        ClientSyncInfo clientSyncInfo = ClientSyncHelper.getClientSyncInfo(session);
        XmlElement header = createHeader(clientSyncInfo, sessionId);
        // Stays null when there is no client sync info, which sends control to the first-sync
        // branch below.
        String accdocTimestamp = null;
        if (clientSyncInfo != null) {
            accdocTimestamp = clientSyncInfo.docsTimestamp;
            // Example: stored docsTimestamp null and sessionId "S1" give timestamp "S1"; if both
            // are null the else branch below runs even though a client record exists.
            if (accdocTimestamp == null) {
                accdocTimestamp = sessionId;
            }
        }
        // A client record with no timestamp from either source also falls through to the
        // first-sync branch.
        if (clientSyncInfo != null && accdocTimestamp != null) {
            XmlElement timestamp = new XmlElement("doc");
            timestamp.setAttribute("timestamp", accdocTimestamp);
            header.addChild(timestamp);
            SinkerServer.logMessage("TIMESTAMP: " + accdocTimestamp);
        } else {
            // With no first-sync date either, the header gets no doc element at all.
            if (replicationState.getFirstDocSyncDate() != null) {
                // The pattern yields seventeen digits, from a four-digit year down to three-digit
                // milliseconds, each field zero-padded.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                XmlElement timestamp = new XmlElement("doc");
                timestamp.setAttribute("timestamp", format.format(replicationState.getFirstDocSyncDate()));
                // Tells the receiver that this timestamp came from the first-sync date and not
                // from a stored value.
                timestamp.setAttribute("isFirstDocSync", true);
                header.addChild(timestamp);
                SinkerServer.logMessage("TIMESTAMP: " + format.format(replicationState.getFirstDocSyncDate()));
                SinkerServer.logMessage("isFirstDocSync: true");
            }
        }
        syncElement.addChild(header);
        SinkerServer.logMessage("[ClientRequ] : Заголовок запроса : " + header);
        XmlElement body = createBodyElement();
        ElementFactory factory = new ElementFactory();
        // The gatherer receives the sink, the file id, the request store and the session; both
        // calls below use this same gatherer.
        ClientRequestDocumentGatherer documentGatherer = new ClientRequestDocumentGatherer(requestQueue, fileId, requests, session);
        // Writes replication documents straight into the body, so they come before the package
        // element added next.
        documentGatherer.addReplicationDocs(factory, body);
        // The package element returned here is appended after the replication documents as the
        // last body child.
        body.addChild(documentGatherer.prepareDocPackage(factory));
        syncElement.addChild(body);
        SinkerServer.logMessage("Синхронизация: Запрос создан: Синхронизация документов");
        SinkerServer.logMessage("[ClientRequ] : Запрос : " + syncElement);
        return syncElement;
    }

    /**
     * Statement request whose body holds one oper element from buildOperationsPart.
     */
    public XmlElement buildStatementRequest(DatabaseSession session, RequestStore requests,String sessionId) throws Exception {
        XmlElement syncElement = createSyncElement();
        SinkerServer.logMessage("Синхронизация: Создание запроса: Получение выписки");
        ClientSyncInfo clientSyncInfo = ClientSyncHelper.getClientSyncInfo(session);
        XmlElement header = createHeader(clientSyncInfo, sessionId);
        syncElement.addChild(header);
        SinkerServer.logMessage("[ClientRequ] : Заголовок запроса : " + header);
        XmlElement body = createBodyElement();
        ElementFactory factory = new ElementFactory();
        // The oper element is empty unless operations are requested; a requested part without a
        // full period throws.
        body.addChild(buildOperationsPart(factory, requests));
        syncElement.addChild(body);
        SinkerServer.logMessage("Синхронизация: Запрос создан: Получение выписки");
        SinkerServer.logMessage("[ClientRequ] : Запрос : " + syncElement);
        return syncElement;
    }

    /**
     * Reference request. The header receives the reference versions and maps; the body receives
     * rates, XLS templates and then the reference change elements, in that order.
     */
    public XmlElement buildReferencesRequest(DatabaseSession session, RequestStore requests, String sessionId) throws Exception {
        XmlElement syncElement = createSyncElement();
        SinkerServer.logMessage("Синхронизация: Создание запроса: Синхронизация справочников");
        ClientSyncInfo clientSyncInfo = ClientSyncHelper.getClientSyncInfo(session);
        XmlElement header = createHeader(clientSyncInfo, sessionId);
        // Fills the header with ref elements by querying both the given session and the server
        // database; throws when the metadata record is not unique.
        addReferenceVersions(session, header, clientSyncInfo);
        syncElement.addChild(header);
        SinkerServer.logMessage("[ClientRequ] : Заголовок запроса : " + header);
        XmlElement body = createBodyElement();
        ElementFactory factory = new ElementFactory();
        // The rate part is empty unless rates are requested; the header's bank_cross_rates ref
        // added above uses the same period.
        body.addChild(buildRatesPart(factory, requests));
        // Template list comes from the server database, not from the client session.
        body.addChild(buildXlsTemplates());
        // Yields whatever unwrap returns for the container of the six change ref elements; each
        // item is appended to the body in turn.
        Enumeration refChanges = buildReferenceChanges(session, factory, requests);
        while (refChanges.hasMoreElements()) {
            XmlElement element = (XmlElement) refChanges.nextElement();
            body.addChild(element);
        }
        syncElement.addChild(body);
        SinkerServer.logMessage("Синхронизация: Запрос создан: Синхронизация справочников");
        SinkerServer.logMessage("[ClientRequ] : Запрос : " + syncElement);
        return syncElement;
    }

    /**
     * Accruals request whose body holds one state_charge element; this part does not use an
     * ElementFactory.
     */
    public XmlElement buildAccrualsRequest(DatabaseSession session, RequestStore requests,String sessionId) throws Exception {
        XmlElement syncElement = createSyncElement();
        SinkerServer.logMessage("Синхронизация: Создание запроса: Получение начислений");
        ClientSyncInfo clientSyncInfo = ClientSyncHelper.getClientSyncInfo(session);
        XmlElement header = createHeader(clientSyncInfo, sessionId);
        syncElement.addChild(header);
        SinkerServer.logMessage("[ClientRequ] : Заголовок запроса : " + header);
        XmlElement body = createBodyElement();
        // Empty when not requested; otherwise it holds a requ element with the period, which is
        // also registered in the store.
        body.addChild(buildStateChargesPart(requests));
        syncElement.addChild(body);
        SinkerServer.logMessage("Синхронизация: Запрос создан: Получение начислений");
        SinkerServer.logMessage("[ClientRequ] : Запрос : " + syncElement);
        return syncElement;
    }

    /**
     * Returns an empty state_charge element when not requested; otherwise adds a requ child with a
     * state_charges period and reports it to the sink.
     */
    private XmlElement buildStateChargesPart(RequestStore requests) throws ServiceException {
        XmlElement element = new XmlElement("state_charge");
        // Nothing is registered or pushed on this path, so the request store receives nothing for
        // accruals.
        if (!replicationState.isStateChargesRequested()) {
            return element;
        }
        // Once the part is requested, both ends are required; a missing one aborts the whole
        // request with ServiceException code 4.
        Date begin = replicationState.getStateChargesBegin(), end = replicationState.getStateChargesEnd();
        if (begin == null || end == null) {
            throw new ServiceException(4, Messages.getMessage("UndefinedStateChargesPeriod"));
        }
        // Day and month as two digits and the year as four, separated by dots; the same format is
        // used for the other period parts.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

        String b = format.format(begin), e = format.format(end);

        XmlElement requ = new XmlElement("requ");
        // Fixed id 0, whereas the other period parts take their request element from
        // ElementFactory.
        requ.setIntAttribute("id", 0);

        XmlElement statements = new XmlElement("state_charges");
        statements.setAttribute("begin", b);
        statements.setAttribute("end", e);
        requ.addChild(statements);
        // The store receives the same element object that is attached to the body below.
        requests.addRequest(requ);

        element.addChild(requ);
        // The status message carries the same formatted begin and end strings as the XML
        // attributes.
        requestQueue.push(ActionResult.ok("REQUStateCharges",
                Messages.getMessage("StateChargesRequest", b, e)));
        SinkerServer.logMessage("Запрос начислений с " + b + " по " + e);
        return element;
    }


    /**
     * Writes one ref element per reference table into the header. Versions come from the single
     * RefsMetaInfo record in the server database. Some tables default to "0", some carry a name
     * only, and each listed class gets a block from addReferenceBlock.
     */
    private void addReferenceVersions(DatabaseSession session, XmlElement header, ClientSyncInfo clientSyncInfo)
            throws Exception {
        // Server database that holds the reference metadata; it is also the session for the
        // print_forms_settings and branches blocks, while the other blocks use the client session.
        DatabaseSession db = SinkerServer.getIbankDb();
        ObjectQuery query = new ObjectQuery(RefsMetaInfo.class, null);
        SortableObjectSet list = db.query(query);
        // Exactly one metadata record must exist; zero or several records throw code 4, with the
        // count found in the message.
        if (list.size() != 1) {
            throw new ServiceException(4, Messages.getMessage("RefMetaNotFound",
                    Integer.toString(list.size())));
        }
        // refs maps reference names, and per-client keys of the form "<name>.<clientId>", to
        // version strings.
        RefsMetaInfo refsVersion = (RefsMetaInfo) list.getObject(0);
        XmlElement element;

        // ru_swift and swift are sent only when a version is recorded; the versioned tables from
        // cbc onward are always sent, with "0" when none is recorded.
        String ruVersion = refsVersion.refs.get("ru_swift");
        if (ruVersion != null) {
            element = new XmlElement("ref");
            element.setAttribute("name", "ru_swift");
            element.setAttribute("version", ruVersion);
            header.addChild(element);
            SinkerServer.logMessage("Версия справочника БИК: " + ruVersion);
        }
        String swiftVersion = refsVersion.refs.get("swift");
        if (swiftVersion != null) {
            element = new XmlElement("ref");
            element.setAttribute("name", "swift");
            element.setAttribute("version", swiftVersion);
            header.addChild(element);
            SinkerServer.logMessage("Версия справочника SWIFT: " + swiftVersion);
        }
        // A missing version becomes "0", so the ref is still sent with a version attribute.
        String cbcVersion = refsVersion.refs.get("cbc");
        if (cbcVersion == null) {
            cbcVersion = "0";
        }
        element = new XmlElement("ref");
        element.setAttribute("name", "cbc");
        element.setAttribute("version", cbcVersion);
        header.addChild(element);
        SinkerServer.logMessage("Версия справочника КБК: " + cbcVersion);
        String curVersion = refsVersion.refs.get("currency");
        if (curVersion == null) {
            curVersion = "0";
        }
        element = new XmlElement("ref");
        element.setAttribute("name", "currency");
        element.setAttribute("version", curVersion);
        header.addChild(element);
        SinkerServer.logMessage("Версия справочника Валют: " + curVersion);
        String countriesVersion = refsVersion.refs.get("countries");
        if (countriesVersion == null) {
            countriesVersion = "0";
        }
        element = new XmlElement("ref");
        element.setAttribute("name", "countries");
        element.setAttribute("version", countriesVersion);
        header.addChild(element);
        SinkerServer.logMessage("Версия справочника стран: " + countriesVersion);
        // The refs from here to general_agreement carry a name but no version attribute.
        element = new XmlElement("ref");
        element.setAttribute("name", "rcpt_charge_accounts");
        header.addChild(element);
        element = new XmlElement("ref");
        element.setAttribute("name", "rate_kind");
        header.addChild(element);
        element = new XmlElement("ref");
        element.setAttribute("name", "commission_kind");
        header.addChild(element);
        element = new XmlElement("ref");
        element.setAttribute("name", "cash_report_type");
        header.addChild(element);
        String contractVersion = refsVersion.refs.get("contract");
        if (contractVersion == null) {
            contractVersion = "0";
        }
        element = new XmlElement("ref");
        element.setAttribute("name", "contract");
        element.setAttribute("version", contractVersion);
        header.addChild(element);
        SinkerServer.logMessage("Версия справочника договоров: " + contractVersion);
        String contractPayerVersion = refsVersion.refs.get("contract_payer");
        if (contractPayerVersion == null) {
            contractPayerVersion = "0";
        }
        element = new XmlElement("ref");
        element.setAttribute("name", "contract_payer");
        element.setAttribute("version", contractPayerVersion);
        header.addChild(element);
        SinkerServer.logMessage("Версия справочника договоров: " + contractPayerVersion);
        element = new XmlElement("ref");
        element.setAttribute("name", "salary_transit_accounts");
        header.addChild(element);
        element = new XmlElement("ref");
        element.setAttribute("name", "salary_payment_types");
        header.addChild(element);
        element = new XmlElement("ref");
        element.setAttribute("name", "salary_card_types");
        header.addChild(element);
        element = new XmlElement("ref");
        element.setAttribute("name", "common_card_types");
        header.addChild(element);
        element = new XmlElement("ref");
        element.setAttribute("name", "card_types_currency");
        header.addChild(element);
        element = new XmlElement("ref");
        element.setAttribute("name", "keys_info");
        header.addChild(element);
        element = new XmlElement("ref");
        element.setAttribute("name", "vasco_token");
        header.addChild(element);
        element = new XmlElement("ref");
        element.setAttribute("name", "sms_token");
        header.addChild(element);
        element = new XmlElement("ref");
        element.setAttribute("name", "payment_delivery_order");
        header.addChild(element);
        element = new XmlElement("ref");
        element.setAttribute("name", "payment_types");
        header.addChild(element);
        element = new XmlElement("ref");
        element.setAttribute("name", "banks_details_history");
        header.addChild(element);
        element = new XmlElement("ref");
        element.setAttribute("name", "calendar");
        header.addChild(element);
        element = new XmlElement("ref");
        element.setAttribute("name", "bank_branches");
        header.addChild(element);
        element = new XmlElement("ref");
        element.setAttribute("name", "service_type");
        header.addChild(element);
        element = new XmlElement("ref");
        element.setAttribute("name", "general_agreement");
        header.addChild(element);
        // The recorded value is sent as a crc attribute, not as a version; it too defaults to "0".
        String hcsVersion = refsVersion.refs.get("hcs_provider");
        if (hcsVersion == null) {
            hcsVersion = "0";
        }
        element = new XmlElement("ref");
        element.setAttribute("name", "hcs_provider");
        // Both the "0" default and a recorded value go out under this attribute name.
        element.setAttribute("crc", hcsVersion);
        header.addChild(element);

        // Added only when rates are requested; this also pushes its own status, so a rates request
        // reports both REQUBankRates here and REQURates from buildRatesPart.
        if (replicationState.isRatesRequested()) {
            element = new XmlElement("ref");
            element.setAttribute("name", "bank_cross_rates");
            SimpleDateFormat formatR = new SimpleDateFormat("dd.MM.yyyy");
            // Formats the same rates period that buildRatesPart formats again for the body.
            String bBuf = formatR.format(replicationState.getRatesBegin()), eBuf = formatR.format(replicationState.getRatesEnd());
            element.setAttribute("begin", bBuf);
            element.setAttribute("end", eBuf);
            header.addChild(element);
            requestQueue.push(ActionResult.ok("REQUBankRates", Messages.getMessage("BankRatesRequest",
                    bBuf, eBuf)));
        }
        // The order of these calls sets the order of the ref elements in the header; each one
        // chooses between a full dump and a compact map for this client.
        addReferenceBlock(session, header, "recipients", refsVersion, clientSyncInfo, RcptInfo.class);
        addReferenceBlock(session, header, "beneficiaries", refsVersion, clientSyncInfo, BenInfo.class);
        addReferenceBlock(session, header, "default_banks", refsVersion, clientSyncInfo, DefBankInfo.class);
        addReferenceBlock(session, header, "default_accounts", refsVersion, clientSyncInfo, DefAccountInfo.class);
        addReferenceBlock(session, header, "default_mailboxes", refsVersion, clientSyncInfo, DefMailboxInfo.class);
        addReferenceBlock(session, header, "mailboxes", refsVersion, clientSyncInfo, MailboxInfo.class);
        // Uses db, the server database, instead of the client session; the branches block below
        // does the same.
        addReferenceBlock(db, header, "print_forms_settings", refsVersion, clientSyncInfo, PrintFormsSettings.class);
        addReferenceBlock(session, header, "budget", refsVersion, clientSyncInfo, BudgetInfo.class);
        addReferenceBlock(session, header, "budget_accounts", refsVersion, clientSyncInfo, BudgetAccountsInfo.class);
        addReferenceBlock(session, header, "budget_item", refsVersion, clientSyncInfo, BudgetItemInfo.class);
        addReferenceBlock(session, header, "budget_codes_ref", refsVersion, clientSyncInfo, BudgetCodesRefInfo.class);
        addReferenceBlock(session, header, "budget_codes_sections", refsVersion, clientSyncInfo, BudgetCodeSectionInfo.class);

        // Like the fixed tables, budget_calendar defaults to version "0"; it sits between the
        // budget blocks and the salary blocks.
        String budgetCalendarVersion = refsVersion.refs.get("budget_calendar");
        if (budgetCalendarVersion == null) {
            budgetCalendarVersion = "0";
        }
        element = new XmlElement("ref");
        element.setAttribute("name", "budget_calendar");
        element.setAttribute("version", budgetCalendarVersion);
        header.addChild(element);
        SinkerServer.logMessage("Версия справочника с платежным календарем: " + budgetCalendarVersion);

        // The remaining blocks follow the same full-or-map rule, each keyed by its own reference
        // name.
        addReferenceBlock(session, header, "salary_employees", refsVersion, clientSyncInfo, SalaryEmployeesInfo.class);
        addReferenceBlock(session, header, "salary_card_types", refsVersion, clientSyncInfo, SalaryCardTypesInfo.class);
        addReferenceBlock(db, header, "branches", refsVersion, clientSyncInfo, BranchInfo.class);
        addReferenceBlock(session, header, "accept_rule", refsVersion, clientSyncInfo, AcceptRuleInfo.class);
        addReferenceBlock(session, header, "accept_rule_clauses", refsVersion, clientSyncInfo, AcceptRuleClausesInfo.class);
        addReferenceBlock(session, header, "accept_limits", refsVersion, clientSyncInfo, AcceptLimitsInfo.class);
        addReferenceBlock(session, header, "accept_criteria", refsVersion, clientSyncInfo, AcceptCriteriaInfo.class);
        addReferenceBlock(session, header, "accept_criteria_acceptors", refsVersion, clientSyncInfo, AcceptCriteriaAcceptorsInfo.class);
        addReferenceBlock(session, header, "rcpt_control_list", refsVersion, clientSyncInfo, RcptControlListInfo.class);
        addReferenceBlock(session, header, "rcpt_control_list_recipients", refsVersion, clientSyncInfo, RcptControlListRecipientsInfo.class);
        addReferenceBlock(session, header, "rcpt_control_list_banks", refsVersion, clientSyncInfo, RcptControlListBanksInfo.class);
    }

    /**
     * В случае задания версии "refresh" добавляет тэг <ref> со всем списком
     * строк в справочнике. В противном случае добавляет "карту" тэга <ref> с
     * внешними идентификаторами и версиями справочников
     */
    private void addReferenceBlock(DatabaseSession qh, XmlElement header, String refName, RefsMetaInfo refsVersion,
                                   ClientSyncInfo clientSyncInfo, Class cls) throws Exception {
        // Looks up a per-client flag keyed "<refName>.<clientId>", e.g. "recipients.12345". Only
        // the exact value "refresh" triggers a full dump; any other value, or no entry, sends the
        // compact map. On a first sync getClientSyncInfo may return null; then no lookup is made
        // and the compact map is sent.
        String id = clientSyncInfo != null ? refsVersion.refs.get(refName + "." + clientSyncInfo.clientId) : null;
        // Both branches pass the same session and class, so a refresh sends the full content of
        // exactly the objects that the map would otherwise summarize.
        if (id != null && id.equals("refresh")) {
            header.addChild(buildFullReference(qh, refName, cls));
        } else {
            header.addChild(buildReferenceMap(qh, refName, cls));
        }
    }

    /**
     * Lists the server templates whose appName equals the literal "Thoth", one item each with its
     * name and version; with none found, the element is returned empty and nothing is logged.
     */
    private XmlElement buildXlsTemplates() throws ChainedException {
        DatabaseSession db = SinkerServer.getIbankDb();
        XmlElement element = new XmlElement("xls-templates");
        // The {0} placeholder is bound by setParameter on the next line.
        ObjectQuery query = new ObjectQuery(XLSTemplate.class, "appName=={0}");
        query.setParameter(0, "Thoth");
        SortableObjectSet list = db.query(query);
        int size = list.size();
        // An empty result returns the bare element early, so the body still gets an xls-templates
        // child.
        if (size == 0) {
            return element;
        }
        for (int i = 0; i < size; ++i) {
            XLSTemplate template = (XLSTemplate) list.getObject(i);
            XmlElement child = new XmlElement("item");
            child.setAttribute("name", template.name);
            child.setAttribute("version", template.version);
            element.addChild(child);
        }
        SinkerServer.logMessage("[ClientRequ] : Сформировали тэг <xls-templates> : " + element);
        return element;
    }

    /**
     * Сериализует документ для отправки на сервер
     */
    private String serializeDocument(DocumentContent cr) throws IOException {
        // In-memory buffer; writeTo fills it using CHARSET_NAME.
        ByteArrayOutputStream writer = new ByteArrayOutputStream();
        cr.writeTo(writer, CHARSET_NAME);
        // Closing a ByteArrayOutputStream has no effect, so its bytes stay readable afterward.
        writer.close();
        // Decoding with the charset used for encoding returns the text exactly as the content
        // wrote it.
        return writer.toString(CHARSET_NAME);
    }

    /**
     * Returns an empty pegasus element when not requested; otherwise adds one factory element
     * holding a messages child for the period, registers it in the store and reports it to the
     * sink.
     */
    private XmlElement buildPegasusPart(ElementFactory factory, RequestStore requests) throws ServiceException {
        XmlElement element = new XmlElement("pegasus");
        // Nothing is registered or pushed when notifications are not requested.
        if (!replicationState.isPegasusRequested()) {
            return element;
        }
        Date begin = replicationState.getPegasusBegin(), end = replicationState.getPegasusEnd();
        if (begin == null || end == null) {
            throw new ServiceException(4, Messages.getMessage("UndefinedPegasusPeriod"));
        }
        DateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        String b = format.format(begin), e = format.format(end);
        // The request wrapper comes from the factory created by the caller for this request.
        XmlElement commPac = factory.createElement();

        XmlElement messages = new XmlElement("messages");
        messages.setAttribute("begin", b);
        messages.setAttribute("end", e);
        commPac.addChild(messages);
        // Registered before it is attached; the store and the body hold the same element object.
        requests.addRequest(commPac);

        element.addChild(commPac);
        // The sink receives the formatted period under the REQUSentMessageInfo key.
        requestQueue.push(ActionResult.ok("REQUSentMessageInfo", Messages.getMessage("PegasusRequest",
                b, e)));
        SinkerServer.logMessage("Запрос sms/e-mail уведомлений с " + b + " по " + e);
        return element;
    }

    /**
     * Формирует часть запроса документа типа "oper"
     */
    private XmlElement buildOperationsPart(ElementFactory factory, RequestStore requests) throws ServiceException {
        // Returns an empty oper element when operations are not requested; nothing is registered
        // or pushed then.
        XmlElement element = new XmlElement("oper");
        if (!replicationState.isOpersRequested()) {
            return element;
        }
        // A missing begin or end date aborts the request with code 4 once operations are
        // requested.
        Date beginDate = replicationState.getOpersBegin(), endDate = replicationState.getOpersEnd();
        if (beginDate == null || endDate == null) {
            throw new ServiceException(4, Messages.getMessage("UndefinedOpersPeriod"));
        }
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        String begin = format.format(beginDate), end = format.format(endDate);
        // The request wrapper comes from the factory, like the rates and notification parts.
        XmlElement opRequ = factory.createElement();

        XmlElement opers = new XmlElement("opers");
        opers.setAttribute("begin", begin);
        opers.setAttribute("end", end);
        opRequ.addChild(opers);
        // The registered element is the same object attached under oper below.
        requests.addRequest(opRequ);

        element.addChild(opRequ);
        requestQueue.push(ActionResult.ok("REQUOpers",
                Messages.getMessage("OpersRequest", begin, end)));
        SinkerServer.logMessage("Запрос на выписку с " + begin + " по " + end);
        return element;
    }

    /**
     * Returns an empty rate element when not requested; otherwise adds a factory element with a
     * rates period, registers it and reports it to the sink.
     */
    private XmlElement buildRatesPart(ElementFactory factory, RequestStore requests) throws ServiceException {
        XmlElement element = new XmlElement("rate");
        if (!replicationState.isRatesRequested()) {
            return element;
        }

        // Unlike the header ref for bank_cross_rates, this part checks that both ends are present
        // before formatting them.
        Date begin = replicationState.getRatesBegin(), end = replicationState.getRatesEnd();
        if (begin == null || end == null) {
            throw new ServiceException(4, Messages.getMessage("UndefinedRatesPeriod"));
        }
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        String b = format.format(begin), e = format.format(end);
        // The wrapper holds a rates child bounded by the period.
        XmlElement ratesRqst = factory.createElement();
        XmlElement rates = new XmlElement("rates");
        rates.setAttribute("begin", b);
        rates.setAttribute("end", e);
        ratesRqst.addChild(rates);
        // Attached and then registered; the store and the body receive the same element.
        element.addChild(ratesRqst);
        requests.addRequest(ratesRqst);
        requestQueue.push(ActionResult.ok("REQURates",
                Messages.getMessage("RatesRequest", b, e)));
        SinkerServer.logMessage("Запрос на получение курсов валют с " + b + " по " + e);
        return element;
    }

    /**
     * Turns pending ReplicationStatus records for six reference types into add, update or delete
     * items. Each item goes into its own factory element, which is registered in the store and
     * attached to the ref element for its type. All six ref elements are returned, including any
     * with no changes.
     */
    private Enumeration buildReferenceChanges(DatabaseSession qh, ElementFactory factory, RequestStore requests)
            throws Exception {
        SinkerServer.logMessage("Создание запросов на изменение справочников");
        // recipients ref; the local name root is used only for the recipients container.
        XmlElement root = new XmlElement("ref");
        root.setAttribute("name", "recipients");
        XmlElement beneficiaries = new XmlElement("ref");
        beneficiaries.setAttribute("name", "beneficiaries");
        XmlElement defBanks = new XmlElement("ref");
        defBanks.setAttribute("name", "default_banks");
        XmlElement defAccounts = new XmlElement("ref");
        defAccounts.setAttribute("name", "default_accounts");
        XmlElement defMailboxes = new XmlElement("ref");
        defMailboxes.setAttribute("name", "default_mailboxes");
        XmlElement salaryEmp = new XmlElement("ref");
        salaryEmp.setAttribute("name", "salary_employees");
        // Schema ids are looked up once by class name, so each status record needs only integer
        // comparisons.
        int recipientsCode = qh.getSchemaId(RcptInfo.class.getName());
        int beneficiariesCode = qh.getSchemaId(BenInfo.class.getName());
        int defBanksCode = qh.getSchemaId(DefBankInfo.class.getName());
        int defAccountsCode = qh.getSchemaId(DefAccountInfo.class.getName());
        int defMailboxesCode = qh.getSchemaId(DefMailboxInfo.class.getName());
        int salaryEmpCode = qh.getSchemaId(SalaryEmployeesInfo.class.getName());

        // With a null filter every ReplicationStatus record is read; records of other schemas are
        // skipped below.
        ObjectQuery rq = new ObjectQuery(ReplicationStatus.class, null);
        Enumeration ebots = qh.query(rq).enumerate();
        while (ebots.hasMoreElements()) {
            ReplicationStatus rs = (ReplicationStatus) ebots.nextElement();
            // The schema id taken from the doc id is compared with the six codes above.
            int objectId = qh.extractSchemaId(rs.doc_id);
            // Only records of the six listed types are turned into change items.
            if (recipientsCode == objectId || beneficiariesCode == objectId || defBanksCode == objectId
                    || defAccountsCode == objectId || defMailboxesCode == objectId || salaryEmpCode == objectId) {
                // Created before the status is known; it is set to null below if the status
                // matches no known case.
                XmlElement change = factory.createElement();
                // For "add", the item id is the local doc_id and the text is the serialized
                // content of the loaded object.
                if (rs.status.equals("add")) {
                    XmlElement item = new XmlElement("add");
                    item.setAttribute("id", rs.doc_id);
                    // The loaded object is cast to ClientRef; any other type throws
                    // ClassCastException and the request is not built.
                    ClientRef r = (ClientRef) qh.load(rs.doc_id);
                    item.setText(serializeDocument(r.toDocumentContent()));
                    change.addChild(item);
                    SinkerServer.logMessage("Добавление статьи " + item);
                } else if (rs.status.equals("update")) {
                    XmlElement item = new XmlElement("update");
                    ClientRef ref = (ClientRef) qh.load(rs.doc_id);
                    // Converts the long external id with Long.toString, without formatting.
                    item.setAttribute("id", Long.toString(ref.getExternalId()));
                    // Salary employee records are re-encoded field by field into an EncodedText
                    // that leaves out one key; the other types go through serializeDocument.
                    if (ref instanceof SalaryEmployeesInfo) {
                        DocumentContent refCont = ref.toDocumentContent();
                        // Keys are copied into an array first, so the loop walks a fixed list of
                        // field names.
                        String[] keys = (String[]) refCont.keySet().toArray(new String[0]);
                        // Collects only the copied fields; its text becomes the item text after
                        // the charset round trip below.
                        EncodedText encTxt = new EncodedText();
                        for (String key : keys) {
                            if (!"24".equals(key)) { // поле 24 не передаётся
                                encTxt.putField(key, refCont.getValueByName(key));
                            }
                        }
                        // The same write-and-decode in CHARSET_NAME as in serializeDocument,
                        // applied to the EncodedText.
                        ByteArrayOutputStream writer = new ByteArrayOutputStream();
                        encTxt.writeTo(writer, CHARSET_NAME);
                        writer.close();
                        item.setText(writer.toString(CHARSET_NAME));
                    } else {
                        item.setText(serializeDocument(ref.toDocumentContent()));
                    }
                    change.addChild(item);
                    SinkerServer.logMessage("Обновление статьи " + item);
                } else if (rs.status.startsWith("delete")) {
                    XmlElement item = new XmlElement("delete");
                    // Example: "delete/42" gives index 6 and id "42"; without a slash indexOf
                    // returns -1 and substring(0) makes the whole status the id.
                    int index = rs.status.indexOf("/");
                    item.setAttribute("id", rs.status.substring(index + 1));
                    change.addChild(item);
                    SinkerServer.logMessage("Удаление статьи " + item);
                } else {
                    // An unrecognized status produces no request: the element created above is
                    // dropped and nothing is registered.
                    change = null;
                }
                // Only a change with one add, update or delete item reaches the store and a ref
                // element.
                if (change != null) {
                    // Each change is registered once, before it is attached to its ref element.
                    requests.addRequest(change);
                    // Five types share this else-if chain; salary employees are tested in a
                    // separate if, so when that code differs from the five above the change is
                    // attached only to salaryEmp.
                    if (recipientsCode == objectId) {
                        root.addChild(change);
                    } else if (beneficiariesCode == objectId) {
                        beneficiaries.addChild(change);
                    } else if (defBanksCode == objectId) {
                        defBanks.addChild(change);
                    } else if (defAccountsCode == objectId) {
                        defAccounts.addChild(change);
                    } else if (defMailboxesCode == objectId) {
                        defMailboxes.addChild(change);
                    }
                    if (salaryEmpCode == objectId) {
                        salaryEmp.addChild(change);
                    }
                }
            }
        }
        // Unnamed container for the six ref elements in a fixed order: recipients, beneficiaries,
        // default banks, default accounts, default mailboxes, salary employees.
        XmlElement refs = new XmlElement();
        refs.addChild(root);
        refs.addChild(beneficiaries);
        refs.addChild(defBanks);
        refs.addChild(defAccounts);
        refs.addChild(defMailboxes);
        refs.addChild(salaryEmp);

        // The unwrap result is what buildReferencesRequest iterates and appends to the body.
        return refs.unwrap();
    }

    /**
     * Возвращает XML-документ с полным списком статей справочника
     */
    private XmlElement buildFullReference(DatabaseSession dataSession, String refName, Class cls) throws Exception {
        // Full dump, used when the per-client flag for this reference equals "refresh".
        SinkerServer.logMessage("Получение содержания справочника " + refName);
        XmlElement reference = new XmlElement("ref");
        reference.setAttribute("name", refName);
        // A null filter selects every stored object of cls in the given session.
        SortableObjectSet list = dataSession.query(new ObjectQuery(cls, null));
        Enumeration listLines = list.enumerate();
        while (listLines.hasMoreElements()) {
            ClientRef ref = (ClientRef) listLines.nextElement();
            XmlElement item = new XmlElement("item");
            ByteArrayOutputStream writer = new ByteArrayOutputStream();
            // Uses the writeTo and toString forms that take no charset, unlike serializeDocument.
            ref.toDocumentContent().writeTo(writer);
            item.setText(writer.toString());
            reference.addChild(item);
        }
        SinkerServer.logMessage("Получено " + list.size() + " статей");
        return reference;
    }

    /**
     * Compact form of a reference: a map child holding "externalId,version" pairs joined by
     * semicolons, e.g. ids 7 and 9 at versions 2 and 5 give "7,2;9,5".
     */
    private XmlElement buildReferenceMap(DatabaseSession qh, String refName, Class cls) throws ChainedException {
        SinkerServer.logMessage("Создание <map> для справочника " + refName);
        XmlElement root = new XmlElement("ref");
        root.setAttribute("name", refName);
        XmlElement map = new XmlElement("map");
        // With a null session no query runs and the ref carries an empty map.
        if (qh != null) {
            ObjectQuery query = new ObjectQuery(cls, null);
            SortableObjectSet list = qh.query(query);
            StringBuilder buf = new StringBuilder();
            int listSize = list.size();
            for (int i = 0; i < listSize; i++) {
                ClientRef r = (ClientRef) list.getObject(i);
                // Objects whose external id is 0 are left out of the map.
                if (r.getExternalId() != 0) {
                    // The separator goes before every pair except the first, so the text has no
                    // leading or trailing semicolon.
                    if (buf.length() > 0) {
                        buf.append(';');
                    }
                    buf.append(r.getExternalId()).append(',').append(r.getVersion());
                }
            }
            // When no pair was written, the map gets no text at all.
            if (buf.length() > 0) {
                map.setText(buf.toString());
            }
            // The logged count is the full query size, including objects skipped for a zero
            // external id.
            SinkerServer.logMessage("Подготовлена информация о " + list.size() + " статей справочника " + refName);
        }
        // The map is attached unconditionally, so the returned ref always has exactly one map
        // child.
        root.addChild(map);
        return root;
    }

}
