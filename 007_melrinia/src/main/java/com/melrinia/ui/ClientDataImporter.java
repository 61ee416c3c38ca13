/*
 * Imports one synchronization response, held as an XmlElement tree, into a client's object
 * database (dataStore) and into the shared database returned by SinkerServer.getIbankDb()
 * (referenceStore). The constructor first loads the stored IdMapClass rows into two maps. It then
 * calls runSync, which walks the response in a fixed order: public key, bank list, accounts, login
 * history, answers to earlier client requests, certificates and signing rules, reference answers,
 * incoming documents, document links, reference lists and finally the ClientSyncInfo bookkeeping.
 * Each answer is matched to the request that produced it through the RequestStore, which gives,
 * for a request id, its operation name, local id, sequence key, key id and date range. Progress
 * and errors go to the ResponseSink as ActionResult entries, usually an ok entry at the start and
 * a closing entry under the same id, while idCache and externalToObjectIds are changed in the same
 * steps that insert or delete IdMapClass records.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.ObjectDatabase;

import com.melrinia.util.DatabaseSession;

import com.melrinia.service.Response;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.ChainedException;

import com.melrinia.util.XmlElement;

import com.melrinia.sinker.ActionResult;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.BenInfo;
import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.CardTypesCurrencyInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.DefAccountInfo;
import com.melrinia.sinker.core.DefBankInfo;
import com.melrinia.sinker.core.DefMailboxInfo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.SalaryCardTypesInfo;
import com.melrinia.sinker.core.SalaryEmployeesInfo;
import com.melrinia.sinker.core.SalaryPaymentTypesInfo;
import com.melrinia.sinker.core.SalaryTransitAccountsInfo;
import com.melrinia.sinker.core.StaffCardsInfo;
import com.melrinia.sinker.core.StaffInfo;
import com.melrinia.sinker.core.SystemProperty;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.melrinia.sinker.DocumentEvent2;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.InvestmentInfo;
import com.melrinia.sinker.core.KeyId2EmployeeId;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.sign.SignCombination;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClientRef;
import com.melrinia.sinker.core.DocSignNum;
import java.io.ByteArrayInputStream;
import com.melrinia.sinker.SignActionRecord;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.DocumentSign;
import java.util.ArrayList;
import java.util.StringTokenizer;
import com.melrinia.sinker.core.LongComparator;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import com.melrinia.sinker.core.AcceptCriteriaAcceptorsInfo;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.core.AcceptLimitsInfo;
import com.melrinia.sinker.core.AcceptRuleClausesInfo;
import com.melrinia.sinker.core.AcceptRuleInfo;
import com.melrinia.sinker.core.BanksDetailsHistory;
import com.melrinia.sinker.core.BranchInfo;
import com.melrinia.sinker.core.BudgetCodesRefInfo;
import com.melrinia.sinker.core.CashReportType;
import com.melrinia.sinker.core.CommissionKind;
import com.melrinia.sinker.core.CommonCardTypesInfo;
import com.melrinia.sinker.core.GeneralAgreement;
import com.melrinia.sinker.core.HcsProvider;
import com.melrinia.sinker.core.MailboxInfo;
import com.melrinia.sinker.core.PaymentDeliveryOrderInfo;
import com.melrinia.sinker.core.PaymentType;
import com.melrinia.sinker.core.PrintFormsSettings;
import com.melrinia.sinker.core.RateKind;
import com.melrinia.sinker.core.RcptChargeAccountsInfo;
import com.melrinia.sinker.core.RcptControlListBanksInfo;
import com.melrinia.sinker.core.RcptControlListInfo;
import com.melrinia.sinker.core.RcptControlListRecipientsInfo;
import com.melrinia.sinker.core.ServiceType;
import com.melrinia.sinker.core.CustomPrintForm;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.SWIFTInfo;
import java.io.BufferedReader;
import java.io.StringReader;
import com.melrinia.sinker.core.BudgetCalendar;
import com.melrinia.sinker.core.CBCInfo;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.ContractPayer;
import com.melrinia.sinker.core.CountryInfo;
import com.melrinia.sinker.core.KeyInfo;
import com.melrinia.sinker.core.LoginInfo;
import com.melrinia.sinker.core.SentMessageInfo;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.BankCrossRateInfo;
import com.melrinia.sinker.core.CalendarInfo;
import com.melrinia.sinker.core.SmsTokenInfo;
import com.melrinia.sinker.core.VascoTokenInfo;
import java.math.BigDecimal;
import java.text.ParseException;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.ExtAccountOperation;
import com.melrinia.sinker.core.ExtAccountSaldo;
import com.melrinia.sinker.core.StateCharge;
import com.melrinia.sinker.core.Table;
import com.melrinia.sinker.core.Operation;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.iBankBIC;
import java.util.Vector;

/**
 * All work is started from the constructor, since every other member is private; an instance
 * therefore handles exactly one response and has nothing to offer once constructed.
 */
public class ClientDataImporter {
    /**
     * Root of the response; every path used below, such as "header/clientId" or "body/answ/doc",
     * is resolved from this element.
     */
    private XmlElement response;
    /**
     * Source of request metadata, keyed by the request id that each answer echoes back; the
     * constructor closes it in its finally block, so it is only usable while the import runs.
     */
    private RequestStore idResolver;
    /**
     * External document id string to internal object key, filled from IdMapClass.InternalId at
     * start and by processInsert and processDocs, and cleared by the delete handlers; processDocs
     * and processLinks read a null lookup as a document not held locally.
     */
    private Map idCache = new HashMap();
    /**
     * External document id to the object key of its IdMapClass record, so that the mapping row
     * itself can be deleted together with the document it maps.
     */
    private Map externalToObjectIds = new HashMap();
    /**
     * Receives every progress, success and error entry produced during the import.
     */
    private ResponseSink outbox;
    /**
     * Shared store for the bank list, BIC, SWIFT and currency directories, rates, certificates
     * from document answers, system properties and the single RefsMetaInfo version record.
     */
    private DatabaseSession referenceStore;
    /**
     * The client's own store; when the constructor receives null, runSync builds a new one in
     * tmp.odb and assigns it here before anything else reads it.
     */
    private DatabaseSession dataStore;
    /**
     * Reused query over ReplicationStatus by doc_id; callers bind parameter 0 to a document key
     * right before each delete, and the binding stays until the next caller rebinds it.
     */
    private ObjectQuery deleteQuery;
    /**
     * Plain dates: account open dates, operation and saldo dates, the request date ranges and the
     * document date quoted in error messages.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Date with hours and minutes, used for operation dates, free-balance dates and key last-login
     * times.
     */
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    /**
     * Seventeen-digit timestamp from year down to milliseconds, used for login times and SMS
     * message times.
     */
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    /**
     * Incoming document types for which a header R of "1" is copied into the stored document's R
     * attribute; for any other type the header is ignored.
     */
    private static final List documentTypes = Arrays.asList(new String[]{"doc/incoming_encashed_contract", "doc/letter", "doc/incoming_payment_request", "doc/bargain_confirmation", "doc/balance_confirmation", "doc/notice", "doc/cash_report", "doc/statement", "doc/corp_card_statement", "doc/investment_notice"});

    /**
     * Stores the collaborators, loads the id maps from an existing store, runs the import and
     * reports its outcome. A ServiceException from the import passes through unchanged; any other
     * exception, including runtime exceptions from the update helpers, becomes a ServiceException
     * with code 4 and the SyncError message, keeping the original as cause.
     */
    public ClientDataImporter(XmlElement data, ResponseSink sink, RequestStore resolver, DatabaseSession dataStore) throws ServiceException {
        try {
            this.idResolver = resolver;
            SinkerServer.logMessage("Синхронизация: разбор ответа");
            this.outbox = sink;
            this.response = data;
            this.referenceStore = SinkerServer.getIbankDb();
            this.dataStore = dataStore;
            if (dataStore != null) {
                // One IdMapClass row exists per document known to both sides; reading all of them
                // up front lets every later handler translate ids without another query.
                SortableObjectSet idMappings = dataStore.query(new ObjectQuery(IdMapClass.class, null));
                int count = idMappings.size();
                for (int i = 0; i < count; i++) {
                    IdMapClass mapping = (IdMapClass) idMappings.getObject(i);
                    // Index i addresses both the mapping object and its own object key, so both
                    // maps are filled from the same position of the result set.
                    this.idCache.put(mapping.ExternalId, mapping.InternalId);
                    this.externalToObjectIds.put(mapping.ExternalId, idMappings.getKey(i));
                }
                // Built once and shared by every answer handler that clears a pending replication
                // entry.
                this.deleteQuery = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");
                SinkerServer.logMessage("Служебные таблицы заполнены");
            }
            // The import runs inside the constructor, so a constructor that returns normally means
            // the whole response was applied.
            runSync();
            SinkerServer.logMessage("Синхронизация завершена");
        } catch (ServiceException servicex) {
            throw servicex;
        } catch (Exception cause) {
            // Wraps everything other than ServiceException under code 4, the code this class also
            // uses for malformed answers.
            throw new ServiceException(4, Messages.getMessage("SyncError"), cause);
        } finally {
            // Runs on success and failure alike, so the request store is released even when
            // parsing stops halfway.
            resolver.close();
        }
    }

    /**
     * Applies the response section by section, and the order carries dependencies. Answers to
     * insert requests add idCache entries before processDocs and processLinks look ids up,
     * documents are stored before the links between them, and ClientSyncInfo is read and saved
     * only after every other section, so an exception anywhere leaves the stored session id and
     * timestamps as they were.
     */
    private void runSync() throws Exception {
        // Set only when this run created the store, which later triggers the rename to the
        // client's own file and the mount.
        boolean isNewClient = false;
        if (this.dataStore == null) {
            // No local database yet: build it in a temporary file first
            String clientId = this.response.selectNode("header/clientId").getText();
            // Throws before any file is created when a listed client database already belongs to
            // this client id.
            checkClientNotExists(clientId);
            // Because the name is fixed, a tmp.odb left by an earlier interrupted first sync is
            // deleted and the store is rebuilt from scratch.
            this.dataStore = ObjectDatabase.createDatabase("tmp.odb");
            if (this.dataStore.exists()) {
                this.dataStore.delete();
            }
            this.dataStore.open();
            // Registers every schema the new store needs and inserts the one ClientSyncInfo record
            // that the count check further down requires.
            registerClientData(clientId);
            isNewClient = true;
        }
        // Only a response carrying exactly one publicgsl element changes the stored profile; see
        // storeRsaKeys for the other conditions.
        storeRsaKeys(this.response.selectNodes("body/publicgsl"));
        // Replaces the whole bank list in the shared store when the banks node is present.
        importBanks(this.response.selectNode("body/banks"));
        // Accounts are reconciled before any answer is processed, because operation and saldo
        // answers look accounts up by number, BIC and currency.
        syncBanks(this.response.selectNode("body/client"));
        // Login history is replaced as a whole; an error there is reported to the user but does
        // not stop the import.
        updateLoginInfo(this.response.selectNode("body/login_info"));
        // The answ section carries the server's answers to requests the client sent earlier; each
        // handler below returns at once when its own node is missing.
        if (this.response.selectNode("body/answ") != null) {
            processServerResponse(this.response.selectNode("body/answ/doc"));
            processOpers(this.response.selectNode("body/answ/oper"));
            processRates(this.response.selectNode("body/answ/rate"));
            saveInvestmentInfo(this.response.selectNode("body/answ/investment_info"));
            processStateCharges(this.response.selectNode("body/answ/state_charges"));
            updateSentMessageInfo(this.response.selectNode("body/answ/pegasus"));
        }
        // Certificates, signature counts, sign combinations and key owners are each replaced
        // completely whenever their node is present, and left untouched when it is absent.
        processCertificates(this.response.selectNode("body/certificates"));
        processDocSignNums(this.response.selectNode("body/sign_num_info"));
        saveSignCombinations(this.response.selectNode("body/sign_combinations"));
        saveKeyIdEmployees(this.response.selectNode("body/key_2_employee"));
        // Reference answers are handled only when answ holds at least one ref node; the REF entry
        // opened here is closed with "Ready" only if every reference answer succeeded.
        if (this.response.selectNode("body/answ") != null && this.response.selectNodes("body/answ/ref") != null && this.response.selectNodes("body/answ/ref").hasMoreElements()) {
            this.outbox.push(ActionResult.start("REF", Messages.getMessage("ProcessThes")));
            // True when the recipients node is absent or every answer in it had code 0.
            boolean isReferencesUpdated = processReferences(this.response.selectNode("body/answ/ref[@name=recipients]"), "recipients", RcptInfo.class);
            this.outbox.push(ActionResult.start("UWrecipients", Messages.getMessage("RecRef")));
            // The recipients ref node may be absent even when another body/answ/ref exists.
            if (this.response.selectNode("body/answ/ref[@name=recipients]") != null && this.response.selectNode("body/answ/ref[@name=recipients]").getChildCount() > 0 && isReferencesUpdated) {
                this.outbox.push(ActionResult.finish("UWrecipients", "OK", Messages.getMessage("RefreshRef")));
            } else {
                this.outbox.push(ActionResult.finish("UWrecipients", "OK", Messages.getMessage("NoRefreshRef")));
            }
            // The &= operator does not short-circuit, so each later reference answer is still
            // applied after an earlier one failed; only the combined flag remembers the failure.
            isReferencesUpdated &= processReferences(this.response.selectNode("body/answ/ref[@name=beneficiaries]"), "beneficiaries", BenInfo.class);
            this.outbox.push(ActionResult.start("UWbeneficiaries", Messages.getMessage("BenRef")));
            if (this.response.selectNode("body/answ/ref[@name=beneficiaries]") != null && this.response.selectNode("body/answ/ref[@name=beneficiaries]").getChildCount() > 0 && isReferencesUpdated) {
                this.outbox.push(ActionResult.finish("UWbeneficiaries", "OK", Messages.getMessage("RefreshRef")));
            } else {
                this.outbox.push(ActionResult.finish("UWbeneficiaries", "OK", Messages.getMessage("NoRefreshRef")));
            }
            // Chains four lists with & for the same reason: a false result from default_banks does
            // not skip default_accounts, default_mailboxes or staff.
            isReferencesUpdated = (((isReferencesUpdated & processReferences(this.response.selectNode("body/answ/ref[@name=default_banks]"), "default_banks", DefBankInfo.class)) & processReferences(this.response.selectNode("body/answ/ref[@name=default_accounts]"), "default_accounts", DefAccountInfo.class)) & processReferences(this.response.selectNode("body/answ/ref[@name=default_mailboxes]"), "default_mailboxes", DefMailboxInfo.class)) & processReferences(this.response.selectNode("body/answ/ref[@name=staff]"), "staff", StaffInfo.class);
            isReferencesUpdated &= processReferences(this.response.selectNode("body/answ/ref[@name=staff_cards]"), "staff_cards", StaffCardsInfo.class);
            isReferencesUpdated &= processReferences(this.response.selectNode("body/answ/ref[@name=budget]"), "budget", BudgetInfo.class);
            isReferencesUpdated &= processReferences(this.response.selectNode("body/answ/ref[@name=budget_accounts]"), "budget_accounts", BudgetAccountsInfo.class);
            isReferencesUpdated &= processReferences(this.response.selectNode("body/answ/ref[@name=budget_item]"), "budget_item", BudgetItemInfo.class);
            isReferencesUpdated &= processReferences(this.response.selectNode("body/answ/ref[@name=budget_codes_sections]"), "budget_codes_sections", BudgetCodeSectionInfo.class);
            isReferencesUpdated &= processReferences(this.response.selectNode("body/answ/ref[@name=salary_employees]"), "salary_employees", SalaryEmployeesInfo.class);
            // The salary_employees entry is opened and closed at once with NoRefreshRef, whatever
            // its answers contained.
            this.outbox.push(ActionResult.start("UWsalary_employees", Messages.getMessage("SalaryEmployeeRef")));
            this.outbox.push(ActionResult.finish("UWsalary_employees", "OK", Messages.getMessage("NoRefreshRef")));
            // The four salary and card lists join the flag last, and their outcome is not shown as
            // separate entries.
            boolean isReferencesUpdated2 = (((isReferencesUpdated & processReferences(this.response.selectNode("body/answ/ref[@name=salary_transit_accounts]"), "salary_transit_accounts", SalaryTransitAccountsInfo.class)) & processReferences(this.response.selectNode("body/answ/ref[@name=salary_payment_types]"), "salary_payment_types", SalaryPaymentTypesInfo.class)) & processReferences(this.response.selectNode("body/answ/ref[@name=salary_card_types]"), "salary_card_types", SalaryCardTypesInfo.class)) & processReferences(this.response.selectNode("body/answ/ref[@name=card_types_currency]"), "card_types_currency", CardTypesCurrencyInfo.class);
            // runDatabaseUpdate runs even when the flag is already false, because & evaluates both
            // sides; the REF entry is closed only when both are true.
            if ((isReferencesUpdated2 & runDatabaseUpdate())) {
                this.outbox.push(ActionResult.finish("REF", "OK", Messages.getMessage("Ready")));
            }
        }
        // Incoming documents come after the answers, so a document the client has just inserted is
        // already in idCache and is handled as an update instead of a second copy.
        processDocs(this.response.selectNode("body/doc"));
        // Links resolve both ends through idCache, which by now also holds documents created by
        // processDocs.
        processLinks(this.response.selectNode("body/links"));
        SortableObjectSet syncInfoSet = this.dataStore.query(new ObjectQuery(ClientSyncInfo.class, null));
        // Zero or several ClientSyncInfo records abort the import with the count in the message,
        // before any bookkeeping is changed.
        if (syncInfoSet.size() != 1) {
            throw new ServiceException(4, Messages.getMessage("SyncInfoNotFound", Integer.toString(syncInfoSet.size())));
        }
        ClientSyncInfo syncInfo = (ClientSyncInfo) syncInfoSet.getObject(0);
        // Every body/ref element is processed with the client id as its context.
        processItems(this.response.selectNodes("body/ref"), syncInfo.clientId);
        updateXlsTemplates(this.response.selectNode("body/xls-templates"));
        // The header ID attribute becomes the session id saved with the client's bookkeeping.
        syncInfo.sessionId = this.response.selectNode("header").getAttribute("ID");
        XmlElement serverTimestamp = this.response.selectNode("header/timestamp");
        // A missing timestamp keeps the previously stored value instead of clearing it; the
        // document timestamp below follows the same rule.
        if (serverTimestamp != null) {
            syncInfo.syncTimestamp = serverTimestamp.getText();
        }
        XmlElement documentTimestamp = this.response.selectNode("header/docTimestamp");
        if (documentTimestamp != null) {
            syncInfo.docsTimestamp = documentTimestamp.getText();
        }
        syncInfo.lastSyncTime = new Date();
        syncInfo.requests = null;
        // When any header/property element is present, the whole SystemProperty set in the shared
        // store is replaced; a response without properties leaves the stored ones untouched.
        Enumeration propertiesList = this.response.selectNodes("header/property");
        if (propertiesList != null && propertiesList.hasMoreElements()) {
            this.referenceStore.deleteByQuery(new ObjectQuery(SystemProperty.class, null));
            while (propertiesList.hasMoreElements()) {
                XmlElement propertyNode = (XmlElement) propertiesList.nextElement();
                saveSystemProperty(propertyNode.getAttribute("name"), propertyNode.getAttribute("value"));
            }
        }
        // Saved last, under the key read above, so the record changes only after every section has
        // been applied.
        this.dataStore.update(syncInfoSet.getKey(0), syncInfo);
        SinkerServer.logMessage("Обновлен ClientInfo: " + syncInfo);
        if (isNewClient) {
            // Move the freshly built database to the client's own file
            this.dataStore.close();
            // The store is closed before the file is renamed from tmp.odb to the client's own name
            // and mounted under the client id; for client id "C1" the file becomes C1.odb.
            File dbFile = new File("tmp.odb");
            dbFile.renameTo(new File(syncInfo.clientId + ".odb"));
            SinkerServer.mountClientDb(syncInfo.clientId, "");
        }
    }

    /**
     * Reconciles stored accounts with the first child of body/client. Each Bank element yields the
     * keys of the accounts it lists; afterwards every stored AccountInfo whose key is missing from
     * the union is deleted, so an account the server no longer lists disappears locally. A key is
     * BIC, account number and currency joined with no separator: BIC "B1", account "A1" and
     * currency "C1" give "B1A1C1". The bank node text then replaces the stored ClientInfo content,
     * and ext_accounts, when present, are imported with a version marker per bank.
     */
    private void syncBanks(XmlElement clientNode) throws Exception {
        if (clientNode != null && clientNode.getChildCount() != 0) {
            // Only the first child is read; any further children of the client node are ignored.
            XmlElement bankNode = (XmlElement) clientNode.getChildren().elementAt(0);
            Enumeration banks = bankNode.selectNodes("Bank");
            Set allAccounts = new HashSet();
            while (banks.hasMoreElements()) {
                Set bankAccounts = syncBankAccounts((XmlElement) banks.nextElement());
                allAccounts.addAll(bankAccounts);
            }
            // Queried after every Bank has been saved, so accounts inserted just now are part of
            // the set and pass the check.
            SortableObjectSet existingAccounts = this.dataStore.query(new ObjectQuery(AccountInfo.class, null));
            for (int i = 0; i < existingAccounts.size(); i++) {
                AccountInfo info = (AccountInfo) existingAccounts.getObject(i);
                if (!allAccounts.contains(info.bic + info.account + info.currency)) {
                    this.dataStore.delete(existingAccounts.getKey(i));
                    SinkerServer.logMessage("Удален AccountInfo : " + info);
                }
            }
            // A fresh ClientInfo carries only the new content; an existing record is overwritten
            // at the first key, otherwise a new one is inserted.
            SortableObjectSet clientInfoSet = this.dataStore.query(new ObjectQuery(ClientInfo.class, null));
            ClientInfo clientInfo = new ClientInfo();
            if (clientInfoSet.size() == 0) {
                clientInfo.content = bankNode.toString();
                this.dataStore.insert(clientInfo);
            } else {
                clientInfo.content = bankNode.toString();
                this.dataStore.update(clientInfoSet.getKey(0), clientInfo);
            }
            // The bank id names the per-bank version marker written below.
            String bankId = bankNode.selectNode("attr[@NAME=ID]").getAttributeValue("VAL").toString();
            XmlElement externalAccounts = bankNode.selectNode("ext_accounts");
            if (externalAccounts != null) {
                importReferences(externalAccounts, "ext_accounts", ExtAccountsInfo.class);
                SortableObjectSet refsMetaSet = this.referenceStore.query(new ObjectQuery(RefsMetaInfo.class, null));
                // The shared store must hold exactly one RefsMetaInfo; any other count raises a
                // RuntimeException, which the constructor wraps under code 4.
                if (refsMetaSet.size() != 1) {
                    throw new RuntimeException(Messages.getMessage("RefMetaNotFound", Integer.toString(refsMetaSet.size())));
                }
                RefsMetaInfo refsMeta = (RefsMetaInfo) refsMetaSet.getObject(0);
                // Records "ext_accounts." plus the bank id with an empty value, e.g.
                // "ext_accounts.7" for bank id 7.
                refsMeta.refs.set("ext_accounts." + bankId, "");
                this.referenceStore.update(refsMetaSet.getKey(0), refsMeta);
            }
            SinkerServer.logMessage("Сохранен ClientInfo: " + clientInfo);
            return;
        }
    }

    /**
     * Creates or updates the AccountInfo of each account listed under ClientAccounts for one bank
     * and returns their reconciliation keys. A bank without ClientAccounts returns an empty set,
     * so syncBanks then deletes the stored accounts of that bank unless another Bank element lists
     * them.
     */
    private Set syncBankAccounts(XmlElement bankNode) throws Exception {
        String bankBic = bankNode.selectNode("BIC[@TYPE=BIC]").getAttribute("CODE");
        if (bankNode.selectNode("ClientAccounts") == null) {
            SinkerServer.logMessage("Не найдено счетов для банка с БИКом " + bankBic);
            return new HashSet();
        }
        // One query object serves the whole loop; its three parameters are rebound for each
        // account.
        ObjectQuery accountQuery = new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1} && currency=={2}");
        Enumeration accounts = bankNode.selectNodes("ClientAccounts/*");
        Set syncedAccounts = new HashSet();
        while (accounts.hasMoreElements()) {
            XmlElement accountNode = (XmlElement) accounts.nextElement();
            String accountNumber = accountNode.getAttribute("NUMBER");
            String currency = accountNode.getAttribute("CURRENCY");
            accountQuery.setParameter(0, accountNumber);
            accountQuery.setParameter(1, bankBic);
            accountQuery.setParameter(2, currency);
            SortableObjectSet accountSet = this.dataStore.query(accountQuery);
            // A new account takes IBANK_CODE as its id and CREATE_DATE in dd.MM.yyyy form as its
            // open date; a malformed date throws ParseException and ends the import.
            if (accountSet.size() == 0) {
                AccountInfo newAccount = new AccountInfo();
                newAccount.id = accountNode.getIntAttribute("IBANK_CODE");
                newAccount.account = accountNumber;
                newAccount.currency = currency;
                newAccount.bic = bankBic;
                newAccount.openDate = this.dateFormat.parse(accountNode.getAttribute("CREATE_DATE"));
                saveAccount(newAccount);
            } else {
                AccountInfo existingAccount = (AccountInfo) accountSet.getObject(0);
                int newIbankId = accountNode.getIntAttribute("IBANK_CODE");
                // An existing account is saved only when the server gives it another IBANK_CODE;
                // its other stored attributes are left as they are.
                if (newIbankId != existingAccount.id) {
                    existingAccount.id = newIbankId;
                    saveAccount(existingAccount);
                }
            }
            // Added for each listed account, whether it was inserted, changed or left alone.
            syncedAccounts.add(bankBic + accountNumber + currency);
        }
        return syncedAccounts;
    }

    /**
     * Makes room for the account's id before saving it. If another stored AccountInfo already
     * holds that id, that holder first gets the IBANK_CODE the response lists for it and is saved
     * the same way, which may in turn move a third account. Example: stored X has id 5, and the
     * response gives Y id 5 and X id 9; X is moved to 9 first, then Y is stored with 5. When the
     * response does not list the holder at all, the holder is left unchanged.
     */
    private void saveAccount(AccountInfo account) throws Exception {
        ObjectQuery accountQuery = new ObjectQuery(AccountInfo.class, "id =={0}", Integer.valueOf(account.id));
        SortableObjectSet conflictingQuery = this.dataStore.query(accountQuery);
        if (conflictingQuery.size() != 0) {
            AccountInfo oldAccount = (AccountInfo) conflictingQuery.getObject(0);
            // The code comes from this same response, not from the store, so the holder receives
            // the id the server sends for it now.
            String ibanCode = findIbanCode(oldAccount);
            if (ibanCode != null) {
                oldAccount.id = Integer.parseInt(ibanCode);
                saveAccount(oldAccount);
            }
        }
        saveAccountInfo(account);
    }


	/**
	 * Searches the response's Bank elements for those whose BIC matches the account and, inside
	 * them, the ClientAccounts entry with the same number and currency, returning its IBANK_CODE
	 * text. The break leaves only the inner loop, so when several Bank elements share the BIC the
	 * last matching entry wins. Returns null when no entry matches.
	 */
	private String findIbanCode(AccountInfo accountInfo) throws Exception {
		String code = null;
		Enumeration bankList = response.select("body/client/*").children("Bank");
		while (bankList.hasMoreElements()) {
			XmlElement bankElem = (XmlElement)bankList.nextElement();
			String bic = bankElem.select("BIC[@TYPE=BIC]").text("CODE");
			if (bic.equals(accountInfo.bic)) {
				Enumeration accountList = bankElem.children("ClientAccounts/*");
				while (accountList.hasMoreElements()) {
					XmlElement accountElem = (XmlElement)accountList.nextElement();
					String accountCode = accountElem.text("IBANK_CODE");
					String number = accountElem.text("NUMBER");
					String currency = accountElem.text("CURRENCY");
					if (number.equals(accountInfo.account) && currency.equals(accountInfo.currency)) {
						code = accountCode;
						break;
					}
				}
			}
		}
		return code;
	}


	/**
	 * Writes an account keyed by number, BIC and currency. For an existing record only the id
	 * changes, and every AccountSaldo and AccountOperation that referred to the old id is
	 * repointed to the new one, so balances and statements stay with the account. Otherwise the
	 * account is inserted as given.
	 */
	private void saveAccountInfo(AccountInfo newData) throws Exception {
		try {
			dataStore.addSchema("AccountInfo");
		} catch (ChainedException e) {
			// ошибка игнорируется
		}
		ObjectQuery query = new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1} && currency=={2}", newData.account, newData.bic, newData.currency);
		SortableObjectSet data = dataStore.query(query);
		// When several records match, only the first one is changed.
		if (data.size() > 0) {
			AccountInfo oldData = (AccountInfo)data.getObject(0);
			// Captured before the overwrite, because the saldo and operation queries below must
			// search for the old value.
			Integer oldAccountId = oldData.id;
			oldData.id = newData.id;
			dataStore.update(data.getKey(0), oldData);
			SinkerServer.logMessage("Изменение AccountInfo: oldAccountId=" + oldAccountId + " newData: " + oldData);

			//
			// обновление accountId у AccountSaldo
			//
			ObjectQuery salQuery = new ObjectQuery(AccountSaldo.class, "accountId=={0}", oldAccountId);
			SortableObjectSet saldoData = dataStore.query(salQuery);
			for (int i=0; i<saldoData.size(); i++) {
				AccountSaldo salData = (AccountSaldo)saldoData.getObject(i);
				salData.accountId = newData.id;
				dataStore.update(saldoData.getKey(i), salData);
			}

			//
			// обновление accountId у AccountOperation
			//
			ObjectQuery operQuery = new ObjectQuery(AccountOperation.class, "accountId=={0}", oldAccountId);
			SortableObjectSet operData = dataStore.query(operQuery);
			for (int i=0; i<operData.size(); i++) {
				AccountOperation operObj = (AccountOperation)operData.getObject(i);
				operObj.accountId = newData.id;
				dataStore.update(operData.getKey(i), operObj);
			}
		} else {
			dataStore.insert(newData);
			SinkerServer.logMessage("Добавлен AccountInfo: " + newData);
		}
	}


	/**
	 * Replaces every SignCombination in the client store with the combination children of the
	 * node. A combination with an account child stores the account and branch; one without stores
	 * the document type instead. employee_ids is a semicolon list parsed into a Long array, e.g.
	 * "12;40" becomes {12, 40}; an empty list or a non-numeric entry throws NumberFormatException
	 * and ends the import.
	 */
	private void saveSignCombinations(XmlElement combinations) throws Exception {
		if (combinations == null) {
			return;
		};
		ObjectDatabase dataAccess = (ObjectDatabase)dataStore;
		// Registered on first use; registerClientData does not include this schema, so a freshly
		// created store lacks it until this point.
		if (!dataAccess.listSchemas().contains(SignCombination.class.getName())) {
			dataAccess.addSchema(SignCombination.class.getName());
		};
		// Cleared before reading, so a node without combination children leaves the class empty,
		// while a missing node returns earlier and leaves it untouched.
		dataStore.deleteByQuery(new ObjectQuery(SignCombination.class,	null));
		Enumeration enumeration = combinations.children("combination");
		while (enumeration.hasMoreElements()) {
			XmlElement element = (XmlElement)enumeration.nextElement();
			SignCombination combination = new SignCombination();
			String account = element.text("account");
			if (account != null) {
				combination.account = account;
				combination.branchId = element.text("branch_id");
			} else {
				combination.docType = element.text("doc_type");
			};
			String employeeString = element.text("employee_ids");
			String[] employeeIdStrings = employeeString.split(";");
			combination.employeeIds = new Long[employeeIdStrings.length];
			int counter = 0;
			for (String employeeId: employeeIdStrings) {
				combination.employeeIds[counter++] = Long.parseLong(employeeId);
			};
			dataStore.insert(combination);
		}
	}


	/**
	 * Replaces every KeyId2EmployeeId record with the key children, each storing the id text and
	 * employee_id as a Long; a non-numeric employee_id throws NumberFormatException and ends the
	 * import.
	 */
	private void saveKeyIdEmployees(XmlElement keysList) throws Exception {
		if (keysList == null) {
			return;
		};
		ObjectDatabase dataAccess = (ObjectDatabase)dataStore;
		// Same on-demand schema registration as for sign combinations, since new client stores do
		// not include this class either.
		if (!dataAccess.listSchemas().contains(KeyId2EmployeeId.class.getName())) {
			dataAccess.addSchema(KeyId2EmployeeId.class.getName());
		};
		dataStore.deleteByQuery(new ObjectQuery(KeyId2EmployeeId.class, null));
		Enumeration enumeration = keysList.children("key");
		while (enumeration.hasMoreElements()) {
			XmlElement element = (XmlElement)enumeration.nextElement();
			KeyId2EmployeeId key = new KeyId2EmployeeId();
			key.keyId = element.text("id");
			key.employeeId = Long.valueOf(element.text("employee_id"));
			dataStore.insert(key);
		}
	}


	/**
	 * Keeps a single InvestmentInfo that holds the whole investment_info element as XML text; when
	 * the element is absent the previous record stays.
	 */
	private void saveInvestmentInfo(XmlElement element) throws Exception {
		if (element == null) {
			return;
		};
		dataStore.deleteByQuery(new ObjectQuery(InvestmentInfo.class, null));
		InvestmentInfo info = new InvestmentInfo();
		info.xml = element.toString();
		dataStore.insert(info);
	}


	/**
	 * Inserts without looking for an existing name; runSync clears the class first, so a name
	 * appears twice only when the same response repeats it.
	 */
	private void saveSystemProperty(String name, String value) throws Exception {
		SystemProperty prop = new SystemProperty();
		prop.name = name;
		prop.value = value;
		referenceStore.insert(prop);
		SinkerServer.logMessage("Загружено новое системное свойство " + name + " со значением  " + value);
	}


	/** Обработчик ответной посылки от сервера, заполняемый механизм внесения изменений в КС. */
    private void processServerResponse( XmlElement response ) throws Exception {
        // Handles each child of answ/doc, the answer to one earlier document request. The request
        // id gives the operation name; code "0" applies the server's result locally and counts it,
        // any other code undoes or reports the local change, pushes two entries under "REQU" plus
        // the request id and goes on with the next answer. A final entry gives the counts as
        // inserted/updated/deleted/signed/status, e.g. "2/1/0/3/0".
        if( response == null ) {
            return;
        };
        SinkerServer.logMessage("[ServerResp] : processAnswDoc answers [XML] = " + response);
        outbox.push( ActionResult.ok( "PSSP-Answ", Messages.getMessage( "ProcessServerResp" ) ) );
        // Called once, before the first answer is applied.
        new SessionManager(dataStore, null).updateWaitCommit(false);
        // Attachment, receipt, link, unlink and read answers are applied but not counted.
        int numInserted = 0, numUpdated = 0, numDeleted = 0, numSigned = 0, numStatus = 0;
        for( Enumeration rootElements = response.children(); rootElements.hasMoreElements(); ) {
            XmlElement rootElem = (XmlElement)rootElements.nextElement();
            String elementId  = rootElem.text( "id" );
            // When no operation name comes back, the string switch below throws
            // NullPointerException, which the constructor wraps under code 4.
            String elementName = idResolver.getOperation( elementId );
            SinkerServer.logMessage("[ServerResp] : processAnswDoc name --> " + elementName);
            String errorCode = rootElem.text( "code" );
            // элемент был успешно обработан в соответствующем методе (изменение доков, изменение вложений)
            if( "0".equals(errorCode) ) {
                // Each successful answer goes to the handler for its operation; an unexpected name
                // aborts the whole import, as does any exception from a handler.
                switch (elementName) {
				case "delete_doc":
					processDocDelete(rootElem);
					numDeleted++;
					break;
				case "insert_doc":
					processInsert(rootElem);
					numInserted++;
					break;
				case "update_doc":
					processUpdate(rootElem);
					numUpdated++;
					break;
				case "sign_doc":
					signDocument(rootElem);
					numSigned++;
					break;
				case "insert_attach":
					saveAttachment(rootElem);
					break;
				case "delete_attach":
					deleteAttachment(rootElem);
					break;
				case "save_rcpt":
					clearReceiptChange(rootElem);
					break;
				case "change_doc_state":
					changeDocState(rootElem);
					numStatus++;
					break;
				case "link":
					refreshDocument(rootElem);
					// The link answer is logged in the request store's readable form of the
					// request.
					SinkerServer.logMessage(idResolver.toString(rootElem.text("id")));
					break;
				case "unlink":
					deleteDocument(rootElem);
					break;
				case "read":
					processReadMark(rootElem);
					break;
				default:
					throw new ServiceException(4,
							Messages.getMessage("ServerRespError"));
				}
            }
            // не удалось обработать элемент в соответствующем методе (изменение доков, изменение вложений)
            else {
                // Failed answers: link and unlink roll back the link change, every other name
                // builds a message naming the document.
                String message = null;
                // ошибка изменения связки документов
                if( "link".equals( elementName ) ||
                    "unlink".equals( elementName ) )
                {
                    // This lookup recurs in most handlers: when the request store has no local id
                    // for the request, the object key is the request's sequence value; otherwise
                    // the local id is translated through idCache.
                    String xstatusId = idResolver.getId( rootElem.text( "id" ) );
                    Long   xstatusIndex;
                    if( xstatusId == null ) {
                        xstatusIndex = idResolver.getSequence( rootElem.text( "id" ) );
                    }
                    else {
                        xstatusIndex = (Long)idCache.get( xstatusId );
                    }
                    // For link requests the key addresses a DocLinks record, whose linkedId gives
                    // the document named in the message.
                    DocLinks xstatus = (DocLinks)dataStore.load( xstatusIndex );
                    PersistentDocument _document = (PersistentDocument)dataStore.load( xstatus.linkedId );
                    String desc = SinkerServer.getEntityResource( _document.getType() ).text( "desc", "?" );
                    // для организации диагностических подсказок
                    message = Messages.getMessage( "LinkingDocuments" ) + " \"" + desc + "\"";
                    // операция прилинковки
                    if( "link".equals( elementName ) ) {
                        SinkerServer.logMessage("Прилинковка документов(" + desc + "). Ошибка. " + rootElem );
                        // A failed link leaves no trace, because the pending DocLinks record is
                        // deleted; a failed unlink keeps the link instead, below.
                        dataStore.delete( xstatusIndex );
                    }
                    // операция отлинковки
                    else if( "unlink".equals( elementName ) ) {
                        SinkerServer.logMessage("Отлинковка документов(" + desc + "). Ошибка. " + rootElem);
                        // при ошибке не удаляем, а сбрасываем статус в 0
                        xstatus.xstatus = 0L;
                        dataStore.update( xstatusIndex, xstatus );
                    }
                    // удаляем записи ReplicationStatus для этого документа
					ObjectQuery query = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, xstatusIndex);
                    dataStore.deleteByQuery( query );
                }
                //  в противном случае формируем ответное сообщение
                else {
                    String num_doc = null;
                    String date_doc = null;
                    String desc = null;
                    String docId = idResolver.getId( rootElem.text( "id" ) );
                    Long   docIndex;
                    if( docId == null ) {
                        docIndex = idResolver.getSequence( rootElem.text( "id" ) );
                    }
                    else {
                        docIndex = (Long)idCache.get( docId );
                    }
                    PersistentDocument document = null;
                    // Only a key of the PersistentDocument schema is loaded; for any other key the
                    // description, number and date stay null and the message carries no document
                    // details.
                    if( dataStore.extractSchemaId( docIndex ) == dataStore.getSchemaId( PersistentDocument.class.getName() ) ) {
                        document = (PersistentDocument)dataStore.load( docIndex );
                        desc = SinkerServer.getEntityResource( document.getType() ).text( "desc", "?" );
                        DocumentSchema schema = DocumentSchemas.getSchema( document.getType() );
                        // индексы полей номера и даты документа в его содержимом
                        String numDocIndex = schema.getProperty( "NUM_DOC" );
                        String dateDocIndex = schema.getProperty( "DATE_DOC" );
                        Object[] content = document.getContent();
                        if( numDocIndex != null && numDocIndex.length() > 0 && content[Integer.parseInt(numDocIndex)] != null ) {
                            num_doc = content[Integer.parseInt(numDocIndex)].toString();
                        }
                        // The date is read only when no number was found, so the message carries
                        // at most one of them.
                        if( num_doc == null && dateDocIndex != null && dateDocIndex.length() > 0 && content[Integer.parseInt(dateDocIndex)] != null ) {
                            date_doc = dateFormat.format( content[Integer.parseInt(dateDocIndex)] );
                        }
                    }
                    switch (elementName) {
                    case "delete_doc":
                               message = Messages.getMessage( "DeleteDocument", new Object[]{desc} );
                               SinkerServer.logMessage("Удаление док-та. Ошибка. " + rootElem);
                               break;
                    case "insert_doc":
                               message = Messages.getMessage( "SaveNewDocument", new Object[]{desc} );
                               SinkerServer.logMessage("Вставка док-та. Ошибка. " + rootElem);
                               break;
                    case "update_doc":
                               message = Messages.getMessage( "SaveDocument", new Object[]{desc} );
                               SinkerServer.logMessage("Обновление док-та. Ошибка. " + rootElem);
                               break;
                    case "sign_doc":
                               message = Messages.getMessage("SignDocument", new Object[]{desc});
                               SinkerServer.logMessage("Подпись док-та. Ошибка. " + rootElem);
						// A failed signature is reset unless the answer belongs to a transaction
						// or the document has type doc/channels_settings.
						Object isTransaction = rootElem.getValue("transaction");
						if (!("true".equals(isTransaction))) {
							if (!(document != null && "doc/channels_settings".equals(document.getType()))) {
								resetSignature(rootElem.text("id"));
							}
						}
                               break;
                    case "change_doc_state":
                               message = Messages.getMessage( "ChangeDocumentState", new Object[]{desc} );
                               SinkerServer.logMessage( "Изменение статуса док-та. Ошибка. " + rootElem );
                               // Reverts the status change the server refused; see
                               // resetStatusChange.
                               resetStatusChange( rootElem.text( "id" ) );
                               break;
                    case "read":
                               message = Messages.getMessage( "DocumentReaded", new Object[]{desc} );
                               SinkerServer.logMessage( "Установка отметки о прочтении. Ошибка. " + rootElem );
                               break;
                    case "insert_attach":
                               // For attachments the server's own message text is shown instead of
                               // a document description.
                               message = (String)rootElem.getValue( "message" );
                               SinkerServer.logMessage("Сохранение вложений. Ошибка. "+rootElem);
                               break;
					// A failed delete_attach or save_rcpt answer, like an unknown name, aborts the
					// import.
					default:
                               SinkerServer.logMessage(Messages.getMessage("ServerRespError") + rootElem);
                               throw new ServiceException(4,Messages.getMessage("ServerRespError"));
                    }
                    // Appends " N " and the number or, failing that, " от " and the date, e.g. " N
                    // 15".
                    if( num_doc != null ) {
                        message += " N " + num_doc;
                        } else if( date_doc != null ) {
                        message += " от " + date_doc;
                    }
                }
                // сообщение о неудавшейся операции
                outbox.push( ActionResult.ok("REQU" + rootElem.text("id"), message ) );
                // сообщение об ошибке с указанием операции, ее результатом и сообщением с дополнительной информацией
				Response namedValue2 = ActionResult.fail("REQU" + rootElem.text("id"), "ERR",
                        Messages.getMessage("Error"), rootElem.text("message"));
				// When the fail entry wraps an ActionResult and the key belongs to a document, a
				// DocumentEvent2 with the document type, key and client id is attached to it.
				Object x = namedValue2.data;
				if (x instanceof ActionResult) {
					ActionResult action = (ActionResult)x;
					String xstatusId = idResolver.getId(rootElem.text("id"));
					Long xstatusIndex;
					if (xstatusId == null) {
						xstatusIndex = idResolver.getSequence(rootElem.text("id"));
					} else {
						xstatusIndex = (Long)idCache.get(xstatusId);
					} if (dataStore.extractSchemaId(xstatusIndex) == dataStore.getSchemaId(PersistentDocument.class.getName())) {
						PersistentDocument document = (PersistentDocument)dataStore.load(xstatusIndex);
						ObjectQuery query = new ObjectQuery(ClientSyncInfo.class, null);
						// Reads the first ClientSyncInfo; the client store holds one, as runSync
						// checks before finishing.
						ClientSyncInfo info = (ClientSyncInfo)dataStore.query(query).getObject(0);
						action.setAttachment(new DocumentEvent2(document.getType(), xstatusIndex.toString(), info.clientId));
					}
				};
				outbox.push(namedValue2);
			}
		};
		// The summary reuses the PSSP-Answ id of the ok entry pushed at the start and closes it
		// with status OK and the counts.
		String message = Messages.getMessage("SyncStateInfo_2",new Object[] {Integer.toString(numInserted),Integer.toString(numUpdated),Integer.toString(numDeleted),Integer.toString(numSigned)});
		outbox.push(ActionResult.fail("PSSP-Answ",
					"OK",
					numInserted+"/"+numUpdated+"/"+numDeleted+"/"+numSigned+"/"+numStatus,
					message));

		SinkerServer.logMessage("На сервере добавлено: "+numInserted
					+", обновлено: "+numUpdated
					+", удалено: "+numDeleted
					+", подписано: "+numSigned
					+", изменено статусов у : "+ numStatus +" документов");
	}


    /**
     *Обработчик связей между документами
     */
    private void processLinks(XmlElement root) throws ChainedException {

        // Applies the link and unlink children of body/links. Both ends arrive as external ids and
        // are translated through idCache; an entry whose documents are not both held locally is
        // skipped. Existing links between the pair, except those marked DELETED_LOCAL, are removed
        // first, so a link entry replaces earlier links instead of adding a duplicate and an
        // unlink simply removes them. Any tag other than link is counted as a removal in the log.
        int deleteCount;
        int insertCount;
        if (root == null) return;

        insertCount = 0;
        deleteCount = 0;

        Enumeration enm = root.getChildren();
        while (enm.hasMoreElements()) {
            XmlElement e = (XmlElement) enm.nextElement();

            String action = e.getTagName();

            // fromXML yields a record still holding external ids; they are replaced by local keys
            // before the insert below.
            DocLinks dl = DocLinks.fromXML(e);
            Long linkedId = (Long) idCache.get(Long.toString(dl.linkedId));
            Long targetId = (Long) idCache.get(Long.toString(dl.targetId));

            if (linkedId == null || targetId == null) continue;

            // Links already marked DELETED_LOCAL are left alone by this delete.
            ObjectQuery q = new ObjectQuery(DocLinks.class, "linkedId=={0} && targetId=={1} && xstatus!={2}");
            q.setParameter(0, linkedId);
            q.setParameter(1, targetId);
            q.setParameter(2, Integer.valueOf(DocumentStatus.DELETED_LOCAL.getCode()));

            dataStore.delete(q);

            if ("link".equals(action)) {
                dl.linkedId = linkedId;
                dl.targetId = targetId;
                dataStore.insert(dl);
                insertCount++;
            } else {
                deleteCount++;
            }
        }

        SinkerServer.logMessage("Линков получено - " + insertCount);
        SinkerServer.logMessage("Линков удалено - " + deleteCount);
    }


    /**
     * Handles answers to operation requests. A non-zero code reports the server message under
     * REQUOpers and moves to the next answer; a code-0 answer whose request was not an "opers"
     * request aborts the import; otherwise requestOperations replaces the stored operations for
     * the requested period.
     */
    private void processOpers(XmlElement root) throws Exception{

        if (root == null) return;

        Enumeration ops = root.getChildren();
        while(ops.hasMoreElements()) {
            XmlElement op = (XmlElement) ops.nextElement();
            String code = op.getAttribute("code");

            if( !"0".equals(code) ) {
                outbox.push( ActionResult.fail("REQUOpers", "ERR", Messages.getMessage("Error"), op.getAttribute("message")));
                continue;
            }

            String  oid = op.getAttribute("id");
            String action = this.idResolver.getOperation(oid);
            if( !"opers".equals(action) ) throw  new ServiceException(4,Messages.getMessage("ServerRespError"));

            requestOperations(op);
        }

    }


    /**
     * Handles the state charges answer, reading only the first resp child. A non-zero code reports
     * the error and stops; a code-0 answer to a request other than "state_charges" aborts the
     * import.
     */
    private void processStateCharges(XmlElement root) throws Exception {
        if (root == null) return;

        Enumeration stateCharges = root.getChildren("resp");
        if(stateCharges.hasMoreElements())
        {
            XmlElement stateCharge = (XmlElement) stateCharges.nextElement();

            String code = stateCharge.getAttribute("code");
            if( !"0".equals(code) ) {
                outbox.push( ActionResult.fail("REQUStateCharges", "ERR",
                        Messages.getMessage("Error"), stateCharge
                        .getAttribute("message")));
                return;
            }

            String  oid = stateCharge.getAttribute("id");
            String action = this.idResolver.getOperation(oid);
            if( !"state_charges".equals(action) ) throw  new ServiceException(4,Messages.getMessage("ServerRespError"));

            requestStateCharges(stateCharge);
        }
    }


    /**
     * Handles rate answers. An answer whose request id yields no operation ends the processing of
     * all remaining rate answers, while a non-zero code skips only that one after reporting it.
     * The request type is checked after the code, so a failed answer is reported even when it
     * belongs to another request type.
     */
    private void processRates(XmlElement root) throws Exception {
        if (root == null) return;

        Enumeration rates = root.getChildren();
        while(rates.hasMoreElements()) {
            XmlElement rate = (XmlElement) rates.nextElement();

            String  oid    = rate.getAttribute("id");
            String action  = this.idResolver.getOperation(oid);
            if (action == null) return;
            String code = rate.getAttribute("code");
            if( !"0".equals(code) ) {
                outbox.push( ActionResult.fail("REQURates", "ERR",
                        Messages.getMessage("Error"), rate
                        .getAttribute("message")));
                continue;
            }

            if( !"rates".equals(action) ) throw  new ServiceException(4,Messages.getMessage("ServerRespError"));

            importRates(rate);
        }
    }


    /**
     * Replaces every CertificateInfo in the client store with the cert children: key id, sign
     * group as an int and the CERTIFICATE element as text. A missing or non-numeric signGroup
     * throws NumberFormatException. Certificates carried by document answers go to the shared
     * store instead, through storeCertificates.
     */
    private void processCertificates( XmlElement root ) throws Exception {
        if( root == null ) return;

        ObjectQuery q = new ObjectQuery( CertificateInfo.class, null );
        dataStore.delete( q );

        Enumeration certs = root.getChildren("cert");
        while( certs.hasMoreElements() ) {
            XmlElement cert = (XmlElement) certs.nextElement();
            CertificateInfo ci = new CertificateInfo();
            ci.keyId = cert.getAttribute("id");
            ci.signGroup = Integer.parseInt( cert.getAttribute("signGroup") );
            ci.cert = cert.getElement("CERTIFICATE").toString();
            dataStore.insert( ci );
        }
    }


    /**
     * Replaces every DocSignNum with the info children, each holding account, branch id, document
     * type and the sign_num value as an int.
     */
    private void processDocSignNums( XmlElement root ) throws Exception {
        if( root == null ) return;

        // register DocSignNum in the store if it is not known yet
        ObjectDatabase s = (ObjectDatabase) dataStore;
        // Registered on demand so that the delete and inserts below work on stores created without
        // this schema.
        if( !s.listSchemas().contains(DocSignNum.class.getName()) )
            s.addSchema( DocSignNum.class.getName() );

        ObjectQuery q = new ObjectQuery( DocSignNum.class, null );
        dataStore.delete( q );

        Enumeration numbers = root.getChildren("info");
        while( numbers.hasMoreElements() ) {
            XmlElement num = (XmlElement) numbers.nextElement();
            DocSignNum dsn = new DocSignNum();
            dsn.account = num.getAttribute("account");
            dsn.branchId = num.getAttribute("branch_id");
            dsn.docType = num.getAttribute("type");
            dsn.signNum = num.getIntAttribute("sign_num");
            dataStore.insert( dsn );
        }
    }


    /**
     * Hands the template changes to XlsTemplateImporter against the shared store; a failure is
     * reported as an ERR entry and does not stop the import.
     */
    private void updateXlsTemplates(XmlElement root )  {
        if( root == null ) return;

        outbox.push( ActionResult.ok("RESPUpdXLSTemplates", Messages.getMessage("RefreshXLSTemplates")) );

        try {
            XlsTemplateImporter.applyTemplateChanges( this.referenceStore, root );
            outbox.push( ActionResult.fail("RESPUpdXLSTemplates", "OK", "OK") );
        } catch (Exception e) {
            outbox.push( ActionResult.fail("RESPUpdXLSTemplates", "ERR", Messages.getMessage("Error"), e.getMessage()) );
        }
    }


    /**
     * Applies the answers to reference changes the client sent for one list, returning false if
     * any answer had a non-zero code. The request's operation decides the action: add stores the
     * server's external id and version on the local ClientRef, update refreshes the version of the
     * record with that external id, and delete drops the pending delete marker. Successful add and
     * update answers also remove the record's ReplicationStatus. A null node counts as success.
     */
    private boolean processReferences(XmlElement root, String docType, Class itemClass  )
            throws Exception
    {
        String id;
        String oid;
        String operation;

        if( root == null ) return true;

        boolean retCode = true;
        Enumeration references = root.getChildren();
        while( references.hasMoreElements() ) {
            XmlElement ref = (XmlElement) references.nextElement();

            oid    = ref.getAttribute("id");
            // For add requests the id is the local object key; for update and delete it is the
            // external id.
            operation  = this.idResolver.getOperation(oid);
            id = this.idResolver.getId(oid);

            // A failed delete still drops its ReplicationStatus marker; failed add and update
            // answers leave theirs in place.
            if ( !"0".equals(ref.getAttribute("code")) ) {
                outbox.push(ActionResult.fail("REF", "ERR", Messages.getMessage("Error"), ref.getAttribute("message")));
                retCode = false;
                if( "delete".equals(operation) ) markDeleted( id );
            } else {
                if ("add".equals(operation)) {
                    // The answer body is key-value text in the Cp1251 encoding.
                    ByteArrayInputStream ins = new ByteArrayInputStream(ref.getText().getBytes("Cp1251"));
                    KeyValueContent resp = new KeyValueContent(ins, null);
                    ClientRef cli = (ClientRef)dataStore.load(new Long (id));
                    // budget_item carries its external id in field "10" instead of "ID".
                    if ("budget_item".equals(docType))
                        cli.setExternalId(Long.parseLong((String)resp.getFieldValue("10")));
                    else
                        cli.setExternalId(Long.parseLong((String)resp.getFieldValue("ID")));
                    cli.setVersion(Integer.parseInt((String)resp.getFieldValue("V")));
                    dataStore.update(new Long (id), cli);
                    ObjectQuery q = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, new Long(id));
                    dataStore.delete(q);
                } else if ("update".equals(operation)) {
                    ByteArrayInputStream ins = new ByteArrayInputStream(ref.getText().getBytes("Cp1251"));
                    KeyValueContent resp = new KeyValueContent(ins, null);
                    // An update for an external id not held locally changes nothing and is not
                    // reported.
                    ObjectQuery q = new ObjectQuery (itemClass, "externalId=={0}").setParameter(0, new Long(id));
                    SortableObjectSet set = dataStore.query(q);
                    if(set.size() > 0)
                    {
                        ClientRef cli = (ClientRef)set.getObject(0);
                        cli.setExternalId(Long.parseLong(id));
                        cli.setVersion(Integer.parseInt((String)resp.getFieldValue("V")));
                        dataStore.update(set.getKey(0), cli);
                        q = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, set.getKey(0));
                        dataStore.delete(q);
                    }
                } else if ("delete".equals(operation)) markDeleted( id );
                else throw  new ServiceException(4, Messages.getMessage("ServerRespError"));
            }
        }
        return retCode;
    }


    /**
     * Deletes the ReplicationStatus whose status is "delete/" followed by the external id, e.g.
     * "delete/17".
     */
    private void markDeleted( String externalId ) throws ChainedException {
        ObjectQuery q = new ObjectQuery(ReplicationStatus.class,"status=={0}").setParameter(0,"delete/" + externalId) ;
        dataStore.delete(q);
    }


    /*
    Обработчики сообщений
     */
    private void processDocDelete( XmlElement root ) throws Exception {
        // Applies a successful delete answer. When the answer's ST is 28 the document is kept and
        // only status, version and H are refreshed; for any other status the document, its
        // IdMapClass record and both map entries are removed. The pending ReplicationStatus is
        // cleared in both cases.
        String localId;
        Long key;

        SinkerServer.logMessage("[ServerResp] : DELETE");

        ByteArrayInputStream ins = new ByteArrayInputStream(root.getText().getBytes("Cp1251"));
        KeyValueContent resp = new KeyValueContent(ins, null);

        // The request's local id is the document's external id, so idCache gives the object key
        // directly.
        localId = idResolver.getId( root.getAttribute("id") );
        key = (Long)idCache.get(localId);

        // A missing or non-numeric ST throws NumberFormatException and ends the import.
        if(Integer.parseInt(resp.getString("ST")) == 28) {
            PersistentDocument item = (PersistentDocument)dataStore.load(key);

            item.setStatus(Integer.parseInt(resp.getString("ST")));
            item.setVersion(Integer.parseInt(resp.getString("V")));
            item.setAttribule("H", resp.getString("H"));

            dataStore.update(key, item);

            deleteQuery.bindParameter(0, key);
            dataStore.delete( deleteQuery );

            SinkerServer.logMessage("Изменен статус док-та по запросу c id: "+root.getAttribute("id")+" и ответу: "+root);
        } else {
            dataStore.delete(key);
            deleteQuery.bindParameter(0, key);
            dataStore.delete( deleteQuery );
            // The IdMapClass row is deleted through its stored key before the map entries go,
            // since that key is only known from externalToObjectIds.
            dataStore.delete( (Long)externalToObjectIds.get(localId) );

            idCache.remove( localId );
            externalToObjectIds.remove( localId );

            SinkerServer.logMessage("Удален док-т по запросу c id: " + root.getAttribute("id") + " и ответу: " + root);
        }
    }


    private void processReadMark( XmlElement root ) throws ChainedException {
        String localId;
        Long key;

        // A successful read mark needs no change to the document; only its pending
        // ReplicationStatus is removed.
        localId = idResolver.getId( root.getAttribute("id") );
        key = (Long)idCache.get(localId);

        deleteQuery.bindParameter(0, key);
        dataStore.delete( deleteQuery );

        SinkerServer.logMessage("Поставлена пометка о прочтении документа c id: "+root.getAttribute("id")+" и ответу: "+root);
    }


    private void processInsert( XmlElement root ) throws Exception {
        // Applies a successful insert answer to a document created locally. The key is the
        // request's sequence value, since the document has no external id yet; the server's ID
        // becomes that external id, status, version and the H, SGS, M and BID attributes are
        // copied, and a new IdMapClass record plus both map entries tie the two ids together.
        // Later answers and processDocs in the same run then find the document by its external id.
        String externalId;
        Long key;

        SinkerServer.logMessage("[ServerResp] : INSERT");

        ByteArrayInputStream ins = new ByteArrayInputStream(root.getText().getBytes("Cp1251"));
        KeyValueContent resp = new KeyValueContent(ins, null);

        key = idResolver.getSequence( root.getAttribute("id") );

        PersistentDocument item = (PersistentDocument)dataStore.load(key);

        externalId = resp.getString("ID");
        item.setExternalID(externalId);

        item.setStatus(Integer.parseInt(resp.getString("ST")));
        item.setVersion(Integer.parseInt(resp.getString("V")));

        item.setAttribule("H",   resp.getString("H"));
        item.setAttribule("SGS", resp.getString("SGS"));
        item.setAttribule("M",   resp.getString("M"));
        item.setAttribule("BID", resp.getString("BID"));

        // For doc/delivery types a non-empty CHID replaces content slot 1; an empty one keeps the
        // stored value.
        if(item.getType().startsWith("doc/delivery")) {
            String chid = resp.getString("CHID");
            if (chid != null && !chid.isEmpty()){
                item.getContent()[1] = chid;
            }
        }

        dataStore.update(key, item);

        idCache.put(externalId, key);
        IdMapClass m = new IdMapClass(externalId, key);
        Long oid = dataStore.insert(m);
        externalToObjectIds.put( externalId, oid );

        // The ReplicationStatus is cleared last, after the document and its mapping are stored.
        deleteQuery.bindParameter(0, key);
        dataStore.delete( deleteQuery );

        SinkerServer.logMessage("Добавлен док-т по запросу c id: "+root.getAttribute("id")+" и ответу: "+root);
    }


    private void processUpdate( XmlElement root ) throws Exception {
        // Applies a successful update answer: copies status, version and the H, SGS, M, C, CC and
        // BID attributes and clears the pending ReplicationStatus. SGM changes the sign groups
        // only when present and non-empty; otherwise the stored groups stay.
        String localId;
        Long key;

        SinkerServer.logMessage("[ServerResp] : UPDATE");

        ByteArrayInputStream ins = new ByteArrayInputStream(root.getText().getBytes("Cp1251"));
        KeyValueContent resp = new KeyValueContent(ins, null);

        localId = idResolver.getId( root.getAttribute("id") );
        // No sequence fallback is used here, so the request must carry a local id that idCache
        // knows.
        key = (Long)idCache.get(localId);

        PersistentDocument item = (PersistentDocument)dataStore.load(key);

        item.setStatus(Integer.parseInt(resp.getString("ST")));

        SinkerServer.logMessage("[ServerResp] : UPDATE-->ST = "+ resp.getString("ST"));

        item.setVersion(Integer.parseInt(resp.getString("V")));

        item.setAttribule("H", resp.getString("H"));
        item.setAttribule("SGS", resp.getString("SGS"));
        String sgm = resp.getString("SGM");
        if(sgm != null && sgm.length() != 0)
            item.setSignGroups(Integer.parseInt(sgm));
        item.setAttribule("M", resp.getString("M"));
        item.setAttribule("C", resp.getString("C"));
        item.setAttribule("CC", resp.getString("CC"));
        item.setAttribule("BID", resp.getString("BID"));

        dataStore.update(key, item);

        deleteQuery.bindParameter(0, key);
        dataStore.delete(deleteQuery);

        SinkerServer.logMessage("Обновлен док-т по запросу c id: "+root.getAttribute("id")+" и ответу: "+root);
    }

  // Обрабатывает ответ на изменение статуса документа
  //---------------------------------------------------------------------------------------
  private void changeDocState(XmlElement resp) throws Exception
  {
    // Applies a successful status change the same way processUpdate applies an update, but
    // resolves the key with the sequence fallback and clears the ReplicationStatus through
    // deleteByQuery.
    SinkerServer.logMessage("[ServerResp] : CHANGE_DOC_STATE");
  
    // The payload is key-value text in the Cp1251 encoding, as in the other answer handlers.
    ByteArrayInputStream bas = new ByteArrayInputStream(resp.getContent().getBytes("Cp1251"));
    KeyValueContent payload = new KeyValueContent(bas, null);

    String cachedId = idResolver.getId(resp.getAttribute("id"));
    Long docId;
    if (cachedId == null)
    {
      docId = idResolver.getSequence(resp.getAttribute("id"));
    }
    else
    {
      docId = (Long)idCache.get(cachedId);
    }
  
    PersistentDocument doc = ((PersistentDocument)dataStore.load(docId));
    doc.setStatus(Integer.parseInt(payload.getString("ST")));
  
    SinkerServer.logMessage("[ServerResp] : CHANGE_DOC_STATE-->ST = " + payload.getString("ST"));
    
    doc.setVersion(Integer.parseInt(payload.getString("V")));
    doc.setAttribule("H", payload.getString("H"));
    doc.setAttribule("SGS", payload.getString("SGS"));
    String sgg = payload.getString("SGM");
    if (sgg != null && sgg.length() != 0)
    {
      doc.setSignGroups(Integer.parseInt(payload.getString("SGM")));
    }
    doc.setAttribule("M", payload.getString("M"));
    doc.setAttribule("C", payload.getString("C"));
    doc.setAttribule("CC", payload.getString("CC"));
  
    doc.setAttribule("BID", payload.getString("BID"));
      
    dataStore.update(docId, doc);
    deleteQuery.bindParameter(0, docId);
    dataStore.deleteByQuery(deleteQuery);
    SinkerServer.logMessage("Изменен статус док-та по запросу c id: " + resp.getAttribute("id") + " и ответу: " + resp);
  }

  
  // Обрабатывает ответ на подписание документа
  //---------------------------------------------------------------------------------------
  private void signDocument(XmlElement resp) throws Exception
  {    
    // Applies a successful signature answer: copies status, version and the H, SGS, C, CC and BID
    // attributes, takes the sign groups from a non-empty SGM, and removes the pending
    // ReplicationStatus. The M attribute is not copied here.
    ByteArrayInputStream bas = new ByteArrayInputStream(resp.getContent().getBytes("Cp1251"));
    KeyValueContent payload = new KeyValueContent(bas, null);
    String cachedId = idResolver.getId(resp.getAttribute("id"));
    Long docId;
    if (cachedId == null)
    {
      docId = idResolver.getSequence(resp.getAttribute("id"));
    }
    else
    {
      docId = (Long) idCache.get(cachedId);
    }
    PersistentDocument doc = ((PersistentDocument) dataStore.load(docId));
  
    doc.setStatus(Integer.parseInt(payload.getString("ST")));
    doc.setVersion(Integer.parseInt(payload.getString("V")));
    doc.setAttribule("H", payload.getString("H"));
    doc.setAttribule("SGS", payload.getString("SGS"));
    String sgg = payload.getString("SGM");
    if (sgg != null && sgg.length() != 0)
    {
      doc.setSignGroups(Integer.parseInt(sgg));
    }
    doc.setAttribule("C", payload.getString("C"));
    doc.setAttribule("CC", payload.getString("CC"));
  
    doc.setAttribule("BID", payload.getString("BID"));
    
    dataStore.update(docId, doc);
    deleteQuery.bindParameter(0, docId);
    dataStore.deleteByQuery(deleteQuery);
    // All DocumentSign records of the document are removed, so no local signature remains after
    // the server has answered.
    ObjectQuery objectQuery = new ObjectQuery(DocumentSign.class, "docId=={0}", docId);
    dataStore.deleteByQuery(objectQuery);
    SinkerServer.logMessage("Подписан док-т по запросу c id: " + resp.getAttribute("id") + " и ответу: " + resp);
  }

  
  // Сброс подписи ////////////////////////////////////////////////////////////////////////
  //---------------------------------------------------------------------------------------
  private void resetSignature(String reqId) throws Exception
  {
    // Undoes a local signature the server rejected. The signatures change only when the document
    // has sign groups and a DocumentSign exists for the request's key. With exactly one group set,
    // that signature and group are removed and the status reverts; with several groups, the lowest
    // group and the key's signatures are removed and the status becomes ON_SIGN or ON_SIGN_LOCAL.
    // The document is saved in every case and the pending ReplicationStatus is downgraded or
    // removed.
    String cachedId = idResolver.getId(reqId);
    Long docId;
    if (cachedId == null)
    {
      docId = idResolver.getSequence(reqId);
    }
    else
    {
      docId = (Long)idCache.get(cachedId);
    }
    PersistentDocument doc = ((PersistentDocument)dataStore.load(docId));
    int sggroups = doc.getSignGroups();
    if (sggroups != 0)
    {
      String keyId = idResolver.getKeyId(reqId);
      ObjectQuery objectQuery = new ObjectQuery(CertificateInfo.class, "keyId=={0}").setParameter(0, keyId);
      SortableObjectSet result = dataStore.query(objectQuery);
      // A key missing from the client's certificates is only logged; the reset continues.
      if (result.size() == 0)
      {
        SinkerServer.logMessage("Ошибка при сбросе подписи док-та по запросу: " + reqId + ". Ключ не принадлежит клиенту.");
      }
      ObjectQuery query = new ObjectQuery(DocumentSign.class, "docId=={0} && keyId=={1}", docId, keyId);
      result = dataStore.query(query);
      if (result.size() != 0)
      {
        // bitCount 1 means a single sign group, e.g. 4 (binary 100); 6 (binary 110) takes the
        // other branch.
        if (Integer.bitCount(sggroups) == 1)
        {
          deleteSignatureRecords(doc, docId, keyId);
          String docHistory = doc.getAttribule("H");
          // Without an external id the document was never inserted on the server, so it goes back
          // to NEW_LOCAL with a SAVE record appended to H.
          if (doc.getExternalID() == null)
          {
            SignActionRecord actionRec = new SignActionRecord();
            actionRec.setActionTime(new Date());
            DocumentStatus state = DocumentStatus.NEW_LOCAL;
            actionRec.setStateCode(state);
            actionRec.setActionCode(DocumentOperationType.SAVE);
            doc.setAttribule("H", docHistory + '\n' + actionRec.toTagString());
            doc.setStatus(state.getCode());
          }
          else
          {
            // Keeps the last two newline-separated records of H; previous stays null when H has
            // fewer than two.
            StringTokenizer tokenizer = new StringTokenizer(docHistory, "\n");
            String previous = null, last = null;
            while (tokenizer.hasMoreTokens())
            {
              previous = last;
              last = tokenizer.nextToken();
            }
            if (previous != null)
            {
              int sttwo;
              int stone = sttwo = 0;
              StringTokenizer strTokenizer = new StringTokenizer(previous, "\t");
              while (strTokenizer.hasMoreTokens())
              {
                String value = strTokenizer.nextToken();
                // A record's status is its tab-separated field starting with "4=", e.g. "4=3"
                // gives 3; a record without one leaves the value at 0.
                if (value.startsWith("4="))
                {
                  stone = Integer.parseInt(value.substring(2).trim());
                  break;
                }
              }
              strTokenizer = new StringTokenizer(last, "\t");
              while (strTokenizer.hasMoreTokens())
              {
                String value = strTokenizer.nextToken();
                if (value.startsWith("4="))
                {
                  sttwo = Integer.parseInt(value.substring(2).trim());
                  break;
                }
              }
              // When the previous and last status differ, a SAVE record with the previous status
              // is appended; either way the document takes the previous status. Example: previous
              // 4=3 and last 4=5 append a record with state 3 and set status 3.
              if (stone != sttwo)
              {
                SignActionRecord actionRec = new SignActionRecord();
                actionRec.setActionTime(new Date());
                DocumentStatus state = DocumentStatus.valueOf(stone);
                actionRec.setStateCode(state);
                actionRec.setActionCode(DocumentOperationType.SAVE);
                docHistory = docHistory + '\n' + actionRec.toTagString();
                doc.setAttribule("H", docHistory);
              }
              doc.setStatus(stone);
            }
            else
            {
              // A single record in H gives the document status NEW.
              doc.setStatus(DocumentStatus.NEW.getCode());
            }
          }
          // SGS is cleared because no sign group is left.
          doc.setAttribule("SGS", null);
        }
        else
        {
          deleteSignatureRecords(doc, docId, keyId);
          // Counts the document's remaining signatures after the key's own were removed.
          result = dataStore.query(new ObjectQuery(DocumentSign.class, "docId=={0}", docId));
          if (result.size() == 0)
          {
            doc.setStatus(DocumentStatus.ON_SIGN.getCode());
          }
          else
          {
            doc.setStatus(DocumentStatus.ON_SIGN_LOCAL.getCode());
          }
          String xmlSigngroups = doc.getAttribule("SGS");
          if (xmlSigngroups != null)
          {
            StringBuilder xmlBuilder = new StringBuilder();
            // SGS is a '#'-separated list; tokens containing "t=@" are dropped and the rest
            // rejoined, e.g. "a#t=@b#c" becomes "a#c".
            StringTokenizer tokenizer = new StringTokenizer(xmlSigngroups, "#");
            int i = 0;
            while (tokenizer.hasMoreTokens())
            {
              String token = tokenizer.nextToken();
              if (!token.contains("t=@"))
              {
                if (i != 0)
                {
                  xmlBuilder.append('#');
                }
                xmlBuilder.append(token);
                ++i;
              }
            }
            doc.setAttribule("SGS", xmlBuilder.toString());
          }
        }
      }
    }
    // Saved in every case, even when nothing above changed the document.
    dataStore.update(docId, doc);
    SortableObjectSet result = dataStore.query(new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, docId));
    if (result.size() != 0)
    {
      ReplicationStatus replicationState = (ReplicationStatus)result.getObject(0);
      // A signature pending on top of an insert or update is reduced to the plain insert or
      // update; plain insert and update entries stay, and any other pending entry is deleted.
      if ("insert.sign".equals(replicationState.status))
      {
        replicationState.status = "insert";
        dataStore.update(result.getKey(0), replicationState);
      }
      else if ("update.sign".equals(replicationState.status))
      {
        replicationState.status = "update";
        dataStore.update(result.getKey(0), replicationState);
      }
      else if (!"insert".equals(replicationState.status) && !"update".equals(replicationState.status))
      {
        deleteQuery.bindParameter(0, docId);
        dataStore.deleteByQuery(deleteQuery);
      }
    }
    SinkerServer.logMessage("Сброшена подпись док-та по запросу: " + reqId);
  }

  
  // Удаление подписей ///////////////////////////////////////////////////////////////////
  //---------------------------------------------------------------------------------------
  private void deleteSignatureRecords(PersistentDocument doc, Long docId, String keyId)
      throws ChainedException
  {
    // Drops the document's lowest sign group in memory, then deletes the key's DocumentSign
    // records; the caller saves the document.
    clearLowestSignGroup(doc);
    ObjectQuery objectQuery = new ObjectQuery(DocumentSign.class, "docId=={0} && keyId=={1}", docId, keyId);
    dataStore.deleteByQuery(objectQuery);
  }

  
  // Снимает младшую установленную группу подписей
  //---------------------------------------------------------------------------------------
  private void clearLowestSignGroup(PersistentDocument doc) {
    // Clears the lowest set bit by trying positions from 0 upward until masking one changes the
    // value: for 6 (binary 110) position 0 leaves 6 and position 1 gives 4, which is stored. The
    // value must be non-zero, because with no bit set nothing ever changes and Java masks shift
    // distances to five bits, so the loop would not end; the only callers run after a non-zero
    // check.
    int sggroups = doc.getSignGroups();
    int l;
    int i = l = sggroups;
    for (int pos = 0; l == i; ++pos)
    {
      l = sggroups & ~(1 << pos);
    }
    doc.setSignGroups(l);
  }

  
  // Сброс изменения статуса //////////////////////////////////////////////////////////////
  //---------------------------------------------------------------------------------------
  private void resetStatusChange(String reqId) throws Exception
  {
    // Undoes a status change the server rejected. Only a document without an external id is reset,
    // to NEW_LOCAL with a SAVE record appended to H; a document the server already holds keeps its
    // local status. A pending "insert.change_status" becomes a plain "insert", and any other
    // pending entry is deleted.
    String cachedId = idResolver.getId(reqId);
    Long docId;
    if (cachedId == null)
    {
      docId = idResolver.getSequence(reqId);
    }
    else
    {
      docId = (Long) this.idCache.get(cachedId);
    }
    PersistentDocument doc = ((PersistentDocument) this.dataStore.load(docId));
    if (doc.getExternalID() == null)
    {
      String docHistory = doc.getAttribule("H");
      SignActionRecord actionRec = new SignActionRecord();
      actionRec.setActionTime(new Date());
      DocumentStatus state = DocumentStatus.NEW_LOCAL;
      actionRec.setStateCode(state);
      actionRec.setActionCode(DocumentOperationType.SAVE);
      doc.setAttribule("H", docHistory + '\n' + actionRec.toTagString());
      doc.setStatus(state.getCode());
    }
    this.dataStore.update(docId, doc);
    SortableObjectSet result = this.dataStore.query(new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, docId));
    if (result.size() != 0)
    {
      ReplicationStatus replicationState = (ReplicationStatus) result.getObject(0);
      if ("insert.change_status".equals(replicationState.status))
      {
        replicationState.status = "insert";
        this.dataStore.update(result.getKey(0), replicationState);
      }
      else
      {
        this.deleteQuery.bindParameter(0, docId);
        this.dataStore.deleteByQuery(this.deleteQuery);
      }
    }
    SinkerServer.logMessage("Сброшено изменение статуса док-та по запросу: " + reqId);
  }

  
  // Обрабатывает сохранение вложения
  //---------------------------------------------------------------------------------------
  private void saveAttachment(XmlElement resp) throws Exception
  {
    // Records the server id of a newly sent attachment and removes its entry from the parent
    // document's AH list. The request resolves twice: getNumericId gives the attachment's key and
    // the usual lookup gives the parent document.
    ByteArrayInputStream bas = new ByteArrayInputStream(resp.getContent().getBytes("Cp1251"));
    KeyValueContent payload = new KeyValueContent(bas, null);
    Long attachmentId = idResolver.getNumericId(resp.getAttribute("id"));
    Attachment doc = (Attachment)dataStore.load(attachmentId);
    doc.externalId = (String)payload.getFieldValue("ID");
    dataStore.update(attachmentId, doc);
    String cachedId = idResolver.getId(resp.getAttribute("id"));
    Long docId;
    if (cachedId == null)
    {
      docId = idResolver.getSequence(resp.getAttribute("id"));
    }
    else
    {
      docId = (Long) idCache.get(cachedId);
    }
  
    StringBuilder newAttachmentsList = new StringBuilder();
    // AH is comma-separated with '#'-prefixed keys; with key 12, "#12,#15," becomes "#15,", and
    // every kept entry is followed by a comma.
    String idStr = "#" + attachmentId;
    PersistentDocument parentDocument = (PersistentDocument) dataStore.load(docId);
    String attachmentsList = parentDocument.getAttribule("AH");
    StringTokenizer tokenizer = new StringTokenizer(attachmentsList, ",");
    while (tokenizer.hasMoreTokens())
    {
      String value = tokenizer.nextToken();
      if (!value.equals(idStr))
      {
        newAttachmentsList.append(value).append(",");
      }
    }
    parentDocument.setAttribule("AH", newAttachmentsList.toString());
    dataStore.update(docId, parentDocument);
    SinkerServer.logMessage("Сохранено вложение по запросу c id: " + resp.getAttribute("id") + " и ответу: " + resp);
  }


  // Удаление вложения ////////////////////////////////////////////////////////////////////
  //---------------------------------------------------------------------------------------
  private void deleteAttachment(XmlElement resp) throws Exception
  {
    // Removes the attachment's entry from the parent's AH list after the server confirmed the
    // deletion. Entries are compared with the bare key text, e.g. "12", and every other entry is
    // kept with a trailing comma.
    String idStr = idResolver.getNumericId(resp.getAttribute("id")).toString();
    String cachedId = idResolver.getId(resp.getAttribute("id"));
    Long docId;
    if (cachedId == null)
    {
      docId = idResolver.getSequence(resp.getAttribute("id"));
    }
    else
    {
      docId = (Long) idCache.get(cachedId);
    }
  
    StringBuilder newAttachmentsList = new StringBuilder();
    PersistentDocument parentDocument = (PersistentDocument) dataStore.load(docId);

    String attachmentsList = parentDocument.getAttribule("AH");
    StringTokenizer tokenizer = new StringTokenizer(attachmentsList, ",");
    while (tokenizer.hasMoreTokens())
    {
      String value = tokenizer.nextToken();
      if (!value.equals(idStr))
      {
        newAttachmentsList.append(value).append(",");
      }
    }
    
    parentDocument.setAttribule("AH", newAttachmentsList.toString());
    dataStore.update(docId, parentDocument);
    SinkerServer.logMessage("Удалено вложение по запросу c id: " + resp.getAttribute("id") + " и ответу: " + resp);
  }


  // Сброс изменения квитировки //////////////////////////////////////////////////////////
  //---------------------------------------------------------------------------------------
  private void clearReceiptChange(XmlElement resp) throws Exception
  {
    // Sets RCPT_CH to "0" after the server accepted the receipt change; nothing else on the
    // document is touched.
    String cachedId = idResolver.getId(resp.getAttribute("id"));
    Long docId;
    if (cachedId == null)
    {
      docId = idResolver.getSequence(resp.getAttribute("id"));
    }
    else
    {
      docId = (Long)idCache.get(cachedId);
    }
    PersistentDocument doc = ((PersistentDocument)dataStore.load(docId));
    doc.setAttribule("RCPT_CH", "0");
    dataStore.update(docId, doc);
  }

  
  // Удаление документа //////////////////////////////////////////////////////////////////
  //---------------------------------------------------------------------------------------
  private void deleteDocument(XmlElement resp) throws Exception {
    // Successful unlink: the request's sequence key addresses the DocLinks record, as the failure
    // branch of processServerResponse loads it as one, so the link and its ReplicationStatus are
    // deleted.
    Long docId = idResolver.getSequence((String) resp.getAttributeValue("id"));
    dataStore.delete(docId);
    deleteQuery.bindParameter(0, docId);
    dataStore.deleteByQuery(deleteQuery);
  }


  // Выполняет запрос удаления для документа //////////////////////////////////////////////
  //---------------------------------------------------------------------------------------
  private void refreshDocument(XmlElement resp) throws Exception {
    // Successful link: the DocLinks record stays and only its pending ReplicationStatus is
    // removed.
    Long docId = idResolver.getSequence((String) resp.getAttributeValue("id"));
    deleteQuery.bindParameter(0, docId);
    dataStore.deleteByQuery(deleteQuery);
  }


  // Возвращает связи документа ///////////////////////////////////////////////////////////
  //---------------------------------------------------------------------------------------
  private List getDocLinks(DatabaseSession dataSession, Long docId) throws ChainedException {
    // Collects every DocLinks record in which the document is either the linked or the target
    // side.
    List list = new ArrayList();
    ObjectQuery objectQuery = new ObjectQuery(DocLinks.class, "linkedId=={0} || targetId=={1}");
    objectQuery.bindParameter(0, docId);
    objectQuery.bindParameter(1, docId);
    SortableObjectSet objectSet = dataSession.query(objectQuery);
    int size = objectSet.size();
    for (int i = 0; i < size; i++) {
      list.add((DocLinks) objectSet.getObject(i));
    }
    return list;
  }


    /**
     * Applies documents pushed by the server, one child per change: delete, update (which also
     * creates), delete_attach, insert_attach and certificates; any other child name aborts the
     * import. Documents are matched by external id through idCache. Status 6, and status 11 for
     * letters, also raise notifications. At the end the PSSP-1 entry is closed with
     * created/updated/deleted counts, e.g. "3/1/0".
     */
    private void processDocs(XmlElement xmlNode) throws Exception {
        if (xmlNode==null)
            return;

        outbox.push(ActionResult.ok("PSSP-1", Messages.getMessage("ProcessServerDocs")));

        Long id;
        DocLinks link;
        int deleted=0, updated=0, created=0;
        String type;
        for (Enumeration l=xmlNode.getChildren();l.hasMoreElements();) {
            XmlElement docXml=(XmlElement)l.nextElement();
            String name=docXml.getName();
            SinkerServer.logMessage("[ServerResp] : processDocs (Обработка новых документов) : "+name);
            if ("delete".equals(name)) {
                String guid=docXml.getAttribute("id");
                // A delete for a document not held locally is skipped without counting.
                if ((id=(Long)idCache.get(guid))==null)
                    continue;

                SinkerServer.logMessage(" Удаление: "+docXml);
                List linkList=getDocLinks(dataStore,id);
                // For each link touching the document, all links on the same side are deleted
                // together with their ReplicationStatus, so no link keeps pointing at the removed
                // key.
                for (Iterator links=linkList.iterator(); links.hasNext();) {
                    ObjectQuery linkQuery;
                    link=(DocLinks)links.next();

                    // Picks the linkedId side when the document is this link's linked document,
                    // otherwise the targetId side.
                    if ((link.linkedId) == (id)) {
                        SinkerServer.logMessage(" Удаление линка linkedId = " + link.linkedId);
                        linkQuery=new ObjectQuery(DocLinks.class,"linkedId=={0}").
                            setParameter(0, id);
                    } else {
                        SinkerServer.logMessage(" Удаление линка targetId = " + link.targetId);
                        linkQuery=new ObjectQuery(DocLinks.class,"targetId=={0}").
                            setParameter(0, id);
                    }
                    
                    SortableObjectSet linkSet = dataStore.query(linkQuery);
                    for (int i=0;i<linkSet.size();i++) {
                        Long linkId = linkSet.getKey(i);
                        SortableObjectSet links2 = dataStore.query(new ObjectQuery(
                            ReplicationStatus.class, "doc_id=={0}").
                            setParameter(0, linkId));
                        if (links2.size() != 0) {
                            dataStore.delete(links2.getKey(0));
                        }
                    }
                    
                    dataStore.deleteByQuery(linkQuery);
                }
                dataStore.delete(id);
                SinkerServer.logMessage(" Удален документ");


                // Then the document's own ReplicationStatus and its IdMapClass record go, followed
                // by both map entries.
                dataStore.deleteByQuery(deleteQuery.setParameter(0,id));
                dataStore.delete((Long)externalToObjectIds.get(guid));
                SinkerServer.logMessage(" Удалены ссылки");


                idCache.remove(guid);
                externalToObjectIds.remove(guid);
                deleted++;
            } else
            if ("update".equals(name)) {
                SinkerServer.logMessage(" Обновление: "+docXml);
                // The text holds two consecutive key-value blocks read from one stream: first the
                // header fields such as OWNER_ID, ST and V, then the document's field values.
                ByteArrayInputStream bais=new ByteArrayInputStream(docXml.
                        getText().getBytes("Cp1251"));
                KeyValueContent headers=new KeyValueContent(bais,null);
                KeyValueContent keyValue=new KeyValueContent(bais,null);

                // The template is chosen by the type attribute; a type without a template is
                // skipped silently.
                DocumentContent doc=RecordConverter.getTemplate(docXml.getAttribute("type"));
                if (doc==null)
                    continue;
                doc.fromDefaultContent(keyValue);

                PersistentDocument xml=new PersistentDocument();
                xml.setOwnerId(Long.parseLong(headers.getString("OWNER_ID")));
                xml.setType(doc.getType());
                xml.setContent(RecordConverter.toObjects(doc));
                String externalID = docXml.getAttribute("id");
                xml.setExternalID(externalID);
                int status = Integer.parseInt(headers.getString("ST"));
                xml.setStatus(status);
                SinkerServer.logMessage("[ServerResp] : processDocs (Новый документ) [ST] --> " + headers.getString("ST"));
                xml.setVersion(Integer.parseInt(headers.getString("V")));
                xml.setAttribule("H",headers.getString("H"));
                xml.setAttribule("SGS",headers.getString("SGS"));

                type = xml.getType();

                // The R flag is kept only for the types listed in documentTypes.
                if (("1".equals(headers.getString("R"))) &&
                        (documentTypes.contains(type))) {
                    xml.setAttribule("R", "1");
                } 

                String sgm=headers.getString("SGM");
                if (sgm!=null && sgm.length()!=0)
                    xml.setSignGroups(Integer.parseInt(sgm));

                xml.setAttribule("M",headers.getString("M"));
                xml.setAttribule("C",headers.getString("C"));
                xml.setAttribule("CC",headers.getString("CC"));
                xml.setAttribule("OWN",headers.getString("OWN"));
                xml.setAttribule("RCPT",headers.getString("RCPT"));
                xml.setAttribule("BID",headers.getString("BID"));
                xml.setAttribule("OA",headers.getString("OA"));
                
                SinkerServer.logMessage("[ServerResp] : ST = " + headers.getString("ST"));


                // New external id: the document is inserted and an IdMapClass record plus both map
                // entries are added, so later children of this response can refer to it.
                if ((id=(Long)idCache.get(externalID)) == null) {
                    Long oid=dataStore.insert(xml);
                    IdMapClass cls = new IdMapClass(externalID, oid);
                    Long statusLinksId = dataStore.insert(cls);
                    idCache.put(externalID,oid);

                    externalToObjectIds.put(externalID, statusLinksId);

                    created++;

                    SinkerServer.logMessage(" Документ вставлен");
                } else {
                    // Existing document: replaced as a whole, keeping only its attachment list A
                    // from the stored copy, since the freshly built document has none.
                    PersistentDocument oldXml = (PersistentDocument) dataStore.
                        load(id);
                    xml.setAttribule("A",oldXml.getAttribule("A"));
                    dataStore.update(id,xml);
                    SinkerServer.logMessage("[ServerResp] : processDocs (Документ существует-обновляем)[old ST] --> " + oldXml.getStatus());
                    SinkerServer.logMessage("[ServerResp] : processDocs (Документ существует-обновляем)[per ST] --> " + xml.getStatus());
                    // A replacement with an unchanged version is stored but not counted as
                    // updated.
                    if (oldXml.getVersion()!=xml.getVersion())
                        updated++;

                    dataStore.deleteByQuery(deleteQuery.setParameter(0,id));
                    
                    SinkerServer.logMessage(" Документ обновлен");
                }


                // Status 6 pushes a REJECT notice with title, number, date and the M header;
                // status 11 pushes an INBOX notice with the subject, for letters only. Other
                // statuses raise no notice.
                switch (status) {
                    case 6:
                        String title=doc.getTitle();
                        StringBuilder builder=new StringBuilder(title);
                        // Number and date are appended only when present, giving e.g. the title, "
                        // N 15", " от " with the formatted date, a newline and M.
                        String nomVal=doc.getValueByName("NUM_DOC"),
                                dateVal=doc.getValueByName("DATE_DOC");
                        if (nomVal!=null && !nomVal.isEmpty())
                            builder.append(" N ").append(doc.formatValue(nomVal));
                        if (dateVal!=null && !dateVal.isEmpty())
                            builder.append(" от ").append(doc.formatValue(dateVal));
                        builder.append("\n").append(headers.getString("M"));

                        Response nv=ActionResult.fail("REJECT"+externalID,
                                "OK","",builder.toString());
                        if (nv.data instanceof ActionResult) {
                            ActionResult ar=(ActionResult)nv.data;
                            ClientSyncInfo info = (ClientSyncInfo) 
                                (dataStore.query(new ObjectQuery(ClientSyncInfo.class, 
                                null))).getObject(0);

                            ar.setAttachment(new DocumentEvent2(doc.getType(),
                                    idCache.get(externalID).toString(), 
                                    info.clientId));

                        }
                        outbox.push(nv);
                        break;
                    case 11:
                        if ("doc/letter".equals(xml.getType())) {
                            nv=ActionResult.fail("INBOX"+externalID,
                                    "OK","",doc.getValueByName("SUBJ_LETTER"));

                            if (nv.data instanceof ActionResult) {
                                ActionResult ar=(ActionResult)nv.data;
                                ClientSyncInfo info = (ClientSyncInfo) 
                                    (dataStore.query(new ObjectQuery(ClientSyncInfo.class, 
                                    null))).getObject(0);

                                ar.setAttachment(new DocumentEvent2(doc.getType(),
                                        ((Long)idCache.get(externalID)).toString(), 
                                        info.clientId));
                            }
                            outbox.push(nv);
                        }
                        break;
                }
            } else
            if ("delete_attach".equals(name)) {
                SinkerServer.logMessage(" Удаление вложения: " + docXml);
                String parentId=docXml.getAttribute("doc_id");
                String attachName=docXml.getAttribute("name");
                // A delete_attach or insert_attach for an unknown parent aborts the import with
                // NoDoc.
                if ((id=(Long)idCache.get(parentId))==null)
                    throw new ServiceException(4,
                            Messages.getMessage("NoDoc",parentId));

                PersistentDocument document=(PersistentDocument)dataStore.load(id);
                StringBuilder buffer=new StringBuilder();

                // A is a sequence of key-value blocks, one per attachment; blocks with another
                // NAME are copied into the new list and the matching one's Attachment object is
                // deleted by its ID.
                String attach=document.getAttribule("A");
                if (attach!=null && attach.length()>0)
                    try {
                        Object delName;
                        ByteArrayInputStream bais=new ByteArrayInputStream(
                                attach.getBytes("Cp1251"));
                        for (KeyValueContent kvContent=
                                new KeyValueContent(bais,null); kvContent.remaining()>0;
                            kvContent=new KeyValueContent(bais,null)) {
                            delName = kvContent.getFieldValue("NAME");
                            if (!delName.equals(attachName)) {
                                buffer.append(kvContent.toString());
                            } else {
                                dataStore.delete(new Long((String)kvContent.getFieldValue("ID")));
                            }
                        }
                    } catch (IOException e) {}

                document.setAttribule("A",buffer.toString());
                dataStore.update(id,document);

            } else
            if ("insert_attach".equals(name)) {
                SinkerServer.logMessage(" Сохранение вложения: " + docXml);
                String attachId=docXml.getAttribute("id");
                String parentId=docXml.getAttribute("doc_id");
                String attachName=docXml.getAttribute("name");
                String contentType=docXml.getAttribute("content_type");

                if ((id=(Long)idCache.get(parentId))==null)
                    throw new ServiceException(4,
                            Messages.getMessage("NoDoc",parentId));

                PersistentDocument document=(PersistentDocument)dataStore.load(id);
                byte[] inputBuffer=Base64Encoder.decode(docXml.getText());
                Attachment attach = new Attachment();

                // doc/attach content is stored as received; any other type is parsed as key-value
                // text in Cp1251 and written out again.
                if ("doc/attach".equals(contentType))
                    attach.setBytes(inputBuffer);
                else {
                    ByteArrayInputStream bais=new ByteArrayInputStream(inputBuffer);
                    KeyValueContent kvContent=new KeyValueContent(bais,"Cp1251");
                    ByteArrayOutputStream baos=new ByteArrayOutputStream();
                    kvContent.writeTo(baos);
                    attach.setBytes(baos.toByteArray());
                }

                attach.externalId=attachId;
                attach.setType(contentType);
                Long attachObjectId=dataStore.insert(attach);

                // The entry appended to A holds the new Attachment's object key, the name and the
                // decoded size in bytes.
                KeyValueContent inAttach=new KeyValueContent("");
                inAttach.setField("ID",attachObjectId.toString());
                inAttach.setField("NAME",attachName);
                inAttach.setField("SIZE",Integer.toString(inputBuffer.length));

                String attachList=document.getAttribule("A");
                if (attachList==null)
                    attachList="";

                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                baos.write(attachList.getBytes("Cp1251"));
                inAttach.writeTo(baos);
                document.setAttribule("A",baos.toString("Cp1251"));

                // reorderAttachments also saves the document, so no separate update follows here.
                reorderAttachments(id,document);
            } else
            if ("certificates".equals(name)) {
                // Certificates found among the documents go to the shared store, replacing any
                // entry with the same key id.
                storeCertificates(docXml);
            } else
                throw new ServiceException(4,
                        Messages.getMessage("ServerRespError"));
        }

        String message=Messages.getMessage(
                "SyncStateInfo_3",
                new Object[]{Integer.toString(created),
                    Integer.toString(updated), Integer.toString(deleted)}
        );
        outbox.push(ActionResult.fail("PSSP-1","OK",
                created+"/"+updated+"/"+deleted,message));
        
        SinkerServer.logMessage("На клиенте добавлено: " + created + ", обновлено: " + updated + ", удалено: " + deleted + " документов");

    }


    /**
     * Rewrites the A list ordered by each attachment's external id taken as a number, then saves
     * the document. Example: entries whose attachments have external ids 30 and 7 are written 7
     * first, then 30. Two entries with the same external id keep only the later block, since the
     * map holds one block per id. A non-numeric external id throws NumberFormatException.
     */
    private void reorderAttachments(Long id, PersistentDocument document) throws ChainedException, IOException {
        Map newA=new HashMap();
        String attachStr=document.getAttribule("A");
        ByteArrayInputStream bais=new ByteArrayInputStream(attachStr.getBytes("Cp1251"));
        for (KeyValueContent kvContent=new KeyValueContent(bais,"Cp1251"); kvContent.remaining()>0;
             kvContent=new KeyValueContent(bais,"Cp1251")) {
            Long attachObjectId=new Long((String)kvContent.getFieldValue("ID"));
            Attachment attachment=(Attachment)dataStore.load(attachObjectId);
            newA.put(new Long(attachment.externalId),kvContent);
        }

        Long[] keys=(Long[])newA.keySet().toArray(new Long[newA.size()]);
        MergeSort.sort(keys,new LongComparator());
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        for (int i=0;i<keys.length;i++) {
            KeyValueContent kvContent=(KeyValueContent)newA.get(keys[i]);
            kvContent.writeTo(baos);
        }
        document.setAttribule("A",baos.toString("Cp1251"));

        dataStore.update(id,document);
    }


    /**
     * A null enumeration is a no-op; each element must be an XmlElement.
     */
    private void processItems(Enumeration items, String context) throws Exception {
        if (items==null)
            return;

        while (items.hasMoreElements())
            processItem((XmlElement)items.nextElement(), context);
    }


    /**
     * Applies one reference list from the server and records its version in the shared
     * RefsMetaInfo. Directory lists such as BIC, SWIFT, CBC, currency, countries, contracts and
     * the budget calendar store the element's version attribute; client lists with a refresh child
     * are reloaded in full and marked with an empty value; diff children are applied
     * incrementally. An unknown name aborts the import, and the version record is saved only when
     * the chosen branch returns without throwing.
     */
    private void updateReference(XmlElement element, String key) throws Exception {
        SinkerServer.logMessage("Обновление справочников");
        RefsMetaInfo info;
        SortableObjectSet set = referenceStore.query(new ObjectQuery(RefsMetaInfo.class, null));
        // Exactly one RefsMetaInfo must exist in the shared store; otherwise a RuntimeException
        // stops the import.
        if (set.size() != 1)
            throw new RuntimeException(Messages.getMessage("RefMetaNotFound", Integer.toString(set.size())));
        info = (RefsMetaInfo) set.getObject(0);

        String refName = element.getAttribute("name");
        // The directory branches pass the element's first child, which each handler expects to be
        // a diff element; countries alone receives the element itself.
        if ("ru_swift".equals(refName)) {
            updateBic(element.child("*"));
            info.refs.set("ru_swift", element.getAttribute("version"));
        }
        else if ("swift".equals(refName)) {
            updateSwift(element.child("*"));
            info.refs.set("swift", element.getAttribute("version"));
        }
        else if ("cbc".equals(refName)) {
            updateCbc(element.child("*"));
            info.refs.set("cbc", element.getAttribute("version"));
        }
        else if ("currency".equals(refName)) {
            updateCurrencies(element.child("*"));
            info.refs.set("currency", element.getAttribute("version"));
        }
        else if ("countries".equals(refName)) {
            updateCountries(element);
            info.refs.set("countries", element.getAttribute("version"));
        }
        else if ("contract".equals(refName)) {
            updateContracts(element.child("*"));
            info.refs.set("contract", element.getAttribute("version"));
        }
        else if ("contract_payer".equals(refName)) {
            updateContractPayers(element.child("*"));
            info.refs.set("contract_payer", element.getAttribute("version"));
        }
        else if ("keys_info".equals(refName))
            updateKeyInfo(element.child("*"));
        else if ("vasco_token".equals(refName))
            updateVascoTokens(element.child("*"));
        else if ("sms_token".equals(refName))
            updateSmsTokens(element.child("*"));
        else if ("bank_cross_rates".equals(refName))
            updateBankCrossRates(element.child("*"));
        else if ("calendar".equals(refName))
            updateCalendar(element.child("*"));
        else if ("bank_branches".equals(refName))
            updateBankBranches(element.child("*"));
        else if ("recipients".equals(refName)) {
            // For client lists a refresh child replaces the list and sets the marker name plus "."
            // plus the key, e.g. "recipients.C1" for key C1; a diff child applies changes without
            // touching the marker. The UW entries tell the user the list changed.
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                outbox.push(ActionResult.fail("UWrecipients", "OK", Messages.getMessage("RefreshRef")));
                importItems(etmp, "recipients", RcptInfo.class);
                info.refs.set("recipients." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                if (etmp.getChildCount() > 0)
                    outbox.push(ActionResult.fail("UWrecipients", "OK", Messages.getMessage("RefreshRef")));
                importDiff(etmp, "recipients", RcptInfo.class);
            }
        }
        else if ("beneficiaries".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "beneficiaries", BenInfo.class);
                info.refs.set("beneficiaries." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "beneficiaries", BenInfo.class);
                if (etmp.getChildCount() > 0)
                    outbox.push(ActionResult.fail("UWbeneficiaries", "OK", Messages.getMessage("RefreshRef")));
            }
        }
        else if ("salary_employees".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "salary_employees", SalaryEmployeesInfo.class);
                info.refs.set("salary_employees." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "salary_employees", SalaryEmployeesInfo.class);
                if (etmp.getChildCount() > 0)
                    outbox.push(ActionResult.fail("UWsalary_employees", "OK", Messages.getMessage("RefreshRef")));
            }
        }
        else if ("salary_transit_accounts".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "salary_transit_accounts", SalaryTransitAccountsInfo.class);
                info.refs.set("salary_transit_accounts." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "salary_transit_accounts", SalaryTransitAccountsInfo.class);
            }
        }
        else if ("salary_payment_types".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "salary_payment_types", SalaryPaymentTypesInfo.class);
                info.refs.set("salary_payment_types." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "salary_payment_types", SalaryPaymentTypesInfo.class);
            }
        }
        else if ("salary_card_types".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "salary_card_types", SalaryCardTypesInfo.class);
                info.refs.set("salary_card_types." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "salary_card_types", SalaryCardTypesInfo.class);
            }
        }
        else if ("common_card_types".equals(refName)) {
            // Lists kept in the shared store use markers without the client key:
            // "common_card_types." keeps a trailing dot, "branches" has none.
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "common_card_types", CommonCardTypesInfo.class, referenceStore);
                info.refs.set("common_card_types.", "");
            }
            etmp = element.child("diff");
            if (etmp != null)
                importDiff(etmp, "common_card_types", CommonCardTypesInfo.class, referenceStore);
        }
        else if ("card_types_currency".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "card_types_currency", CardTypesCurrencyInfo.class);
                info.refs.set("card_types_currency." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null)
                importDiff(etmp, "card_types_currency", CardTypesCurrencyInfo.class);
        }
        else if ("branches".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "branches", BranchInfo.class, referenceStore);
                info.refs.set("branches", "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "branches", BranchInfo.class, referenceStore);
                if (etmp.getChildCount() > 0)
                    outbox.push(ActionResult.fail("UWbranches", "OK", Messages.getMessage("RefreshRef")));
            }
        }
        else if ("default_banks".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "default_banks", DefBankInfo.class);
                info.refs.set("default_banks." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "default_banks", DefBankInfo.class);
            }
        }
        else if ("default_accounts".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "default_accounts", DefAccountInfo.class);
                info.refs.set("default_accounts." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "default_accounts", DefAccountInfo.class);
            }
        }
        else if ("default_mailboxes".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "default_mailboxes", DefMailboxInfo.class);
                info.refs.set("default_mailboxes." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "default_mailboxes", DefMailboxInfo.class);
            }
        }
        else if ("staff".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "staff", StaffInfo.class);
                info.refs.set("staff." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "staff", StaffInfo.class);
            }
        }
        else if ("staff_cards".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "staff_cards", StaffCardsInfo.class);
                info.refs.set("staff_cards." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "staff_cards", StaffCardsInfo.class);
            }
        }
        else if ("budget".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "budget", BudgetInfo.class);
                info.refs.set("budget." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "budget", BudgetInfo.class);
            }
        }
        else if ("budget_accounts".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "budget_accounts", BudgetAccountsInfo.class);
                info.refs.set("budget_accounts." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "budget_accounts", BudgetAccountsInfo.class);
            }
        }
        else if ("budget_item".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "budget_item", BudgetItemInfo.class);
                info.refs.set("budget_item." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "budget_item", BudgetItemInfo.class);
            }
        }
        else if ("budget_codes_ref".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "budget_codes_ref", BudgetCodesRefInfo.class);
                info.refs.set("budget_codes_ref." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "budget_codes_ref", BudgetCodesRefInfo.class);
            }
        }
        else if ("budget_codes_sections".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "budget_codes_sections", BudgetCodeSectionInfo.class);
                info.refs.set("budget_codes_sections." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "budget_codes_sections", BudgetCodeSectionInfo.class);
            }
        }
        else if ("budget_calendar".equals(refName)) {
            updateBudgetCalendar(element.child("*"));
            info.refs.set("budget_calendar", element.getAttribute("version"));
        }
        else if ("mailboxes".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "mailboxes", MailboxInfo.class);
                info.refs.set("mailboxes." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "mailboxes", MailboxInfo.class);
            }
        }
        else if ("payment_delivery_order".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "payment_delivery_order", PaymentDeliveryOrderInfo.class, referenceStore);
                info.refs.set("payment_delivery_order.", "");
            }
            etmp = element.child("diff");
            if (etmp != null)
                importDiff(etmp, "payment_delivery_order", PaymentDeliveryOrderInfo.class, referenceStore);
        }
        else if ("payment_types".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "payment_types", PaymentType.class, referenceStore);
                info.refs.set("payment_types.", "");
            }
            etmp = element.child("diff");
            if (etmp != null)
                importDiff(etmp, "payment_types", PaymentType.class, referenceStore);
        }
        else if ("banks_details_history".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "banks_details_history", BanksDetailsHistory.class, referenceStore);
                info.refs.set("banks_details_history.", "");
            }
        }
        else if ("accept_rule".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "accept_rule", AcceptRuleInfo.class);
                info.refs.set("accept_rule." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "accept_rule", AcceptRuleInfo.class);
            }
        }
        else if ("accept_rule_clauses".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "accept_rule_clauses", AcceptRuleClausesInfo.class);
                info.refs.set("accept_rule_clauses." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "accept_rule_clauses", AcceptRuleClausesInfo.class);
            }
        }
        else if ("accept_limits".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "accept_limits", AcceptLimitsInfo.class);
                info.refs.set("accept_limits." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "accept_limits", AcceptLimitsInfo.class);
            }
        }
        else if ("accept_criteria".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "accept_criteria", AcceptCriteriaInfo.class);
                info.refs.set("accept_criteria." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "accept_criteria", AcceptCriteriaInfo.class);
            }
        }
        else if ("accept_criteria_acceptors".equals(refName)) {
            // accept_criteria_acceptors is accepted only as a diff and records no marker.
            XmlElement etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "accept_criteria_acceptors", AcceptCriteriaAcceptorsInfo.class);
            }
        }
        else if ("rcpt_control_list".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "rcpt_control_list", RcptControlListInfo.class);
                info.refs.set("rcpt_control_list." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "rcpt_control_list", RcptControlListInfo.class);
            }
        }
        else if ("rcpt_control_list_recipients".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "rcpt_control_list_recipients", RcptControlListRecipientsInfo.class);
                info.refs.set("rcpt_control_list_recipients." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "rcpt_control_list_recipients", RcptControlListRecipientsInfo.class);
            }
        }
        else if ("rcpt_control_list_banks".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "rcpt_control_list_banks", RcptControlListBanksInfo.class);
                info.refs.set("rcpt_control_list_banks." + key, "");
            }
            etmp = element.child("diff");
            if (etmp != null) {
                importDiff(etmp, "rcpt_control_list_banks", RcptControlListBanksInfo.class);
            }
        }
        else if ("rcpt_charge_accounts".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "rcpt_charge_accounts", RcptChargeAccountsInfo.class, referenceStore);
                info.refs.set("rcpt_charge_accounts.", "");
            }
            etmp = element.child("diff");
            if (etmp != null)
                importDiff(etmp, "rcpt_charge_accounts", RcptChargeAccountsInfo.class, referenceStore);
        }
        else if ("rate_kind".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "rate_kind", RateKind.class, referenceStore);
                info.refs.set("rate_kind", "");
            }
            etmp = element.child("diff");
            if (etmp != null)
                importDiff(etmp, "rate_kind", RateKind.class, referenceStore);
        }
        else if ("commission_kind".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "commission_kind", CommissionKind.class, referenceStore);
                info.refs.set("commission_kind", "");
            }
            etmp = element.child("diff");
            if (etmp != null)
                importDiff(etmp, "commission_kind", CommissionKind.class, referenceStore);
        }
        else if ("cash_report_type".equals(refName)) {
            // cash_report_type and service_type accept only a full refresh and record no marker.
            XmlElement etmp = element.child("refresh");
            if (etmp != null)
                importItems(etmp, "cash_report_type", CashReportType.class, referenceStore);
        }
        else if ("service_type".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null)
                importItems(etmp, "service_type", ServiceType.class, referenceStore);
        }
        else if ("print_forms_settings".equals(refName)) {
            // The print forms are applied from the diff and the accompanying forms element before
            // the settings themselves.
            XmlElement etmp = element.child("diff");
            XmlElement forms = element.child("forms");
            if (etmp != null) {
                updatePrintForms(etmp, forms);
                importDiff(etmp, "print_forms_settings", PrintFormsSettings.class, referenceStore);
            }
        }
        else if ("general_agreement".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "general_agreement", GeneralAgreement.class);
                info.refs.set("general_agreement." + key, "");
            }
        }
        else if ("hcs_provider".equals(refName)) {
            XmlElement etmp = element.child("refresh");
            if (etmp != null) {
                importItems(etmp, "hcs_provider", HcsProvider.class, referenceStore);
            }
            // hcs_provider stores the crc attribute as its marker even when no refresh child came.
            info.refs.set("hcs_provider", element.getAttribute("crc"));
        }
        else throw new ServiceException(4, Messages.getMessage("ServerRespError")); // <<< Странный справочник

        // Запоминания версии справочника
        referenceStore.update(set.getKey(0), info);
        SinkerServer.logMessage("Обновлена информация о справочнике: " + refName);
    }


    /**
     * Loads into the client store; the four-argument form takes the target store.
     */
    private void importItems(XmlElement response, String itemName, Class cl) throws Exception {
        importItems(response, itemName, cl, dataStore);
    }


    /**
     * Bulk-loads each item child as a new ClientRef built by createRef, after opening the class
     * with startClass. When the store already lists the class as loaded, a query over the whole
     * class is registered and the class is marked loaded again before loading.
     */
    private void importItems(XmlElement response, String itemName, Class cl, DatabaseSession ds) throws Exception {
        ObjectDatabase store = (ObjectDatabase) ds;
        if (store.loadedClasses().contains(cl.getName())) {
            store.addQuery(new ObjectQuery(cl, null));
            store.markLoaded(cl.getName());
        }
        store.startClass(cl.getName());
        for (Enumeration e = response.children("item"); e.hasMoreElements(); ) {
            XmlElement item = (XmlElement) e.nextElement();
            ClientRef br = createRef(item, itemName);
            store.add(br);
        }
    }


    /**
     * Applies a diff to the client store; the four-argument form takes the target store.
     */
    private void applyChanges(XmlElement response, String itemName, Class cl) throws ChainedException,
            IOException, ServiceException {
        applyChanges(response, itemName, cl, dataStore);
    }


    /**
     * Applies a diff in the order delete, add, update, counting each kind for the log. An update
     * whose external id is not stored is dropped without being counted; deletes run first, so a
     * delete and an add for the same id in one diff leave the added record.
     */
    private void applyChanges(XmlElement response, String itemName, Class cl, DatabaseSession ds)
            throws ChainedException, IOException, ServiceException {
        int added =
                0;
        int updated =
                0;
        int deleted =
                0;
        // удаляем удаленные из справочника
        for (Enumeration e = response.children("delete"); e.hasMoreElements(); ) {
            XmlElement item = (XmlElement) e.nextElement();
            deleteByExternalId(item, cl, ds);
            deleted++;
        }
        // добавляем  новые в справочник
        for (Enumeration e = response.children("add"); e.hasMoreElements(); ) {
            XmlElement item = (XmlElement) e.nextElement();
            ClientRef br = createRef(item, itemName);
            ds.insert(br);
            added++;
        }
        // заменяем существующие в справочнике
        for (Enumeration e = response.children("update"); e.hasMoreElements(); ) {
            XmlElement item = (XmlElement) e.nextElement();
            ClientRef br = createRef(item, itemName);
            SortableObjectSet os = ds.query(new ObjectQuery(cl, "externalId=={0}").setParameter(0,
                    br.getExternalId()));
            if (os.size() > 0) {
                ds.update(os.getKey(0), br);
                updated++;
            }
        }
        SinkerServer.logMessage("Добавлено: " + added + ", обновлено: " + updated
                + ", удалено: " + deleted);
    }


    /**
     * Removes the custom print forms of deleted settings, then stores the forms sent with the
     * diff, clearing the report cache after each part that ran. Deleted settings are matched by
     * external id, a missing id counting as 0, and each one's form is named "custom_" plus the
     * setting's first content value, e.g. "custom_invoice". A form marked update replaces the
     * first stored form with the same name; any other form is inserted.
     */
    private void importPrintForms(XmlElement response, XmlElement forms)
            throws ChainedException {
        // Удаляем формы, указанные в переданном списке
        Enumeration e = response.children("delete");
        List<Long> externalIds = new ArrayList<Long>();
        while (e.hasMoreElements()) {
            XmlElement deletedForm = (XmlElement) e.nextElement();
            externalIds.add(Long.parseLong(deletedForm.getAttribute("id", "0")));
        }
        if (!externalIds.isEmpty()) {
            Long[] idArray = new Long[externalIds.size()];
            externalIds.toArray(idArray);
            // All deleted ids go into one IN query, so the settings are looked up once rather than
            // per id.
            ObjectQuery settingQry = new ObjectQuery(PrintFormsSettings.class, "externalId IN {0}", idArray);
            SortableObjectSet settingsFound = referenceStore.query(settingQry);
            Enumeration settingList = settingsFound.enumerate();
            while (settingList.hasMoreElements()) {
                PrintFormsSettings setting = (PrintFormsSettings) settingList.nextElement();
                ObjectQuery formQry = new ObjectQuery(CustomPrintForm.class, "entityName=={0}");
                formQry.setParameter(0, "custom_" + setting.content[0]);
                referenceStore.delete(formQry);
            }
            PrintExportService.clearReportCache();
        }
        if (forms != null) {
            e =
                    forms.childElements();
            while (e.hasMoreElements()) {
                XmlElement item = (XmlElement) e.nextElement();
                CustomPrintForm content;
                // Регистрируем полученные шаблоны
                content = new CustomPrintForm();
                content.entityName = item.getAttribute("name");
                content.printData = Base64Encoder.decode(item.text());
                if ("update".equals(item.action())) {
                    ObjectQuery qry =
                            new ObjectQuery(CustomPrintForm.class, "entityName=={0}").setParameter(0,
                                    content.entityName);
                    SortableObjectSet os =
                            referenceStore.query(qry);
                    referenceStore.update(os.getKey(0), content);
                } else {
                    referenceStore.insert(content);
                }
            }
            PrintExportService.clearReportCache();
        }
    }


    /**
     * Maps a reference name to a fresh ClientRef subclass and fills it from the item's key-value
     * text: external id from field "id" (field "10" for budget_item), version from "version", and
     * the rest through fromDefaultContntent. An unknown name aborts the import; a missing or
     * non-numeric id or version throws NumberFormatException.
     */
    private ClientRef createRef(XmlElement item, String itemName) throws IOException, ServiceException {
        ClientRef br;
        switch (itemName) {
            case "recipients":
                br = new RcptInfo();
                break;
            case "salary_employees":
                br = new SalaryEmployeesInfo();
                break;
            case "salary_transit_accounts":
                br = new SalaryTransitAccountsInfo();
                break;
            case "salary_payment_types":
                br = new SalaryPaymentTypesInfo();
                break;
            case "salary_card_types":
                br = new SalaryCardTypesInfo();
                break;
            case "common_card_types":
                br = new CommonCardTypesInfo();
                break;
            case "branches":
                br = new BranchInfo();
                break;
            case "card_types_currency":
                br = new CardTypesCurrencyInfo();
                break;
            case "beneficiaries":
                br = new BenInfo();
                break;
            case "default_banks":
                br = new DefBankInfo();
                break;
            case "default_accounts":
                br = new DefAccountInfo();
                break;
            case "default_mailboxes":
                br = new DefMailboxInfo();
                break;
            case "staff":
                br = new StaffInfo();
                break;
            case "staff_cards":
                br = new StaffCardsInfo();
                break;
            case "budget":
                br = new BudgetInfo();
                break;
            case "budget_accounts":
                br = new BudgetAccountsInfo();
                break;
            case "budget_item":
                br = new BudgetItemInfo();
                break;
            case "budget_codes_ref":
                br = new BudgetCodesRefInfo();
                break;
            case "budget_codes_sections":
                br = new BudgetCodeSectionInfo();
                break;
            case "mailboxes":
                br = new MailboxInfo();
                break;
            case "payment_delivery_order":
                br = new PaymentDeliveryOrderInfo();
                break;
            case "payment_types":
                br = new PaymentType();
                break;
            case "banks_details_history":
                br = new BanksDetailsHistory();
                break;
            case "ext_accounts":
                br = new ExtAccountsInfo();
                break;
            case "accept_rule":
                br = new AcceptRuleInfo();
                break;
            case "accept_rule_clauses":
                br = new AcceptRuleClausesInfo();
                break;
            case "accept_limits":
                br = new AcceptLimitsInfo();
                break;
            case "accept_criteria":
                br = new AcceptCriteriaInfo();
                break;
            case "accept_criteria_acceptors":
                br = new AcceptCriteriaAcceptorsInfo();
                break;
            case "rcpt_control_list":
                br = new RcptControlListInfo();
                break;
            case "rcpt_control_list_recipients":
                br = new RcptControlListRecipientsInfo();
                break;
            case "rcpt_control_list_banks":
                br = new RcptControlListBanksInfo();
                break;
            case "rcpt_charge_accounts":
                br = new RcptChargeAccountsInfo();
                break;
            case "rate_kind":
                br = new RateKind();
                break;
            case "commission_kind":
                br = new CommissionKind();
                break;
            case "cash_report_type":
                br = new CashReportType();
                break;
            case "service_type":
                br = new ServiceType();
                break;
            case "print_forms_settings":
                br = new PrintFormsSettings();
                break;
            case "general_agreement":
                br = new GeneralAgreement();
                break;
            case "hcs_provider":
                br = new HcsProvider();
                break;
            default:
                throw new ServiceException(4, Messages.getMessage("ServerRespError"));
        }
        // The item text is decoded as Cp1251 before parsing, as everywhere else in this class.
        KeyValueContent rs = new KeyValueContent(
                new ByteArrayInputStream(item.text().getBytes("Cp1251")), null);
        if ("budget_item".equals(itemName)) {
            br.setExternalId(Long.parseLong((String) rs.getFieldValue("10")));
        } else {
            br.setExternalId(Long.parseLong((String) rs.getFieldValue("id")));
        }
        br.setVersion(Integer.parseInt((String) rs.getFieldValue("version")));
        br.fromDefaultContntent(rs);
        return br;
    }


    /**
     * Удаление объекта по внешнему идентификатору
     *
     * @param del Элемент с информацией об удаляемом объекте
     * @param cls Класс удаляемого объекта
     * @param ds  Сессия, из которой удаляется объект
     */
    private void deleteByExternalId(XmlElement del, Class cls, DatabaseSession ds) throws ChainedException {
        // An element without id falls back to "0" and so deletes objects whose external id is 0.
        String externalId =
                del.getAttribute("id", "0");
        ds.delete(new ObjectQuery(cls, "externalId=={0}").setParameter(0, new Long(externalId)));
    }


    /**
     * Applies a diff of the BIC directory in the shared store. delete removes by BIC, update and
     * add are both upserts keyed by the parsed BIC, and empty text is skipped. Any other child, or
     * a root that is not a diff, aborts the import without pushing the closing RESPUpdBic entry.
     */
    private void updateBic(XmlElement updBicXml) throws Exception {
        SinkerServer.logMessage("Обновление справочника БИКов");
        outbox.push(ActionResult.ok("RESPUpdBic", Messages.getMessage("RefreshBICRef")));
        if ("diff".equals(updBicXml.action())) {
            for (Enumeration e = updBicXml.children(); e.hasMoreElements(); ) {
                XmlElement r = (XmlElement) e.nextElement();
                if ("delete".equals(r.action())) {
                    referenceStore.delete(new ObjectQuery(RussianSWIFTInfo.class, "bic=={0}").setParameter(0, r.text()));
                    SinkerServer.logMessage("Удален " + r.text());
                } else if ("update".equals(r.action()) || "add".equals(r.action())) {
                    String s = r.text();
                    if (s != null && !s.isEmpty()) {
                        RussianSWIFTInfo swi = parseRussianSwift(s);
                        SortableObjectSet os = referenceStore.query(
                                new ObjectQuery(RussianSWIFTInfo.class, "bic=={0}").setParameter(0, swi.bic));
                        if (os.size() != 0) {
                            referenceStore.update(os.getKey(0), swi);
                            SinkerServer.logMessage("Обновлен " + swi);
                        } else {
                            referenceStore.insert(swi);
                            SinkerServer.logMessage("Вставлен " + swi);
                        }
                    }
                } else {
                    throw new ServiceException(4,
                            Messages.getMessage("ServerRespError"));
                }
            }
            outbox.push(ActionResult.fail("RESPUpdBic", "OK", "OK"));
        } else {
            throw new ServiceException(4, Messages.getMessage("ServerRespError"));
        }
    }


    /**
     * Reads a record with one field per line: the first line is ignored, then account, BIC, city,
     * delivery and name, each empty line stored as null. A record with fewer lines makes readLine
     * return null and the length check throw NullPointerException.
     */
    private RussianSWIFTInfo parseRussianSwift(String bic) throws IOException {
        RussianSWIFTInfo swi;
        BufferedReader Rdr =
                new BufferedReader(new StringReader(bic));
        Rdr.readLine();
        swi = new RussianSWIFTInfo();
        String account = Rdr.readLine();
        swi.account = account.length() == 0 ? null : account;
        String bicRS = Rdr.readLine();
        swi.bic = bicRS.length() == 0 ? null : bicRS;
        String city = Rdr.readLine();
        swi.city = city.length() == 0 ? null : city;
        String delivery = Rdr.readLine();
        swi.delivery = delivery.length() == 0 ? null : delivery;
        String name = Rdr.readLine();
        swi.name = name.length() == 0 ? null : name;
        return swi;
    }


    /**
     * Same scheme as updateBic for the SWIFT directory, with records parsed by parseSwift and
     * keyed by their BIC.
     */
    private void updateSwift(XmlElement updSwiftXml) throws Exception {
        SinkerServer.logMessage("Обновление справочника SWIFT");
        outbox.push(ActionResult.ok("RESPUpdSwift", Messages.getMessage("RefreshSwiftRef")));
        if ("diff".equals(updSwiftXml.action())) {
            for (Enumeration e = updSwiftXml.children(); e.hasMoreElements(); ) {
                XmlElement r = (XmlElement) e.nextElement();
                if ("delete".equals(r.action())) {
                    referenceStore.delete(new ObjectQuery(SWIFTInfo.class, "bic=={0}").setParameter(0, r.text()));
                    SinkerServer.logMessage("Удален " + r.text());
                } else if ("update".equals(r.action()) || "add".equals(r.action())) {
                    String s = r.text();
                    if (s != null && !s.isEmpty()) {
                        // operating with non-null content
                        SWIFTInfo swi = parseSwift(s);
                        SortableObjectSet os = referenceStore.query(new ObjectQuery(SWIFTInfo.class, "bic=={0}")
                                .setParameter(0, swi.bic));
                        if (os.size() != 0) {
                            referenceStore.update(os.getKey(0), swi);
                            SinkerServer.logMessage("Обновлен " + swi);
                        } else {
                            referenceStore.insert(swi);
                            SinkerServer.logMessage("Вставлен " + swi);
                        }
                    }
                } else {
                    throw new ServiceException(4,
                            Messages.getMessage("ServerRespError"));
                }
            }
            outbox.push(ActionResult.fail("RESPUpdSwift", "OK", "OK"));
        } else {
            throw new ServiceException(4, Messages.getMessage("ServerRespError"));
        }
    }


	/**
	 * Same diff scheme for CBC records keyed by their cbc value, using deleteByQuery; the root is
	 * checked before any child is read.
	 */
	private void updateCbc(XmlElement response) throws Exception {
		SinkerServer.logMessage("Обновление справочника КБК");
		outbox.push(ActionResult.ok("RESPUpdCbc", Messages.getMessage("RefreshCbcRef")));
		if (!"diff".equals(response.getOperation()))
			throw new ServiceException(4, Messages.getMessage("ServerRespError"));
		Enumeration cbcn = response.getChildren();
		while (cbcn.hasMoreElements()) {
			XmlElement el = (XmlElement) cbcn.nextElement();
			if ("delete".equals(el.getOperation())) {
				ObjectQuery qr = new ObjectQuery(CBCInfo.class, "cbc=={0}").setParameter(0, el.getText());
				referenceStore.deleteByQuery(qr);
				SinkerServer.logMessage("Удален " + el.getText());
			} else if ("update".equals(el.getOperation()) || "add".equals(el.getOperation())) {
				String s = el.getText();
				if (s == null || s.isEmpty())
					continue;
				CBCInfo cbc = parseCbc(s);
				ObjectQuery qr = new ObjectQuery(CBCInfo.class, "cbc=={0}").setParameter(0, cbc.cbc);
				SortableObjectSet os = referenceStore.query(qr);
				if (os.size() == 0) {
					referenceStore.insert(cbc);
					SinkerServer.logMessage("Вставлен " + cbc);
				} else {
					referenceStore.update(os.getKey(0), cbc);
					SinkerServer.logMessage("Обновлен " + cbc);
				}
			} else
				throw new ServiceException(4, Messages.getMessage("ServerRespError"));
		}
		outbox.push(ActionResult.fail("RESPUpdCbc", "OK", "OK"));
	}


	/**
	 * Replaces the whole country list in the shared store: the schema is added when missing,
	 * otherwise every country is deleted, then each country child is inserted. Errors are logged
	 * and reported under RESPUpdCountries instead of being thrown, so updateReference still
	 * records the version after a failure.
	 */
	private void updateCountries(XmlElement response) {
		SinkerServer.logMessage("Обновление справочника стран");
		outbox.push(ActionResult.ok("RESPUpdCountries", Messages.getMessage("RefreshCountriesRef")));
		try {
			ObjectDatabase cds = (ObjectDatabase) referenceStore;
			if (!cds.listSchemas().contains(CountryInfo.class.getName()))
				cds.addSchema(CountryInfo.class.getName());
			else
				referenceStore.deleteByQuery(new ObjectQuery(CountryInfo.class, null));
			Enumeration countrysn = response.getChildren();
			while (countrysn.hasMoreElements()) {
				XmlElement el = (XmlElement) countrysn.nextElement();
				if ("country".equals(el.getOperation())) {
					CountryInfo ci = parseCountry(el);
					referenceStore.insert(ci);
					SinkerServer.logMessage("В справочник добавлена страна " + ci);
				} else
					throw new ServiceException(4, Messages.getMessage("ServerRespError"));
			}
			outbox.push(ActionResult.fail("RESPUpdCountries", "OK", "OK"));
		} catch (Exception exp) {
			SinkerServer.logError(exp);
			outbox.push(ActionResult.fail("RESPUpdCountries", "ERR", Messages.getMessage("Error"), exp.getMessage()));
		}
	}


	/**
	 * Rebuilds the contract list in the client store from update children. Any error, including a
	 * root that is not a diff, is printed and rethrown as RuntimeException, which stops the
	 * import.
	 */
	private void updateContracts(XmlElement response) {
		SinkerServer.logMessage("Обновление справочника договоров");
		try {
			ObjectDatabase cds = (ObjectDatabase) dataStore;
			if (!cds.listSchemas().contains(Contract.class.getName()))
				cds.addSchema(Contract.class.getName());
			if (!"diff".equals(response.getOperation()))
				throw new ServiceException(4, Messages.getMessage("ServerRespError"));
			// The diff is treated as the full list: all contracts are cleared first, and any
			// failure after this point is passed on, so the new version is not stored.
			dataStore.deleteByQuery(new ObjectQuery(Contract.class, null));
			Enumeration cntn = response.getChildren();
			while (cntn.hasMoreElements()) {
				XmlElement el = (XmlElement) cntn.nextElement();
				if ("update".equals(el.getOperation())) {
					Contract cont = parseContract(el.getText());
					dataStore.insert(cont);
					SinkerServer.logMessage("Вставлен договор c ID=" + cont.id);
				} else
					throw new ServiceException(4, Messages.getMessage("ServerRespError"));
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			throw new RuntimeException(exp);
		}
	}


	/**
	 * Same full rebuild for contract payers, but in the shared store; errors stop the import the
	 * same way.
	 */
	private void updateContractPayers(XmlElement response) {
		SinkerServer.logMessage("Обновление справочника плательщиков по договорам");
		try {
			ObjectDatabase cds = (ObjectDatabase) referenceStore;
			if (!cds.listSchemas().contains(ContractPayer.class.getName()))
				cds.addSchema(ContractPayer.class.getName());
			if (!"diff".equals(response.getOperation()))
				throw new ServiceException(4, Messages.getMessage("ServerRespError"));
			referenceStore.deleteByQuery(new ObjectQuery(ContractPayer.class, null));
			Enumeration paysern = response.getChildren();
			while (paysern.hasMoreElements()) {
				XmlElement el = (XmlElement) paysern.nextElement();
				if ("update".equals(el.getOperation())) {
					ContractPayer pay = parseContractPayer(el.getText());
					referenceStore.insert(pay);
					SinkerServer.logMessage("Вставлен плательщик " + pay.payer + " по договору c ID=" + pay.contractId);
				} else
					throw new ServiceException(4, Messages.getMessage("ServerRespError"));
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			throw new RuntimeException(exp);
		}
	}


	/**
	 * Replaces the login history with the entries of the first child, which must be a diff. Update
	 * and insert entries are stored alike; an inserted entry with credential type 0 and isAllowed
	 * other than "1" also raises an ERR entry naming its region. Errors are reported, not thrown.
	 */
	private void updateLoginInfo(XmlElement response) {
		if (response == null || response.getChildCount() == 0)
			return;
		XmlElement diff = (XmlElement) response.getChildList().elementAt(0);
		SinkerServer.logMessage("Обновление справочника сеансов работы");
		outbox.push(ActionResult.ok("REQULoginInfo", Messages.getMessage("RefreshLoginInfo")));
		try {
			ObjectDatabase cds = (ObjectDatabase) dataStore;
			if (!cds.listSchemas().contains(LoginInfo.class.getName()))
				cds.addSchema(LoginInfo.class.getName());
			// Counts insert entries only, for the LoginsCount message.
			int millionse = 0;
			if (!"diff".equals(diff.getOperation()))
				throw new ServiceException(4, Messages.getMessage("ServerRespError"));
			dataStore.deleteByQuery(new ObjectQuery(LoginInfo.class, null));
			Enumeration evtn = diff.getChildren();
			while (evtn.hasMoreElements()) {
				XmlElement el = (XmlElement) evtn.nextElement();
				if ("update".equals(el.getOperation()) || "insert".equals(el.getOperation())) {
					LoginInfo li = parseLoginInfo(el.getText());
					if ("insert".equals(el.getOperation())) {
						millionse++;
						if (li.credentialType == 0 && !"1".equals(li.isAllowed))
							outbox.push(ActionResult.fail("REQULoginInfo", "ERR", Messages.getMessage("Error"),
								Messages.getMessage("NotAllowedLogin", li.region)));
					}
					dataStore.insert(li);
					SinkerServer.logMessage("Вставлен сеанс работы от " + li.time);
				} else
					throw new ServiceException(4, Messages.getMessage("ServerRespError"));
			}
			outbox.push(ActionResult.fail("REQULoginInfo", "OK", Messages.getMessage("LoginsCount", Integer.toString(millionse))));
		} catch (Exception exp) {
			SinkerServer.logError(exp);
			outbox.push(ActionResult.fail("REQULoginInfo", "ERR", Messages.getMessage("Error"), exp.getMessage()));
		}
	}


	/**
	 * Upserts SMS messages by messageId without clearing older ones, counting only new messages.
	 * No start entry is pushed, only the final OK or ERR entry; errors are not thrown.
	 */
	private void updateSentMessageInfo(XmlElement response) {
		if (response == null || response.getChildCount() == 0)
			return;
		XmlElement diff = (XmlElement) response.getChildList().elementAt(0);
		SinkerServer.logMessage("Обновление статистики SMS-Банкинга");
		try {
			int numSent = 0;
			if (!"diff".equals(diff.getOperation()))
				throw new ServiceException(4, Messages.getMessage("ServerRespError"));
			Enumeration msn = diff.getChildren();
			while (msn.hasMoreElements()) {
				XmlElement el = (XmlElement) msn.nextElement();
				if ("update".equals(el.getOperation())) {
					SentMessageInfo smi = parseSentMessage(el.getText());
					// A message already stored is replaced as a whole by the new record.
					ObjectQuery objQuery = new ObjectQuery(SentMessageInfo.class, "messageId=={0}").setParameter(0, smi.messageId);
					SortableObjectSet oset = dataStore.query(objQuery);
					if (oset.size() == 0) {
						dataStore.insert(smi);
						numSent++;
						SinkerServer.logMessage("Вставлено сообщение ID" + smi.messageId + " от " + smi.externalStatusTime);
					} else {
						dataStore.update(oset.getKey(0), smi);
						SinkerServer.logMessage("Обновлено сообщение ID" + smi.messageId + " от " + smi.externalStatusTime);
					}
				} else
					throw new ServiceException(4, Messages.getMessage("ServerRespError"));
			}
			outbox.push(ActionResult.fail("REQUSentMessageInfo", "OK", Messages.getMessage("SentMessageCount", Integer.toString(numSent))));
		} catch (Exception exp) {
			SinkerServer.logError(exp);
			outbox.push(ActionResult.fail("REQUSentMessageInfo", "ERR", Messages.getMessage("Error"), exp.getMessage()));
		}
	}


	/**
	 * Replaces the budget calendar in the shared store with the update children; errors are
	 * reported under RESPUpdBudgetCalendar, not thrown.
	 */
	private void updateBudgetCalendar(XmlElement response){
		SinkerServer.logMessage("Обновление справочника с платежным календарем");
		outbox.push(ActionResult.ok("RESPUpdBudgetCalendar", Messages.getMessage("RESPUpdBudgetCalendar")));
		try{
			ObjectDatabase cds = (ObjectDatabase) referenceStore;
			if(!cds.listSchemas().contains(BudgetCalendar.class.getName()))
				cds.addSchema(BudgetCalendar.class.getName());
			if (!"diff".equals(response.getOperation()))
				throw new ServiceException(4, Messages.getMessage("ServerRespError"));
			referenceStore.deleteByQuery(new ObjectQuery(BudgetCalendar.class, null));
			Enumeration bcyy = response.getChildren();
			while(bcyy.hasMoreElements()){
				XmlElement el = (XmlElement) bcyy.nextElement();
				if ("update".equals(el.getOperation())) {
					BudgetCalendar bc = parseBudgetCalendar(el.getText());
					referenceStore.insert(bc);
					SinkerServer.logMessage("Вставлен " + bc);
				} else
					throw new ServiceException(4, Messages.getMessage("ServerRespError"));
			}
			outbox.push(ActionResult.fail("RESPUpdBudgetCalendar", "OK", "OK"));
		} catch (Exception exp) {
			SinkerServer.logError(exp);
			outbox.push(ActionResult.fail("RESPUpdBudgetCalendar", "ERR", Messages.getMessage("Error"), exp.getMessage()));
		}

	}


	/**
	 * Replaces the client's KeyInfo records with the update children; errors are only logged, with
	 * no entry for the user.
	 */
	private void updateKeyInfo(XmlElement response){
		SinkerServer.logMessage("Обновление информации о ключах ЭП");
		try{
			ObjectDatabase cds = (ObjectDatabase) dataStore;
			if(!cds.listSchemas().contains(KeyInfo.class.getName()))
				cds.addSchema(KeyInfo.class.getName());
			if(!"diff".equals(response.getOperation()))
				throw new ServiceException(4, Messages.getMessage("ServerRespError"));
			dataStore.deleteByQuery(new ObjectQuery(KeyInfo.class, null));
			Enumeration keysnn = response.getChildren();
			while(keysnn.hasMoreElements()){
				XmlElement el = (XmlElement) keysnn.nextElement();
				if ("update".equals(el.getOperation())) {
					KeyInfo ki = parseKeyInfo(el.getText());
					dataStore.insert(ki);
					SinkerServer.logMessage("Вставлен " + ki);
				} else
					throw new ServiceException(4, Messages.getMessage("ServerRespError"));
			}
		} catch (Exception exp) {
			SinkerServer.logError(exp);
		}
	}

	/**
	 * Same pattern as dateFormat in a separate instance, used by the line-based parsers.
	 */
	private final SimpleDateFormat dateFormat_mask = new SimpleDateFormat("dd.MM.yyyy");


	/**
	 * Reads one line as an int, an empty line giving 0; at the end of input readLine returns null
	 * and length() throws NullPointerException.
	 */
	private static int readIntLine(BufferedReader reader) throws IOException {
		String sNext = reader.readLine();
		return sNext.length() == 0 ? 0 : Integer.parseInt(sNext);
	}


	/**
	 * Returns the next line, or null for an empty one; at the end of input it throws
	 * NullPointerException.
	 */
	private static String readNullableLine(BufferedReader reader) throws IOException {
		String sNext = reader.readLine();
		return sNext.length() == 0 ? null : sNext;
	}


	/**
	 * Replaces all bank cross rates in the client store; the count covers each update child
	 * inserted. A failure part-way is only logged, leaving the rates inserted so far and no
	 * closing entry.
	 */
	private void updateBankCrossRates(XmlElement node) {
		SinkerServer.logMessage("Обновление информации о курсах валют банка");

		BankCrossRateInfo[] aBankCrossRates = null;

		try {
			if (!"diff".equals(node.getTagName())) {
				throw new ServiceException(4, Messages.getMessage("ServerRespError"));
			}

			int nCount = 0;
			dataStore.deleteByQuery(new ObjectQuery(BankCrossRateInfo.class,
				null));

			for (Enumeration chElms = node.getChildren(); chElms
				.hasMoreElements(); nCount++) {
				XmlElement elmentChld = (XmlElement) chElms.nextElement();

				if ("update".equals(elmentChld.getTagName())) {
					// The one-element array only carries the parsed value to the insert below.
					aBankCrossRates = new BankCrossRateInfo[1];
					aBankCrossRates[0] = parseBankCrossRate(elmentChld
						.getText());
				} else {
					throw new ServiceException(4, Messages.getMessage("ServerRespError"));
				}

				dataStore.insert(aBankCrossRates[0]);
				SinkerServer.logMessage("Вставлен " + aBankCrossRates[0]);
			}

			outbox.push(ActionResult.fail("REQUBankRates", "OK",
				Messages.getMessage("BankRatesCount", Integer.toString(nCount))));
		} catch (Exception caughtEx) {
			SinkerServer.logError(caughtEx);
		}
	}


	/**
	 * Replaces the bank branch list in the shared store with the update children; errors are only
	 * logged and no entry is pushed.
	 */
	private void updateBankBranches(XmlElement node) {
		SinkerServer.logMessage("Обновление информации о системных банках");

		try {
			if (!"diff".equals(node.getTagName())) {
				throw new ServiceException(4, Messages.getMessage("ServerRespError"));
			}

			referenceStore.deleteByQuery(new ObjectQuery(BankBranchInfo.class,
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
					throw new ServiceException(4, Messages.getMessage("ServerRespError"));
				}

				referenceStore.insert(aBankBranches[0]);
				SinkerServer.logMessage("Вставлен " + aBankBranches[0]);
			}

		} catch (Exception caughtEx) {
			SinkerServer.logError(caughtEx);
		}
	}


	/**
	 * Same full replacement for calendar days in the shared store; errors are only logged.
	 */
	private void updateCalendar(XmlElement node) {
		SinkerServer.logMessage("Обновление информации о календаре");

		try {
			if (!"diff".equals(node.getTagName())) {
				throw new ServiceException(4, Messages.getMessage("ServerRespError"));
			}

			referenceStore.deleteByQuery(new ObjectQuery(CalendarInfo.class,
				null));

			for (Enumeration chElms = node.getChildren(); chElms
				.hasMoreElements();) {
				XmlElement elmentChld = (XmlElement) chElms.nextElement();
				CalendarInfo[] aCalendar = null;

				if ("update".equals(elmentChld.getTagName())) {
					aCalendar = new CalendarInfo[1];
					aCalendar[0] = parseCalendar(elmentChld.getText());
				} else {
					throw new ServiceException(4, Messages.getMessage("ServerRespError"));
				}

				referenceStore.insert(aCalendar[0]);
				SinkerServer.logMessage("Вставлен " + aCalendar[0]);
			}

		} catch (Exception caughtEx) {
			SinkerServer.logError(caughtEx);
		}
	}


	/**
	 * Replaces the client's token records with the update children of a diff; errors are only
	 * logged.
	 */
	private void updateVascoTokens(XmlElement node) {
		SinkerServer.logMessage("Обновление информации об ОТР-токенах");

		VascoTokenInfo[] aTokens;

		try {
			// The cast assumes dataStore is a ObjectDatabase, and any other session type ends in
			// a logged ClassCastException. The set is created first so that the deleteAll and
			// insert below have a set named after the class to work on.
			ObjectDatabase cdbStore = (ObjectDatabase) dataStore;
			boolean setExists = cdbStore.listSchemas().contains(VascoTokenInfo.class.getName());

			if (!setExists) {
				cdbStore.addSchema(VascoTokenInfo.class.getName());
			}

			if (!"diff".equals(node.getTagName())) {
				throw new ServiceException(4, Messages.getMessage("ServerRespError"));
			}

			dataStore.deleteByQuery(new ObjectQuery(VascoTokenInfo.class, null));

			for (Enumeration chElms = node.getChildren(); chElms
				.hasMoreElements();) {
				XmlElement elmentChld = (XmlElement) chElms.nextElement();

				if ("update".equals(elmentChld.getTagName())) {
					aTokens = new VascoTokenInfo[1];
					aTokens[0] = parseVascoToken(elmentChld.getText());
				} else {
					throw new ServiceException(4, Messages.getMessage("ServerRespError"));
				}

				dataStore.insert(aTokens[0]);
				SinkerServer.logMessage("Вставлен " + aTokens[0]);
			}
		} catch (Exception caughtEx) {
			SinkerServer.logError(caughtEx);
		}
	}


	/**
	 * Replaces the client's phone token records, registering the schema on first use; errors are
	 * only logged.
	 */
	private void updateSmsTokens(XmlElement node) {
		SinkerServer.logMessage("Обновление информации о телефонах для получения одноразовых паролей");

		SmsTokenInfo[] aTokens;

		try {
			ObjectDatabase cdbStore = (ObjectDatabase) dataStore;
			boolean setExists = cdbStore.listSchemas()
				.contains(SmsTokenInfo.class.getName());

			if (!setExists) {
				cdbStore.addSchema(SmsTokenInfo.class.getName());
			}

			if (!"diff".equals(node.getTagName())) {
				throw new ServiceException(4, Messages.getMessage("ServerRespError"));
			}

			dataStore.deleteByQuery(new ObjectQuery(SmsTokenInfo.class, null));

			for (Enumeration chElms = node.getChildren(); chElms
				.hasMoreElements();) {
				XmlElement elmentChld = (XmlElement) chElms.nextElement();

				if ("update".equals(elmentChld.getTagName())) {
					aTokens = new SmsTokenInfo[1];
					aTokens[0] = parseSmsToken(elmentChld.getText());
				} else {
					throw new ServiceException(4, Messages.getMessage("ServerRespError"));
				}

				dataStore.insert(aTokens[0]);
				SinkerServer.logMessage("Вставлен " + aTokens[0]);
			}
		} catch (Exception caughtEx) {
			SinkerServer.logError(caughtEx);
		}
	}


	/**
	 * Two lines: a dd.MM.yyyy date and the holiday text stored as read.
	 */
	private CalendarInfo parseCalendar(String updateReq) throws IOException,
		ParseException {

		CalendarInfo calendar = new CalendarInfo();
		BufferedReader data = new BufferedReader(new StringReader(updateReq));
		String dateString;

		dateString = data.readLine();
		calendar.calendarDate = dateFormat_mask.parse(dateString);
		calendar.holiday = data.readLine();

		return calendar;
	}


	/**
	 * Six lines: BIK, address, name, short name, English name and numeric branch id; only the id
	 * is parsed, so only it can throw NumberFormatException.
	 */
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
		bankBranch.branchId = Long.parseLong(dataLine);

		return bankBranch;
	}


	/**
	 * The record needs all eight lines; dates use dd.MM.yyyy and the rate is kept as an exact
	 * BigDecimal.
	 */
	private BankCrossRateInfo parseBankCrossRate(String updateReq)
		throws IOException, ParseException {

		BankCrossRateInfo crossRate = null;
		BufferedReader data = new BufferedReader(new StringReader(updateReq));
		String dataLine;
		crossRate = new BankCrossRateInfo();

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


	/**
	 * Five fields after the ignored line: address, BIC, city, country code and name, empty lines
	 * becoming null.
	 */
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


	/**
	 * Code and description after the ignored line, empty lines becoming null.
	 */
	private CBCInfo parseCbc(String updateReq) throws IOException {
		BufferedReader data = new BufferedReader(new StringReader(updateReq));
		// the first line is skipped
		data.readLine();
		CBCInfo cbcInfo = new CBCInfo();
		cbcInfo.cbc = readNullableLine(data);
		cbcInfo.description = readNullableLine(data);
		return cbcInfo;
	}


	/**
	 * Country fields come from attributes of the element rather than from lines of text.
	 */
	private CountryInfo parseCountry(XmlElement node) throws IOException {
		CountryInfo country = new CountryInfo();
		country.code = node.getAttribute("code");
		country.name = node.getAttribute("country");
		country.name_latin = node.getAttribute("eng_name");
		country.ziso_code = node.getAttribute("iso_code");
		country.ibanISOCode = node.getAttribute("iban_iso_code");
		country.ibanLength = node.getAttribute("iban_length");
		return country;
	}


	/**
	 * Three required lines: budget item id, payment date in dd.MM.yyyy and limit as BigDecimal.
	 */
	private BudgetCalendar parseBudgetCalendar(String updateReq)
		throws IOException, ParseException {

		BufferedReader data = new BufferedReader(new StringReader(updateReq));
		BudgetCalendar calendar = new BudgetCalendar();
		calendar.budget_item_id = Long.parseLong(data.readLine());
		calendar.payment_date = dateFormat_mask.parse(data.readLine());
		calendar.sum_limit = new BigDecimal(data.readLine());
		return calendar;
	}


	/**
	 * Eighteen lines in fixed order. Id, client id, status, status date and version are required;
	 * the conclude, begin and end dates and the four amounts may be empty and then stay null; text
	 * fields are kept as read.
	 */
	private Contract parseContract(String updateReq)
		throws IOException, ParseException {

		BufferedReader data = new BufferedReader(new StringReader(updateReq));
		Contract contract = new Contract();
		contract.id = Long.parseLong(data.readLine());
		contract.mclientId = Long.parseLong(data.readLine());
		String concludeDate = data.readLine();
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


	/**
	 * Four lines: id, payer id, payer name and contract id.
	 */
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


	/**
	 * Reads a record whose length depends on its content. Credential id and the seventeen-digit
	 * time are required; an empty credential type gives 0, which also decides whether a sign group
	 * line follows.
	 */
	private LoginInfo parseLoginInfo(String updateReq)
		throws IOException, ParseException {

		BufferedReader data = new BufferedReader(new StringReader(updateReq));
		LoginInfo login = new LoginInfo();
		login.credentialId = Long.parseLong(data.readLine());
		login.credentialType = readIntLine(data);
		login.channel = readNullableLine(data);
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


	/**
	 * Ten lines: id, address type, address, message type, subject, encoded body, status, status
	 * time, parts and external status time. The body is decoded by EncodingUtils and read as
	 * Cp1251 text, an empty body staying null; both times are required seventeen-digit timestamps.
	 */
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
		String encodedBody = readNullableLine(data);
		if (encodedBody != null && encodedBody.length() > 0) {
			byte[] bodyBytes = EncodingUtils.decode(encodedBody);
			body = new String(bodyBytes, "Cp1251");
		}
		message.body = body;
		message.status = readNullableLine(data);
		message.statusTime = timestampFormat.parse(data.readLine());
		message.parts = readNullableLine(data);
		message.externalStatusTime = timestampFormat.parse(data.readLine());
		return message;
	}


	/**
	 * Eight lines: owner, last login time (optional, dd.MM.yyyy HH:mm), id, end date, type, chip
	 * type (optional), group and status.
	 */
	private KeyInfo parseKeyInfo(String updateReq)
		throws IOException, ParseException {

		BufferedReader data = new BufferedReader(new StringReader(updateReq));
		KeyInfo key = new KeyInfo();
		key.ownerFIO = data.readLine().trim();
		// placeholder sent for keys without an owner name
		if ("{$NO_NAME}".equalsIgnoreCase(key.ownerFIO)) {
			key.ownerFIO = "";
		}
		String lastLogin = data.readLine();
		if (lastLogin != null && !lastLogin.isEmpty()) {
			key.lastLoginTime = dateTimeFormat.parse(lastLogin);
		}
		key.id = Long.parseLong(data.readLine());
		key.endDate = dateFormat_mask.parse(data.readLine());
		key.type = Integer.parseInt(data.readLine());
		String chipType = data.readLine();
		if (chipType != null && !chipType.isEmpty()) {
			key.zChipType = chipType;
		}
		key.group = Integer.parseInt(data.readLine());
		key.status = Integer.parseInt(data.readLine());
		return key;
	}


	/**
	 * Six lines: id, phone number, status, status date, statement number and administrator name.
	 */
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


	/**
	 * Seven lines: token id, status, token type, status date, statement number, administrator name
	 * and serial id.
	 */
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

	/** Принятие от сервера обновленного справочника валют. */
	private void updateCurrencies(XmlElement dataItems) {
		// Applies a currency diff to the shared store: delete removes by numeric code, update and
		// add upsert by the parsed code. Errors, including a root that is not a diff, are reported
		// under RESPUpdCur but neither logged nor thrown.
		SinkerServer.logMessage("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0441\u043f\u0440\u0430\u0432\u043e\u0447\u043d\u0438\u043a\u0430 \u0412\u0430\u043b\u044e\u0442");
		outbox.push(ActionResult.ok("RESPUpdCur", Messages.getMessage("RefreshCurRef")));

		try {
			if (!"diff".equals(dataItems.getName())) {
				throw new ServiceException(4, Messages.getMessage("ServerRespError"));
			}
			for (Enumeration en = dataItems.getChildren(); en.hasMoreElements();) {
				XmlElement item = (XmlElement) en.nextElement();
				if ("delete".equals(item.getName())) {
					referenceStore.delete(new ObjectQuery(CurrencyInfo.class, "num_code=={0}").setParameter(0, item.getContent()));
					SinkerServer.logMessage("\u0423\u0434\u0430\u043b\u0435\u043d\u0430 \u0432\u0430\u043b\u044e\u0442\u0430 \u0441 \u043a\u043e\u0434\u043e\u043c " + item.getContent());
				}
				else if ("update".equals(item.getName()) || "add".equals(item.getName())) {
					CurrencyInfo currency = parseCurrency(item.getContent());
					SortableObjectSet currencies = referenceStore.query(new ObjectQuery(CurrencyInfo.class,
							"num_code=={0}").setParameter(0, currency.num_code));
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
					throw new ServiceException(4, Messages.getMessage("ServerRespError"));
				}
			}
			outbox.push(ActionResult.fail("RESPUpdCur", "OK", "OK"));
		}
		catch (Exception e) {
			outbox.push(ActionResult.fail("RESPUpdCur", "ERR", Messages.getMessage("Error"), e.getMessage()));
		}
	}


	/** Разбор описания валюты: первая строка пропускается, далее по строке на каждое поле. */
	private CurrencyInfo parseCurrency(String currencyInf) throws IOException {
		BufferedReader rdr = new BufferedReader(new StringReader(currencyInf));
		rdr.readLine();
		CurrencyInfo ret = new CurrencyInfo();
		String field = rdr.readLine();
		// An empty id becomes -1 and empty decimals become 2; every other empty field becomes
		// null.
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


	/** Принятие от сервера списков изменений по операциям. */
	private void requestOperations(XmlElement dataItems) throws Exception {
		// Replaces the stored operations and balances of the requested period: account operations,
		// external account operations and both saldo kinds are deleted for the range and reloaded
		// from the item, ext_item, saldo and ext_saldo children. account_details children update
		// account attributes, and cert children go to the shared store. An operation for an
		// account not held locally throws and ends the import.
		String requestId = dataItems.getAttribute("id");
		String start = idResolver.getBegin(requestId);
		// Shifting the end by a day makes the range start to end+1 exclusive, covering the whole
		// last day; java.util.Date rolls a day past the month's end into the next month, so the
		// shifted bound stays valid.
		Date end = dateFormat.parse(idResolver.getEnd(requestId));
		// Добавим к конечной дате 1 день, чтобы она вошла в диапазон.
		end.setDate(end.getDate() + 1);
		String endStr = dateFormat.format(end);
		ObjectQuery clean = new ObjectQuery(AccountOperation.class,
				"date>='" + start + "' && date<'" + endStr + "'");
		dataStore.delete(clean);
		int operCount = 0;
		// The count grows after each storeOperation call returns.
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
				+ Messages.getMessage("ExtOpersCount", Integer.toString(eOperCount)))));
		SinkerServer.logMessage("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u043e " + operCount
				+ " \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438 \u043f\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u0443: "
				+ idResolver.toString(requestId));
		SinkerServer.logMessage("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u043e " + eOperCount
				+ " \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438 \u043f\u043e \u0432\u043d\u0435\u0448\u043d\u0438\u043c \u0441\u0447\u0435\u0442\u0430\u043c \u043f\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u0443: "
				+ idResolver.toString(requestId));

	}


	private void requestStateCharges(XmlElement dataItems) throws Exception {
		// Replaces every StateCharge with the state_charge children and reports how many were
		// stored.
		String requestId = dataItems.getAttribute("id");

		ObjectQuery clean = new ObjectQuery(StateCharge.class, null);
		dataStore.delete(clean);
		int acc = 0;
		for (Enumeration en = dataItems.getChildren("state_charge"); en.hasMoreElements();) {
			dataStore.insert(readStateCharge((XmlElement)en.nextElement()));
			acc++;
		}

		outbox.push(ActionResult.fail("REQUStateCharges", "OK", Messages.getMessage(
				"StateChargesCount", Integer.toString(acc))));
		SinkerServer.logMessage("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u043e " + acc
				+ " \u043d\u0430\u0447\u0438\u0441\u043b\u0435\u043d\u0438\u0439 \u043f\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u0443: "
				+ idResolver.toString(requestId));

	}


	private void storeCertificates(XmlElement element) throws ChainedException {
		// referenceStore must be a ObjectDatabase here, or the cast throws ClassCastException.
		// The type is registered before the first insert.
		ObjectDatabase s = (ObjectDatabase) referenceStore;
		if (!s.listSchemas().contains(CertificateInfo.class.getName())) {
			s.addSchema(CertificateInfo.class.getName());
		}
		// Each cert replaces any stored certificate with the same key id, so a key repeated in one
		// element keeps only its last entry.
		for (Enumeration en = element.getChildren("cert"); en.hasMoreElements();) {
			XmlElement z = (XmlElement) en.nextElement();
			CertificateInfo certInfo = new CertificateInfo();
			certInfo.keyId = z.getAttribute("id");
			referenceStore
			.delete(new ObjectQuery(CertificateInfo.class, "keyId=={0}", certInfo.keyId));
			certInfo.signGroup = Integer.parseInt(z.getAttribute("signGroup"));
			certInfo.cert = z.getChild("CERTIFICATE").toString();
			referenceStore.insert(certInfo);
		}
	}


	/**
	 * Stores one operation after finding its account. The account is looked up by number (AC), BIC
	 * (IB) and, when IC is non-empty, currency; external operations search ExtAccountsInfo content
	 * positions 0, 2 and 3 instead. Exactly one match is required, otherwise an Exception ends the
	 * import. The operation's accountId is the account's id, or for external accounts its external
	 * id cast to int; every other field is read from a child with a short tag, absent children
	 * giving null.
	 */
	private void storeOperation(XmlElement item, boolean isExternal) throws Exception {
		String ACCOUNT = getText(item, "AC");
		String IC = getText(item, "IC");
		String IB = getText(item, "IB");

		ObjectQuery q = null;

		if (isExternal) {
			if (IC != null && IC.length() != 0) {
				// Positions 0, 2 and 3 of the content array are compared with account number, BIC
				// and currency in that order.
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

		SortableObjectSet accounts = dataStore.query(q);
		if ((accounts==null)||(accounts.size() != 1)) {
			throw new Exception("\u0423\u043a\u0430\u0437\u0430\u043d\u043d\u044b\u0439 \u0441\u0447\u0435\u0442 \u043d\u0435 \u043f\u0440\u0438\u043d\u0430\u0434\u043b\u0435\u0436\u0438\u0442 \u043a\u043b\u0438\u0435\u043d\u0442\u0443");
		}
		int accountId = 0;
		if (isExternal) {
			// For external accounts the external id plays the role that AccountInfo.id plays for
			// own accounts.
			accountId = (int)((ExtAccountsInfo) accounts.getObject(0)).externalId;
		} else {
			accountId = ((AccountInfo) accounts.getObject(0)).id;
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
	 * Trimmed content of the named child, or null when the child is absent.
	 */
	private String getText(XmlElement parent, String name) throws Exception {
		XmlElement child = parent.getChild(name);
		return child == null ? null : child.getContent().trim();
	}


	/**
	 * Parses dd.MM.yyyy; a malformed value throws ParseException, an absent child gives null.
	 */
	private Date getDate(XmlElement parent, String name) throws Exception {
		XmlElement child = parent.getChild(name);
		return child == null ? null : dateFormat.parse(child.getContent().trim());
	}


	/**
	 * Parses dd.MM.yyyy HH:mm; a malformed value throws ParseException, an absent child gives
	 * null.
	 */
	private Date getDateTime(XmlElement parent, String name) throws Exception {
		XmlElement child = parent.getChild(name);
		return child == null ? null : dateTimeFormat.parse(child.getContent().trim());
	}


	/**
	 * Builds a Table with one entry per child element, named by its tag; a null element gives
	 * null.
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


	/**
	 * An absent child gives null, a non-numeric one throws NumberFormatException.
	 */
	private BigDecimal getDecimal(XmlElement parent, String name) throws Exception {
		XmlElement child = parent.getChild(name);
		return child == null ? null : new BigDecimal(child.getContent().trim());
	}

	
	/**
	 * Updates open date, balances, type and free-balance data of the stored account matched by
	 * number (A), BIC (B) and currency (C). A, D, B, C and T must be present; R may be absent and
	 * then stores null; RN, FREE_BALANCE, FREE_BALANCE_DATE and LAST_CLOSED_OPER_DATE are
	 * optional. No match or several matches only log a message.
	 */
	private void updateAccount(XmlElement accountNode) throws Exception
	{
		String accountNumber = accountNode.getChild("A").getText();
		Date openDate = dateFormat.parse(accountNode.getChild("D").getText());
		String bic = accountNode.getChild("B").getText();
		String currency = accountNode.getChild("C").getText();
		String accountType = accountNode.getChild("T").getText();
		BigDecimal openSaldo = getDecimal(accountNode, "R");
		BigDecimal openSaldoN = null;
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
		SortableObjectSet querySet = dataStore.query(query);
		
		// Only an exact single match is updated; the fields are replaced, so an absent optional
		// child clears the stored value.
		if (querySet != null && querySet.size() == 1) {
			AccountInfo account = (AccountInfo) querySet.getObject(0);
			account.openDate = openDate;
			account.openSaldo = openSaldo;
			account.openSaldoN = openSaldoN;
			account.type = Integer.parseInt(accountType);
			account.zfreeBalance = zfreeBalance;
			account.zzfreeBalanceDate = zzfreeBalanceDate;
			account.zzzlastClosedOperDate = zzzlastClosedOperDate;
			dataStore.update(querySet.getKey(0), account);
		} else {
			// Счёт не найден
			SinkerServer.logMessage("\u0423\u043a\u0430\u0437\u0430\u043d\u043d\u044b\u0439 \u0441\u0447\u0435\u0442 \u043d\u0435 \u043f\u0440\u0438\u043d\u0430\u0434\u043b\u0435\u0436\u0438\u0442 \u043a\u043b\u0438\u0435\u043d\u0442\u0443");
		}
	}


	/**
	 * Maps each tagged child to a field; missing ones stay null, and RADDR and RC become Tables.
	 */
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

	
	/**
	 * AI is parsed through BigDecimal and truncated by intValue, so "15" and "15.0" give 15 and
	 * "15.7" also gives 15; a missing AI gives 0. D is required.
	 */
	private void readAccountSaldo(XmlElement node) throws Exception {
		AccountSaldo saldo = new AccountSaldo();
		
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
		
		dataStore.insert(saldo);
	}


	/**
	 * Same rules as readAccountSaldo, without the name, bank and signature fields.
	 */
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
		
		dataStore.insert(saldo);
	}


	/**
	 * Replaces the shared store's rates for the requested period, both ends included. The answer
	 * text holds key-value blocks read one after another from the same stream until next() returns
	 * 0. An empty CBR or MICEXR becomes 0.0; Q is the nominal and must be numeric.
	 */
	private void importRates(XmlElement node) throws Exception {
		// Удаляем старые данные
		String requestId = node.getAttribute("id");
		String dateBegin = idResolver.getBegin(requestId);
		String dateEnd = idResolver.getEnd(requestId);
		ObjectQuery removeQuery = new ObjectQuery(Rate.class, "date>='" + dateBegin + "' && date<='" + dateEnd + "'");
		referenceStore.delete(removeQuery);
		
		ByteArrayInputStream ins = new ByteArrayInputStream(node.getText().getBytes("Cp1251"));
		int counter = 0;
		
		// Размещение курсов валют
		Rate rate = new Rate();
		KeyValueContent b = new KeyValueContent(ins, null);
		while (b.next() != 0) {
			rate.date = dateFormat.parse((String)b.getFieldValue("DATE"));
			rate.isoCode = (String)b.getFieldValue("C");
			String cbrString = (String)b.getFieldValue("CBR");
			if (cbrString.length() == 0)
				cbrString = "0.0";
			rate.cbr = new BigDecimal(cbrString);
			String micexrString = (String)b.getFieldValue("MICEXR");
			if (micexrString.length() == 0)
				micexrString = "0.0";
			rate.micexr = new BigDecimal(micexrString);
			rate.nominal = Integer.parseInt((String)b.getFieldValue("Q"));
			referenceStore.insert(rate);
			
			b = new KeyValueContent(ins, null);
			counter++;
		}
		
		// Информируем клиента
		outbox.push(
			ActionResult.fail("REQURates", "OK", 
			Messages.getMessage("RatesCount", Integer.toString(counter))));
		
		SinkerServer.logMessage("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u043e " + counter + " \u043a\u0443\u0440\u0441\u043e\u0432 \u043f\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u0443: " + idResolver.toString(requestId));
	}


	/**
	 * Replaces the whole iBankBIC list in the shared store with the key-value blocks of the node,
	 * reading BIC, NAME and ID from each until next() returns 0.
	 */
	private void importBanks(XmlElement node) throws Exception {
		if (node == null)
			return;
		
		// Удаляем все предыдущие записи
		ObjectQuery query = new ObjectQuery(iBankBIC.class, null);
		referenceStore.delete(query);
		
		// インポートする
		ByteArrayInputStream ins = new ByteArrayInputStream(node.getText().getBytes("Cp1251"));
		int counter = 0;
		
		iBankBIC bank = new iBankBIC();
		KeyValueContent b = new KeyValueContent(ins, null);
		while (b.next() != 0) {
			bank.bic = (String)b.getFieldValue("BIC");
			bank.name = (String)b.getFieldValue("NAME");
			bank.branchId = (String)b.getFieldValue("ID");
			referenceStore.insert(bank);
			
			b = new KeyValueContent(ins, null);
			counter++;
		}
		
		SinkerServer.logMessage("\u0411\u0430\u043d\u043a\u043e\u0432 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e - " + counter);
	}


	
	/**
	 * Registers the schemas a new client store needs, then inserts a ClientSyncInfo with the given
	 * id and an empty password; runSync later requires exactly one such record.
	 */
	private void registerClientData(String clientId) throws Exception {
		// This cast assumes the main store is a ObjectDatabase. Every class must be registered
		// before the first insert below.
		ObjectDatabase dataStore = (ObjectDatabase) this.dataStore;
		
		// データベースを作成する
		dataStore.addSchema(ClientInfo.class);
		dataStore.addSchema(ReplicationStatus.class);
		dataStore.addSchema(IdMapClass.class);
		dataStore.addSchema(Operation.class);
		dataStore.addSchema(StateCharge.class);
		dataStore.addSchema(InvestmentInfo.class);
		dataStore.addSchema(AccountInfo.class);
		dataStore.addSchema(AccountOperation.class);
		dataStore.addSchema(ExtAccountOperation.class);
		dataStore.addSchema(AccountSaldo.class);
		dataStore.addSchema(ExtAccountSaldo.class);
		dataStore.addSchema(PersistentDocument.class);
		dataStore.addSchema(RcptInfo.class);
		dataStore.addSchema(BenInfo.class);
		dataStore.addSchema(DefBankInfo.class);
		dataStore.addSchema(DefAccountInfo.class);
		dataStore.addSchema(DefMailboxInfo.class);
		dataStore.addSchema(StaffInfo.class);
		dataStore.addSchema(StaffCardsInfo.class);
		dataStore.addSchema(BudgetInfo.class);
		dataStore.addSchema(BudgetAccountsInfo.class);
		dataStore.addSchema(BudgetItemInfo.class);
		dataStore.addSchema(BudgetCodesRefInfo.class);
		dataStore.addSchema(BudgetCodeSectionInfo.class);
		dataStore.addSchema(Contract.class);
		dataStore.addSchema(Attachment.class);
		dataStore.addSchema(DocumentSign.class);
		dataStore.addSchema(CertificateInfo.class);
		dataStore.addSchema(DocSignNum.class);
		dataStore.addSchema(DocLinks.class);
		dataStore.addSchema(Profile.class);
		dataStore.addSchema(Rate.class);
		dataStore.addSchema(SalaryEmployeesInfo.class);
		dataStore.addSchema(SalaryTransitAccountsInfo.class);
		dataStore.addSchema(SalaryPaymentTypesInfo.class);
		dataStore.addSchema(SalaryCardTypesInfo.class);
		dataStore.addSchema(CardTypesCurrencyInfo.class);
		dataStore.addSchema(ClientSyncInfo.class);
		dataStore.addSchema(MailboxInfo.class);
		dataStore.addSchema(ExtAccountsInfo.class);
		dataStore.addSchema(AcceptRuleInfo.class);
		dataStore.addSchema(AcceptRuleClausesInfo.class);
		dataStore.addSchema(AcceptLimitsInfo.class);
		dataStore.addSchema(AcceptCriteriaInfo.class);
		dataStore.addSchema(AcceptCriteriaAcceptorsInfo.class);
		dataStore.addSchema(RcptControlListInfo.class);
		dataStore.addSchema(RcptControlListRecipientsInfo.class);
		dataStore.addSchema(RcptControlListBanksInfo.class);
		dataStore.addSchema(SentMessageInfo.class);
		dataStore.addSchema(BankCrossRateInfo.class);
		
		// Регистрируем
		ClientSyncInfo syncInfo = new ClientSyncInfo();
		syncInfo.clientId = clientId;
		syncInfo.password = "";
		this.dataStore.insert(syncInfo);
	}


	/**
	 * Opens each client database listed by SinkerServer, using its ID plus ".odb" as the file
	 * name, and compares its first ClientSyncInfo with the new id; a match throws
	 * ClientDataAlreadyExists.
	 */
	private void checkClientNotExists(String clientId) throws Exception {
		Vector dbs = SinkerServer.listClientDatabases();
		for (int i=0; i<dbs.size(); i++) {
			KeyValueContent dbInfo = (KeyValueContent)dbs.elementAt(i);
			DatabaseSession session = ObjectDatabase.createDatabase(dbInfo.getString("ID") + ".odb");
			try {
				session.open();
				
				ClientSyncInfo c;
				SortableObjectSet s = session.query(new ObjectQuery(ClientSyncInfo.class, null));
				c = (ClientSyncInfo)s.getObject(0);
				if (c.clientId.equals(clientId))
					throw new ServiceException(4,
							Messages.getMessage("ClientDataAlreadyExists"));
			}
			finally {
				// Closes each session even when the match throws, so no listed database stays
				// open.
				session.close();
			}
		}		
	}

	
	/**
	 * Copies the server's RSA exponent and modulus into the transport element of the single
	 * "$PROFILE" profile in the shared store. Nothing changes when there is not exactly one
	 * publicgsl element, when either attribute is empty, or when the profile count differs from
	 * one.
	 */
	private void storeRsaKeys(Enumeration keyValuePairs) throws Exception {
		if (keyValuePairs == null || !keyValuePairs.hasMoreElements())
			return;
			
		XmlElement e = (XmlElement)keyValuePairs.nextElement();
		// A second publicgsl element makes the whole set ignored.
		if (keyValuePairs.hasMoreElements())
			return;
		
		String exponent = e.getAttribute("RSAPublicExponent");
		String modulus = e.getAttribute("RSAModulus");
		if (exponent == null || exponent.length() == 0 || modulus == null || modulus.length() == 0)
			return;
		
		ObjectQuery query = new ObjectQuery(Profile.class, "name==\"$PROFILE\"");
		SortableObjectSet pairSet = referenceStore.query(query);
		if (pairSet.size() != 1)
			// Требуется только 1 профиль
			return;
		
		Profile profile = (Profile)pairSet.getObject(0);
		// The profile content is parsed, changed as XML and written back as text.
		XmlElement doc = XmlElement.parse(profile.getContent());
		XmlElement transport = doc.getChild("transport");
		transport.setAttribute("RSAPUBLICEXPONENT", exponent);
		transport.setAttribute("RSAMODULUS", modulus);
		profile.setContent(doc.toString());
		referenceStore.update(pairSet.getKey(0), profile);
	}

	
	/**
	 * Runs CladdrUpdateWorker on the client store and returns true whenever execute returns
	 * normally, so on its own it never makes the REF result false.
	 */
	private boolean runDatabaseUpdate() throws Exception {
		new CladdrUpdateWorker(outbox, dataStore).execute();
		return true;
	}
}
