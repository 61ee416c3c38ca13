/*
 * Answers the print and export layer's questions about documents, banks, currencies, keys and
 * settings, reading from a client DAO and a main DAO. Bank, reference, system-property, logging
 * and exception work is handed to helper services that the constructor builds once and keeps. The
 * methods that do their own work follow one pattern: load records, filter or merge them into a map
 * keyed by key id or field name, then shape that map into print-ready values. Acceptance info
 * comes either from acceptance criteria or from the document history, and both paths end in
 * getAcceptsInfoMap. Data-access errors surface as runtime exceptions, mostly through
 * createException.
 */
package com.melrinia.sinker.export;

import serial.CountersException;

import com.melrinia.ibank.print.ExportConstants;
import com.melrinia.ibank.print.IPrintSettings;
import com.melrinia.ibank.print.KeyInfo;
import com.melrinia.ibank.print.TimeFormater;
import com.melrinia.ibank.print.document.IBankService;
import com.melrinia.ibank.print.document.IExceptionService;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.IRefsService;
import com.melrinia.ibank.print.document.ISystemPropertiesService;
import com.melrinia.ibank.print.document.data.InfAttach;
import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.document.data.InfBudgetCode;
import com.melrinia.ibank.print.document.data.InfBudgetCodeSection;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfFieldPair;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfMMBankInvestment;
import com.melrinia.ibank.print.document.data.InfOrganization;
import com.melrinia.ibank.print.document.data.InfStatus;
import com.melrinia.ibank.print.document.data.InfTransitAccount;
import com.melrinia.pc_banking.engine.BudgetItemUtils;
import com.melrinia.pc_banking.engine.DocumentHandler;
import com.melrinia.pc_banking.engine.ExtractLoader;
import com.melrinia.pc_banking.engine.GetKeysInfo;
import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.AcceptCriteriaAcceptorsInfo;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.core.BranchInfo;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.ClientEmployee;
import com.melrinia.sinker.core.MailboxInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.SalaryTransitAccountsInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.data.InfExportDocumentImpl;
import com.melrinia.sinker.export.data.InfOrganizationImpl;
import com.melrinia.sinker.services.impl.statement.model.StatementRequest;
import com.melrinia.sinker.services.impl.statement.model.StatementRequestExtFields;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.util.XmlElement;

import java.io.IOException;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class ExportService implements IExportService {

    /**
     * System-property key read by getHideSalaryAmount; a missing value counts as false there.
     */
    private static final String DOCUMENTS_SALARY_REGISTRY_HIDE_SALARY_AMOUNT = "documents.salary_registry.hide_salary_amount";
    private static final String PRINT_SETTINGS_PROFILE_SECTION = "print";
    /**
     * History states that wipe the acceptances gathered so far in getAcceptsInfo, so only
     * acceptances recorded after the last new or draft state are printed.
     */
    private static final List<InfStatus> ACCEPTS_CLEANING_STATUSES = Collections.unmodifiableList(Arrays.asList(
            InfStatus.ST_NEW,
            InfStatus.ST_NEW_LOCAL,
            InfStatus.ST_DRAFT,
            InfStatus.ST_DRAFT_LOCAL));
    /**
     * Principal types whose key info is loaded through mainDao instead of clientDao in getKeyInfo;
     * it holds 2 and 3.
     */
    private static final List<Integer> BANK_EMPLOYEE_PRINCIPALS = Arrays.asList(
            Integer.parseInt("2"),
            3);

    private final IBankService bankService;
    private final IRefsService refsService;
    private final ISystemPropertiesService spService;
    private final LogService logService;
    private final IExceptionService exceptionService;
    /**
     * Source for client-side data: profile, accounts, mailboxes, budget items, employees,
     * acceptance criteria, attachments and the key info of non-bank principals.
     */
    private final IJeevesDao clientDao;
    /**
     * Source for bank-side data: branch info, and key info for principals listed in
     * BANK_EMPLOYEE_PRINCIPALS; the bank and reference delegates also receive it.
     */
    private final IJeevesDao mainDao;
    private final ServiceLogger sLogger;

    /**
     * The delegates are created here and never replaced, so the DAOs passed in stay in use for the
     * object's whole life; the bank service gets both DAOs, the reference service only mainDao and
     * the property service only clientDao.
     */
    public ExportService(IJeevesDao clientDao, IJeevesDao mainDao, ServiceLogger sLogger) {
        this.clientDao = clientDao;
        this.mainDao = mainDao;
        this.sLogger = sLogger;

        bankService = new BankService(mainDao, clientDao);
        refsService = new RefsService(mainDao);
        spService = new SystemPropertiesService(clientDao);
        logService = new LogService();
        exceptionService = new ExceptionService();
    }

    @Override
    public Date getCurrentTime() {
        // A new Date on each call, so two calls can return different times.
        return new Date();
    }

    @Override
    public IPrintSettings loadPrintSettings() {
        // The profile is loaded and parsed again on every call; nothing is cached.
        return parsePrintSettings(loadProfileXml());
    }

    /**
     * Reads the stored client profile, parses its content into a Map and turns that map into an
     * XmlElement tree. A missing profile and a parse or DAO failure both end in an exception with
     * the same profile-not-found message. The exception thrown inside the try is a
     * RuntimeException, so the catch does not wrap it a second time.
     */
    private XmlElement loadProfileXml() {
        try {
            Profile p = clientDao.load(Profile.class);
            if (p == null) {
                throw createException(Messages.get("ClientsProfileNotFound"));
            }
            return OfflineUtils.toXml(OfflineUtils.parseObject(p.getContent(), Map.class));
        } catch (IOException | CountersException e) {
            throw createException(Messages.get("ClientsProfileNotFound"));
        }
    }

    /**
     * Picks the first print section under the profile root. When the profile has no such section,
     * an empty element with the same name is passed on, so ClientPrintSettings always gets a
     * non-null element.
     */
    private IPrintSettings parsePrintSettings(XmlElement xml) {
        Enumeration nodes = xml.getSingleNode("profile").getNodes(PRINT_SETTINGS_PROFILE_SECTION);
        XmlElement el = nodes.hasMoreElements() ? (XmlElement) nodes.nextElement() :
                new XmlElement(PRINT_SETTINGS_PROFILE_SECTION);
        return new ClientPrintSettings(el);
    }

    @Override
    public InfOrganization getOrganization(long docTypeId) {
        // The result holds only DEPARTMENT_NAME, whatever docTypeId is given.
        String departmentName = spService.getSystemProperty("DEPARTMENT_NAME");
        Map<String, String> orgProps = new HashMap<>();
        // An empty property is stored as null, so callers only need to test for null, not for an
        // empty string.
        orgProps.put("DEPARTMENT_NAME", StringUtils.isNotEmpty(departmentName) ? departmentName : null);
        return new InfOrganizationImpl(orgProps);
    }

    @Override
    public List<Map<String, String>> loadPartialPayInfo(Map<String, String> extractFilter) throws Exception {
        // The filter map feeds two consumers: ACCOUNT_ID and the other fields go into the
        // statement request, while ACCOUNT and BRANCH go straight to the loader.
        StatementRequest sr = createStatementRequest(extractFilter);

        String accountId = extractFilter.get("ACCOUNT");
        String branchID = extractFilter.get("BRANCH");
        ExtractLoader extractLoader = new ExtractLoader();
        ListResponse content = extractLoader.createContentListResponse(sLogger, clientDao, accountId, branchID, sr);

        // Copies the loaded rows into a new ArrayList, so the caller can change the list it gets.
        return new ArrayList<>(content.getContent());
    }

    @Override
    public boolean needFillPartialPayInfo(InfExportDocument document) {
        // Returns true when the payer account is known either as one of the client's accounts or
        // as an external account, both looked up under the BIC of the bank taken from the
        // reference data. The external lookup runs only when the first lookup finds nothing.
        String account = document.getValueByName("PAYER_ACCOUNT");
        String bicCode = bankService.getBankInfoFromRef(document).getBic();
        try {
            if (null != clientDao.findAccount(bicCode, account, null)) {
                return true;
            }
        } catch (CountersException ex) {
            // A DAO failure ends the whole check with an unchecked exception whose message names
            // the account and BIC; it is not treated as "not found".
            throw new RuntimeException(MessageFormat.format("Ошибка при получении счета. Account: {0}, bic: {1}",
                    account, bicCode), ex);
        }
        try {
            if (null != clientDao.findExtAccountsInfo(bicCode, account, null)) {
                return true;
            }
        } catch (CountersException ex) {
            throw new RuntimeException(MessageFormat.format("Ошибка при получении внешнего счета. Account: {0}, bic: {1}",
                    account, bicCode), ex);
        }
        return false;
    }

    /**
     * Copies the filter map into a StatementRequest and its extended-filter part, one key per
     * field. Keys that are absent come through as null.
     */
    private StatementRequest createStatementRequest(Map<String, String> extractFilter) {
        StatementRequest statementRequest = new StatementRequest();
        statementRequest.setAccountId(extractFilter.get("ACCOUNT_ID"));
        statementRequest.setClientId(extractFilter.get("CID"));
        // Boolean.parseBoolean gives false for a missing key and for any value other than "true"
        // in any case.
        statementRequest.setExternalAccount(Boolean.parseBoolean(extractFilter.get("IS_EXT_ACCOUNT")));
        // Dates are parsed only when present, so a missing BDATE or EDATE leaves that bound unset
        // instead of passing null to the parser.
        if (extractFilter.get("BDATE") != null)
            statementRequest.setBeginDate(DateUtils.parseDate(extractFilter.get("BDATE")));
        if (extractFilter.get("EDATE") != null)
            statementRequest.setEndDate(DateUtils.parseDate(extractFilter.get("EDATE")));
        statementRequest.setPayDocNumber(extractFilter.get("PAY_DOC_NUM"));
        statementRequest.setPayDocDate(extractFilter.get("PAY_DOC_DATE"));
        statementRequest.setPayDocCipher(extractFilter.get("PAY_DOC_CIPHER"));
        statementRequest.setOperationCode(extractFilter.get("OPER_CODE"));
        statementRequest.setOperationHash(extractFilter.get("OPER_HASH"));

        StatementRequestExtFields extendedFilter = new StatementRequestExtFields();
        extendedFilter.setCorrespondentName(extractFilter.get("CORR_NAME"));
        extendedFilter.setCorrespondentBankBic(extractFilter.get("CORR_BANK_BIC"));
        extendedFilter.setCorrespondentAccount(extractFilter.get("CORR_ACC"));
        extendedFilter.setCorrespondentInn(extractFilter.get("CORR_INN"));
        extendedFilter.setMinAmount(extractFilter.get("AMOUNT_FROM"));
        extendedFilter.setMaxAmount(extractFilter.get("AMOUNT_TO"));
        extendedFilter.setNumDoc(extractFilter.get("DOC_NUM"));
        extendedFilter.setChargeKbk(extractFilter.get("CHARGE_KBK"));
        extendedFilter.setOperationDetails(extractFilter.get("OPER_DETAILS"));
        extendedFilter.setOperationType(extractFilter.get("OPER_TYPE"));
        // The extended-field triple is copied only when EF_NAME is not the literal "EMPTY". A
        // missing EF_NAME is not equal to "EMPTY", so in that case the three fields are still
        // copied, as nulls.
        if (!"EMPTY".equals(extractFilter.get("EF_NAME"))) {
            extendedFilter.setEfName(extractFilter.get("EF_NAME"));
            extendedFilter.setEfValue(extractFilter.get("EF_VALUE"));
            extendedFilter.setEfOperand(extractFilter.get("EF_OPERAND"));
        }

        statementRequest.setExtendedFilter(extendedFilter);
        return statementRequest;
    }

    private String getKeyOwnerNameFromHistory(InfHistory history, String keyID) {
        String keyOwnerName;
        // Walks the history newest first, down to and including index 0.
        // With 3 records indices 2, 1 and 0 are checked. If no record carries the key id, the
        // call throws instead of returning null.
        for (int i = history.getRecordCount() - 1; i >= 0; --i) {
            InfHistoryRecord record = history.getRecord(i);
            if (record.getKeyId().equals(keyID)) {
                keyOwnerName = record.getSubjectName();
                return keyOwnerName;
            }
        }
        keyOwnerName = "Не удалось найти имя владельца ключа с идентификатором " + keyID;
        throw createException(keyOwnerName);
    }

    @Override
    public boolean isPrintThirdSignNeeded(InfExportDocument document) {
        // Only document types in the third-signature set can need it; for them the answer comes
        // from the documents.third_sign.print system property.
        if (!ExportConstants.THIRD_SIGN_DOC_TYPES.contains(document.getType())) {
            return false;
        }
        return getBooleanSystemProperty("documents.third_sign.print");
    }

    @Override
    public String getSignStatusDescription(InfExportDocument exportDoc) {
        return "true";
    }

    @Override
    public List<InfAttach> loadAttachments(Long docId) {
        try {
            // The document is found by its external id, which is the numeric id in text form, and
            // wrapped so its attachment list can be read.
            PersistentDocument pDoc = clientDao.loadExistDocumentByExtId(String.valueOf(docId));
            InfExportDocumentImpl doc = new InfExportDocumentImpl(null, pDoc);
            return doc.getAttachments();
        } catch (SinkerException e) {
            throw createException(e);
        }
    }

    @Override
    public Map<String, Object> loadAttachment(InfExportDocument doc, long attId) {
        try {
            TypedContent attachment = DocumentHandler.loadAttach(clientDao, attId);
            String docType = attachment.get("DOC_TYPE");

            Object[] values = ContentConverter.fromTypedContent(attachment);
            ContentMeta docMeta = ContentConverter.getDocDef(docType);
            Map<String, Object> result = docMeta.toExportMap(values);
            result.put("DOC_NAME", docMeta.getDescription());
            return result;
        } catch (Exception e) {
            throw createException("Ошибка при получении вложения", e);
        }
    }

    @Override
    public Map<String, Object> getDocumentAcceptsInfo(InfExportDocument doc) {
        Long docId = doc.getId();
        // Returns null, not an empty map, both for a document without an id and for one without
        // acceptance criteria.
        if (docId == null)
            return null;
        Map<String, Date> result = new HashMap<>();
        try {
            List<AcceptCriteriaInfo> acceptCriteriaList = clientDao.listAcceptCriteriaInfo(docId);
            if (acceptCriteriaList.isEmpty()) {
                return null;
            }
            // Goes over every acceptor of every criterion and keeps, for each key id, the latest
            // timestamp seen. For example, key K with acceptances at 10:00 and 10:05 under two
            // criteria ends up as K→10:05.
            for (AcceptCriteriaInfo criteria : acceptCriteriaList)
                for (AcceptCriteriaAcceptorsInfo acceptor : clientDao.listAcceptCriteriaAcceptorsInfo(
                        criteria.getExternalId())) {
                    String keyId = acceptor.getStringValue("MKEY_ID");
                    Date actionTime = DateUtils.parseTimestamp(acceptor.getStringValue("TIMESTAMP"), true);
                    Date existTime = result.get(keyId);
                    if ((existTime == null) || existTime.before(actionTime)) {
                        result.put(keyId, actionTime);
                    }
                }
        } catch (CountersException ex) {
            // The message names the document id; the DAO exception is not attached as the cause.
            throw new RuntimeException(
                    "Ошибка при получении информации об акцептах документа с id: " + doc.getId());
        }
        return getAcceptsInfoMap(doc, result);
    }

    @Override
    public Map<String, Object> getAcceptsInfo(InfExportDocument doc) {
        InfHistory history = doc.getHistory();
        Map<String, Date> result = new HashMap<>();
        // Records are read in list order. An executed record with action code 40 stores its key
        // and time, and a later such record for the same key overwrites the earlier one. A
        // cleaning status clears everything stored so far. For example, "accept by A, back to
        // draft, accept by B" leaves only B.
        for (InfHistoryRecord hr : history.getRecordList()) {
            InfStatus stCode = hr.getStateCode();
            if ((InfStatus.ST_EXECUTED == stCode) && (hr.getActionCode() == 40)) {
                result.put(hr.getKeyId(), hr.getActionTime());
            } else
                if (ACCEPTS_CLEANING_STATUSES.contains(stCode)) {
                    result.clear();
                }
        }
        return getAcceptsInfoMap(doc, result);
    }

    /**
     * Shapes the key→time map for printing. An empty map yields only noAcceptances and the
     * formatted time at which the document entered the for-acceptance state. Otherwise each key
     * becomes an item with keyId, actionTime and the owner name found in the history; if any key
     * has no history record, the whole call throws.
     */
    private Map<String, Object> getAcceptsInfoMap(InfExportDocument doc, Map<String, Date> result) {
        Map<String, Object> resultMap = new HashMap<>();
        if (result.isEmpty()) {
            resultMap.put("noAcceptances", Boolean.TRUE);
            resultMap.put("timeLastStatus", TimeFormater.format(
                    doc.getHistory().getStateChangeRecord(InfStatus.ST_FOR_ACCEPTANCE).getActionTime()));
        } else {
            List<Map<String, Object>> acceptInfoItems = new ArrayList<>();
            for (Map.Entry<String, Date> entry : result.entrySet()) {
                String keyOwnerName = getKeyOwnerNameFromHistory(doc.getHistory(),
                        entry.getKey());
                Map<String, Object> acceptInfoItem = new HashMap<>();
                acceptInfoItem.put("keyId", entry.getKey());
                acceptInfoItem.put("actionTime", entry.getValue());
                acceptInfoItem.put("subjectName", keyOwnerName);
                acceptInfoItems.add(acceptInfoItem);
            }
            // Items are ordered by acceptance time, earliest first, because HashMap iteration
            // order says nothing about time.
            Collections.sort(acceptInfoItems, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> map1, Map<String, Object> map2) {
                    return ((Date) map1.get("actionTime")).compareTo(((Date) map2.get("actionTime")));
                }
            });
            resultMap.put("acceptInfoItems", acceptInfoItems);
        }
        return resultMap;
    }

    @Override
    public List<InfBudgetCode> getBudgetCodesByRefId(long refId) {
        List<InfBudgetCode> budgetCodes = new ArrayList<>();
        try {
            List<BudgetItemInfo> budgetItems = clientDao.listBudgetItem(refId);
            for (BudgetItemInfo budgetItem : budgetItems) {
                // For each budget item the method loads its section, builds the section descriptor
                // and loads the item together with its parents. This costs two DAO reads per item
                // on top of the list query.
                Long sectionId = (Long) budgetItem.getValue("SECTION_ID");
                BudgetCodeSectionInfo section = clientDao.loadBudgetCodeSection(sectionId);
                // A section is the default only when IS_DEFAULT is exactly 1.
                boolean isDefault = ((Long) section.getValue("IS_DEFAULT")) == 1L;
                InfBudgetCodeSection budgetCodeSection = new InfBudgetCodeSection(
                        section.getStringValue("NAME"), section.getIntValue("TYPE"), isDefault);
                Long budgetId = (Long) budgetItem.getValue("BUDGET_ID");
                String code = budgetItem.getStringValue("CODE");
                BudgetItemInfo[] items = BudgetItemUtils.loadItemAndParents(clientDao, budgetId, code,
                        sectionId);
                // loadItemAndParents returns the item plus its ancestors, so more than one element
                // means at least one parent.
                boolean hasParents = (items.length > 1);
                budgetCodes.add(
                        new InfBudgetCode(budgetId,
                                budgetCodeSection,
                                hasParents,
                                code,
                                budgetItem.getIntValue("NESTING_LEVEL")));
            }
        } catch (CountersException ex) {
            throw createException(ex);
        }
        return budgetCodes;
    }

    @Override
    public InfTransitAccount findTransitAccount(String orgUnit, InfExportDocument doc) {
        try {
            // Returns the first transit account whose COMMENTS matches orgUnit exactly; the doc
            // argument is not used. When nothing matches, an account with a null number and a null
            // BIC is returned instead of null.
            List<SalaryTransitAccountsInfo> accounts = clientDao.list(SalaryTransitAccountsInfo.class);
            for (SalaryTransitAccountsInfo acc : accounts) {
                if (orgUnit.equals(acc.getStringValue("COMMENTS"))) {
                    return new InfTransitAccount(acc.getStringValue("TRANSIT_ACC_NUM"),
                            acc.getStringValue("TRANSIT_ACC_BIC"));
                }
            }
        } catch (CountersException ex) {
            throw createException("Ошибка при получении отделения банка");
        }
        return new InfTransitAccount(null, null);
    }

    @Override
    public InfFieldPair loadRecipientInfo(InfExportDocument doc) {
        String nameFieldPropertyName
                = InfStatus.ST_DELIVERED_TO_CLIENT == doc.getStateCode() ? "SENDER" : "RECIPIENT";
        String name = doc.getValueByName(nameFieldPropertyName);
        String mailboxId = doc.getValueByName("MAILBOX_ID");
        // The mailbox suffix is empty when there is no mailbox id, so the name can be returned
        // unchanged.
        return new InfFieldPair(nameFieldPropertyName, name + getMailboxName(mailboxId));
    }

    @Override
    @SuppressWarnings("unchecked")
    public InfFieldPair loadRecipientInfoForRecall(InfExportDocument doc, Map<String, Object> recipientInfo) {
        String name = (String) recipientInfo.get("RECIPIENT");
        // In the recall data the mailbox id is a BigInteger; it is turned into text, or into null
        // when absent, so getMailboxName treats it like the document field.
        String mailboxId = Optional.ofNullable((BigInteger) recipientInfo.get("MAILBOX_ID"))
                .map(BigInteger::toString).orElse(null);
        return new InfFieldPair("RECIPIENT", name + getMailboxName(mailboxId));
    }

    /**
     * Builds the suffix "; branch; mailbox". For example, mailbox "Main" in branch "North" gives
     * "; North; Main". Without a branch only "; Main" is added, and when the id is empty or the
     * mailbox is not found the result is "".
     */
    private String getMailboxName(String mailboxId) {
        StringBuilder str = new StringBuilder();
        if (StringUtils.isNotEmpty(mailboxId)) {
            MailboxInfo mailbox = getMailBox(mailboxId);
            if (mailbox != null) {
                String mailboxName = mailbox.getStringValue("NAME");
                String branchId = mailbox.getStringValue("DEPARTMENT_ID");
                if (StringUtils.isNotEmpty(branchId)) {
                    BranchInfo branch = getBranch(branchId);
                    if (branch != null) {
                        String branchName = branch.getStringValue("NAME");
                        str.append("; ").append(branchName);
                    }
                }
                str.append("; ").append(mailboxName);
            }
        }
        return str.toString();
    }

    private MailboxInfo getMailBox(String mailBoxId) {
        try {
            // The id must be numeric text; Long.valueOf throws NumberFormatException otherwise,
            // and that exception is not caught here.
            return clientDao.findMailBox(Long.valueOf(mailBoxId));
        } catch (CountersException ex) {
            throw createException("Ошибка при получении почтового ящика");
        }
    }

    private BranchInfo getBranch(String departmentId) {
        try {
            // Branches are looked up in mainDao, while mailboxes come from clientDao.
            return mainDao.loadBranchInfo(Long.valueOf(departmentId));
        } catch (CountersException e) {
            throw createException("Ошибка при получении отделения банка");
        }
    }

    @Override
    public String getDocumentOwnerName(InfExportDocument doc) {
        try {
            // The doc argument is not used; every document gets the client's own name.
            return clientDao.getClientName();
        } catch (CountersException ex) {
            throw createException("Ошибка при загрузке наименования клиента", ex);
        }
    }

    @Override
    public boolean getHideSalaryAmount(Long id) {
        // The id argument is not used; the property applies to all documents, and a missing value
        // means false.
        return spService.getBooleanSystemProperty(DOCUMENTS_SALARY_REGISTRY_HIDE_SALARY_AMOUNT, false);
    }

    @Override
    public InfMMBankInvestment getMMBankInvestmentInfo(long docId, long auditStartID) {
        // Always throws; this service does not support investment info.
        throw new UnsupportedOperationException(
                "Работа с депозитами в Офлайн-Банке не реализована для Образцового Кредитного Дома");
    }

    @Override
    public InfHistoryRecord getStateChangeRecordByStateCode(InfHistory history, InfStatus stateCode) {
        // The rest of the class mostly forwards to ExportUtils or to the delegates built in the
        // constructor, without adding logic of its own.
        return ExportUtils.getStateChangeRecordByStateCode(history, stateCode);
    }

    @Override
    public boolean isBankEmployer() {
        // Without a principal the answer is always false.
        return false;
    }

    @Override
    public boolean isBankEmployer(int principal) {
        // True only for principal 2; principal 3 is false here, although getKeyInfo treats it like
        // 2 when choosing a DAO.
        return "2".equals(Integer.toString(principal));
    }

    @Override
    public String getBankCorrAcc(InfExportDocument doc) {
        return bankService.getBankCorrAcc(doc);
    }

    @Override
    public String getBicCode(InfExportDocument doc) {
        return bankService.getBicCode(doc);
    }

    @Override
    public InfBank getBankInfoFromHistory(Date actionTime, Long kpp) {
        return bankService.getBankInfoFromHistory(actionTime, kpp);
    }

    @Override
    public InfBank getBankInfoFromRef(InfExportDocument doc) {
        return bankService.getBankInfoFromRef(doc);
    }

    @Override
    public InfBank getBankInfoByName(String bic) {
        return bankService.getBankInfoByName(bic);
    }

    @Override
    public String getCurrencyCodeName(String code) {
        return refsService.getCurrencyCodeName(code);
    }

    @Override
    public String getCodeByISOCode(String code) {
        return refsService.getCodeByISOCode(code);
    }

    @Override
    public String getNominativeCurrencyName(String code) {
        return refsService.getNominativeCurrencyName(code);
    }

    @Override
    public String getGenitiveCurrencyName(String code) {
        return refsService.getGenitiveCurrencyName(code);
    }

    @Override
    public String getAccusativeCurrencyName(String code) {
        return refsService.getAccusativeCurrencyName(code);
    }

    @Override
    public String getPrepositionalCurrencyName(String code) {
        return refsService.getPrepositionalCurrencyName(code);
    }

    @Override
    public String getAlphabeticCurrencyCode(String code) {
        return refsService.getAlphabeticCurrencyCode(code);
    }

    @Override
    public String getCryptoName(String code) {
        return refsService.getCryptoName(code);
    }

    @Override
    public String getCryptoOID(String code) {
        return refsService.getCryptoOID(code);
    }

    @Override
    public String getInterestPaymentPeriodDescription(String interestPaymentPeriod) {
        return refsService.getInterestPaymentPeriodDescription(interestPaymentPeriod);
    }

    @Override
    public int getBudgetSectionTypeCode(String type) {
        return refsService.getBudgetSectionTypeCode(type);
    }

    @Override
    public Boolean getBooleanSystemProperty(String propertyName) {
        return spService.getBooleanSystemProperty(propertyName);
    }

    @Override
    public boolean getBooleanSystemProperty(String propertyName, boolean defaultValue) {
        return spService.getBooleanSystemProperty(propertyName, defaultValue);
    }

    @Override
    public String getSystemProperty(String propertyName) {
        return spService.getSystemProperty(propertyName);
    }

    @Override
    public String getSystemProperty(String propertyName, String defaultValue) {
        return spService.getSystemProperty(propertyName, defaultValue);
    }

    @Override
    public int getIntSystemProperty(String propertyName, int defaultValue) {
        return spService.getIntSystemProperty(propertyName, defaultValue);
    }

    @Override
    public InfStatus getStatusByProperty(String propertyName, InfStatus defaultValue) {
        return spService.getStatusByProperty(propertyName, defaultValue);
    }

    @Override
    public void logError(String message, Throwable e) {
        logService.logError(message, e);
    }

    @Override
    public RuntimeException createException(String message) {
        return exceptionService.createException(message);
    }

    @Override
    public RuntimeException createException(Throwable ex) {
        return exceptionService.createException(ex);
    }

    @Override
    public RuntimeException createException(String message, Throwable ex) {
        return exceptionService.createException(message, ex);
    }

    @Override
    public Locale getPrintLocale() {
        // Print formatting always uses the Russian locale for Russia, whatever the default locale
        // of the JVM.
        return new Locale("ru", "RU");
    }

    @Override
    public KeyInfo getKeyInfo(final long keyId,
            int principalType) {
        try {
            // For principal types 2 and 3 every key is loaded from mainDao, for other types from
            // clientDao. The first key whose id equals keyId supplies the start date, end date and
            // owner name. When no key matches, the result is null, not an exception.
            return new GetKeysInfo()
                    .loadKeysInfo(BANK_EMPLOYEE_PRINCIPALS.contains(principalType) ? mainDao : clientDao)
                    .stream()
                    .filter(kri -> kri.id == keyId)
                    .findFirst()
                    .map(kri -> new KeyInfo(kri.zzBeginDate, kri.endDate, kri.ownerFIO))
                    .orElse(null);
        } catch (SinkerException ex) {
            throw createException("Ошибка при загрузке информации по ключам", ex);
        }
    }

    @Override
    public String getBossFullName() {
        try {
            // Returns the first employee whose role is BOSS and whose status is ACTIVE or BLOCKED;
            // any other status is skipped, and null is returned when no one matches.
            for (ClientEmployee clientEmployee : clientDao.listClientEmployees()) {
                if ("BOSS".equals(clientEmployee.role)
                        && Arrays.asList("ACTIVE", "BLOCKED").contains(clientEmployee.status)) {
                    // A missing patronymic leaves a trailing space, which trim removes, so "Last
                    // First " becomes "Last First".
                    return (clientEmployee.lastName + " " + clientEmployee.firstName + " "
                            + (clientEmployee.patronymic != null ? clientEmployee.patronymic : ""))
                                    .trim();
                }
            }
            return null;
        } catch (CountersException e) {
            throw createException("Ошибка при загрузке наименования руководителя", e);
        }
    }
}
