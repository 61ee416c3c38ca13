/*
 * Picks the content-preparation handler for an import session by matching the session's document
 * type string against a fixed set of keys, or for a reference book by its type string. Each key is
 * paired with a static PrepareContentPhaseAdapter built once, when the class is loaded, around a
 * handler class. Both public methods pass through getLifecycleContentPreparerHandler. That method
 * builds a new ImportIocContainer holding the session and prepare helper, and wraps the chosen
 * adapter together with the shared BASE_ADAPTER. A document type with no key falls back to an
 * adapter over Object, and a reference type other than recipient falls back to
 * EmptyRefPreparerHandler.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.ioc.ImportIocContainer;
import com.melrinia.imp.core.objects.ImportSession;

/**
 * Фабрика обработчиков подготовки контента
 */
public class PrepareHandlersFactory {

    /**
     * Тип документа - платежное поручение
     */
    private static final String PAYMENT = "doc/payment";
    /**
     * Each adapter field is created once, when the class is loaded, and the same instance goes
     * into every handler returned for its key. Any state an adapter held would therefore be shared
     * by all sessions of that type.
     */
    private static final PrepareContentPhaseAdapter PAYMENT_ADAPTER =
            new PrepareContentPhaseAdapter(PaymentContentPrepareHandler.class);

    /**
     * The switch matches the document type against this exact string. A case label must be a
     * compile-time constant, so each key has to stay a static final field holding a literal.
     * Renaming it to anything computed stops the switch from compiling.
     */
    private static final String CONTRACT2PAYMENT = "doc/contract2payment";
    private static final PrepareContentPhaseAdapter CONTRACT2PAYMENT_ADAPTER =
        new PrepareContentPhaseAdapter(Contract2PaymentPrepareHandler.class);

    /**
     * Keys are declared in a different order from the switch cases. That is harmless, because a
     * string switch matches by value and not by position.
     */
    private static final String ENCASHED_CONTRACT = "doc/encashed_contract";
    private static final PrepareContentPhaseAdapter ENCASHED_CONTRACT_ADAPTER =
            new PrepareContentPhaseAdapter(EncashedContractPrepareHandler.class);

    private static final String PAYMENT_REQUEST = "doc/payment_request";
    private static final PrepareContentPhaseAdapter PAYMENT_REQUEST_ADAPTER =
            new PrepareContentPhaseAdapter(PaymentRequestContentPrepareHandler.class);

    private static final String ACCREDITIV = "doc/accreditiv";
    private static final PrepareContentPhaseAdapter ACCREDITIV_ADAPTER =
            new PrepareContentPhaseAdapter(AccreditivContentPrepareHandler.class);

    private static final String REFUSE_ACCEPT = "doc/refuse_accept";
    private static final PrepareContentPhaseAdapter REFUSE_ACCEPT_ADAPTER =
                                        new PrepareContentPhaseAdapter(RefuseAcceptContentPrepareHandler.class);

    private static final String PREACCEPTANCE = "doc/preacceptance";
    private static final PrepareContentPhaseAdapter PREACCEPTANCE_ADAPTER =
                                        new PrepareContentPhaseAdapter(PreacceptanceContentPrepareHandler.class);

    private static final String PREACCEPTANCE_REFUSE = "doc/preacceptance_refuse";
    private static final PrepareContentPhaseAdapter PREACCEPTANCE_REFUSE_ADAPTER =
                                 new PrepareContentPhaseAdapter(PreacceptanceRefuseContentPrepareHandler.class);

    private static final String CURRENCY_TRANSIT_TRANSFER = "doc/currency_transit_transfer";
    private static final PrepareContentPhaseAdapter CURRENCY_TRANSIT_TRANSFER_ADAPTER =
                                        new PrepareContentPhaseAdapter(CurrencyTransitTransferHandler.class);

    private static final String CURRENCY_PAYMENT = "doc/currency_payment";
    private static final PrepareContentPhaseAdapter CURRENCY_PAYMENT_ADAPTER =
                                        new PrepareContentPhaseAdapter(CurrencyPaymentContentPrepareHandler.class);

    private static final String CURRENCY_CONVERT = "doc/currency_convert";
    private static final PrepareContentPhaseAdapter CURRENCY_CONVERT_ADAPTER =
                                        new PrepareContentPhaseAdapter(CurrencyConvertContentPrepareHandler.class);

    private static final String CURRENCY_PURCHASE = "doc/currency_purchase";
    private static final PrepareContentPhaseAdapter CURRENCY_PURCHASE_ADAPTER =
                                        new PrepareContentPhaseAdapter(CurrencyPurchaseContentPrepareHandler.class);


    /**
     * The currency keys are distinct exact strings: "doc/currency_sale" and "doc/currency_fsale"
     * never match each other, since no prefix or partial matching is done.
     */
    private static final String CURRENCY_SALE = "doc/currency_sale";
    private static final PrepareContentPhaseAdapter CURRENCY_SALE_ADAPTER =
                                        new PrepareContentPhaseAdapter(CurrencySaleContentPrepareHandler.class);

    private static final String CURRENCY_FSALE = "doc/currency_fsale";
    private static final PrepareContentPhaseAdapter CURRENCY_FSALE_ADAPTER =
            new PrepareContentPhaseAdapter(CurrencyFsaleContentPrepareHandler.class);

    private static final String LETTER = "doc/letter";
    private static final PrepareContentPhaseAdapter LETTER_ADAPTER =
            new PrepareContentPhaseAdapter(LetterContentPrepareHandler.class);

    private static final String SALARY_RECREATE_CARD_ORDER = "doc/salary_recreate_card_order";
    private static final PrepareContentPhaseAdapter SALARY_RECREATE_CARD_ORDER_ADAPTER =
                              new PrepareContentPhaseAdapter(SalaryRecreateCardOrderHandler.class);

    /**
     * The key string puts "card" before "blocking", unlike the field name. Incoming sessions must
     * carry exactly "doc/salary_card_blocking_order" to reach
     * SalaryCardBlockingOrderContentPrepareHandler.
     */
    private static final String SALARY_BLOCKING_CARD_ORDER = "doc/salary_card_blocking_order";
    private static final PrepareContentPhaseAdapter SALARY_BLOCKING_CARD_ORDER_ADAPTER =
                             new PrepareContentPhaseAdapter(SalaryCardBlockingOrderContentPrepareHandler.class);

    private static final String SALARY_EMPLOYEE_REMOVAL = "doc/salary_employee_removal";
    private static final PrepareContentPhaseAdapter SALARY_EMPLOYEE_REMOVAL_ADAPTER =
                             new PrepareContentPhaseAdapter(SalaryEmployeeRemovalPrepareHandler.class);

    private static final String SALARY_OVERDRAFT_ORDER = "doc/salary_overdraft_order";
    private static final PrepareContentPhaseAdapter SALARY_OVERDRAFT_ORDER_ADAPTER =
                             new PrepareContentPhaseAdapter(SalaryOverdraftOrderContentPrepareHandler.class);

    private static final String SALARY_REGISTRY = "doc/salary_registry";
    private static final PrepareContentPhaseAdapter SALARY_REGISTRY_ADAPTER =
            new PrepareContentPhaseAdapter(SalaryRegistryPrepareHandler.class);

    private static final String SALARY_OPEN_CARD = "doc/salary_open_card";
    private static final PrepareContentPhaseAdapter SALARY_OPEN_CARD_ADAPTER =
            new PrepareContentPhaseAdapter(SalaryOpenCardContentPrepareHandler.class);

    private static final String SALARY_EMPLOYEE_JOINING = "doc/salary_employee_joining";
    private static final PrepareContentPhaseAdapter SALARY_EMPLOYEE_JOINING_ADAPTER =
            new PrepareContentPhaseAdapter(SalaryEmployeeJoiningContentPrepareHandler.class);

    private static final String SALARY_EMPLOYEES_DATA_CHANGE = "doc/salary_employees_data_change";
    private static final PrepareContentPhaseAdapter SALARY_EMPLOYEES_DATA_CHANGE_ADAPTER =
            new PrepareContentPhaseAdapter(SalaryEmployeesDataChangePrepareHandler.class);

    /**
     * "doc/budget_order_cl" and "doc/budget_order" further down are separate exact keys with
     * separate handlers. A session of either type reaches only its own adapter.
     */
    private static final String BUDGET_ORDER_CL = "doc/budget_order_cl";
    private static final PrepareContentPhaseAdapter BUDGET_ORDER_CL_ADAPTER =
            new PrepareContentPhaseAdapter(BudgetOrderClContentPrepareHandler.class);

    private static final String TRANSACTIONS_DISTRIBUTE = "doc/transactions_distribute";
    private static final PrepareContentPhaseAdapter TRANSACTIONS_DISTRIBUTE_ADAPTER =
            new PrepareContentPhaseAdapter(TransactionsDistributeContentPrepareHandler.class);

    private static final String TRANSACTIONS_CREATE = "doc/transactions_create";
    private static final PrepareContentPhaseAdapter TRANSACTIONS_CREATE_ADAPTER =
            new PrepareContentPhaseAdapter(TransactionsCreateContentPrepareHandler.class);

    /**
     * This adapter has no type key of its own. It is reached only from the TRANSACTIONS_CREATE
     * case, when the session attribute IS_BUDGET_EXPENSE_LIST_DOC_TYPE is true.
     */
    private static final PrepareContentPhaseAdapter BUDGET_EXPENSE_LIST_TRANSACTIONS_CREATE_ADAPTER =
            new PrepareContentPhaseAdapter(BudgetExpenseListTransactionsCreateContentPrepareHandler.class);

    private static final String TRANSACTIONS_DELETE = "doc/transactions_delete";
    private static final PrepareContentPhaseAdapter TRANSACTIONS_DELETE_ADAPTER =
            new PrepareContentPhaseAdapter(TransactionsDeleteContentPrepareHandler.class);

    private static final String TRANSACTIONS_CORRECT = "doc/transactions_correct";
    private static final PrepareContentPhaseAdapter TRANSACTIONS_CORRECT_ADAPTER =
            new PrepareContentPhaseAdapter(TransactionsCorrectContentPrepareHandler.class);

    private static final String PERSON_INFO = "doc/person_info";
    private static final PrepareContentPhaseAdapter PERSON_INFO_ADAPTER =
            new PrepareContentPhaseAdapter(PersonInfoContentPrepareHandler.class);

    private static final String PAYMENT_APP = "doc/payment_app";
    private static final PrepareContentPhaseAdapter PAYMENT_APP_ADAPTER =
            new PrepareContentPhaseAdapter(PaymentAppContentPrepareHandler.class);

    private static final String BUDGET_EXPENSE_LIST = "doc/budget_expense_list";
    private static final PrepareContentPhaseAdapter BUDGET_EXPENSE_LIST_ADAPTER =
            new PrepareContentPhaseAdapter(BudgetExpenseListContentPrepareHandler.class);

    /**
     * The key ends in "_item", so the plain string "doc/budget_calendar" is not matched and goes
     * to the default adapter.
     */
    private static final String BUDGET_CALENDAR = "doc/budget_calendar_item";
    private static final PrepareContentPhaseAdapter BUDGET_CALENDAR_ADAPTER =
            new PrepareContentPhaseAdapter(BudgetCalendarContentPrepareHandler.class);

    private static final String BUDGET_ORDER = "doc/budget_order";
    private static final PrepareContentPhaseAdapter BUDGET_ORDER_ADAPTER =
            new PrepareContentPhaseAdapter(BudgetOrderContentPrepareHandler.class);

    /**
     * The key "doc/budget_code_add_order" maps to BudgetCodeRefContentPrepareHandler. The
     * handler's name does not follow the key, so look here when tracing that type.
     */
    private static final String BUDGET_CODE_ORDER = "doc/budget_code_add_order";
    private static final PrepareContentPhaseAdapter BUDGET_CODE_ORDER_ADAPTER =
            new PrepareContentPhaseAdapter(BudgetCodeRefContentPrepareHandler.class);

    private static final String OPERS = "doc/opers";
    private static final PrepareContentPhaseAdapter OPERS_ADAPTER =
            new PrepareContentPhaseAdapter(OpersContentPrepareHandler.class);

    private static final String LEGAL_INFO = "doc/legal_info";
    private static final PrepareContentPhaseAdapter LEGAL_INFO_ADAPTER =
            new PrepareContentPhaseAdapter(LegalInfoContentPrepareHandler.class);

    private static final String CURM_OPERATION_DETAIL = "doc/curm_operation_detail";
    private static final PrepareContentPhaseAdapter CURM_OPERATION_DETAIL_ADAPTER =
            new PrepareContentPhaseAdapter(CurmOperationDetailContentPrepareHandler.class);

    private static final String CURM_CONTRACT_REGISTRATION = "doc/curm_contract_registration";
    private static final PrepareContentPhaseAdapter CURM_CONTRACT_REGISTRATION_ADAPTER =
            new PrepareContentPhaseAdapter(CurmContractRegistrationContentPrepareHandler.class);

    private static final String INQUIRY_VOUCHER_DOCS = "doc/inquiry_voucher_docs";
    private static final PrepareContentPhaseAdapter INQUIRY_VOUCHER_DOCS_ADAPTER =
            new PrepareContentPhaseAdapter(InquiryVoucherDocsContentPrepareHandler.class);

    private static final String CASH_REQUEST = "doc/cash_request";
    private static final PrepareContentPhaseAdapter CASH_REQUEST_ADAPTER =
        new PrepareContentPhaseAdapter(CashRequestContentPrepareHandler.class);

    /**
     * This key appears only in getPrepareRefHandler, not in the document switch. A session whose
     * document type is "ref/recipient" therefore takes the switch's default branch.
     */
    private static final String RECIPIENT_REF = "ref/recipient";
    private static final PrepareContentPhaseAdapter RECIPIENT_REF_ADAPTER =
            new PrepareContentPhaseAdapter(RecipientPrepareHandler.class);

    /**
     * The fallback for every document type the switch does not list. The adapter wraps Object
     * rather than a handler class, so the only handler class paired with it is BASE_ADAPTER's.
     */
    private final static PrepareContentPhaseAdapter EMPTY_ADAPTER =
            new PrepareContentPhaseAdapter(Object.class);

    /**
     * The fallback for every reference type other than RECIPIENT_REF, a null reference type
     * included.
     */
    private final static PrepareContentPhaseAdapter EMPTY_REF_ADAPTER =
            new PrepareContentPhaseAdapter(EmptyRefPreparerHandler.class);

    /**
     * Passed as the second adapter to every LifecycleContentPreparerHandler this factory creates,
     * whatever type was chosen.
     */
    private final static PrepareContentPhaseAdapter BASE_ADAPTER =
            new PrepareContentPhaseAdapter(BaseContentPreparerHandler.class);

    /**
     * Возвращает обработчик подготовки контента в зависимости от типа документа входной сессии
     */
    public IContentPrepareHandler getPrepareHandler(ImportSession session, AbstractPrepareHelper prepareHelper) {
        // A switch on a String uses equals on the value. If getDocType returns null, Java throws a
        // NullPointerException here before any case is tried. A non-null value that matches no key
        // goes to default.
        switch (session.getDocType()) {
            // Every case returns at once, so there is no fall-through between cases. Adding a case
            // without a return would run into the next one.
            case PAYMENT:
                return getLifecycleContentPreparerHandler(PAYMENT_ADAPTER, session, prepareHelper);
            case ENCASHED_CONTRACT:
                return getLifecycleContentPreparerHandler(ENCASHED_CONTRACT_ADAPTER, session, prepareHelper);
            case PAYMENT_REQUEST:
                return getLifecycleContentPreparerHandler(PAYMENT_REQUEST_ADAPTER, session, prepareHelper);
            case ACCREDITIV:
                return getLifecycleContentPreparerHandler(ACCREDITIV_ADAPTER, session, prepareHelper);
            case REFUSE_ACCEPT:
                return getLifecycleContentPreparerHandler(REFUSE_ACCEPT_ADAPTER, session, prepareHelper);
            case PREACCEPTANCE:
                return getLifecycleContentPreparerHandler(PREACCEPTANCE_ADAPTER, session, prepareHelper);
            case PREACCEPTANCE_REFUSE:
                return getLifecycleContentPreparerHandler(PREACCEPTANCE_REFUSE_ADAPTER, session, prepareHelper);
            case CURRENCY_TRANSIT_TRANSFER:
                return getLifecycleContentPreparerHandler(CURRENCY_TRANSIT_TRANSFER_ADAPTER, session, prepareHelper);
            case CURRENCY_PAYMENT:
                return getLifecycleContentPreparerHandler(CURRENCY_PAYMENT_ADAPTER, session, prepareHelper);
            case CURRENCY_CONVERT:
                return getLifecycleContentPreparerHandler(CURRENCY_CONVERT_ADAPTER, session, prepareHelper);
            case CURRENCY_PURCHASE:
                return getLifecycleContentPreparerHandler(CURRENCY_PURCHASE_ADAPTER, session, prepareHelper);
            case CURRENCY_SALE:
                return getLifecycleContentPreparerHandler(CURRENCY_SALE_ADAPTER, session, prepareHelper);
            case CURRENCY_FSALE:
                return getLifecycleContentPreparerHandler(CURRENCY_FSALE_ADAPTER, session, prepareHelper);
            case LETTER:
                return getLifecycleContentPreparerHandler(LETTER_ADAPTER, session, prepareHelper);
            case SALARY_OVERDRAFT_ORDER:
                return getLifecycleContentPreparerHandler(SALARY_OVERDRAFT_ORDER_ADAPTER, session, prepareHelper);
            case SALARY_RECREATE_CARD_ORDER:
                return getLifecycleContentPreparerHandler(SALARY_RECREATE_CARD_ORDER_ADAPTER, session, prepareHelper);
            case SALARY_EMPLOYEE_REMOVAL:
                return getLifecycleContentPreparerHandler(SALARY_EMPLOYEE_REMOVAL_ADAPTER, session, prepareHelper);
            case SALARY_BLOCKING_CARD_ORDER:
                return getLifecycleContentPreparerHandler(SALARY_BLOCKING_CARD_ORDER_ADAPTER, session, prepareHelper);
            case SALARY_REGISTRY:
                return getLifecycleContentPreparerHandler(SALARY_REGISTRY_ADAPTER, session, prepareHelper);
            case SALARY_OPEN_CARD:
                return getLifecycleContentPreparerHandler(SALARY_OPEN_CARD_ADAPTER, session, prepareHelper);
            case SALARY_EMPLOYEE_JOINING:
                return getLifecycleContentPreparerHandler(SALARY_EMPLOYEE_JOINING_ADAPTER, session, prepareHelper);
            case SALARY_EMPLOYEES_DATA_CHANGE:
                return getLifecycleContentPreparerHandler(SALARY_EMPLOYEES_DATA_CHANGE_ADAPTER, session, prepareHelper);
            case BUDGET_ORDER_CL:
                return getLifecycleContentPreparerHandler(BUDGET_ORDER_CL_ADAPTER, session, prepareHelper);
            // This is the only case that chooses between two adapters. The choice comes from a
            // session attribute, not from the document type alone.
            case TRANSACTIONS_CREATE:
                // The attribute is read with Boolean.FALSE as the default. For example, a session
                // with no IS_BUDGET_EXPENSE_LIST_DOC_TYPE attribute takes the else branch and gets
                // the plain transactions-create handler. A session with the attribute set to true
                // gets the budget expense list variant.
                if (session.getAttribute("IS_BUDGET_EXPENSE_LIST_DOC_TYPE", Boolean.FALSE)) {
                    return getLifecycleContentPreparerHandler(BUDGET_EXPENSE_LIST_TRANSACTIONS_CREATE_ADAPTER, session, prepareHelper);
                } else {
                    // This branch is also taken when the attribute is present but false.
                    return getLifecycleContentPreparerHandler(TRANSACTIONS_CREATE_ADAPTER, session, prepareHelper);
                }
            case TRANSACTIONS_DISTRIBUTE:
                return getLifecycleContentPreparerHandler(TRANSACTIONS_DISTRIBUTE_ADAPTER, session, prepareHelper);
            case TRANSACTIONS_DELETE:
                return getLifecycleContentPreparerHandler(TRANSACTIONS_DELETE_ADAPTER, session, prepareHelper);
            case TRANSACTIONS_CORRECT:
                return getLifecycleContentPreparerHandler(TRANSACTIONS_CORRECT_ADAPTER, session, prepareHelper);
            case PERSON_INFO:
                return getLifecycleContentPreparerHandler(PERSON_INFO_ADAPTER, session, prepareHelper);
            case PAYMENT_APP:
                return getLifecycleContentPreparerHandler(PAYMENT_APP_ADAPTER, session, prepareHelper);
            // "doc/budget_expense_list" itself has its own adapter here. The budget-expense-list
            // variant of transactions-create above is chosen only by the attribute.
            case BUDGET_EXPENSE_LIST:
                return getLifecycleContentPreparerHandler(BUDGET_EXPENSE_LIST_ADAPTER, session, prepareHelper);
            case CONTRACT2PAYMENT:
                return getLifecycleContentPreparerHandler(CONTRACT2PAYMENT_ADAPTER, session, prepareHelper);
            case BUDGET_CALENDAR:
                return getLifecycleContentPreparerHandler(BUDGET_CALENDAR_ADAPTER, session, prepareHelper);
            case BUDGET_ORDER:
                return getLifecycleContentPreparerHandler(BUDGET_ORDER_ADAPTER, session, prepareHelper);
            case BUDGET_CODE_ORDER:
                return getLifecycleContentPreparerHandler(BUDGET_CODE_ORDER_ADAPTER, session, prepareHelper);
            case OPERS:
                return getLifecycleContentPreparerHandler(OPERS_ADAPTER, session, prepareHelper);
            case LEGAL_INFO:
                return getLifecycleContentPreparerHandler(LEGAL_INFO_ADAPTER, session, prepareHelper);
            case CURM_OPERATION_DETAIL:
                return getLifecycleContentPreparerHandler(CURM_OPERATION_DETAIL_ADAPTER, session, prepareHelper);
            case CURM_CONTRACT_REGISTRATION:
                return getLifecycleContentPreparerHandler(CURM_CONTRACT_REGISTRATION_ADAPTER, session, prepareHelper);
            case INQUIRY_VOUCHER_DOCS:
                return getLifecycleContentPreparerHandler(INQUIRY_VOUCHER_DOCS_ADAPTER, session, prepareHelper);
            case CASH_REQUEST:
                return getLifecycleContentPreparerHandler(CASH_REQUEST_ADAPTER, session, prepareHelper);
            // An unknown type produces a usable handler built on EMPTY_ADAPTER rather than an
            // exception, so misspelled keys fail silently here.
            default:
                return getLifecycleContentPreparerHandler(EMPTY_ADAPTER, session, prepareHelper);
        }
    }


    /**
     * Возвращает обработчик подготовки контента для справочника по типу
     */
    public IContentPrepareHandler getPrepareRefHandler(String refType, ImportSession session,
                                                       AbstractPrepareHelper prepareHelper) {
        // The call is written as constant.equals(refType), so a null refType returns false and
        // falls through to the empty reference adapter without throwing.
        if (RECIPIENT_REF.equals(refType)) {
            return getLifecycleContentPreparerHandler(RECIPIENT_REF_ADAPTER, session, prepareHelper);
        }
        // Every reference type other than "ref/recipient" ends here, including the document-type
        // strings used above.
        return getLifecycleContentPreparerHandler(EMPTY_REF_ADAPTER, session, prepareHelper);
    }

    /**
     * Protected, so a subclass can change how the container is built or which handler type wraps
     * the adapters, while keeping the selection logic in both public methods.
     */
    protected LifecycleContentPreparerHandler getLifecycleContentPreparerHandler(PrepareContentPhaseAdapter adapter,
                                                                                 ImportSession session,
                                                                                 AbstractPrepareHelper prepareHelper) {
        // A new container is built on every call, so objects registered or created in it are not
        // shared between handlers from separate calls. The session is registered first, then the
        // helper, and the calls are chained because each init returns the container.
        ImportIocContainer iocContainer = new ImportIocContainer()
                .init(session)
                .init(prepareHelper, true);
        // The type-specific adapter goes first and BASE_ADAPTER second. The resulting handler
        // depends on that argument order.
        return new LifecycleContentPreparerHandler(adapter, BASE_ADAPTER, iocContainer);
    }
}
