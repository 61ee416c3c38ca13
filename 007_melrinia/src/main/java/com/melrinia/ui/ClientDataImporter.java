package com.melrinia.ui;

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

public class ClientDataImporter {
    private XmlElement response;
    private RequestStore idResolver;
    /**
     * ExternalId to InternalId, preloaded from every IdMapClass row in the constructor.
     */
    private Map idCache = new HashMap();
    /**
     * ExternalId to the database object id of its IdMapClass row, so the mapping row can be
     * updated or deleted later.
     */
    private Map externalToObjectIds = new HashMap();
    private ResponseSink outbox;
    private DataSession referenceStore;
    private DataSession dataStore;
    private ObjectQuery deleteQuery;
    /**
     * SimpleDateFormat is not thread-safe; these fields are per instance and used only from this
     * object's own calls.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    /**
     * Fixed list of document type paths handled as incoming documents.
     */
    private static final List documentTypes = Arrays.asList(new String[]{"doc/incoming_encashed_contract", "doc/letter", "doc/incoming_payment_request", "doc/bargain_confirmation", "doc/balance_confirmation", "doc/notice", "doc/cash_report", "doc/statement", "doc/corp_card_statement", "doc/investment_notice"});

    /**
     * Runs the whole synchronization inside the constructor. A null dataStore means no local
     * database yet: a new one is built and later renamed to the client's file. The resolver is
     * always closed, even on failure.
     */
    public ClientDataImporter(XmlElement data, ResponseSink sink, RequestStore resolver, DataSession dataStore) throws ServiceException {
        try {
            this.idResolver = resolver;
            SinkerServer.log("Синхронизация: разбор ответа");
            this.outbox = sink;
            this.response = data;
            this.referenceStore = SinkerServer.getReferenceStore();
            this.dataStore = dataStore;
            if (dataStore != null) {
                ObjectSet idMappings = dataStore.query(new ObjectQuery(IdMapClass.class, null));
                int count = idMappings.size();
                for (int i = 0; i < count; i++) {
                    IdMapClass mapping = (IdMapClass) idMappings.get(i);
                    this.idCache.put(mapping.ExternalId, mapping.InternalId);
                    this.externalToObjectIds.put(mapping.ExternalId, idMappings.getId(i));
                }
                // Parameter {0} is the document id; the query is reused with different values.
                this.deleteQuery = new ObjectQuery(ReplicationStatus.class, "doc_id=={0}");
                SinkerServer.log("Служебные таблицы заполнены");
            }
            runSync();
            SinkerServer.log("Синхронизация завершена");
        } catch (ServiceException servicex) {
            throw servicex;
        } catch (Exception cause) {
            throw new ServiceException(4, Messages.get("SyncError"), cause);
        } finally {
            resolver.close();
        }
    }

    /**
     * Order matters: banks and accounts come before documents, reference lists before documents
     * and links, and the sync record is saved only after everything else succeeded.
     */
    private void runSync() throws Exception {
        boolean isNewClient = false;
        if (this.dataStore == null) {
            // No local database yet: build it in a temporary file first
            String clientId = this.response.selectNode("header/clientId").getText();
            checkClientNotExists(clientId);
            // Any leftover tmp.odb from an earlier interrupted run is dropped so the new client
            // starts from an empty database.
            this.dataStore = DatabaseFactory.createSession("tmp.odb");
            if (this.dataStore.exists()) {
                this.dataStore.drop();
            }
            this.dataStore.open();
            registerClientData(clientId);
            isNewClient = true;
        }
        storeRsaKeys(this.response.selectNodes("body/publicgsl"));
        importBanks(this.response.selectNode("body/banks"));
        syncBanks(this.response.selectNode("body/client"));
        updateLoginInfo(this.response.selectNode("body/login_info"));
        if (this.response.selectNode("body/answ") != null) {
            processServerResponse(this.response.selectNode("body/answ/doc"));
            processOpers(this.response.selectNode("body/answ/oper"));
            processRates(this.response.selectNode("body/answ/rate"));
            saveInvestmentInfo(this.response.selectNode("body/answ/investment_info"));
            processStateCharges(this.response.selectNode("body/answ/state_charges"));
            updateSentMessageInfo(this.response.selectNode("body/answ/pegasus"));
        }
        processCertificates(this.response.selectNode("body/certificates"));
        processDocSignNums(this.response.selectNode("body/sign_num_info"));
        saveSignCombinations(this.response.selectNode("body/sign_combinations"));
        saveKeyIdEmployees(this.response.selectNode("body/key_2_employee"));
        if (this.response.selectNode("body/answ") != null && this.response.selectNodes("body/answ/ref") != null && this.response.selectNodes("body/answ/ref").hasMoreElements()) {
            this.outbox.push(ActionResult.start("REF", Messages.get("ProcessThes")));
            boolean isReferencesUpdated = processReferences(this.response.selectNode("body/answ/ref[@name=recipients]"), "recipients", RcptInfo.class);
            this.outbox.push(ActionResult.start("UWrecipients", Messages.get("RecRef")));
            // Assumes the recipients ref node exists whenever any body/answ/ref exists; if it is
            // absent, getChildCount throws.
            if (this.response.selectNode("body/answ/ref[@name=recipients]").getChildCount() > 0 && isReferencesUpdated) {
                this.outbox.push(ActionResult.finish("UWrecipients", "OK", Messages.get("RefreshRef")));
            } else {
                this.outbox.push(ActionResult.finish("UWrecipients", "OK", Messages.get("NoRefreshRef")));
            }
            // &= always evaluates processReferences, so beneficiaries are imported even when
            // recipients failed; the UW message then reflects the combined flag, not beneficiaries
            // alone.
            isReferencesUpdated &= processReferences(this.response.selectNode("body/answ/ref[@name=beneficiaries]"), "beneficiaries", BenInfo.class);
            this.outbox.push(ActionResult.start("UWbeneficiaries", Messages.get("BenRef")));
            if (this.response.selectNode("body/answ/ref[@name=beneficiaries]").getChildCount() > 0 && isReferencesUpdated) {
                this.outbox.push(ActionResult.finish("UWbeneficiaries", "OK", Messages.get("RefreshRef")));
            } else {
                this.outbox.push(ActionResult.finish("UWbeneficiaries", "OK", Messages.get("NoRefreshRef")));
            }
            // Same chaining with &: all of default_banks, default_accounts, default_mailboxes and
            // staff are imported regardless of earlier results.
            isReferencesUpdated = (((isReferencesUpdated & processReferences(this.response.selectNode("body/answ/ref[@name=default_banks]"), "default_banks", DefBankInfo.class)) & processReferences(this.response.selectNode("body/answ/ref[@name=default_accounts]"), "default_accounts", DefAccountInfo.class)) & processReferences(this.response.selectNode("body/answ/ref[@name=default_mailboxes]"), "default_mailboxes", DefMailboxInfo.class)) & processReferences(this.response.selectNode("body/answ/ref[@name=staff]"), "staff", StaffInfo.class);
            isReferencesUpdated &= processReferences(this.response.selectNode("body/answ/ref[@name=staff_cards]"), "staff_cards", StaffCardsInfo.class);
            isReferencesUpdated &= processReferences(this.response.selectNode("body/answ/ref[@name=budget]"), "budget", BudgetInfo.class);
            isReferencesUpdated &= processReferences(this.response.selectNode("body/answ/ref[@name=budget_accounts]"), "budget_accounts", BudgetAccountsInfo.class);
            isReferencesUpdated &= processReferences(this.response.selectNode("body/answ/ref[@name=budget_item]"), "budget_item", BudgetItemInfo.class);
            isReferencesUpdated &= processReferences(this.response.selectNode("body/answ/ref[@name=budget_codes_sections]"), "budget_codes_sections", BudgetCodeSectionInfo.class);
            isReferencesUpdated &= processReferences(this.response.selectNode("body/answ/ref[@name=salary_employees]"), "salary_employees", SalaryEmployeesInfo.class);
            this.outbox.push(ActionResult.start("UWsalary_employees", Messages.get("SalaryEmployeeRef")));
            this.outbox.push(ActionResult.finish("UWsalary_employees", "OK", Messages.get("NoRefreshRef")));
            // Non-short-circuit & is used on purpose: every reference list is processed even after
            // one returns false, and only the combined result decides whether "REF" is reported
            // finished.
            boolean isReferencesUpdated2 = (((isReferencesUpdated & processReferences(this.response.selectNode("body/answ/ref[@name=salary_transit_accounts]"), "salary_transit_accounts", SalaryTransitAccountsInfo.class)) & processReferences(this.response.selectNode("body/answ/ref[@name=salary_payment_types]"), "salary_payment_types", SalaryPaymentTypesInfo.class)) & processReferences(this.response.selectNode("body/answ/ref[@name=salary_card_types]"), "salary_card_types", SalaryCardTypesInfo.class)) & processReferences(this.response.selectNode("body/answ/ref[@name=card_types_currency]"), "card_types_currency", CardTypesCurrencyInfo.class);
            if ((isReferencesUpdated2 & runDatabaseUpdate())) {
                this.outbox.push(ActionResult.finish("REF", "OK", Messages.get("Ready")));
            }
        }
        processDocs(this.response.selectNode("body/doc"));
        processLinks(this.response.selectNode("body/links"));
        ObjectSet syncInfoSet = this.dataStore.query(new ObjectQuery(ClientSyncInfo.class, null));
        // Exactly one ClientSyncInfo row must exist; zero or several abort the whole sync with the
        // count in the message.
        if (syncInfoSet.size() != 1) {
            throw new ServiceException(4, Messages.get("SyncInfoNotFound", Integer.toString(syncInfoSet.size())));
        }
        ClientSyncInfo syncInfo = (ClientSyncInfo) syncInfoSet.get(0);
        processElements(this.response.selectNodes("body/ref"), syncInfo.clientId);
        updateXlsTemplates(this.response.selectNode("body/xls-templates"));
        syncInfo.sessionId = this.response.selectNode("header").getAttribute("ID");
        XmlElement serverTimestamp = this.response.selectNode("header/timestamp");
        if (serverTimestamp != null) {
            syncInfo.syncTimestamp = serverTimestamp.getText();
        }
        XmlElement documentTimestamp = this.response.selectNode("header/docTimestamp");
        if (documentTimestamp != null) {
            syncInfo.docsTimestamp = documentTimestamp.getText();
        }
        syncInfo.lastSyncTime = new Date();
        // Pending requests are cleared because this response answers them.
        syncInfo.requests = null;
        Enumeration propertiesList = this.response.selectNodes("header/property");
        if (propertiesList != null && propertiesList.hasMoreElements()) {
            // Existing system properties are wiped only when the header carries at least one
            // property; an empty list keeps the old ones.
            this.referenceStore.deleteAll(new ObjectQuery(SystemProperty.class, null));
            while (propertiesList.hasMoreElements()) {
                XmlElement propertyNode = (XmlElement) propertiesList.nextElement();
                saveSystemProperty(propertyNode.getAttribute("name"), propertyNode.getAttribute("value"));
            }
        }
        // The sync record is written last, after all data, so a failure earlier leaves the
        // previous timestamps in place.
        this.dataStore.update(syncInfoSet.getId(0), syncInfo);
        SinkerServer.log("Обновлен ClientInfo: " + syncInfo);
        // Only runs when this call created the database; the session must be closed before
        // renaming its file, otherwise the file is still held open.
        if (isNewClient) {
            // Move the freshly built database to the client's own file
            this.dataStore.close();
            File dbFile = new File("tmp.odb");
            // The client's file name is built from syncInfo.clientId; the rename result is not
            // checked, so a failed rename leaves the data in tmp.odb while selectClient still
            // points at the new name.
            dbFile.renameTo(new File(syncInfo.clientId + ".odb"));
            SinkerServer.selectClient(syncInfo.clientId, "");
        }
    }

    /**
     * Only the first child of the client node is used as the bank node. Accounts are keyed by bic
     * + account + currency; any stored AccountInfo whose key was not seen in the response is
     * deleted. An empty or missing client node leaves everything untouched.
     */
    private void syncBanks(XmlElement clientNode) throws Exception {
        if (clientNode != null && clientNode.getChildCount() != 0) {
            XmlElement bankNode = (XmlElement) clientNode.getChildren().elementAt(0);
            Enumeration banks = bankNode.selectNodes("Bank");
            Set allAccounts = new HashSet();
            while (banks.hasMoreElements()) {
                Set bankAccounts = syncBankAccounts((XmlElement) banks.nextElement());
                allAccounts.addAll(bankAccounts);
            }
            ObjectSet existingAccounts = this.dataStore.query(new ObjectQuery(AccountInfo.class, null));
            for (int i = 0; i < existingAccounts.size(); i++) {
                AccountInfo info = (AccountInfo) existingAccounts.get(i);
                // Keys are plain concatenations with no separator, matching the form built in
                // syncBankAccounts.
                if (!allAccounts.contains(info.bic + info.account + info.currency)) {
                    this.dataStore.delete(existingAccounts.getId(i));
                    SinkerServer.log("Удален AccountInfo : " + info);
                }
            }
            ObjectSet clientInfoSet = this.dataStore.query(new ObjectQuery(ClientInfo.class, null));
            // A fresh object replaces the stored one, so only content carries over.
            ClientInfo clientInfo = new ClientInfo();
            if (clientInfoSet.size() == 0) {
                clientInfo.content = bankNode.toString();
                this.dataStore.insert(clientInfo);
            } else {
                clientInfo.content = bankNode.toString();
                this.dataStore.update(clientInfoSet.getId(0), clientInfo);
            }
            // Throws if the bank node lacks an ID attr element.
            String bankId = bankNode.selectNode("attr[@NAME=ID]").getAttributeValue("VAL").toString();
            XmlElement externalAccounts = bankNode.selectNode("ext_accounts");
            if (externalAccounts != null) {
                importReferences(externalAccounts, "ext_accounts", ExtAccountsInfo.class);
                ObjectSet refsMetaSet = this.referenceStore.query(new ObjectQuery(RefsMetaInfo.class, null));
                // Exactly one RefsMetaInfo row is expected in the reference store.
                if (refsMetaSet.size() != 1) {
                    throw new RuntimeException(Messages.get("RefMetaNotFound", Integer.toString(refsMetaSet.size())));
                }
                RefsMetaInfo refsMeta = (RefsMetaInfo) refsMetaSet.get(0);
                // Records that ext_accounts for this bank id were loaded; the value itself is
                // empty.
                refsMeta.refs.set("ext_accounts." + bankId, "");
            }
            SinkerServer.log("Сохранен ClientInfo: " + clientInfo);
            return;
        }
    }

    /**
     * Returns the keys of all accounts listed for this bank, whether new, updated or unchanged. A
     * bank with no ClientAccounts returns an empty set, so its stored accounts get deleted by
     * syncBanks.
     */
    private Set syncBankAccounts(XmlElement bankNode) throws Exception {
        String bankBic = bankNode.selectNode("BIC[@TYPE=BIC]").getAttribute("CODE");
        if (bankNode.selectNode("ClientAccounts") == null) {
            SinkerServer.log("Не найдено счетов для банка с БИКом " + bankBic);
            return new HashSet();
        }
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
            ObjectSet accountSet = this.dataStore.query(accountQuery);
            if (accountSet.size() == 0) {
                AccountInfo newAccount = new AccountInfo();
                newAccount.id = accountNode.getIntAttribute("IBANK_CODE");
                newAccount.account = accountNumber;
                newAccount.currency = currency;
                newAccount.bic = bankBic;
                // CREATE_DATE must be dd.MM.yyyy, for example 05.03.2021; other forms throw
                // ParseException and abort the sync.
                newAccount.openDate = this.dateFormat.parse(accountNode.getAttribute("CREATE_DATE"));
                saveAccount(newAccount);
            } else {
                AccountInfo existingAccount = (AccountInfo) accountSet.get(0);
                int newIbankId = accountNode.getIntAttribute("IBANK_CODE");
                // Only a changed IBANK_CODE triggers a save; other attributes of an existing
                // account are not updated.
                if (newIbankId != existingAccount.id) {
                    existingAccount.id = newIbankId;
                    saveAccount(existingAccount);
                }
            }
            syncedAccounts.add(bankBic + accountNumber + currency);
        }
        return syncedAccounts;
    }

    /**
     * Before storing, any other account already holding this id is moved to the id returned by
     * findIbanCode, recursively, so ids stay unique. If findIbanCode returns null the conflicting
     * account keeps its id and both end up sharing it.
     */
    private void saveAccount(AccountInfo account) throws Exception {
        ObjectQuery accountQuery = new ObjectQuery(AccountInfo.class, "id =={0}", Integer.valueOf(account.id));
        ObjectSet conflictingQuery = this.dataStore.query(accountQuery);
        if (conflictingQuery.size() != 0) {
            AccountInfo oldAccount = (AccountInfo) conflictingQuery.get(0);
            String ibanCode = findIbanCode(oldAccount);
            if (ibanCode != null) {
                // Throws NumberFormatException if the code is not a decimal integer.
                oldAccount.id = Integer.parseInt(ibanCode);
                saveAccount(oldAccount);
            }
        }
        saveAccountInfo(account);
    }
}
