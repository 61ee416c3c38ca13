/*
 * Declares lookups, listings and deletions over many reference and document tables as annotated
 * abstract methods, plus a few default methods built on top of them. The abstract methods carry no
 * code; each @DaoMethod names the ORM class, a sort or a not-found message, and each @Filter ties
 * one parameter to a field or to an expression whose {n} placeholder is that parameter's position.
 * In this interface the delete methods are marked type = 2 and every other annotated method type =
 * 0. Most default methods just forward to an overload with some arguments fixed or null.
 * getDocSignRightCategory and loadCommonTransportSettings also compute their result from what they
 * load.
 */
package com.melrinia.sinker.dao;

import serial.CountersException;

import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AcceptCriteriaAcceptorsInfo;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.core.AcceptLimitsInfo;
import com.melrinia.sinker.core.AcceptRuleClausesInfo;
import com.melrinia.sinker.core.AcceptRuleInfo;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.BankCrossRateInfo;
import com.melrinia.sinker.core.BanksDetailsHistory;
import com.melrinia.sinker.core.BenInfo;
import com.melrinia.sinker.core.BranchInfo;
import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.BudgetCalendar;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.CBCInfo;
import com.melrinia.sinker.core.CalendarInfo;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClientEmployee;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.ContractPayer;
import com.melrinia.sinker.core.CountryInfo;
import com.melrinia.sinker.core.CurmGtd;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.CustomPrintForm;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.JeevesOrm;
import com.melrinia.sinker.core.KeyId2EmployeeId;
import com.melrinia.sinker.core.MailboxInfo;
import com.melrinia.sinker.core.PrintFormsSettings;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.RcptControlListBanksInfo;
import com.melrinia.sinker.core.RcptControlListInfo;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.SWIFTInfo;
import com.melrinia.sinker.core.SalaryEmployeesInfo;
import com.melrinia.sinker.core.SentMessageInfo;
import com.melrinia.sinker.core.SmsTokenInfo;
import com.melrinia.sinker.core.TreasuryAccount;
import com.melrinia.sinker.core.VascoTokenInfo;
import com.melrinia.sinker.core.XLSTemplate;
import com.melrinia.sinker.core.iBankBIC;
import com.melrinia.sinker.core.sign.SignCategory;
import com.melrinia.sinker.core.sign.SignCombination;
import com.melrinia.sinker.core.sign.SignRightCategory;
import com.melrinia.sinker.update.DownloadFilePart;
import com.jeeves.IMatcher;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DAO операций получения и удаления данных
 */
public interface IJeevesDao extends IClientDao, ICommonJeevesDao, IDocumentJeevesDao, IRefJeevesDao {

    /**
     * Like the next four accept-rule lookups, this takes a single argument and matches it against
     * one content.N field. The value passed must be what that field stores, whatever the parameter
     * is called.
     */
    @DaoMethod(type = 0, orm = {AcceptCriteriaInfo.class})
    List<AcceptCriteriaInfo> listAcceptCriteriaInfo(@Filter("content.0") long acceptRuleId)
            throws CountersException;

    @DaoMethod(type = 0, orm = {AcceptCriteriaAcceptorsInfo.class})
    List<AcceptCriteriaAcceptorsInfo> listAcceptCriteriaAcceptorsInfo(
            @Filter("content.0") long acceptCriteriaId) throws CountersException;

    @DaoMethod(type = 0, orm = {AcceptLimitsInfo.class})
    List<AcceptLimitsInfo> listAcceptLimitsInfo(
            @Filter("content.8") String soUserId) throws CountersException;

    @DaoMethod(type = 0, orm = {AcceptRuleClausesInfo.class})
    List<AcceptRuleClausesInfo> listAcceptRuleClausesInfo(
            @Filter("content.0") long acceptRuleClauseId) throws CountersException;

    @DaoMethod(type = 0, orm = {AcceptRuleInfo.class})
    List<AcceptRuleInfo> listAcceptRuleInfo(
            @Filter("content.0") String paymentType) throws CountersException;

    /**
     * findAccount has three overloads and the compiler picks one by argument types. An int goes to
     * the id filter, a single String to the account filter, and three Strings to bic, account and
     * currency together.
     */
    @DaoMethod(type = 0)
    AccountInfo findAccount(@Filter("id") int id) throws CountersException;

    @DaoMethod(type = 0)
    AccountInfo findAccount(@Filter("account") String account) throws CountersException;

    @DaoMethod(type = 0)
    AccountInfo findAccount(
            @Filter("bic") String bic, @Filter("account") String account,
            @Filter("currency") String currency) throws CountersException;

    @DaoMethod(type = 0, orm = {CountryInfo.class})
    List<CountryInfo> listCountryInfo(@Filter("code") String country) throws CountersException;

    /**
     * Both currency loaders take one String, so they need distinct names. This one filters
     * num_code, the next one iso_code, and deleteCurrencyInfoByCode also filters num_code, so a
     * code that loads a row here is the one to pass there.
     */
    @DaoMethod(type = 0)
    CurrencyInfo loadCurrencyInfoByCode(@Filter("num_code") String currencyCode) throws CountersException;

    @DaoMethod(type = 0)
    CurrencyInfo loadCurrencyInfoByIsoCode(@Filter("iso_code") String currencyCode) throws CountersException;

    @DaoMethod(type = 2, orm = {CurrencyInfo.class})
    void deleteCurrencyInfoByCode(@Filter("num_code") String currencyCode)
            throws CountersException;

    /**
     * Parameter order differs from field order: accountNumber goes to content.2, bik to content.0
     * and currencyCode to content.3. Callers must follow the parameter list, not the field
     * numbers.
     */
    @DaoMethod(type = 0)
    ExtAccountsInfo findExtAccountsInfo(
            @Filter("content.2") String accountNumber, @Filter("content.0") String bik,
            @Filter("content.3") String currencyCode) throws CountersException;

    /**
     * Shares its name with the three-argument lookup but filters externalId, so a single long
     * argument selects this overload.
     */
    @DaoMethod(type = 0)
    ExtAccountsInfo findExtAccountsInfo(
            @Filter("externalId") long externalId) throws CountersException;

    /**
     * Загружает операции
     *
     * @param query    запрос для полнотекстового поиска
     * @param clientId идентификатор клиента
     * @param date     условие на дату
     */
    @DaoMethod(caseInsensitive = true, type = 0)
    List<AccountOperation> listAccountOperation(@ClientQuery String query,
                                                @Filter(index = 0) int clientId,
                                                @Filter(index = 1) IMatcher date,
                                                @Filter(index = 2) IMatcher dateMatcher,
                                                @Filter(index = 3) String[] paymentDetails,
                                                Class<? extends JeevesOrm> orm)
            throws CountersException;

    /**
     * Forwards with a null date matcher. With two arguments only the (int, IMatcher) overload
     * fits, so the six-parameter full-text variant is never reached from here.
     */
    default List<AccountOperation> listAccountOperation(int accountId) throws CountersException {
        return listAccountOperation(accountId, null);
    }

    /**
     * Загружает операции по счету
     *
     * @param accountId идентификатор счета
     * @param date      условие на дату
     */
    @DaoMethod(type = 0, orm = {AccountOperation.class})
    List<AccountOperation> listAccountOperation(@Filter("accountId") int accountId,
                                                @Filter(value = "date", operation = "match") IMatcher date)
            throws CountersException;

    /**
     * The filter is a whole expression with {0} standing for the matcher. There is no account
     * condition, so the date matcher alone decides which operations are removed.
     */
    @DaoMethod(type = 2, orm = {AccountOperation.class})
    void deleteAccountOperations(@Filter("date match {0}") IMatcher date) throws CountersException;

    /**
     * Загружает выписки по счету.
     *
     * @param account идентификатор счета
     */
    @DaoMethod(type = 0, orm = {AccountSaldo.class})
    List<AccountSaldo> listAccountSaldo(@Filter("accountId") int account) throws CountersException;

    /**
     * Загрузить выписки по счету, подписанные ЭП
     */
    @DaoMethod(type = 0)
    AccountSaldo[] listSignedAccountSaldo(@Filter("zSign != NULL && zSignTs != NULL && zKeyId != NULL && accountId == {0}") int accountId,
                                          @Filter("date >= {1}") Date fromDate,
                                          @Filter("date <= {2}") Date toDate,
                                          Class<? extends JeevesOrm> orm)
            throws CountersException;

    /**
     * Загрузить выписки по условию на дату
     *
     * @param date условие на дату выписки
     */
    @DaoMethod(type = 0)
    AccountSaldo[] listAccountSaldo(@Filter("accountId == {0}") int accountId,
                                    @Filter("date match {1}") IMatcher date,
                                    Class<? extends JeevesOrm> orm)
            throws CountersException;

    /**
     * @param beginDate Дата начала периода
     * @param endDate   Дата окончания периода (не включается в возвращаемые значения)
     * @param orm       ORM, в который загружаются выписки
     */
    @DaoMethod(type = 0)
    AccountSaldo[] listAccountSaldo(@Filter("accountId == {0}") int accountId,
                                    @Filter("date >= {1}") Date beginDate, @Filter("date < {2}") Date endDate,
                                    Class<? extends JeevesOrm> orm)
            throws CountersException;

    /**
     * Reads the same SalaryEmployeesInfo type that listSalaryEmployeesInfo returns, but keyed by
     * externalId instead of content.9.
     */
    @DaoMethod(type = 0)
    SalaryEmployeesInfo loadEmployee(@Filter("externalId") long id) throws CountersException;

    /**
     * Метод загрузки выписки по указанному счету и дате.
     *
     * @param accountId id счета
     * @param date      дата, за которую необходимо взять выписку
     * @return AccountSaldo
     * @throws SinkerException если выписка не найдена.
     */
    @DaoMethod(type = 0, notFoundMessage = "Отсутствует подписанная с помощью ЭП выписка по счету id={0} за {1}")
    AccountSaldo loadExistAccountSaldo(@Filter("accountId") int accountId, @Filter("date") Date date)
            throws SinkerException;

    /**
     * Загружает информацию о БИКе по идентификатору
     */
    @DaoMethod(type = 0)
    BankBranchInfo loadBankBranchInfo(@Filter("branchId") long branchId) throws CountersException;

    /**
     * Загружает информацию о БИКе по коду БИК
     */
    @DaoMethod(type = 0)
    BankBranchInfo loadBankBranchInfo(@Filter("bik") String bik) throws CountersException;

    /**
     * This method and findBranchInfo both take a long named bikId but filter different fields,
     * content.2 here and externalId there. The same number can therefore select different rows.
     */
    @DaoMethod(type = 0)
    BranchInfo loadBranchInfo(@Filter("content.2") long bikId) throws CountersException;

    @DaoMethod(type = 0)
    BranchInfo findBranchInfo(@Filter("externalId") long bikId) throws CountersException;

    /**
     * Looks the bank up by its name field, whereas the two loadBankBranchInfo overloads use
     * branchId or bik.
     */
    @DaoMethod(type = 0)
    BankBranchInfo findBankBranchInfo(@Filter("name") String bankName) throws CountersException;

    /**
     * Needs an exact rateDate and sorts by currencyFrom with a plus suffix. The variant below also
     * returns earlier dates and sorts by rateDate with a minus suffix.
     */
    @DaoMethod(type = 0, orm = {BankCrossRateInfo.class}, sortBy = "currencyFrom+")
    List<BankCrossRateInfo> listBankCrossRateInfo(@Filter("branchId") long branchId,
                                                  @Filter("clientCategoryId") long clientCategoryId,
                                                  @Filter("rateDate") Date rateDate)
            throws CountersException;

    /**
     * operation = "<=" makes rateDate an upper bound, so rates from any earlier date for the same
     * branch and client category come back too.
     */
    @DaoMethod(type = 0, orm = {BankCrossRateInfo.class}, sortBy = "rateDate-")
    List<BankCrossRateInfo> listBankCrossRateInfoSortByRateDate(
            @Filter("branchId") long branchId,
            @Filter("clientCategoryId") long clientCategoryId,
            @Filter(value = "rateDate", operation = "<=") Date rateDate)
            throws CountersException;

    /**
     * Метод загрузки истории изменения реквизитов банков
     */
    @DaoMethod(type = 0, orm = {BanksDetailsHistory.class})
    List<BanksDetailsHistory> listBanksDetailsHistory(@Filter("content.0") long srcId) throws CountersException;

    /**
     * All four fields are filtered together: name on content.7, inn on content.15, kpp on
     * content.16 and account on content.18.
     */
    @DaoMethod(type = 0)
    BenInfo findBenInfo(@Filter("content.7") String name, @Filter("content.15") String inn,
                        @Filter("content.16") String kpp, @Filter("content.18") String account)
            throws CountersException;

    /**
     * The status filter is the inequality content.4 != {2}, so the given status is excluded rather
     * than selected. The currency and order number go to content.2 and content.3.
     */
    @DaoMethod(type = 0, orm = {BudgetAccountsInfo.class})
    List<BudgetAccountsInfo> listBudgetAccountsInfo(@Filter("content.2") String isoCurrencyCode,
                                                    @Filter("content.3") String paymentOrderNum,
                                                    @Filter("content.4 != {2}") Integer status)
            throws CountersException;

    /**
     * This two-argument overload filters content.0 by id and content.1 by the boxed Long clientId.
     */
    @DaoMethod(type = 0, orm = {BudgetAccountsInfo.class})
    List<BudgetAccountsInfo> listBudgetAccountsInfo(@Filter("content.0") long id,
                                                    @Filter("content.1") Long clientId)
            throws CountersException;

    @DaoMethod(type = 0, orm = {ClientEmployee.class})
    List<ClientEmployee> listClientEmployees() throws CountersException;

    /**
     * The orm is named although a single object is returned. It is keyed by externalId, the same
     * field deleteClientEmployee uses.
     */
    @DaoMethod(type = 0, orm = {ClientEmployee.class})
    ClientEmployee loadClientEmployee(@Filter("externalId") Long clientId) throws CountersException;

    @DaoMethod(type = 2, orm = {ClientEmployee.class})
    void deleteClientEmployee(@Filter("externalId") Long clientId) throws CountersException;

    @DaoMethod(type = 0)
    CalendarInfo findCalendarInfo(@Filter("calendarDate") Date date) throws CountersException;

    /**
     * The range is half-open: calendarDate runs from beginDate inclusive to endDate exclusive. For
     * example, consecutive calls sharing a boundary day load that day once, in the later call. The
     * holiday field is compared with a String.
     */
    @DaoMethod(type = 0, orm = {CalendarInfo.class})
    List<CalendarInfo> listCalendarInfo(@Filter("calendarDate >= {0}") Date beginDate,
                                        @Filter("calendarDate < {1}") Date endDate,
                                        @Filter("holiday == {2}") String holiday)
            throws CountersException;

    @DaoMethod(type = 2, orm = {CBCInfo.class})
    void deleteCbcInfo(@Filter("cbc") String cbc) throws CountersException;

    @DaoMethod(type = 0)
    CBCInfo loadCbcInfo(@Filter("cbc") String cbc) throws CountersException;

    @DaoMethod(type = 0, orm = {CBCInfo.class}, ormType = "cbc",
            conformity = {"cbc", "description"}, caseInsensitive = true)
    List<CBCInfo> listCbcInfo(@ClientQuery(translate = true) String query, OrderByFieldId order) throws CountersException;

    @DaoMethod(type = 2, orm = {CertificateInfo.class})
    void deleteCertificateInfo(@Filter("keyId") String keyId) throws CountersException;

    @DaoMethod(type = 0)
    CertificateInfo loadCertificateInfo(@Filter("keyId") String keyId) throws CountersException;

    /**
     * Both id filters are declared optional = true. listDocLinks declares none of its filters
     * optional.
     */
    @DaoMethod(type = 2, orm = {DocLinks.class})
    void deleteDocLinks(@Filter(value = "linkedId", optional = true) Long linkedDocId,
                        @Filter(value = "targetId", optional = true) Long targetDocId)
            throws CountersException;

    /**
     * Загрузить связь между документами
     *
     * @param linkedDocType тип внешнего документа
     * @param linkedDocId   id внешнего документа
     * @param targetDocType тип внутреннего документа
     */
    @DaoMethod(type = 0)
    DocLinks loadDocLink(@Filter("linkedType") String linkedDocType,
                         @Filter("linkedId") long linkedDocId, @Filter("targetType") String targetDocType)
            throws CountersException;


    /**
     * Base for the six default overloads below. xstatus is filtered twice, by equality with
     * linkedDocStatus and by != with excludedLinkedDocStatus, and each default sends null for the
     * slots it does not use.
     */
    @DaoMethod(type = 0, orm = {DocLinks.class})
    List<DocLinks> listDocLinks(@Filter("linkedId") Long linkedDocId,
                                @Filter("targetId") Long targetDocId,
                                @Filter("xstatus") Long linkedDocStatus,
                                @Filter(value = "xstatus", operation = "!=") Long excludedLinkedDocStatus,
                                @Filter("linkedType") String linkedDocType,
                                @Filter("targetType") String targetDocType)
            throws CountersException;

    /**
     * This overload and the next both take four arguments. A call with literal nulls in the last
     * two places is ambiguous between (Long, Long, Long, Long) and (Long, Long, String, String),
     * and it will not compile without a cast.
     */
    default List<DocLinks> listDocLinks(Long linkedDocId, Long targetDocId,
                                        Long linkedDocStatus, Long excludedLinkedDocStatus)
            throws CountersException {
        // Keeps both document types null, so only ids and statuses are passed on.
        return listDocLinks(linkedDocId, targetDocId, linkedDocStatus, excludedLinkedDocStatus, null, null);
    }

    /**
     * The first argument here is the target document id, not the linked one as in the other
     * four-argument overload. It is forwarded into the second slot, so swapping the two would
     * silently change the query.
     */
    default List<DocLinks> listDocLinks(Long targetDocId, Long excludedLinkedDocStatus, String linkedDocType,
                                        String targetDocType) throws CountersException {
        return listDocLinks(null, targetDocId, null, excludedLinkedDocStatus, linkedDocType, targetDocType);
    }

    default List<DocLinks> listDocLinks(Long linkedDocId, Long excludedLinkedDocStatus, String targetDocType)
            throws CountersException {
        // Fills the linked id, the excluded status and the target type. Target id, linked status
        // and linked type stay null.
        return listDocLinks(linkedDocId, null, null, excludedLinkedDocStatus, null, targetDocType);
    }

    default List<DocLinks> listDocLinks(Long linkedDocId, Long targetDocId) throws CountersException {
        // Passes only the two ids; every status and type slot is null.
        return listDocLinks(linkedDocId, targetDocId, null, null, null, null);
    }

    /**
     * Separate names are needed here: a single Long parameter could not distinguish a linked id
     * from a target id by type alone.
     */
    default List<DocLinks> listDocLinksByLinkedId(Long linkedDocId) throws CountersException {
        return listDocLinks(linkedDocId, null, null, null, null, null);
    }

    default List<DocLinks> listDocLinksByTargetId(Long targetDocId) throws CountersException {
        return listDocLinks(null, targetDocId, null, null, null, null);
    }

    /**
     * Overloaded on a long doc_id versus a String status. An int or long argument selects the
     * doc_id delete.
     */
    @DaoMethod(type = 2, orm = {ReplicationStatus.class})
    void deleteReplicationStatus(@Filter("doc_id") long docId) throws CountersException;

    @DaoMethod(type = 2, orm = {ReplicationStatus.class})
    void deleteReplicationStatus(@Filter("status") String status) throws CountersException;

    /**
     * Varargs, so callers pass one or several statuses directly, and they all go to the single
     * status filter.
     */
    @DaoMethod(type = 0, orm = {ReplicationStatus.class})
    List<ReplicationStatus> listReplicationStatus(@Filter("status") String... statuses)
            throws CountersException;

    @DaoMethod(type = 0)
    ReplicationStatus loadReplicationStatus(@Filter("doc_id") long docId) throws CountersException;

    @DaoMethod(type = 0, orm = {SalaryEmployeesInfo.class})
    List<SalaryEmployeesInfo> listSalaryEmployeesInfo(@Filter("content.9") int organizationId)
            throws CountersException;

    /**
     * payment_date is matched through an expression with {0}, while budget_item_id uses the plain
     * field form.
     */
    @DaoMethod(type = 0, orm = {BudgetCalendar.class})
    List<BudgetCalendar> listBudgetCalendar(@Filter("payment_date match {0}") IMatcher paymentDate,
                                            @Filter("budget_item_id") Long budgetItemId) throws CountersException;

    /**
     * Загружает бюджеты
     */
    default List<BudgetInfo> listBudgetInfo(Long[] externalIds, Long[] budgetCodeSectionIds,
                                            Date beginDate, Date endDate, Date checkDate) throws CountersException {
        // Passes checkDate as both checkBeginDate and checkEndDate, so a budget must satisfy
        // content.0 <= checkDate <= content.1 as well as lying within beginDate and endDate. For
        // example, with content.0 at day 10 and content.1 at day 20, a checkDate of day 15 passes
        // both checks, while day 25 fails the second.
        return listBudgetInfo(externalIds, budgetCodeSectionIds, beginDate, endDate, checkDate, checkDate);
    }

    /**
     * Загрузка бюджетов из справочника по идентификаторам и датам действия
     *
     * @param externalId          идентификатор бюджета из справочника
     * @param budgetCodeSectionId идентификаторы разделов кодов бюджета
     * @param beginDate           начало периода
     * @param endDate             конец периода
     * @param checkBeginDate      дата начала активности бюджета
     * @param checkEndDate        дата окончания активности бюджета
     */
    @DaoMethod(type = 0, orm = {BudgetInfo.class})
    List<BudgetInfo> listBudgetInfo(@Filter("externalId") Long[] externalId,
                                    @Filter("content.2") Long[] budgetCodeSectionId,
                                    @Filter("content.0 >= {2}") Date beginDate,
                                    @Filter("content.1 <= {3}") Date endDate,
                                    @Filter("content.0 <= {4}") Date checkBeginDate,
                                    @Filter("content.1 >= {5}") Date checkEndDate)
            throws CountersException;

    /**
     * All three filters apply together: budget externalId on content.0, code section on content.14
     * and payment order number on content.1.
     */
    @DaoMethod(type = 0)
    BudgetItemInfo loadBudgetItemInfo(@Filter("content.0") long externalId,
                                      @Filter("content.14") long codeSectionId,
                                      @Filter("content.1") String paymentOrderNum) throws CountersException;

    /**
     * Code section ids are passed as an array to content.14. The last filter is an inequality, so
     * items whose content.15 equals the given value are left out.
     */
    @DaoMethod(type = 0, orm = {BudgetItemInfo.class})
    List<BudgetItemInfo> listBudgetItemInfo(@Filter("content.0") Long budgetId,
                                            @Filter("content.14") Long[] budgetCodeSectionIds,
                                            @Filter("content.15 != {2}") String excludedParentPaymentOrderNum)
            throws CountersException;

    default List<BudgetItemInfo> listBudgetItemInfo(String paymentOrderNum) throws CountersException {
        // Goes through listRef with the payment order number and the BudgetItemInfo class instead
        // of through the annotated overloads.
        return listRef(paymentOrderNum, BudgetItemInfo.class);
    }


    /**
     * This method and listParentsBudgetItemInfo differ only in the direction of both comparisons
     * on content.12 and content.13. Rows equal to the given level or index on either field fall
     * into neither result.
     */
    @DaoMethod(type = 0, orm = {BudgetItemInfo.class})
    List<BudgetItemInfo> listChildrenBudgetItemInfo(@Filter("content.0") Long budgetId,
                                                    @Filter("content.12 > {1}") Long beginLevel,
                                                    @Filter("content.13 < {2}") Long leftIndex)
            throws CountersException;

    @DaoMethod(type = 0, orm = {BudgetItemInfo.class})
    List<BudgetItemInfo> listParentsBudgetItemInfo(@Filter("content.0") Long budgetId,
                                                   @Filter("content.12 < {1}") Long beginLevel,
                                                   @Filter("content.13 > {2}") Long leftIndex)
            throws CountersException;

    /**
     * The parameter is named codeSection but filters content.0. That is the field the other
     * BudgetItemInfo lookups here fill with a budget id, while they send code section ids to
     * content.14.
     */
    @DaoMethod(type = 0, orm = {BudgetItemInfo.class})
    List<BudgetItemInfo> listBudgetItem(@Filter("content.0") long codeSection) throws CountersException;

    @DaoMethod(type = 0)
    BudgetCodeSectionInfo loadBudgetCodeSection(@Filter("externalId") long externalId) throws CountersException;

    /**
     * Takes an array of externalIds, so several sections are fetched in one call.
     */
    @DaoMethod(type = 0, orm = {BudgetCodeSectionInfo.class})
    List<BudgetCodeSectionInfo> listBudgetCodeSectionInfo(@Filter("externalId") Long[] externalId)
            throws CountersException;

    /**
     * Text fields here are filtered by plain field form. The eight-argument overload below uses
     * operation = "has" on them instead.
     */
    @DaoMethod(type = 0, orm = {Contract.class})
    List<Contract> listContract(@Filter("contractNum") String contractNumber,
                                @Filter(value = "contractConcludeDate", operation = "match")
                                        IMatcher contractConcludeDate,
                                @Filter("counteragentInn") String counteragentInn,
                                @Filter("counteragentKpp") String counteragentKpp,
                                @Filter("status") Integer[] statuses)
            throws CountersException;

    @DaoMethod(type = 0)
    Contract loadContract(@Filter("id") Long contractId) throws CountersException;

    /**
     * Passes actualDate as both bounds of the three-argument overload. That keeps contracts whose
     * begin date is null or on or before it and whose end date is null or on or after it.
     */
    default List<Contract> listContract(Date actualDate, Integer[] statuses) throws CountersException {
        return listContract(actualDate, actualDate, statuses);
    }

    /**
     * Загружаем контракты, дата начала которых не задана или меньше или равна {0},
     * а дата конца которых не задана или больше или равна {1}.
     */
    @DaoMethod(type = 0, orm = {Contract.class})
    List<Contract> listContract(@Filter("(contractBeginDate == null || contractBeginDate <= {0})") Date beginDate,
                                @Filter("(contractEndDate == null || contractEndDate >= {1})") Date endDate,
                                @Filter("status") Integer[] statuses)
            throws CountersException;

    /**
     * Contract number, counteragent, inn and kpp use operation = "has", while conclude date and
     * statuses use the plain form. The begin and end dates take separate matchers.
     */
    @DaoMethod(type = 0, orm = {Contract.class})
    List<Contract> listContract(@Filter(value = "contractNum", operation = "has") String contractNumber,
                                @Filter("contractConcludeDate") Date contractConcludeDate,
                                @Filter(value = "counteragent", operation = "has") String counteragent,
                                @Filter(value = "counteragentInn", operation = "has") String counteragentInn,
                                @Filter(value = "counteragentKpp", operation = "has") String counteragentKpp,
                                @Filter("status") Integer[] statuses,
                                @Filter(value = "contractBeginDate", operation = "match") IMatcher actualDateFrom,
                                @Filter(value = "contractEndDate", operation = "match") IMatcher actualDateTo)
            throws CountersException;


    @DaoMethod(type = 0, orm = {ContractPayer.class})
    List<ContractPayer> listContractPayer(@Filter("contractId") Long contractId) throws CountersException;

    /**
     * Query-text variant with ordering. It is case-insensitive over the payer, payerId and
     * contractId columns of the contract_payers ORM type.
     */
    @DaoMethod(type = 0, orm = {ContractPayer.class},
            ormType = "contract_payers", conformity = {"payer", "payerId", "contractId"}, caseInsensitive = true)
    List<ContractPayer> listContractPayer(@ClientQuery(translate = true) String query, OrderByFieldId order) throws CountersException;

    @DaoMethod(type = 0)
    CustomPrintForm loadCustomPrintForm(@Filter("entityName") String entityName) throws CountersException;

    /**
     * Deletes by entityName, the same key loadCustomPrintForm reads.
     */
    @DaoMethod(type = 2, orm = {CustomPrintForm.class})
    void deleteCustomPrintForm(@Filter("entityName") String entityName) throws CountersException;

    /**
     * Загружает информацию о БИКе по названию банка
     */
    @DaoMethod(type = 0)
    iBankBIC loadBankBic(@Filter("name") String bankName);

    /**
     * The parameter is named bik but filters branchId as a String, whereas loadBankBranchInfo
     * takes branchId as a long.
     */
    @DaoMethod(type = 0)
    iBankBIC findBankBic(@Filter("branchId") String bik) throws CountersException;

    /**
     * Same filter as findBankBic, but declared with a not-found message whose {0} is the branchId
     * argument.
     */
    @DaoMethod(type = 0, notFoundMessage = "Банк с идентифкатором {0} не найден в справочнике.")
    iBankBIC findExistBankBic(@Filter("branchId") String bik);

    @DaoMethod(type = 0, orm = {DocSignNum.class})
    List<DocSignNum> listDocSignNum(@Filter("account") String account, @Filter("branchId") String bik)
            throws CountersException;

    @DaoMethod(type = 0, orm = {DocSignNum.class})
    List<DocSignNum> listDocSignNum(@Filter("docType") String docType) throws CountersException;

    /**
     * getDocSignRightCategory below depends on this lookup by docType.
     */
    @DaoMethod(type = 0)
    DocSignNum loadDocSignNum(@Filter("docType") String docType) throws CountersException;

    default SignRightCategory getDocSignRightCategory(String docType, SignCategory category)
            throws CountersException {
        DocSignNum docSignNum = loadDocSignNum(docType);
        // A null result is read as no stored setting for this docType. A default is then chosen
        // from the category instead of from a record.
        if (docSignNum == null) {
            // NON_PAYMENT falls back to NO. Every other category, including a null one, falls back
            // to BY_ACCOUNT.
            if (category == SignCategory.NON_PAYMENT) {
                return SignRightCategory.NO;
            } else {
                return SignRightCategory.BY_ACCOUNT;
            }
        }
        // When a record exists, its signature count and by-account flag decide the result, and the
        // category argument is ignored.
        return SignRightCategory.valueOf(docSignNum.getSignNum(), docSignNum.isByAccount());
    }

    @DaoMethod(type = 0, orm = {DocumentSign.class})
    List<DocumentSign> listDocumentSign(@Filter("docId") Long docId, @Filter("keyId") String keyId)
            throws CountersException;

    default List<DocumentSign> listDocumentSign(Long docId) throws CountersException {
        // Forwards a null keyId. In this list overload the keyId filter is not declared optional.
        return listDocumentSign(docId, null);
    }

    /**
     * Only keyId is optional = true; docId is always a filter here.
     */
    @DaoMethod(type = 2, orm = {DocumentSign.class})
    void deleteDocumentSign(@Filter("docId") Long docId, @Filter(value = "keyId", optional = true) String keyId)
            throws CountersException;

    default void deleteDocumentSign(Long docId) throws CountersException {
        // Passes null for keyId, which the two-argument overload declares optional.
        deleteDocumentSign(docId, null);
    }

    /**
     * Finds by the String ExternalId, while findExistIdMapClass uses the long InternalId.
     * deleteIdMapClass uses ExternalId again.
     */
    @DaoMethod(type = 0)
    IdMapClass findIdMapClass(@Filter("ExternalId") String externalId) throws CountersException;

    @DaoMethod(type = 0, notFoundMessage = "Не найден серверный идентификатор для документа {0}")
    IdMapClass findExistIdMapClass(@Filter("InternalId") long internalId) throws SinkerException;

    @DaoMethod(type = 2, orm = {IdMapClass.class})
    void deleteIdMapClass(@Filter("ExternalId") String externalId) throws CountersException;

    /**
     * The {0} in the message is the keyId argument.
     */
    @DaoMethod(type = 0, notFoundMessage = "Не удалось найти идентификатор сотрудника, которому принадлежит ключ с " +
            "идентификатором {0}")
    KeyId2EmployeeId findExistKeyId2EmployeeId(@Filter("keyId") String keyId) throws SinkerException;

    @DaoMethod(type = 0)
    MailboxInfo findMailBox(@Filter("externalId") long id) throws CountersException;

    /**
     * Both filters apply together: source id on content.0 and box number on content.2.
     */
    @DaoMethod(type = 0)
    MailboxInfo findMailboxInfo(@Filter("content.0") long srcId, @Filter("content.2") String boxNumber)
            throws CountersException;

    @DaoMethod(type = 0)
    PrintFormsSettings findPrintFormsSettings(@Filter("content.0") String printFormName,
                                              @Filter("content.1") int dependentFormId)
            throws CountersException;

    /**
     * Takes a List of externalIds, so several settings are fetched in one call.
     */
    @DaoMethod(type = 0, orm = {PrintFormsSettings.class})
    List<PrintFormsSettings> listPrintFormsSettings(@Filter("externalId") List<Long> externalId)
            throws CountersException;

    /**
     * Both profile loaders take no arguments and differ only in their declared messages.
     */
    @DaoMethod(type = 0, notFoundMessage = "Профиль клиента не найден")
    Profile loadExistsClientProfile() throws SinkerException;

    @DaoMethod(type = 0, notFoundMessage = "Can't load profile")
    Profile loadExistsCommonProfile() throws SinkerException;

    /**
     * Загружает транспортные настройки из общего профиля
     *
     * @return map настроек, где ключи настроек записаны большими буквами
     */
    default Map<String, String> loadCommonTransportSettings() throws Exception {
        // Uses the Exists variant, which is declared with SinkerException and a not-found message,
        // rather than a plain load.
        Profile profile = loadExistsCommonProfile();

        String content = profile.getContent();

        // Parses the profile text into a raw Map, so the nested values below need unchecked casts.
        Map profileMap = OfflineUtils.parseObject(content, Map.class);

        // Walks common_profile, then transport. If either key is missing, get returns null and the
        // following call throws NullPointerException. A value that is not a Map throws
        // ClassCastException. Both exceptions propagate through the throws Exception clause.
        Map jsonTransportSettings = (Map) ((Map) profileMap.get("common_profile")).get("transport");

        // A fresh HashMap is filled each call, so callers get their own copy of the settings.
        Map<String, String> result = new HashMap<>();
        // The cast to Set<String> is unchecked, so a non-String key would throw ClassCastException
        // inside this loop.
        for (String key : (Set<String>) jsonTransportSettings.keySet()) {
            // For example, a key host with value 30 becomes HOST mapped to 30 as text, and a null
            // value becomes the text null. Keys that differ only by case collapse into one entry,
            // and whichever the iteration reaches last wins.
            result.put(key.toUpperCase(), String.valueOf(jsonTransportSettings.get(key)));
        }
        return result;
    }

    /**
     * No filters; every download part is returned, sorted by serverByteCount with a minus suffix.
     */
    @DaoMethod(type = 0, orm = {DownloadFilePart.class}, sortBy = "serverByteCount-")
    List<DownloadFilePart> listDownloadFilePart() throws CountersException;

    /**
     * Both ends of the range are inclusive, date >= min and date <= max. Unlike the other deletes,
     * this one returns an int.
     */
    @DaoMethod(type = 2, orm = {Rate.class})
    int deleteRates(@Filter("date >= {0}") Date min, @Filter("date <= {1}") Date max) throws CountersException;

    /**
     * This method and the next are overloaded on Date versus IMatcher. A call with a literal null
     * is ambiguous between them and needs a cast.
     */
    @DaoMethod(type = 0, orm = {Rate.class})
    List<Rate> listRate(@Filter("date") Date date) throws CountersException;

    @DaoMethod(type = 0, orm = {Rate.class})
    List<Rate> listRate(@Filter(value = "date", operation = "match") IMatcher date) throws CountersException;

    /**
     * Query-text variant over the currency_rates ORM type, with sortBy date and a minus suffix.
     */
    @DaoMethod(type = 0, orm = {Rate.class}, ormType = "currency_rates", sortBy = "date-",
            conformity = {"isoCode", "date", "cbr", "micexr", "nominal", "currencyName"})
    List<Rate> listRate(@ClientQuery(translate = true) String query, OrderByFieldId order) throws CountersException;

    @DaoMethod(type = 0)
    Rate loadRate(@Filter("isoCode") String currencyCode, @Filter("date") Date date) throws CountersException;

    /**
     * Same filters as loadRate. The message's {0} and {1} are the currency code and date.
     */
    @DaoMethod(type = 0, notFoundMessage = "Статья со значениями полей ISO-код валюты, Дата курса равных {0}, {1}, не обнаружена")
    Rate loadExistsRate(@Filter("isoCode") String currencyCode, @Filter("date") Date date) throws SinkerException;

    @DaoMethod(type = 0, orm = {RcptControlListBanksInfo.class})
    List<RcptControlListBanksInfo> listRcptControlListBanksInfo(@Filter("content.1") String bic)
            throws CountersException;

    /**
     * The boxed Integer parameters go to content.0, content.5 and content.6 together.
     */
    @DaoMethod(type = 0, orm = {RcptControlListInfo.class})
    List<RcptControlListInfo> listRcptControlListInfo(@Filter("content.0") Integer accountId,
                                                      @Filter("content.5") Integer type,
                                                      @Filter("content.6") Integer deleted)
            throws CountersException;

    /**
     * All six filters apply together, on content.0, 1, 2, 4, 7 and 14.
     */
    @DaoMethod(type = 0)
    RcptInfo findRcptInfo(@Filter("content.0") String bic, @Filter("content.1") String account,
                          @Filter("content.2") String substituteAccount,
                          @Filter("content.4") String substituteReceiverBank,
                          @Filter("content.7") String featureReceiver,
                          @Filter("content.14") String featureSubstituteReceiver)
            throws CountersException;

    /**
     * Case-insensitive query text over the columns listed in conformity for the russian_swift ORM
     * type.
     */
    @DaoMethod(type = 0, orm = {RussianSWIFTInfo.class},
            ormType = "russian_swift", conformity = {"bic", "name", "account", "city", "regn", "zState",
            "zz0FederalTreasury", "zz1ParticipantName"},
            caseInsensitive = true)
    List<RussianSWIFTInfo> listRussianSwiftInfo(@ClientQuery(translate = true) String query,
                                                OrderByFieldId order) throws CountersException;

    /**
     * Same ORM type, but filtered by exact name and the int zz0FederalTreasury field instead of
     * query text.
     */
    @DaoMethod(type = 0, orm = {RussianSWIFTInfo.class},
            ormType = "russian_swift")
    List<RussianSWIFTInfo> listRussianSwiftInfoByName(@Filter("name") String name,
                                                      @Filter("zz0FederalTreasury") int federalTreasury)
            throws CountersException;

    @DaoMethod(type = 2, orm = {RussianSWIFTInfo.class})
    void deleteRussianSwiftInfo(@Filter("bic") String bic) throws CountersException;

    @DaoMethod(type = 0)
    RussianSWIFTInfo loadRussianSwiftInfo(@Filter("bic") String bic) throws CountersException;

    /**
     * The doubled apostrophes follow MessageFormat quoting, where '' stands for one literal
     * apostrophe around {0}.
     */
    @DaoMethod(type = 0, notFoundMessage = "Банк с БИК ''{0}'' в справочнике банков не обнаружен")
    RussianSWIFTInfo loadExistRussianSwiftInfo(@Filter("bic") String bic);

    /**
     * The externalStatusTime range is inclusive at both ends. messageTypes is a List, so several
     * types go to the single messageType filter.
     */
    @DaoMethod(type = 0, orm = {SentMessageInfo.class})
    List<SentMessageInfo> listSentMessageInfo(@Filter("externalStatusTime >= {0}") Date fromTime,
                                              @Filter("externalStatusTime <= {1}") Date toTime,
                                              @Filter("addressType") String addressType,
                                              @Filter("messageType") List<String> messageTypes)
            throws CountersException;

    @DaoMethod(type = 0)
    SentMessageInfo loadSentMessageInfo(@Filter("messageId") long externalMessageId) throws CountersException;

    /**
     * This method and the next are overloaded by arity: account with branchId, or docType alone.
     */
    @DaoMethod(type = 0, orm = SignCombination.class)
    List<SignCombination> listSignCombination(@Filter("account") String account,
                                              @Filter("branchId") String branchId)
            throws CountersException;

    @DaoMethod(type = 0, orm = SignCombination.class)
    List<SignCombination> listSignCombination(@Filter("docType") String docType)
            throws CountersException;

    /**
     * Filters only by the int status, as listVascoTokenInfo does for its own type.
     */
    @DaoMethod(type = 0, orm = {SmsTokenInfo.class})
    List<SmsTokenInfo> listSmsTokenInfo(@Filter("status") int status) throws CountersException;

    /**
     * Case-insensitive query text over bic, name, city, address and country_code for the swift ORM
     * type.
     */
    @DaoMethod(type = 0, orm = {SWIFTInfo.class},
            ormType = "swift", conformity = {"bic", "name", "city", "address", "country_code"},
            caseInsensitive = true)
    List<SWIFTInfo> listSwiftInfo(@ClientQuery(translate = true) String query, OrderByFieldId order)
            throws CountersException;

    @DaoMethod(type = 0)
    SWIFTInfo loadSwiftInfo(@Filter("bic") String bic) throws CountersException;

    /**
     * Same bic filter as loadSwiftInfo, with a not-found message.
     */
    @DaoMethod(type = 0, notFoundMessage = "Банк с кодом SWIFT {0} в справочнике банков не обнаружен")
    SWIFTInfo loadExistSwiftInfo(@Filter("bic") String bic) throws SinkerException;

    @DaoMethod(type = 2, orm = {SWIFTInfo.class})
    void deleteSwiftInfo(@Filter("bic") String bic) throws CountersException;

    @DaoMethod(type = 0, orm = {VascoTokenInfo.class})
    List<VascoTokenInfo> listVascoTokenInfo(@Filter("status") int status) throws CountersException;

    /**
     * The delete needs name, version and appName together, whereas loadXlsTemplate matches on name
     * and appName without a version.
     */
    @DaoMethod(type = 2, orm = {XLSTemplate.class})
    void deleteXlsTemplate(@Filter("name") String templateName,
                           @Filter("version") String templateVersion,
                           @Filter("appName") String appName)
            throws CountersException;

    @DaoMethod(type = 0, orm = {XLSTemplate.class})
    List<XLSTemplate> listXlsTemplate(@Filter("appName") String appName) throws CountersException;

    @DaoMethod(type = 0)
    XLSTemplate loadXlsTemplate(@Filter("name") String templateName,
                                @Filter("appName") String appName)
            throws CountersException;

    /**
     * The orm is named although a single object is returned, as in loadClientEmployee.
     */
    @DaoMethod(type = 0, orm = {CurmGtd.class})
    CurmGtd loadCurmGtd(@Filter("externalId") long externalId) throws CountersException;

    /**
     * This method and the next are overloaded by arity. This one takes a list of gtd numbers for
     * the gtd filter.
     */
    @DaoMethod(type = 0, orm = {CurmGtd.class})
    List<CurmGtd> listCurmGtd(@Filter("gtd") List<String> numbers)
            throws CountersException;

    /**
     * The gtdDate range is half-open, from date1 inclusive to date2 exclusive. The third argument
     * goes into the unc pattern expression.
     */
    @DaoMethod(type = 0, orm = {CurmGtd.class})
    List<CurmGtd> listCurmGtd(@Filter("gtdDate >= {0}") Date date1, @Filter("gtdDate < {1}") Date date2,
                              @Filter("unc pattern {2}") String gtd)
            throws CountersException;

    /**
     * Filters treasury accounts by bic only.
     */
    @DaoMethod(type = 0, orm = {TreasuryAccount.class})
    List<TreasuryAccount> listTreasuryAccounts(@Filter("bic") String bic) throws CountersException;
}
