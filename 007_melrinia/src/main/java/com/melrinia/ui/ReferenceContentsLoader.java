/*
 * Answers reference-list requests. handle reads the SID parameter and loadByType maps it to one
 * loader. Each loader queries a DatabaseSession and turns every stored object it keeps into a
 * keyed KeyValueContent record inside a RecordSet. Every accepted SID starts with "1." or "2.",
 * and the loader may read the ibank database, the claddr database or the client session passed as
 * "$client_db". A QUERY string, when given, is turned into a store query by DateRangeFilter. The
 * SWIFT-style loaders also register a struct type on first use, sort through applySorting and cut
 * one page from the sorted set.
 */
package com.melrinia.ui;

import com.melrinia.sinker.core.AcceptLimitsInfo;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.BanksDetailsHistory;
import com.melrinia.sinker.core.BenInfo;
import com.melrinia.sinker.core.BranchInfo;
import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.CBCInfo;
import com.melrinia.sinker.core.CardTypesCurrencyInfo;
import com.melrinia.sinker.core.CashReportType;
import com.melrinia.sinker.core.CladdrObject;
import com.melrinia.sinker.core.ClearingCurrencyInfo;
import com.melrinia.sinker.core.ClientRef;
import com.melrinia.sinker.core.CommissionKind;
import com.melrinia.sinker.core.CommonCardTypesInfo;
import com.melrinia.sinker.core.ContractPayer;
import com.melrinia.sinker.core.CountryInfo;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.DefAccountInfo;
import com.melrinia.sinker.core.DefBankInfo;
import com.melrinia.sinker.core.DefMailboxInfo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.GeneralAgreement;
import com.melrinia.sinker.core.HcsProvider;
import com.melrinia.sinker.core.MailboxInfo;
import com.melrinia.sinker.core.PaymentDeliveryOrderInfo;
import com.melrinia.sinker.core.PaymentType;
import com.melrinia.sinker.core.RateKind;
import com.melrinia.sinker.core.RcptChargeAccountsInfo;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.SWIFTInfo;
import com.melrinia.sinker.core.SalaryCardTypesInfo;
import com.melrinia.sinker.core.SalaryEmployeesInfo;
import com.melrinia.sinker.core.SalaryPaymentTypesInfo;
import com.melrinia.sinker.core.SalaryTransitAccountsInfo;
import com.melrinia.sinker.core.ServiceType;
import com.melrinia.sinker.core.StaffCardsInfo;
import com.melrinia.sinker.core.StaffInfo;

import com.melrinia.ui.CladdrSearch;
import com.melrinia.util.ChainedException;
import com.melrinia.sinker.claddr.CladdrObjectsIterator;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.DateRangeFilter;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.ParameterMap;
import com.melrinia.ui.QueryExpression;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.RecordSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.ThesaurusManager;
import com.melrinia.util.XmlElement;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;

import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has no instance fields. Each request builds its own RecordSet, and the only data shared inside
 * the class are the static field-name arrays below.
 */
public class ReferenceContentsLoader implements RequestHandler {

    /**
     * Field names for the SWIFT struct, in a fixed order. applySorting picks a field by its
     * position in this array, so a SORTING_FIELDS value of "2;" sorts by "city". DateRangeFilter
     * also receives the array whenever a QUERY is sent. Reordering the entries changes the meaning
     * of every sort index that clients send.
     */
    private static final String[] swiftFields = new String[]{"bic", "name", "city", "address", "country_code"};
    /**
     * Serves the Russian SWIFT list the same way: "0;" sorts by "bic" and "4;" by "delivery".
     * fillRussianSwift does not output "delivery", but it can still be used for sorting or
     * filtering.
     */
    private static final String[] russianSwiftFields = new String[]{"bic", "name", "account", "city", "delivery"};
    /**
     * Sort index 0 means "cbc" and index 1 means "description"; any other index fails in
     * applySorting.
     */
    private static final String[] cbcFields = new String[]{"cbc", "description"};
    /**
     * Used only by the DateRangeFilter in loadContractPayers; contract payers are never sorted.
     */
    private static final String[] contractPayerFields = new String[]{"payer", "payerId", "contractId"};
    /**
     * loadClAddr matches query expressions against index 1 ("name") for the text filter and index
     * 3 ("parent") for the parent code, so those two positions must keep these names.
     */
    private static final String[] claddrFields = new String[]{"code", "name", "name", "parent"};

    /**
     * Reports that this handler works with the client database. handle takes that session from the
     * "$client_db" parameter, and loadByType stops with "SyncPlease" when it is absent, even for
     * references that are read from another database.
     */
    public boolean usesClientDb() {
        return true;
    }

    /**
     * SID is required, and a missing one is reported with code 4 before any database access.
     * The result is named after the request's query name and tagged "thesaurus".
     */
    @Override
    public Response handle(ServiceRequest request) throws ServiceException {
        RecordSet result;
        String SID = request.parameters.getProperty("SID");
        // The four request parameters are logged before any check, so a request without SID still
        // leaves a trace. Missing values print as "null".
        SinkerServer.logMessage("[ReferenceContentsLoader] : SID = " + SID);
        SinkerServer.logMessage("[ReferenceContentsLoader] : FIELDS = " + request.parameters.getProperty("FIELDS"));
        SinkerServer.logMessage("[ReferenceContentsLoader] : SORTING_FIELDS = " + request.parameters.getProperty("SORTING_FIELDS"));
        SinkerServer.logMessage("[ReferenceContentsLoader] : PAGE_SIZE = " + request.parameters.getProperty("PAGE_SIZE"));
        if (SID == null)
            throw new ServiceException(4, Messages.getMessage("ParamNotFound", "SID"));
        // The client session is stored in the Properties as an object value, so it is read with
        // get; getProperty would give null for a non-String value. A missing entry also yields
        // null, and loadByType rejects that.
        DatabaseSession iDataSession = (DatabaseSession) request.parameters.get("$client_db");
        result = loadByType(SID, request.parameters, iDataSession);

        return new Response(request.queryName, result, "thesaurus");

    }

    /**
     * Picks the loader by exact SID match, tested in order. The only prefix test is "1.claddr_".
     * substring(2) strips the two-character prefix, so "2.recipients" becomes "recipients", and
     * most loaders use that stripped name as the RecordSet name. An unmatched SID ends with code 4
     * and the "UnknownRefernceType" message.
     */
    private RecordSet loadByType(String refType, Properties params, DatabaseSession dataSession) throws ServiceException {
        // The session check runs first and covers every SID, including those served from the ibank
        // or claddr database. A request without a client session therefore fails even when its
        // loader would not use that session.
        if (dataSession == null)
            throw new ServiceException(4, Messages.getMessage("SyncPlease"));
        // Global lists such as currencies and countries come from SinkerServer.getIbankDb() rather
        // than from the client session.
        if (refType.equals("1.currency"))
            return loadCurrency(SinkerServer.getIbankDb());
        if (refType.equals("1.clearing_currency"))
            return loadClearingCurrency(SinkerServer.getIbankDb());
        if (refType.equals("1.country"))
            return loadCountries(SinkerServer.getIbankDb());
        if (refType.equals("2.recipients"))
            return loadRecipients(dataSession, refType.substring(2), params);
        if (refType.equals("2.beneficiaries"))
            return loadBeneficiaries(dataSession, refType.substring(2), params);
        if (refType.equals("1.bank_branches"))
            return loadBankBranches(SinkerServer.getIbankDb());
        if (refType.equals("2.staff"))
            return loadStaff(dataSession, params.getProperty("QUERY"));
        if (refType.equals("2.staff_cards"))
            return loadStaffCards(dataSession, params.getProperty("QUERY"));
        if (refType.equals("2.default_banks"))
            return loadDefaultBanks(dataSession);
        if (refType.equals("2.default_accounts"))
            return loadDefaultAccounts(dataSession);
        if (refType.equals("2.default_mailboxes"))
            return loadDefaultMailboxes(dataSession);
        // Currency rates get an empty set named "1.currency_rates", with the prefix kept, and no
        // database is queried.
        if (refType.equals("1.currency_rates"))
            return new RecordSet("1.currency_rates");
        if (refType.equals("1.swift"))
            return loadSwift(SinkerServer.getIbankDb(), params);
        if (refType.equals("1.cbc"))
            return loadCbc(SinkerServer.getIbankDb(), params);
        if (refType.equals("1.russian_swift"))
            return loadRussianSwift(SinkerServer.getIbankDb(), params);
        if (refType.equals("2.budget"))
            return loadBudget(dataSession, params);
        if (refType.equals("2.budget_item"))
            return loadBudgetItems(dataSession, params);
        if (refType.equals("2.budget_accounts"))
            return loadBudgetAccounts(dataSession, params);
        if (refType.equals("2.budget_codes_sections"))
            return loadBudgetCodesSections(dataSession, params);
        if (refType.equals("1.contract_payers"))
            return loadContractPayers(SinkerServer.getIbankDb(), params);
        // These "1." salary references, like card types currency and general agreements further
        // down, read the client session. The prefix alone does not tell which database a loader
        // uses.
        if (refType.equals("1.salary_employees"))
            return loadSalaryEmployees(dataSession, refType.substring(2), params);
        if (refType.equals("1.salary_transit_accounts"))
            return loadSalaryTransitAccounts(dataSession, refType.substring(2), params);
        if (refType.equals("1.salary_payment_types"))
            return loadSalaryPaymentTypes(dataSession, refType.substring(2), params);
        // Both card-type SIDs share loadCardTypes. The stripped name picks the object class, and
        // the database differs: the client session for salary card types, the ibank database for
        // common ones.
        if (refType.equals("1.salary_card_types"))
            return loadCardTypes(dataSession, refType.substring(2), params);
        if (refType.equals("1.common_card_types"))
            return loadCardTypes(SinkerServer.getIbankDb(), refType.substring(2), params);
        if (refType.equals("1.card_types_currency"))
            return loadCardTypesCurrency(dataSession, refType.substring(2), params);
        if (refType.equals("1.branches"))
            return loadBranches(SinkerServer.getIbankDb(), refType.substring(2), params);
        // Any "1.claddr_" suffix lands here. The search level comes later from the stripped name
        // through claddrLevelMask, so an unlisted suffix searches with mask 0.
        if (refType.startsWith("1.claddr_"))
            return loadClAddr(SinkerServer.getCladdrDb(), refType.substring(2), params);
        if (refType.equals("2.mailboxes"))
            return loadMailboxes(dataSession, refType.substring(2), params);
        if (refType.equals("1.payment_delivery_order"))
            return loadPaymentDeliveryOrders(SinkerServer.getIbankDb(), refType.substring(2));
        if (refType.equals("1.payment_types"))
            return loadPaymentTypes(SinkerServer.getIbankDb(), refType.substring(2));
        if (refType.equals("1.banks_details_history"))
            return loadBanksDetailsHistory(SinkerServer.getIbankDb(), refType.substring(2));
        if (refType.equals("2.ext_accounts"))
            return loadExtAccounts(dataSession, refType.substring(2), params);
        if (refType.equals("1.accept_limits"))
            return loadAcceptLimits(SinkerServer.getIbankDb(), refType.substring(2), params);
        if (refType.equals("1.rcpt_charge_accounts"))
            return loadRcptChargeAccounts(SinkerServer.getIbankDb(), refType.substring(2), params);
        if (refType.equals("1.rate_kind"))
            return loadRateKinds(SinkerServer.getIbankDb(), refType.substring(2), params);
        if (refType.equals("1.commission_kind"))
            return loadCommissionKinds(SinkerServer.getIbankDb(), refType.substring(2), params);
        if (refType.equals("1.cash_report_type"))
            return loadCashReportTypes(SinkerServer.getIbankDb(), refType.substring(2), params);
        if (refType.equals("1.service_type"))
            return loadServiceTypes(SinkerServer.getIbankDb(), refType.substring(2), params);
        if (refType.equals("1.general_agreement"))
            return loadGeneralAgreements(dataSession, refType.substring(2), params);
        if (refType.equals("1.hcs_provider"))
            return loadHcsProviders(SinkerServer.getIbankDb(), refType.substring(2), params);
        throw new ServiceException(4, Messages.getMessage("UnknownRefernceType", refType));
    }

    /**
     * Builds one page of SWIFT directory entries. It registers the "struct/swift" type if needed,
     * runs the optional QUERY through DateRangeFilter and sorts when SORTING_FIELDS is set. It
     * then stores the full match count in SIZE and adds only the records of the requested page,
     * each keyed by BIC. PAGE_SIZE and PAGE_NUMBER are required on this path.
     */
    private RecordSet loadSwift(DatabaseSession dataSession, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet("swift");

        try {

            String typeName = "swift";
            // getFieldTypes works as an existence test. It throws when "struct/swift" is unknown,
            // and the catch then loads the definition from the "documentBrowser" record of the
            // "resources" thesaurus and registers it. Once the type is registered, later requests
            // pass straight through.
            try {
                RecordConverter.getFieldTypes("struct/" + typeName);
            } catch (Exception x) {
                XmlElement def = (XmlElement) ThesaurusManager.getInstance().find("resources").getRecord("documentBrowser").getValue("struct/" + typeName);
                // TYPE is set to the same "struct/swift" name that getFieldTypes looked up, so the
                // registered definition is found by that name on later calls.
                def.setAttribute("TYPE", "struct/" + typeName);
                RecordConverter.registerType(def);
                SinkerServer.logMessage("[ReferenceContentsLoader] : swift def = \n" + def);
            }

            String swiftQuery = parameters.getProperty("QUERY", "");

            SortableObjectSet rs = null;
            // An empty QUERY selects every SWIFT object. Otherwise DateRangeFilter rewrites the
            // request's query over swiftFields under the "struct/swift" type, and the query is
            // built with the three-argument ObjectQuery.
            if (swiftQuery.length() == 0)
                rs = dataSession.query(new ObjectQuery(SWIFTInfo.class, null));
            else {
                DateRangeFilter factory = new DateRangeFilter("struct/" + typeName, swiftQuery, swiftFields);
                swiftQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + swiftQuery);
                rs = dataSession.query(new ObjectQuery(SWIFTInfo.class, swiftQuery, true));
            }

            String sortingFields = parameters.getProperty("SORTING_FIELDS", "");
            // Sorting runs on the whole result before paging, so consecutive pages follow one
            // order.
            if (!sortingFields.isEmpty()) {
                applySorting(rs, sortingFields, swiftFields, "CanNotLoadSwiftRef");
            }

            int count = rs.size();
            // SIZE is the total number of matches, not the page length, so a client can work out
            // how many pages exist.
            result.setAttribute("SIZE", Integer.toString(count));

            // Integer.parseInt throws NumberFormatException on a missing or non-numeric PAGE_SIZE
            // or PAGE_NUMBER. The catch below handles only ChainedException, so that error leaves
            // the method as it is.
            int pageSize = Integer.parseInt(parameters.getProperty("PAGE_SIZE"));
            SinkerServer.logMessage("[ReferenceContentsLoader] : PAGE_SIZE = " + pageSize);
            int pageNumber = Integer.parseInt(parameters.getProperty("PAGE_NUMBER"));
            SinkerServer.logMessage("[ReferenceContentsLoader] : PAGE_NUMBER = " + pageNumber);
            // Page numbers start at 0. With 25 matches and PAGE_SIZE 10, page 0 covers rows 0 to
            // 9. Page 2 covers rows 20 to 24, because positionTo is capped at 25. Page 3 starts at
            // 30, so the loop adds nothing while SIZE still reads 25.
            int positionFrom = pageSize * pageNumber;
            int positionTo = pageSize + positionFrom > count ? count : pageSize + positionFrom;

            // Rows are added in the sorted order. The BIC is both the record key and a field of
            // the content.
            for (int i = positionFrom; i < positionTo; i++) {
                SWIFTInfo entry = (SWIFTInfo) rs.getObject(i);
                KeyValueContent content = new KeyValueContent("");
                content.putField("BIC", entry.bic);
                content.putField("NAME", entry.name);
                content.putField("CITY", entry.city);
                content.putField("ADDRESS", entry.address);
                content.putField("COUNTRY_CODE", entry.country_code);
                result.addRecord(new ParameterMap(entry.bic, content));
            }
        } catch (ChainedException e) {
            // The failure is logged together with its cause, but the ServiceException thrown next
            // carries only the message, not e.
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadSwiftRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadSwiftRef"));
        }
        return result;
    }

    /**
     * Follows the same steps as loadSwift for CBC entries: type "struct/cbc", field list
     * cbcFields, required paging. Each record is keyed by its code.
     */
    private RecordSet loadCbc(DatabaseSession dataSession, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet("cbc");

        try {

            String typeName = "cbc";
            try {
                RecordConverter.getFieldTypes("struct/" + typeName);
            } catch (Exception x) {
                XmlElement def = (XmlElement) ThesaurusManager.getInstance().find("resources").getRecord("documentBrowser").getValue("struct/" + typeName);
                def.setAttribute("TYPE", "struct/" + typeName);
                RecordConverter.registerType(def);
                SinkerServer.logMessage("[ReferenceContentsLoader] : cbc def = \n" + def);
            }

            String cbcQuery = parameters.getProperty("QUERY", "");

            SortableObjectSet rs = null;
            // An empty QUERY returns every CBC entry; anything else is rewritten by
            // DateRangeFilter over cbcFields.
            if (cbcQuery.length() == 0)
                rs = dataSession.query(new ObjectQuery(CBCInfo.class, null));
            else {
                DateRangeFilter factory = new DateRangeFilter("struct/" + typeName, cbcQuery, cbcFields);
                cbcQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + cbcQuery);
                rs = dataSession.query(new ObjectQuery(CBCInfo.class, cbcQuery, true));
            }

            String sortingFields = parameters.getProperty("SORTING_FIELDS", "");
            if (!sortingFields.isEmpty()) {
                applySorting(rs, sortingFields, cbcFields, "CanNotLoadCbcRef");
            }

            int count = rs.size();
            result.setAttribute("SIZE", Integer.toString(count));

            int pageSize = Integer.parseInt(parameters.getProperty("PAGE_SIZE"));
            SinkerServer.logMessage("[ReferenceContentsLoader] : PAGE_SIZE = " + pageSize);
            int pageNumber = Integer.parseInt(parameters.getProperty("PAGE_NUMBER"));
            SinkerServer.logMessage("[ReferenceContentsLoader] : PAGE_NUMBER = " + pageNumber);
            int positionFrom = pageSize * pageNumber;
            // The paging arithmetic matches loadSwift: the start is pageSize × pageNumber and the
            // end is capped at the match count.
            int positionTo = pageSize + positionFrom > count ? count : pageSize + positionFrom;

            for (int i = positionFrom; i < positionTo; i++) {
                CBCInfo entry = (CBCInfo) rs.getObject(i);
                KeyValueContent content = new KeyValueContent("");
                // Only the code and its description are copied, and the code doubles as the record
                // key.
                content.putField("CBC", entry.cbc);
                content.putField("DESCRIPTION", entry.description);
                result.addRecord(new ParameterMap(entry.cbc, content));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadCbcRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadCbcRef"));
        }
        return result;
    }

    /**
     * Returns every matching contract payer in one set, with no paging, sorting or SIZE attribute.
     * The filter is built under the plain name "contract_payers" rather than a "struct/" type, and
     * no type is registered first.
     */
    private RecordSet loadContractPayers(DatabaseSession dataSession, Properties parameters) throws ServiceException {
        String name = "contract_payers";
        RecordSet result = new RecordSet(name);
        try {
            String qry = parameters.getProperty("QUERY", "");
            SortableObjectSet rs;
            if (qry.length() == 0) {
                rs = dataSession.query(new ObjectQuery(ContractPayer.class, null));
            } else {
                DateRangeFilter factory = new DateRangeFilter(name, qry, contractPayerFields);
                qry = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + qry);
                rs = dataSession.query(new ObjectQuery(ContractPayer.class, qry, true));
            }
            // Numeric ids are rendered with Long.toString. The record key is the payer entry's own
            // id, not its contract or payer id.
            int size = rs.size();
            for (int i = 0; i < size; i++) {
                ContractPayer entry = (ContractPayer) rs.getObject(i);
                KeyValueContent content = new KeyValueContent("");
                content.putField("ID", Long.toString(entry.id));
                content.putField("CONTRACT_ID", Long.toString(entry.contractId));
                content.putField("PAYER", entry.payer);
                content.putField("PAYER_ID", Long.toString(entry.payerId));
                result.addRecord(new ParameterMap(Long.toString(entry.id), content));
            }
        } catch (ChainedException e) {
            // Nothing is logged here; the cause travels inside the ServiceException instead.
            throw new ServiceException(4, Messages.getMessage("CanNotLoadContractPayers"), e);
        }
        return result;
    }

    /**
     * Paged Russian SWIFT lookup with the same steps as loadSwift. The RecordSet is named
     * "russian_swift_paged", while the registered type and the filter use "russian_swift".
     * Building the page records is left to fillRussianSwift, which receives the range already
     * computed here.
     */
    private RecordSet loadRussianSwift(DatabaseSession dataSession, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet("russian_swift_paged");
        try {

            String typeName = "russian_swift";
            // infoClass is used by both the plain and the filtered query, so the two branches
            // always read the same class.
            Class infoClass = RussianSWIFTInfo.class;

            try {
                RecordConverter.getFieldTypes("struct/" + typeName);
            } catch (Exception x) {
                XmlElement def = (XmlElement) ThesaurusManager.getInstance().find("resources").getRecord("documentBrowser").getValue("struct/" + typeName);
                def.setAttribute("TYPE", "struct/" + typeName);
                RecordConverter.registerType(def);
                SinkerServer.logMessage("[ReferenceContentsLoader] : " + typeName + " def = \n" + def);
            }

            String russianSwiftQuery = parameters.getProperty("QUERY", "");

            SortableObjectSet rs = null;
            if (russianSwiftQuery.length() == 0)
                rs = dataSession.query(new ObjectQuery(infoClass, null));
            else {
                DateRangeFilter factory = new DateRangeFilter("struct/" + typeName, russianSwiftQuery, russianSwiftFields);
                russianSwiftQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + russianSwiftQuery);
                rs = dataSession.query(new ObjectQuery(infoClass, russianSwiftQuery, true));
            }

            // The sort index refers to russianSwiftFields, so "1;" sorts by "name" and "-2;" sorts
            // by "account" in descending order.
            String sortingFields = parameters.getProperty("SORTING_FIELDS", "");
            if (!sortingFields.isEmpty()) {
                applySorting(rs, sortingFields, russianSwiftFields, "CanNotLoadRussianSwiftRef");
            }

            int count = rs.size();
            result.setAttribute("SIZE", Integer.toString(count));
            int pageSize = Integer.parseInt(parameters.getProperty("PAGE_SIZE"));
            int pageNumber = Integer.parseInt(parameters.getProperty("PAGE_NUMBER"));

            SinkerServer.logMessage("[ReferenceContentsLoader] : pageSize = " + pageSize);

            // With 7 matches, PAGE_SIZE 5 and PAGE_NUMBER 1, the range is 5 to 7, so two records
            // are added.
            int positionFrom = pageSize * pageNumber;
            int positionTo = pageSize + positionFrom > count ? count : pageSize + positionFrom;
            return fillRussianSwift(rs, result, positionFrom, positionTo);
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadRussianSwiftRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadRussianSwiftRef"), e);
        }
    }

    /**
     * Adds rows positionFrom up to, but not including, positionTo of rs to result and returns that
     * same result object. Output names differ from the source fields: bic becomes BIK, name
     * becomes BANK_NAME and account becomes BILL_CORR, and the BIC is the key. When positionFrom
     * is not below positionTo, nothing is added.
     */
    private RecordSet fillRussianSwift(SortableObjectSet rs, RecordSet result, int positionFrom, int positionTo) {
        for (int i = positionFrom; i < positionTo; i++) {
            RussianSWIFTInfo entry = (RussianSWIFTInfo) rs.getObject(i);
            KeyValueContent content = new KeyValueContent("");
            content.putField("BIK", entry.bic);
            content.putField("BANK_NAME", entry.name);
            content.putField("CITY", entry.city);
            content.putField("BILL_CORR", entry.account);
            result.addRecord(new ParameterMap(entry.bic, content));
        }
        return result;
    }

    /**
     * Lists every staff card matching the optional QUERY string, with no paging or SIZE. Each
     * entry builds its own field content through toDefaultContentWithNames.
     */
    private RecordSet loadStaffCards(DatabaseSession dataSession, String query) throws ServiceException {
        RecordSet result = new RecordSet("staff_cards");
        try {
            // newQuery filters with the request's QUERY under the type name "staff_cards".
            SortableObjectSet rs = dataSession.query(newQuery(StaffCardsInfo.class, "staff_cards", query));
            int size = rs.size();
            for (int i = 0; i < size; i++) {
                StaffCardsInfo entry = (StaffCardsInfo) rs.getObject(i);
                // Keyed by the entry's external id, not by the storage id from rs.getKey.
                result.addRecord(new ParameterMap(String.valueOf(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadStaffcardsRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadStaffCardsRef"), e);
        }

        return result;
    }

    /**
     * Loads the whole currency list from the given session, with no filter or paging. Each record
     * copies the codes, the name variants and the decimals settings. Null decimals variants become
     * empty strings, so those fields are always present, and DECIMALS is a number rendered as
     * text.
     */
    private RecordSet loadCurrency(DatabaseSession dataSession) throws ServiceException {
        RecordSet result = new RecordSet("currency");
        try {
            SortableObjectSet rs = dataSession.query(new ObjectQuery(CurrencyInfo.class, null));
            int count = rs.size();
            for (int i = 0; i < count; i++) {
                CurrencyInfo cur = (CurrencyInfo) rs.getObject(i);
                KeyValueContent content = new KeyValueContent("");
                content.putField("CODE", cur.num_code);
                content.putField("ISO_CODE", cur.iso_code);
                content.putField("NAME", cur.name);
                content.putField("NAME_V", cur.nameV);
                content.putField("NAME_R", cur.nameR);
                content.putField("NAME_P", cur.nameP);
                content.putField("DECIMALS", "" + cur.decimals);
                content.putField("DECIMALS_R", cur.decimalsR == null ? "" : cur.decimalsR);
                content.putField("DECIMALS_V", cur.decimalsV == null ? "" : cur.decimalsV);
                content.putField("DECIMALS_P", cur.decimalsP == null ? "" : cur.decimalsP);
                // An xid of -1 falls back to the numeric currency code for both ID and key. For
                // example, xid -1 with num_code "840" gives key and ID "840", while xid 5 gives
                // "5".
                if (cur.xid == -1) {
                    content.putField("ID", cur.num_code);
                    result.addRecord(new ParameterMap(cur.num_code, content));
                } else {
                    content.putField("ID", String.valueOf(cur.xid));
                    result.addRecord(new ParameterMap(String.valueOf(cur.xid), content));
                }
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadCurRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadCurRef"), e);
        }
        return result;
    }

    /**
     * Returns the unfiltered list of clearing currencies, keyed by code and carrying only CODE and
     * NAME.
     */
    private RecordSet loadClearingCurrency(DatabaseSession dataSession) throws ServiceException {
        RecordSet result = new RecordSet("clearing_currency");
        try {
            SortableObjectSet rs = dataSession.query(new ObjectQuery(ClearingCurrencyInfo.class, null));
            int count = rs.size();
            for (int i = 0; i < count; i++) {
                ClearingCurrencyInfo cur = (ClearingCurrencyInfo) rs.getObject(i);
                KeyValueContent content = new KeyValueContent("");
                content.putField("CODE", cur.code);
                content.putField("NAME", cur.name);
                result.addRecord(new ParameterMap(cur.code, content));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadClearingCurRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadClearingCurRef"), e);
        }
        return result;
    }

    /**
     * Returns the unfiltered country list keyed by code. It includes the Latin name as ENG_NAME
     * and the IBAN ISO code and length. Errors are wrapped without being logged.
     */
    private RecordSet loadCountries(DatabaseSession dataSession) throws ServiceException {
        RecordSet result = new RecordSet("country");
        try {
            SortableObjectSet rs = dataSession.query(new ObjectQuery(CountryInfo.class, null));
            int count = rs.size();
            for (int i = 0; i < count; i++) {
                CountryInfo count_info = (CountryInfo) rs.getObject(i);
                KeyValueContent content = new KeyValueContent("");
                content.putField("CODE", count_info.code);
                content.putField("NAME", count_info.name);
                content.putField("ENG_NAME", count_info.name_latin);
                content.putField("ISO_CODE", count_info.ziso_code);
                content.putField("IBAN_ISO_CODE", count_info.ibanISOCode);
                content.putField("IBAN_LENGTH", count_info.ibanLength);
                result.addRecord(new ParameterMap(count_info.code, content));
            }
        } catch (ChainedException e) {
            throw new ServiceException(4, Messages.getMessage("CanNotLoadCountryRef"), e);
        }
        return result;
    }

    /**
     * Returns the unfiltered list of bank branches from the session it is given, keyed by BIK. The
     * numeric branchId is rendered as text.
     */
    private RecordSet loadBankBranches(DatabaseSession sds) throws ServiceException {
        RecordSet result = new RecordSet("bank_branches");
        try {
            SortableObjectSet rs = sds.query(new ObjectQuery(BankBranchInfo.class, null));
            int count = rs.size();
            for (int i = 0; i < count; i++) {
                BankBranchInfo count_info = (BankBranchInfo) rs.getObject(i);
                KeyValueContent content = new KeyValueContent("");
                content.putField("BIK", count_info.bik);
                content.putField("ADDRESS", count_info.address);
                content.putField("NAME", count_info.name);
                content.putField("BRANCH_ID", Long.toString(count_info.branchId));
                result.addRecord(new ParameterMap(count_info.bik, content));
            }
        } catch (ChainedException e) {
            throw new ServiceException(4, Messages.getMessage("CanNotLoadBankBranchesRef"), e);
        }
        return result;
    }

    /**
     * Loads recipients from the client session. The QUERY, when present, is rewritten by
     * DateRangeFilter under a singular type name, and paging is optional. Keys come from the
     * result set's own keys rather than from fields of the entries.
     */
    private RecordSet loadRecipients(DatabaseSession dataSession, String typeName, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet(typeName);
        Class infoClass = RcptInfo.class;
        // Drops the last character of the type name, so "recipients" becomes "recipient". This
        // value is used only as the filter's type name.
        String className = typeName.substring(0, typeName.length() - 1);
        try {
            String recipientsQuery = parameters.getProperty("QUERY");
            if (recipientsQuery != null) {
                DateRangeFilter factory = new DateRangeFilter(className, recipientsQuery);
                recipientsQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + recipientsQuery);
            }
            // When no QUERY was sent, recipientsQuery is still null here and goes to ObjectQuery
            // unchanged.
            SortableObjectSet rs = dataSession.query(new ObjectQuery(infoClass, recipientsQuery));

            int count = rs.size();
            int positionFrom = 0;
            int positionTo = count;
            result.setAttribute("SIZE", Integer.toString(count));

            // Paging applies only when both PAGE_SIZE and PAGE_NUMBER are present. Otherwise the
            // range stays 0 to count and every match is returned. SIZE was set before this check,
            // so it holds the full count in both cases.
            if (parameters.getProperty("PAGE_SIZE") != null && parameters.getProperty("PAGE_NUMBER") != null) {
                int pageSize = Integer.parseInt(parameters.getProperty("PAGE_SIZE"));
                SinkerServer.logMessage("[ReferenceContentsLoader] : PAGE_SIZE = " + pageSize);
                int pageNumber = Integer.parseInt(parameters.getProperty("PAGE_NUMBER"));
                SinkerServer.logMessage("[ReferenceContentsLoader] : PAGE_NUMBER = " + pageNumber);
                positionFrom = pageSize * pageNumber;
                positionTo = pageSize + positionFrom > count ? count : pageSize + positionFrom;
            }

            for (int i = positionFrom; i < positionTo; i++) {
                ClientRef ref = (ClientRef) rs.getObject(i);
                // Keyed by the storage id from rs.getKey(i), not by an external id.
                result.addRecord(new ParameterMap(rs.getKey(i).toString(), ref.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadRcptRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadRcptRef"), e);
        }
        return result;
    }

    /**
     * Does the same as loadRecipients for BenInfo objects: optional QUERY, optional paging, and
     * keys from rs.getKey.
     */
    private RecordSet loadBeneficiaries(DatabaseSession dataSession, String typeName, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet(typeName);
        try {
            // Drops three characters from the type name, so "beneficiaries" becomes "beneficiar",
            // the type name given to DateRangeFilter.
            String className = typeName.substring(0, typeName.length() - 3);
            String benQuery = parameters.getProperty("QUERY");
            if (benQuery != null) {
                DateRangeFilter factory = new DateRangeFilter(className, benQuery);
                benQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + benQuery);
            }
            SortableObjectSet rs = dataSession.query(new ObjectQuery(BenInfo.class, benQuery));

            int count = rs.size();
            result.setAttribute("SIZE", Integer.toString(count));
            int positionFrom = 0;
            int positionTo = count;

            if (parameters.getProperty("PAGE_SIZE") != null && parameters.getProperty("PAGE_NUMBER") != null) {
                int pageSize = Integer.parseInt(parameters.getProperty("PAGE_SIZE"));
                SinkerServer.logMessage("[ReferenceContentsLoader] : PAGE_SIZE = " + pageSize);
                int pageNumber = Integer.parseInt(parameters.getProperty("PAGE_NUMBER"));
                SinkerServer.logMessage("[ReferenceContentsLoader] : PAGE_NUMBER = " + pageNumber);
                positionFrom = pageSize * pageNumber;
                positionTo = pageSize + positionFrom > count ? count : pageSize + positionFrom;
            }

            // The loop walks the same computed range as in loadRecipients, so the keys are storage
            // keys for the rows on this page only.
            for (int i = positionFrom; i < positionTo; i++) {
                BenInfo entry = (BenInfo) rs.getObject(i);
                result.addRecord(new ParameterMap(rs.getKey(i).toString(), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadBenRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadBenRef"), e);
        }
        return result;
    }

    /**
     * Staff filtered through newQuery and the request's QUERY, keyed by external id.
     */
    private RecordSet loadStaff(DatabaseSession dataSession, String query) throws ServiceException {
        RecordSet result = new RecordSet("staff");
        try {
            SortableObjectSet rs = dataSession.query(newQuery(StaffInfo.class, "staff", query));
            int size = rs.size();
            for (int i = 0; i < size; i++) {
                StaffInfo entry = (StaffInfo) rs.getObject(i);
                result.addRecord(new ParameterMap(String.valueOf(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadStaffRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadStaffRef"), e);
        }

        return result;
    }

    /**
     * Returns the unfiltered default banks keyed by rs.getKey. The default accounts and default
     * mailboxes loaders that follow use the same pattern for their own classes and messages.
     */
    private RecordSet loadDefaultBanks(DatabaseSession dataSession) throws ServiceException {
        RecordSet result = new RecordSet("default_banks");
        try {
            SortableObjectSet rs = dataSession.query(new ObjectQuery(DefBankInfo.class, null));
            int size = rs.size();
            for (int i = 0; i < size; i++) {
                DefBankInfo entry = (DefBankInfo) rs.getObject(i);
                result.addRecord(new ParameterMap(rs.getKey(i).toString(), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadDefBankRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadDefBankRef"), e);
        }

        return result;
    }

    /**
     * Returns the whole DefAccountInfo set with no filter, paging or SIZE.
     */
    private RecordSet loadDefaultAccounts(DatabaseSession dataSession) throws ServiceException {
        RecordSet result = new RecordSet("default_accounts");
        try {
            SortableObjectSet rs = dataSession.query(new ObjectQuery(DefAccountInfo.class, null));
            int size = rs.size();
            for (int i = 0; i < size; i++) {
                DefAccountInfo entry = (DefAccountInfo) rs.getObject(i);
                result.addRecord(new ParameterMap(rs.getKey(i).toString(), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadDefAccountRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadDefAccountRef"), e);
        }

        return result;
    }

    /**
     * Returns the whole DefMailboxInfo set with no filter, paging or SIZE.
     */
    private RecordSet loadDefaultMailboxes(DatabaseSession iDataSession) throws ServiceException {
        RecordSet result = new RecordSet("default_mailboxes");
        try {
            SortableObjectSet rs = iDataSession.query(new ObjectQuery(DefMailboxInfo.class, null));
            int size = rs.size();
            for (int i = 0; i < size; i++) {
                DefMailboxInfo entry = (DefMailboxInfo) rs.getObject(i);
                result.addRecord(new ParameterMap(rs.getKey(i).toString(), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadDefMailboxRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadDefMailboxRef"), e);
        }

        return result;
    }

    /**
     * Rewrites an optional QUERY under the name "budget" and returns all matches keyed by external
     * id, without SIZE or paging. The three budget loaders that follow differ only in their class,
     * their names and their message keys.
     */
    private RecordSet loadBudget(DatabaseSession dataSession, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet("budget");
        try {
            String budgetQuery = parameters.getProperty("QUERY");
            if (budgetQuery != null) {
                DateRangeFilter factory = new DateRangeFilter("budget", budgetQuery);
                budgetQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + budgetQuery);
            }
            SortableObjectSet rs = dataSession.query(new ObjectQuery(BudgetInfo.class, budgetQuery));
            int size = rs.size();
            for (int i = 0; i < size; i++) {
                BudgetInfo entry = (BudgetInfo) rs.getObject(i);
                result.addRecord(new ParameterMap(String.valueOf(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadBudgetRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadBudgetRef"), e);

        }

        return result;
    }

    /**
     * Budget items: the QUERY is filtered under "budget_item".
     */
    private RecordSet loadBudgetItems(DatabaseSession dataSession, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet("budget_item");
        try {
            String budgetItemQuery = parameters.getProperty("QUERY");
            if (budgetItemQuery != null) {
                DateRangeFilter factory = new DateRangeFilter("budget_item", budgetItemQuery);
                budgetItemQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + budgetItemQuery);
            }
            SortableObjectSet rs = dataSession.query(new ObjectQuery(BudgetItemInfo.class, budgetItemQuery));
            int size = rs.size();
            for (int i = 0; i < size; i++) {
                BudgetItemInfo entry = (BudgetItemInfo) rs.getObject(i);
                result.addRecord(new ParameterMap(String.valueOf(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadBudgetItemRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadBudgetItemRef"), e);

        }

        return result;
    }

    /**
     * Budget accounts: the QUERY is filtered under "budget_accounts".
     */
    private RecordSet loadBudgetAccounts(DatabaseSession dataSession, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet("budget_accounts");
        try {
            String budgetAccountsQuery = parameters.getProperty("QUERY");
            if (budgetAccountsQuery != null) {
                DateRangeFilter factory = new DateRangeFilter("budget_accounts", budgetAccountsQuery);
                budgetAccountsQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + budgetAccountsQuery);
            }
            SortableObjectSet rs = dataSession.query(new ObjectQuery(BudgetAccountsInfo.class, budgetAccountsQuery));
            int size = rs.size();
            for (int i = 0; i < size; i++) {
                BudgetAccountsInfo entry = (BudgetAccountsInfo) rs.getObject(i);
                result.addRecord(new ParameterMap(String.valueOf(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadBudgetAccountsRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadBudgetAccountsRef"), e);

        }

        return result;
    }

    /**
     * Budget code sections: the QUERY is filtered under "budget_codes_sections".
     */
    private RecordSet loadBudgetCodesSections(DatabaseSession dataSession, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet("budget_codes_sections");
        try {
            String budgetCodesSectionsQuery = parameters.getProperty("QUERY");
            if (budgetCodesSectionsQuery != null) {
                DateRangeFilter factory = new DateRangeFilter("budget_codes_sections", budgetCodesSectionsQuery);
                budgetCodesSectionsQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + budgetCodesSectionsQuery);
            }
            SortableObjectSet rs = dataSession.query(new ObjectQuery(BudgetCodeSectionInfo.class, budgetCodesSectionsQuery));
            int size = rs.size();
            for (int i = 0; i < size; i++) {
                BudgetCodeSectionInfo entry = (BudgetCodeSectionInfo) rs.getObject(i);
                result.addRecord(new ParameterMap(String.valueOf(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadBudgetCodesSectionsRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadBudgetCodesSectionsRef"), e);

        }

        return result;
    }


    /**
     * A null query selects all objects of cls.
     */
    private ObjectQuery newQuery(Class cls, String typeName, String query) throws ChainedException, ServiceException {
        // Uses the two-argument DateRangeFilter, so no field list is passed, unlike the SWIFT and
        // CBC loaders.
        return new ObjectQuery(cls, query == null ? null : new DateRangeFilter(typeName, query).buildString());
    }

    /**
     * Selects salary employees from the client session, either with a LIKE-style QUERY handed to
     * buildLikeQuery or through the general DateRangeFilter path. All matches are returned with
     * SIZE set and keys taken from rs.getKey.
     */
    private RecordSet loadSalaryEmployees(DatabaseSession dataSession, String typeName, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet(typeName);
        try {
            ObjectQuery objectQuery;
            String salaryQuery = parameters.getProperty("QUERY");
            // The test is a case-sensitive substring check. A QUERY containing "LIKE" anywhere
            // takes the match path, while one written with lower-case "like" goes through
            // DateRangeFilter.
            if (salaryQuery != null && salaryQuery.contains("LIKE")) {
                objectQuery = buildLikeQuery(salaryQuery);
            } else {
                if (salaryQuery != null) {
                    DateRangeFilter factory = new DateRangeFilter(typeName, salaryQuery);
                    salaryQuery = factory.buildString();
                }
                objectQuery = new ObjectQuery(SalaryEmployeesInfo.class, salaryQuery);
            }
            // On the LIKE path this logs the raw QUERY. On the other path it logs the built filter
            // string, or null when no QUERY was sent.
            SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + salaryQuery);
            SortableObjectSet rs = dataSession.query(objectQuery);
            int size = rs.size();
            result.setAttribute("SIZE", Integer.toString(size));
            for (int i = 0; i < size; i++) {
                SalaryEmployeesInfo entry = (SalaryEmployeesInfo) rs.getObject(i);
                result.addRecord(new ParameterMap(rs.getKey(i).toString(), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadSalaryEmployeesRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadSalaryEmployeesRef"), e);
        }

        return result;
    }

    /**
     * Turns a QUERY of two or three "&&"-joined conditions into a match query on content positions
     * 2, 3 and, with a third condition, 4. Only the first quoted value in each condition is used,
     * and field names and operators are ignored. The order of the conditions therefore decides
     * which position each value is matched against.
     */
    private ObjectQuery buildLikeQuery(String salaryQuery) throws ChainedException {
        String[] parts = salaryQuery.split("&&");
        // More than two parts means an account condition is present. A fourth or later part is
        // ignored.
        boolean hasAccount = parts.length > 2;
        String andStatement = " && ";
        // For "x LIKE '7701%' && y LIKE '7702%'" the query becomes "content.2 match {0} &&
        // content.3 match {1}", with "7701%" bound to parameter 0 and "7702%" to parameter 1.
        String query = "content.2 match {0}" + andStatement + "content.3 match {1}";
        if (hasAccount) {
            query = query + andStatement + "content.4 match {2}";
        }
        final ObjectQuery objectQuery = new ObjectQuery(SalaryEmployeesInfo.class, query);
        // The non-greedy group takes the text between the first pair of single quotes and needs at
        // least one character, so an empty '' finds no match.
        String regex = "'(.+?)'";
        Pattern checkRegex = Pattern.compile(regex);
        Matcher regexMatcher = checkRegex.matcher(parts[0]);
        // The result of find() is not checked. A part with no quoted value makes group(1) throw
        // IllegalStateException, and a QUERY without "&&" fails on parts[1] with
        // ArrayIndexOutOfBoundsException; neither is a ChainedException.
        regexMatcher.find();
        String inn = regexMatcher.group(1);
        objectQuery.bindParameter(0, new MatchValue(inn));
        regexMatcher = checkRegex.matcher(parts[1]);
        regexMatcher.find();
        String kpp = regexMatcher.group(1);
        objectQuery.bindParameter(1, new MatchValue(kpp));
        if (hasAccount) {
            regexMatcher = checkRegex.matcher(parts[2]);
            regexMatcher.find();
            String account = regexMatcher.group(1);
            objectQuery.bindParameter(2, new MatchValue(account));
        }
        return objectQuery;
    }

    /**
     * Rewrites an optional QUERY under the stripped type name and returns the full result with
     * SIZE set, keyed by external id. Several later loaders, from salary payment types through HCS
     * providers, follow this same shape for their own classes.
     */
    private RecordSet loadSalaryTransitAccounts(DatabaseSession dataSession, String typeName, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet(typeName);
        try {
            String salaryTransitAccountsQuery = parameters.getProperty("QUERY");
            if (salaryTransitAccountsQuery != null) {
                DateRangeFilter factory = new DateRangeFilter(typeName, salaryTransitAccountsQuery);
                salaryTransitAccountsQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + salaryTransitAccountsQuery);
            }
            SortableObjectSet rs = dataSession.query(new ObjectQuery(SalaryTransitAccountsInfo.class, salaryTransitAccountsQuery));
            int size = rs.size();
            result.setAttribute("SIZE", Integer.toString(size));
            for (int i = 0; i < size; i++) {
                SalaryTransitAccountsInfo entry = (SalaryTransitAccountsInfo) rs.getObject(i);
                result.addRecord(new ParameterMap(Long.toString(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadSalaryTransitAccountsRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadSalaryTransitAccountsRef"), e);
        }

        return result;
    }

    /**
     * Has the same shape as loadSalaryTransitAccounts, for SalaryPaymentTypesInfo objects from the
     * client session.
     */
    private RecordSet loadSalaryPaymentTypes(DatabaseSession dataSession, String typeName, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet(typeName);
        try {
            String salaryPaymentTypesQuery = parameters.getProperty("QUERY");
            if (salaryPaymentTypesQuery != null) {
                DateRangeFilter factory = new DateRangeFilter(typeName, salaryPaymentTypesQuery);
                salaryPaymentTypesQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + salaryPaymentTypesQuery);
            }
            SortableObjectSet rs = dataSession.query(new ObjectQuery(SalaryPaymentTypesInfo.class, salaryPaymentTypesQuery));
            int size = rs.size();
            result.setAttribute("SIZE", Integer.toString(size));
            for (int i = 0; i < size; i++) {
                SalaryPaymentTypesInfo entry = (SalaryPaymentTypesInfo) rs.getObject(i);
                result.addRecord(new ParameterMap(Long.toString(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadSalaryPaymentTypesRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadSalaryPaymentTypesRef"), e);
        }

        return result;
    }

    /**
     * Serves two references. A typeName of "salary_card_types" selects SalaryCardTypesInfo and its
     * error message; any other name selects CommonCardTypesInfo. Entries are read through the
     * ClientRef type, so the loop is the same for both classes.
     */
    private RecordSet loadCardTypes(DatabaseSession dataSession, String typeName, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet(typeName);
        boolean isSalary = "salary_card_types".equals(typeName);
        try {
            String cardTypesQuery = parameters.getProperty("QUERY");
            if (cardTypesQuery != null) {
                DateRangeFilter factory = new DateRangeFilter(typeName, cardTypesQuery);
                cardTypesQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + cardTypesQuery);
            }
            SortableObjectSet rs = dataSession.query(new ObjectQuery(isSalary ? SalaryCardTypesInfo.class : CommonCardTypesInfo.class, cardTypesQuery));
            int size = rs.size();
            result.setAttribute("SIZE", Integer.toString(size));
            for (int i = 0; i < size; i++) {
                ClientRef entry = (ClientRef) rs.getObject(i);
                result.addRecord(new ParameterMap(Long.toString(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage(isSalary ? "CanNotLoadSalaryCardTypesRef" : "CanNotLoadCommonCardTypesRef"), e);
            throw new ServiceException(4, Messages.getMessage(isSalary ? "CanNotLoadSalaryCardTypesRef" : "CanNotLoadCommonCardTypesRef"), e);
        }

        return result;
    }

    /**
     * Has the same shape as loadSalaryTransitAccounts, for CardTypesCurrencyInfo objects from the
     * client session.
     */
    private RecordSet loadCardTypesCurrency(DatabaseSession dataSession, String typeName, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet(typeName);
        try {
            String cardTypesCurrencyQuery = parameters.getProperty("QUERY");
            if (cardTypesCurrencyQuery != null) {
                DateRangeFilter factory = new DateRangeFilter(typeName, cardTypesCurrencyQuery);
                cardTypesCurrencyQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + cardTypesCurrencyQuery);
            }
            SortableObjectSet rs = dataSession.query(new ObjectQuery(CardTypesCurrencyInfo.class, cardTypesCurrencyQuery));
            int size = rs.size();
            result.setAttribute("SIZE", Integer.toString(size));
            for (int i = 0; i < size; i++) {
                CardTypesCurrencyInfo entry = (CardTypesCurrencyInfo) rs.getObject(i);
                result.addRecord(new ParameterMap(Long.toString(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadCardTypesCurrencyRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadCardTypesCurrencyRef"), e);
        }

        return result;
    }

    /**
     * Has the same shape as loadSalaryTransitAccounts, for BranchInfo objects read from the ibank
     * database.
     */
    private RecordSet loadBranches(DatabaseSession dataSession, String typeName, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet(typeName);
        try {
            String branchesQuery = parameters.getProperty("QUERY");
            if (branchesQuery != null) {
                DateRangeFilter factory = new DateRangeFilter(typeName, branchesQuery);
                branchesQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + branchesQuery);
            }
            SortableObjectSet rs = dataSession.query(new ObjectQuery(BranchInfo.class, branchesQuery));
            int size = rs.size();
            result.setAttribute("SIZE", Integer.toString(size));
            for (int i = 0; i < size; i++) {
                BranchInfo entry = (BranchInfo) rs.getObject(i);
                result.addRecord(new ParameterMap(Long.toString(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadBranchesRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadBranchesRef"), e);
        }

        return result;
    }

    /**
     * Searches the address classifier at the level named by typeName. A null claddr session
     * returns an empty set with no SIZE. The QUERY is never turned into a query string; its parsed
     * parts supply an optional name filter and a parent code. The search looks for the parent
     * first and falls back to its children, and each object found becomes a record keyed by its
     * canonical code.
     */
    private RecordSet loadClAddr(DatabaseSession dataSession, String typeName, Properties parameters) throws ServiceException {

        RecordSet result = new RecordSet(typeName);

        if (dataSession == null)
            return result;
        try {
            // parent stays 0 when the QUERY has no parent condition, and 0 is passed to both
            // searches as it is.
            long parent = 0;
            String clAddrQuery = parameters.getProperty("QUERY");
            String filter = null;
            String name = null;
            if (clAddrQuery != null) {
                DateRangeFilter factory = new DateRangeFilter("claddr", clAddrQuery, claddrFields);
                for (Enumeration i = factory.getParts().elements(); i.hasMoreElements(); ) {
                    Object entry = i.nextElement();
                    if (entry instanceof QueryExpression) {
                        QueryExpression fe = (QueryExpression) entry;
                        if (fe.getField().equals(claddrFields[1])) {
                            filter = (String) fe.getValue();
                            // Removes percent signs wherever they occur in the value, not only at
                            // the ends.
                            filter = filter.replaceAll("%", "");
                            // the last word of the name filter is searched separately
                            int p = filter.lastIndexOf(" ");
                            if (p != -1) {
                                // Example: "Nizhny Novgorod%" becomes "Nizhny Novgorod", then
                                // filter "Nizhny" and name "Novgorod". A one-word value such as
                                // "Tula" keeps filter "Tula" and leaves name null.
                                name = filter.substring(p + 1);
                                filter = filter.substring(0, p);
                            }
                        } else if (fe.getField().equals(claddrFields[3]))
                            parent = CladdrObject.digit(Long.toString(((BigDecimal) fe.getValue()).longValue()));
                    }
                }
            }
            // The search object is bound to one level by the mask. findParent runs first, and
            // findChildren runs with the same arguments only when it yields nothing.
            CladdrSearch reader = new CladdrSearch(claddrLevelMask(typeName));
            CladdrObjectsIterator claddrResult = reader.findParent(parent, filter, name);
            if (!claddrResult.hasNext())
                claddrResult = reader.findChildren(parent, filter, name);

            // SIZE comes from the iterator that was kept, so it counts the fallback's results
            // whenever the first search was empty.
            result.setAttribute("SIZE", Integer.toString(claddrResult.getSize()));
            while (claddrResult.hasNext()) {
                CladdrObject obj = claddrResult.next();
                KeyValueContent content = new KeyValueContent("");
                // The canonical code serves as both the key and CODE. CHILDS is the childs byte
                // rendered as text.
                String canonic = CladdrObject.getCodeCanonic(obj.code);
                content.putField("CODE", canonic);
                content.putField("NAME", obj.name);
                content.putField("ABBREV_NAME", obj.getAbbrev());
                content.putField("CHILDS", Byte.toString(obj.childs));
                content.putField("POST_INDEX", obj.index);
                result.addRecord(new ParameterMap(canonic, content));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadCladdrRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadCladdrRef"), e);
        }
        return result;
    }

    // address level bit for the claddr search, 0 for an unknown reference
    private int claddrLevelMask(String typeName) {
        // Each level has its own bit, from 16 for regions down to 1 for streets; for example,
        // "claddr_cities" gives 4.
        if (typeName.equals("claddr_regions"))
            return 16;
        if (typeName.equals("claddr_districts"))
            return 8;
        if (typeName.equals("claddr_cities"))
            return 4;
        if (typeName.equals("claddr_settlements"))
            return 2;
        if (typeName.equals("claddr_streets"))
            return 1;
        return 0;
    }

    /**
     * Has the same shape as loadSalaryTransitAccounts, for MailboxInfo objects from the client
     * session.
     */
    private RecordSet loadMailboxes(DatabaseSession dataSession, String typeName, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet(typeName);
        try {
            String mailboxesQuery = parameters.getProperty("QUERY");
            if (mailboxesQuery != null) {
                DateRangeFilter factory = new DateRangeFilter(typeName, mailboxesQuery);
                mailboxesQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + mailboxesQuery);
            }
            SortableObjectSet rs = dataSession.query(new ObjectQuery(MailboxInfo.class, mailboxesQuery));
            int size = rs.size();
            result.setAttribute("SIZE", Integer.toString(size));
            for (int i = 0; i < size; i++) {
                MailboxInfo entry = (MailboxInfo) rs.getObject(i);
                result.addRecord(new ParameterMap(Long.toString(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadMailboxesRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadMailboxesRef"), e);
        }

        return result;
    }

    /**
     * Has the same shape as loadSalaryTransitAccounts, for AcceptLimitsInfo objects read from the
     * ibank database.
     */
    private RecordSet loadAcceptLimits(DatabaseSession dataSession, String typeName, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet(typeName);
        try {
            String acceptLimitsQuery = parameters.getProperty("QUERY");
            if (acceptLimitsQuery != null) {
                DateRangeFilter factory = new DateRangeFilter(typeName, acceptLimitsQuery);
                acceptLimitsQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + acceptLimitsQuery);
            }
            SortableObjectSet rs = dataSession.query(new ObjectQuery(AcceptLimitsInfo.class, acceptLimitsQuery));
            int size = rs.size();
            result.setAttribute("SIZE", Integer.toString(size));
            for (int i = 0; i < size; i++) {
                AcceptLimitsInfo entry = (AcceptLimitsInfo) rs.getObject(i);
                result.addRecord(new ParameterMap(Long.toString(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadAcceptLimitsRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadAcceptLimitsRef"), e);
        }

        return result;
    }

    /**
     * Takes no QUERY: the whole class is returned with SIZE set and keyed by external id. Payment
     * types and banks details history below work the same way.
     */
    private RecordSet loadPaymentDeliveryOrders(DatabaseSession dataSession, String typeName) throws ServiceException {
        RecordSet result = new RecordSet(typeName);

        try {
            SortableObjectSet rs = dataSession.query(new ObjectQuery(PaymentDeliveryOrderInfo.class, null));
            int size = rs.size();
            result.setAttribute("SIZE", Integer.toString(size));
            for (int i = 0; i < size; i++) {
                PaymentDeliveryOrderInfo entry = (PaymentDeliveryOrderInfo) rs.getObject(i);
                result.addRecord(new ParameterMap(Long.toString(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadPaymentDeliveryOrderRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadPaymentDeliveryOrderRef"), e);
        }
        return result;
    }

    /**
     * Returns every PaymentType with SIZE set and no filtering.
     */
    private RecordSet loadPaymentTypes(DatabaseSession dataSession, String typeName) throws ServiceException {
        RecordSet result = new RecordSet(typeName);

        try {
            SortableObjectSet rs = dataSession.query(new ObjectQuery(PaymentType.class, null));
            int size = rs.size();
            result.setAttribute("SIZE", Integer.toString(size));
            for (int i = 0; i < size; i++) {
                PaymentType entry = (PaymentType) rs.getObject(i);
                result.addRecord(new ParameterMap(Long.toString(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadPaymentTypesRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadPaymentTypesRef"), e);
        }
        return result;
    }

    /**
     * Returns every BanksDetailsHistory entry with SIZE set and no filtering.
     */
    private RecordSet loadBanksDetailsHistory(DatabaseSession dataSession, String typeName) throws ServiceException {
        RecordSet result = new RecordSet(typeName);

        try {
            SortableObjectSet rs = dataSession.query(new ObjectQuery(BanksDetailsHistory.class, null));
            int size = rs.size();
            result.setAttribute("SIZE", Integer.toString(size));
            for (int i = 0; i < size; i++) {
                BanksDetailsHistory entry = (BanksDetailsHistory) rs.getObject(i);
                result.addRecord(new ParameterMap(Long.toString(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadBanksDetailsHistoryRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadBanksDetailsHistoryRef"), e);
        }
        return result;
    }

    /**
     * Has the same shape as loadSalaryTransitAccounts, for ExtAccountsInfo objects from the client
     * session.
     */
    private RecordSet loadExtAccounts(DatabaseSession dataSession, String typeName, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet(typeName);

        try {
            String extAccountsQuery = parameters.getProperty("QUERY");
            if (extAccountsQuery != null) {
                DateRangeFilter factory = new DateRangeFilter(typeName, extAccountsQuery);
                extAccountsQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + extAccountsQuery);
            }
            SortableObjectSet rs = dataSession.query(new ObjectQuery(ExtAccountsInfo.class, extAccountsQuery));
            int size = rs.size();
            result.setAttribute("SIZE", Integer.toString(size));
            for (int i = 0; i < size; i++) {
                ExtAccountsInfo entry = (ExtAccountsInfo) rs.getObject(i);
                result.addRecord(new ParameterMap(Long.toString(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadExtAccountsRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadExtAccountsRef"), e);
        }

        return result;
    }

    /**
     * Has the same shape as loadSalaryTransitAccounts, for RcptChargeAccountsInfo objects read
     * from the ibank database.
     */
    private RecordSet loadRcptChargeAccounts(DatabaseSession dataSession, String typeName, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet(typeName);

        try {
            String rcptChargeAccountsQuery = parameters.getProperty("QUERY");
            if (rcptChargeAccountsQuery != null) {
                DateRangeFilter factory = new DateRangeFilter(typeName, rcptChargeAccountsQuery);
                rcptChargeAccountsQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + rcptChargeAccountsQuery);
            }
            SortableObjectSet rs = dataSession.query(new ObjectQuery(RcptChargeAccountsInfo.class, rcptChargeAccountsQuery));
            int size = rs.size();
            result.setAttribute("SIZE", Integer.toString(size));
            for (int i = 0; i < size; i++) {
                RcptChargeAccountsInfo entry = (RcptChargeAccountsInfo) rs.getObject(i);
                result.addRecord(new ParameterMap(Long.toString(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadRcptChargeAccountsRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadRcptChargeAccountsRef"), e);
        }

        return result;
    }

    /**
     * Keys here are the row positions 0 to size-1, not entry ids. A record's key therefore depends
     * on the order the store returns and on the QUERY. Commission kinds and general agreements use
     * the same keying.
     */
    private RecordSet loadRateKinds(DatabaseSession dataSession, String typeName, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet(typeName);

        try {
            String rateKindQuery = parameters.getProperty("QUERY");
            if (rateKindQuery != null) {
                DateRangeFilter factory = new DateRangeFilter(typeName, rateKindQuery);
                rateKindQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + rateKindQuery);
            }
            SortableObjectSet rs = dataSession.query(new ObjectQuery(RateKind.class, rateKindQuery));
            int size = rs.size();
            result.setAttribute("SIZE", Integer.toString(size));
            for (int i = 0; i < size; i++) {
                RateKind entry = (RateKind) rs.getObject(i);
                result.addRecord(new ParameterMap(Long.toString(i), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadRatesKindRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadRatesKindRef"), e);
        }

        return result;
    }

    /**
     * Filtered the same way as rate kinds and keyed by row position.
     */
    private RecordSet loadCommissionKinds(DatabaseSession dataSession, String typeName, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet(typeName);

        try {
            String commissionKindQuery = parameters.getProperty("QUERY");
            if (commissionKindQuery != null) {
                DateRangeFilter factory = new DateRangeFilter(typeName, commissionKindQuery);
                commissionKindQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + commissionKindQuery);
            }
            SortableObjectSet rs = dataSession.query(new ObjectQuery(CommissionKind.class, commissionKindQuery));
            int size = rs.size();
            result.setAttribute("SIZE", Integer.toString(size));
            for (int i = 0; i < size; i++) {
                CommissionKind entry = (CommissionKind) rs.getObject(i);
                result.addRecord(new ParameterMap(Long.toString(i), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadCommissionKindRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadCommissionKindRef"), e);
        }

        return result;
    }

    /**
     * Has the same shape as loadSalaryTransitAccounts, for CashReportType objects keyed by
     * external id.
     */
    private RecordSet loadCashReportTypes(DatabaseSession dataSession, String typeName, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet(typeName);

        try {
            String cashReportTypeQuery = parameters.getProperty("QUERY");
            if (cashReportTypeQuery != null) {
                DateRangeFilter factory = new DateRangeFilter(typeName, cashReportTypeQuery);
                cashReportTypeQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + cashReportTypeQuery);
            }
            SortableObjectSet rs = dataSession.query(new ObjectQuery(CashReportType.class, cashReportTypeQuery));
            int size = rs.size();
            result.setAttribute("SIZE", Integer.toString(size));
            for (int i = 0; i < size; i++) {
                CashReportType entry = (CashReportType) rs.getObject(i);
                result.addRecord(new ParameterMap(Long.toString(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadCashReportTypeRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadCashReportTypeRef"), e);
        }

        return result;
    }

    /**
     * Has the same shape as loadSalaryTransitAccounts, for ServiceType objects keyed by external
     * id.
     */
    private RecordSet loadServiceTypes(DatabaseSession dataSession, String typeName, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet(typeName);

        try {
            String serviceTypesQuery = parameters.getProperty("QUERY");
            if (serviceTypesQuery != null) {
                DateRangeFilter factory = new DateRangeFilter(typeName, serviceTypesQuery);
                serviceTypesQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + serviceTypesQuery);
            }
            SortableObjectSet rs = dataSession.query(new ObjectQuery(ServiceType.class, serviceTypesQuery));
            int size = rs.size();
            result.setAttribute("SIZE", Integer.toString(size));
            for (int i = 0; i < size; i++) {
                ServiceType entry = (ServiceType) rs.getObject(i);
                result.addRecord(new ParameterMap(Long.toString(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadServiceTypeRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadServiceTypeRef"), e);
        }

        return result;
    }

    /**
     * Reached through "1.general_agreement", but reads the client session, and its records are
     * keyed by row position.
     */
    private RecordSet loadGeneralAgreements(DatabaseSession dataSession, String typeName, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet(typeName);

        try {
            String generalAgreementsQuery = parameters.getProperty("QUERY");
            if (generalAgreementsQuery != null) {
                DateRangeFilter factory = new DateRangeFilter(typeName, generalAgreementsQuery);
                generalAgreementsQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + generalAgreementsQuery);
            }
            SortableObjectSet rs = dataSession.query(new ObjectQuery(GeneralAgreement.class, generalAgreementsQuery));
            int size = rs.size();
            result.setAttribute("SIZE", Integer.toString(size));
            for (int i = 0; i < size; i++) {
                GeneralAgreement entry = (GeneralAgreement) rs.getObject(i);
                result.addRecord(new ParameterMap(Long.toString(i), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadGeneralAgreementRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadGeneralAgreementRef"), e);
        }

        return result;
    }

    /**
     * Has the same shape as loadSalaryTransitAccounts, for HcsProvider objects read from the ibank
     * database.
     */
    private RecordSet loadHcsProviders(DatabaseSession dataSession, String typeName, Properties parameters) throws ServiceException {
        RecordSet result = new RecordSet(typeName);

        try {
            String hcsProvidersQuery = parameters.getProperty("QUERY");
            if (hcsProvidersQuery != null) {
                DateRangeFilter factory = new DateRangeFilter(typeName, hcsProvidersQuery);
                hcsProvidersQuery = factory.buildString();
                SinkerServer.logMessage("[ReferenceContentsLoader] : query:\n" + hcsProvidersQuery);
            }
            SortableObjectSet rs = dataSession.query(new ObjectQuery(HcsProvider.class, hcsProvidersQuery));
            int size = rs.size();
            result.setAttribute("SIZE", Integer.toString(size));
            for (int i = 0; i < size; i++) {
                HcsProvider entry = (HcsProvider) rs.getObject(i);
                result.addRecord(new ParameterMap(Long.toString(entry.getExternalId()), entry.toDefaultContentWithNames()));
            }
        } catch (ChainedException e) {
            SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadHcsProviderRef"), e);
            throw new ServiceException(4, Messages.getMessage("CanNotLoadHcsProviderRef"), e);
        }

        return result;
    }

    /**
     * Reads SORTING_FIELDS as an optional sign, a field index and a ';'. For example, "-2;" sorts
     * descending by fields[2] and "3;" sorts ascending by fields[3]; text after the first ';' is
     * ignored. rs.sort is called on the caller's set, which the caller then pages.
     */
    private void applySorting(SortableObjectSet rs, String sorting, String[] fields, String err) throws ServiceException {
        int pos = sorting.indexOf((int) ';');
        String sortingOrder;
        String sortingField;
        // Without a ';' the request is rejected with the caller's own message key, so the error
        // names the reference that was being loaded.
        if (pos == -1) {
            SinkerServer.logMessage("[ReferenceContentsLoader] : Некорректный атрибут \"SORTING_FIELDS\" = " + sorting);
            throw new ServiceException(4, Messages.getMessage(err));
        } else {
            sortingOrder = sorting.substring(0, 1);
            if ("+".equals(sortingOrder) || "-".equals(sortingOrder))
                sortingField = sorting.substring(1, pos);
            else {
                // No leading sign means ascending: "+" is assumed and the whole text before ';' is
                // the index. A value starting with ';' gives an empty index text.
                sortingOrder = "+";
                sortingField = sorting.substring(0, pos);
            }
        }

        SinkerServer.logMessage("[ReferenceContentsLoader] : sortingOrder = " + sortingOrder);
        SinkerServer.logMessage("[ReferenceContentsLoader] : sortingField = " + sortingField);

        // An empty or non-numeric index throws NumberFormatException, and an index outside the
        // array throws ArrayIndexOutOfBoundsException. Neither is turned into a ServiceException
        // here.
        int sortingIndex = Integer.parseInt(sortingField);
        SinkerServer.logMessage("[ReferenceContentsLoader] : sort by " + fields[sortingIndex]);
        rs.sort(fields[sortingIndex], sortingOrder);
    }

}
