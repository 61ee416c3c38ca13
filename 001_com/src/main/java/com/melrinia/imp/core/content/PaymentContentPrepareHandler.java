/*
 * Prepares an imported payment document in place, one annotated phase at a time, and reports which
 * fields validation should require or skip. adaptContent drops optional fields according to client
 * properties. prepareContent then resolves the payment type and decides whether the payment is a
 * special charge payment. For non-charge payments it clears zero-valued KPP and INN fields. It
 * also fills queue, operation type, payer bank and contract data, and finally payer INN, name and
 * KPP. The payer branch depends on whether the payment is a charge, a third-party tax payment or a
 * bank-correspondent one. All fields are constant lookup tables, and the ImportDocument passed
 * into each phase is the only state the methods share.
 */
package com.melrinia.imp.core.content;

import static com.melrinia.imp.core.utils.ImportUtils.formatNumber;
import static com.melrinia.imp.core.utils.ImportUtils.isEmpty;
import static com.melrinia.imp.core.utils.ImportUtils.trimToEmpty;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.objects.ImportFormat;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.phase.Fields;
import com.melrinia.imp.core.phase.FieldsType;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.phase.PrepareContentPhaseStrategy;
import com.melrinia.imp.core.source.IAccountSource;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IContractSource;
import com.melrinia.imp.core.source.IPaymentSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ClientFieldKey;
import com.melrinia.imp.core.utils.ImportUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no instance state, only static constants, so one instance can handle any number of
 * documents.
 */
@Bean
public class PaymentContentPrepareHandler {
    /**
     * Read by needAddAddressToName and fillPayerName: "none" turns address appending off, and
     * "fixed" blocks falling back to the address found inside the payer name.
     */
    private static final String ADD_PAYER_ADDRESS_PROPERTY = "documents.payment.add_payer_address";

    /**
     * Client type codes, compared with the client's TYPE attribute string to choose the entity
     * postfix added to the payer name.
     */
    private static final String INDIVIDUAL_ENTREPRENEUR = "1";
    private static final String NOTARY = "2";
    private static final String LAWYER = "3";
    private static final String FARM_HOUSEHOLD = "4";

    @Fields(FieldsType.EXCLUDED_FOR_VALIDATION_FIELDS)
    public static final List<String> EXCLUDE_FIELDS = Arrays.asList("PAYMENT_TYPE", "RCPT_BANK_NAME");
    /**
     * Returned as required fields only for the 1C import format.
     */
    private static final List<String> REQUIRED_1C_FIELDS = Arrays.asList("PAYER_ACCOUNT");

    /**
     * Matched exactly against RCPT_ACCOUNT in adaptContent, so an account of any other length or
     * content is kept.
     */
    private static final String TWENTY_ZEROS = "00000000000000000000";

    private static final String CUR_MONITORING_ADVANCE_RETURN_DATE_ENABLE =
            "documents.cur_monitoring.advance_return_date.enable";

    private static final String DOCUMENTS_PAYMENT_TERM_ENABLE =
            "documents.payment.term.enable";

    /**
     * Exact matches only: for a non-charge payment, RCPT_INN "0000000000" is cleared but "00" is
     * kept.
     */
    private static final List<String> EMPTY_INN_VALUES = Arrays.asList("0", "0000000000", "000000000000");

    /**
     * For special charge payments with these creators, an empty payer INN is left empty instead of
     * taking the client INN.
     */
    private static final List<String> CHARGE_CREATOR_NO_INN_PAYER_NAME_VALUES =
            Collections.unmodifiableList(Arrays.asList("03", "05", "19", "20", "22", "25", "26", "27"));

    /**
     * Creators that mark a charge payment as a third-party tax payment when the payer INN differs
     * from the client INN.
     */
    private static final List<String> THIRD_PARTY_CHARGE_CREATORS = Collections.unmodifiableList(
            Arrays.asList("01", "08", "09", "10", "11", "12", "13", "24"));

    // При "До 735П/199Н" не добавлялось 18 создатель
    private static final List<String> CREATORS_WITH_POSTFIX = Collections.unmodifiableList(
            Arrays.asList("02", "08", "18", "24", "28"));
    /**
     * Chosen instead of CREATORS_WITH_POSTFIX when isBefore735P199N is true; the two lists differ
     * only by "18".
     */
    private static final List<String> CREATORS_WITH_POSTFIX_BEFORE_735P_199N = Collections.unmodifiableList(
            Arrays.asList("02", "08", "24", "28"));

    /**
     * Creators that always get the client address appended to the payer name on charge payments.
     */
    private static final List<String> CREATORS_WITH_ADDRESS = Arrays.asList("09", "10", "11", "12", "13", "16", "17",
            "24");
    /**
     * Creators that get the address only when the client INN is 12 characters long (see
     * isPhysInn).
     */
    private static final List<String> CREATORS_WITH_ADDRESS_AND_PHYS_INN = Arrays.asList("02", "08", "18", "19", "28");
    private static final List<String> CREATORS_WITH_ADDRESS_AND_PHYS_INN_BEFORE_735P_199N =
            Arrays.asList("02", "08", "19", "28");

    /**
     * In getKpp, an empty KPP on a charge payment becomes "0" for these creators whatever the
     * payer is.
     */
    private static final List<String> CORPORATE_CREATORS_WITH_ZERO_KPP = Arrays.asList(
            "03", "09", "10", "11", "12", "13", "16", "17", "19", "20", "24");

    /**
     * These creators set an empty KPP to "0" only when the payer INN is 12 characters long or
     * exactly "0".
     */
    private static final List<String> PHYS_CREATORS_WITH_ZERO_KPP = Arrays.asList("05", "25", "26", "27");

    // При "До 735П/199Н" игнорировался также 18 создатель
    private static final List<String> CHARGE_CREATOR_IGNORE_PAYER_NAME_VALUES =
            Collections.unmodifiableList(Arrays.asList("03", "05", "20", "22", "25", "26", "27"));
    /**
     * Older list, picked by date in fillPayerName; it keeps "18", so those payments keep the
     * document's PAYER_NAME.
     */
    private static final List<String> CHARGE_CREATOR_IGNORE_PAYER_NAME_VALUES_BEFORE_735P_199N =
            Collections.unmodifiableList(Arrays.asList("03", "05", "18", "20", "22", "25", "26", "27"));

    /**
     * Returns null for every format except 1C, so callers must accept null as "no extra required
     * fields".
     */
    @Fields(FieldsType.REQUIRED_FOR_VALIDATION_FIELDS)
    public List<String> getRequiredFieldsForValidate(@Inject ImportSession session) {
        if (ImportFormat._1C == session.getImportFormat()) {
            return REQUIRED_1C_FIELDS;
        }

        return null;
    }

    /**
     * Disables the number-and-document phase by returning false whenever the session synchronizes
     * documents.
     */
    @Phase(phase = PrepareContentPhase.PREPARE_NUM_AND_DOC_PHASE, strategy = PrepareContentPhaseStrategy.ENABLER_STRATEGY)
    public boolean enableFillNumAndDoc(@Inject ImportSession session) {
        if (session.isSynchronizeDocuments()) {
            return false;
        }

        return true;
    }

    @Phase(PrepareContentPhase.ADAPT_CONTENT_PHASE)
    public void adaptContent(@Inject ImportDocument document, @Inject IClientSource clientSource) {
        // The default "true" keeps ADVANCE_RETURN_DATE unless the property is explicitly "false".
        if ("false".equals(clientSource.getClientProperty(CUR_MONITORING_ADVANCE_RETURN_DATE_ENABLE, "true"))) {
            document.remove("ADVANCE_RETURN_DATE");
        }

        // Here the default is "false", so TERM is removed unless the client sets the property to
        // some other value.
        if ("false".equals(clientSource.getClientProperty(DOCUMENTS_PAYMENT_TERM_ENABLE, "false"))) {
            document.remove("TERM");
        }

        // An all-zero recipient account is dropped only when the property is explicitly "false";
        // without the property it is kept.
        if (TWENTY_ZEROS.equals(document.get("RCPT_ACCOUNT"))
                && "false".equals(
                        clientSource.getClientProperty("documents.payment.rcpt_account.all_zero.enabled", "true"))) {
            document.remove("RCPT_ACCOUNT");
        }
    }

    /**
     * Step order matters. IS_CHARGE is decided before zero values are cleared. Payer account and
     * BIC are filled before addDuPostfix looks up the account by them. PAYER_INN is settled before
     * getKpp reads it.
     */
    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject ImportDocument document, @Inject IClientSource clientSource,
            @Inject IPaymentSource paymentSource, @Inject IReferenceSource referenceSource,
            @Inject IAccountSource accountSource, @Inject IContractSource contractSource,
            @Inject BankInfoCorrector bankCorrector) {
        // Tries PAYMENT_TYPE against the reference "type" column first and falls back to
        // PAYMENT_TYPE_CODE against "code". If neither matches, both fields stay as imported.
        if (!setPaymentTypeParams(document, "type", document.get("PAYMENT_TYPE", ""), referenceSource)) {
            setPaymentTypeParams(document, "code", document.get("PAYMENT_TYPE_CODE", ""), referenceSource);
        }

        // Only an exact "true" enables this. It runs before the recipient fields are normalized,
        // so the values it takes from the reference go through the same zero clearing.
        if ("true".equals(clientSource.getClientProperty("documents.payment.import.fill_recipient_from_ref"))) {
            fillRecipientFromRef(document, referenceSource);
        }

        String chargeCreator = document.get("CHARGE_CREATOR", "");
        // The charge decision uses the recipient account, recipient BIC, creator and document
        // date; the later branches all depend on it.
        boolean specialChargeDoc = paymentSource.isCharge(document.get("RCPT_ACCOUNT"), document.get("RCPT_BANK_BIC"),
                chargeCreator, ImportUtils.parseDate(document.get("DATE_DOC")));
        document.put("IS_CHARGE", specialChargeDoc ? "1" : "0");

        // для не спец платежей нулевые значения заменяются пустыми
        if (!specialChargeDoc) {
            String kpp = document.get("KPP");
            document.put("KPP", mustBeEmptyKpp(kpp) ? "" : kpp);

            String rcptKpp = document.get("RCPT_KPP");
            document.put("RCPT_KPP", mustBeEmptyKpp(rcptKpp) ? "" : rcptKpp);

            String rcptInn = document.get("RCPT_INN");
            document.put("RCPT_INN", EMPTY_INN_VALUES.contains(rcptInn) ? "" : rcptInn);
        }

        String queue = document.get("QUEUE");
        // An empty QUEUE takes the highest value from the payment-queue thesaurus; a given one is
        // passed through formatNumber.
        document.put("QUEUE", isEmpty(queue) ? getMaxQueueValue(referenceSource) : formatNumber(queue));

        // По умолчанию "01"
        document.put("TYPE_OPER", document.get("TYPE_OPER", "01"));

        // Must run before the bank corrector and before addDuPostfix, which both use
        // PAYER_BANK_BIC and PAYER_ACCOUNT.
        fillPayerBankBicAndAccount(document, accountSource);

        bankCorrector.apply("PAYER_BANK_BIC", "PAYER_BANK_NAME", "PAYER_BANK_ACC");
        // The extra flag is true for documents dated from the 735P/199N switch onward, as reported
        // by isBefore735P199N.
        bankCorrector.apply("RCPT_BANK_BIC", "RCPT_BANK_NAME", "RCPT_BANK_ACC",
                !paymentSource.isBefore735P199N(ImportUtils.parseDate(document.get("DATE_DOC"))));

        prepareContract(document, contractSource);

        String clientInn = clientSource.getClientField(ClientFieldKey.INN);
        // Example: a charge payment with creator "01", whose PAYER_INN differs from the client
        // INN, is a third-party payment. It is flagged "1" only when the client is not a bank
        // correspondent.
        boolean isThirdPartyTaxPayment = specialChargeDoc && THIRD_PARTY_CHARGE_CREATORS.contains(chargeCreator)
                && !clientInn.equals(document.get("PAYER_INN"));
        boolean needRemoveThirdPartyPayment =
                isThirdPartyTaxPayment && !clientSource.isBankCorrespondent();
        document.put("IS_TAX_FOR_THIRD_PARTY", needRemoveThirdPartyPayment ? "1" : "0");

        // Third-party payments flagged "1" skip the normal payer INN, name and KPP handling and
        // use the third-party path instead.
        if (!needRemoveThirdPartyPayment) {
            // Для банка-корреспондента ИНН и наименование плательщика не заполняются
            if (!clientSource.isBankCorrespondent()) {
                // Пустой ИНН плательщика заменяется ИНН клиента, кроме спец платежей, где ИНН не требуется
                if (isEmpty(document.get("PAYER_INN"))
                        && (!specialChargeDoc || !CHARGE_CREATOR_NO_INN_PAYER_NAME_VALUES.contains(chargeCreator))) {
                    document.put("PAYER_INN", clientInn);
                }

                fillPayerName(document, chargeCreator, specialChargeDoc, clientSource, accountSource, paymentSource);
            }

            // Computed after PAYER_INN is settled, because getKpp decides whether the payer is a
            // physical person from that INN.
            document.put("KPP", getKpp(document, specialChargeDoc, clientSource));
        } else {
            // The payer name is rebuilt from client data, and then empty INN and KPP get "0"
            // according to the creator.
            fillPayerNameForThirdPartyPayment(document, clientSource, accountSource);
            correctThirdPartyFields(document, chargeCreator);
        }
    }

    /**
     * Compares case-insensitively and stops at the first reference topic that matches. It writes
     * both PAYMENT_TYPE and PAYMENT_TYPE_CODE so the two stay consistent.
     */
    private boolean setPaymentTypeParams(ImportDocument document, String field, String value,
            IReferenceSource referenceSource) {
        for (InfTopic paymentTypeTopic : referenceSource.getPaymentTypesRef()) {
            String fieldValue = paymentTypeTopic.get(field);
            if (value.equalsIgnoreCase(fieldValue)) {
                document.put("PAYMENT_TYPE_CODE",
                        "code".equals(field) ? fieldValue : paymentTypeTopic.get("code"));
                document.put("PAYMENT_TYPE", "type".equals(field) ? fieldValue : paymentTypeTopic.get("type"));

                return true;
            }
        }

        return false;
    }

    /**
     * Each field is filled from the other only when it is empty, and the first account returned
     * wins. The BIC lookup uses the account found just above, so giving only a BIC can fill both
     * fields.
     */
    private void fillPayerBankBicAndAccount(ImportDocument document, IAccountSource accountSource) {
        String payerAccount = document.get("PAYER_ACCOUNT");
        String payerBic = document.get("PAYER_BANK_BIC");

        // Ничего ввода нет
        if (isEmpty(payerAccount) && isEmpty(payerBic)) {
            return;
        }

        if (isEmpty(payerAccount)) {
            List<InfAccount> accounts = accountSource.getAccounts(
                    new InfAccountFilter().setBic(payerBic)
                            .addType(0)
                            .setCurrency("RUB"));

            if (!accounts.isEmpty()) {
                payerAccount = accounts.get(0).getAccount();
                document.put("PAYER_ACCOUNT", payerAccount);
            }
        }

        if (isEmpty(payerBic)) {
            List<InfAccount> accounts = accountSource.getAccounts(
                    new InfAccountFilter().setAccount(payerAccount).addState(2));
            if (!accounts.isEmpty()) {
                payerBic = accounts.get(0).getBic();
                document.put("PAYER_BANK_BIC", payerBic);
            }
        }
    }

    /**
     * Without a contract license all three contract fields are cleared. With a license,
     * CONTRACT_ID is set only when number and date parse and find exactly one contract.
     */
    private void prepareContract(ImportDocument document, IContractSource contractSource) {
        if (!contractSource.hasContractLicense()) {
            document.put("CONTRACT_NUM", "");
            document.put("CONTRACT_ID", "");
            document.put("CONTRACT_CONCLUDE_DATE", "");

            return;
        }

        String contractNum = document.get("CONTRACT_NUM");
        String concludeDateStr = document.get("CONTRACT_CONCLUDE_DATE");

        // Получить CONTRACT_ID по номеру и дате заключения
        if (!isEmpty(contractNum) && !isEmpty(concludeDateStr)) {
            Date concludeDate = null;
            try {
                concludeDate = ImportUtils.getDateFormatter().parse(concludeDateStr);
            } catch (ParseException e) {
                // An unparseable conclusion date leaves CONTRACT_ID as it came in the document.
                return;
            }

            List<Long> contractIds =
                    contractSource.findContractIdList(new InfContractFilter(contractNum, concludeDate));
            // Zero or several matches leave CONTRACT_ID untouched rather than picking one.
            if (!contractIds.isEmpty() && contractIds.size() == 1) {
                document.put("CONTRACT_ID", String.valueOf(contractIds.get(0)));
            }
        }
    }

    /**
     * Since && binds tighter than ||, creators "09", "17", "10", "11" and "12" give their postfix
     * regardless of client type. Example: client type "2" with creator "09" returns " (ИП)" from
     * the first branch. Returns null when nothing matches.
     */
    private String getNamePostfix(String chargeCreator, IClientSource clientSource, boolean isBefore735P199N) {
        String clientType = clientSource.getClientAttribute(ClientFieldKey.TYPE).getAsString();

        if (INDIVIDUAL_ENTREPRENEUR.equals(clientType)
                && (isBefore735P199N ? CREATORS_WITH_POSTFIX_BEFORE_735P_199N : CREATORS_WITH_POSTFIX)
                        .contains(chargeCreator)
                || "09".equals(chargeCreator)
                || "17".equals(chargeCreator)) {
            return " (ИП)";
        } else if (NOTARY.equals(clientType)
                && (isBefore735P199N ? CREATORS_WITH_POSTFIX_BEFORE_735P_199N : CREATORS_WITH_POSTFIX)
                        .contains(chargeCreator)
                || "10".equals(chargeCreator)) {
            return " (нотариус)";
        } else if (LAWYER.equals(clientType)
                && (isBefore735P199N ? CREATORS_WITH_POSTFIX_BEFORE_735P_199N : CREATORS_WITH_POSTFIX)
                        .contains(chargeCreator)
                || "11".equals(chargeCreator)) {
            return " (адвокат)";
        } else if (FARM_HOUSEHOLD.equals(clientType)
                && (isBefore735P199N ? CREATORS_WITH_POSTFIX_BEFORE_735P_199N : CREATORS_WITH_POSTFIX)
                        .contains(chargeCreator)
                || "12".equals(chargeCreator)) {
            return " (КФХ)";
        }

        return null;
    }

    // Постфикс для налоговых платежей за третье лицо
    private String getNamePostfixForThirdPartyPayment(IClientSource clientSource) {
        // The postfix depends on the client type alone; unknown types return null, and then no FIO
        // correction happens.
        String clientType = clientSource.getClientAttribute(ClientFieldKey.TYPE).getAsString();

        if (INDIVIDUAL_ENTREPRENEUR.equals(clientType)) {
            return " (ИП)";
        } else if (NOTARY.equals(clientType)) {
            return " (нотариус)";
        } else if (LAWYER.equals(clientType)) {
            return " (адвокат)";
        } else if (FARM_HOUSEHOLD.equals(clientType)) {
            return " (КФХ)";
        }

        return null;
    }

    /**
     * Treats a 12-character trimmed client INN as a physical person's INN.
     */
    private boolean isPhysInn(IClientSource clientSource) {
        String inn = trimToEmpty(clientSource.getClientField(ClientFieldKey.INN));

        return inn.length() == 12;
    }

    /**
     * Only "0" and nine zeros count as empty KPP; other all-zero strings are kept.
     */
    private boolean mustBeEmptyKpp(String kpp) {
        return "0".equals(kpp) || "000000000".equals(kpp);
    }

    /**
     * The leading greedy .* means the last "//…//" pair, which must end the string, is captured.
     * Example: "Name//City, 1//" gives "City, 1". Returns null when the name does not end with
     * "//".
     */
    private String getAddressFromName(String name) {
        Pattern addressPattern = Pattern.compile(".*//(.*)//$");
        Matcher addressMatcher = addressPattern.matcher(name);
        if (addressMatcher.find()) {
            return addressMatcher.group(1);
        }

        return null;
    }

    /**
     * Creators in CREATORS_WITH_ADDRESS always need the address; the date-selected list needs it
     * only for a 12-character client INN.
     */
    private boolean needAddressForCreator(String chargeCreator, IClientSource clientSource,
            boolean isBefore735P199N) {
        if (CREATORS_WITH_ADDRESS.contains(chargeCreator)) {
            return true;
        } else if ((isBefore735P199N ? CREATORS_WITH_ADDRESS_AND_PHYS_INN_BEFORE_735P_199N
                : CREATORS_WITH_ADDRESS_AND_PHYS_INN).contains(chargeCreator)) {
            return isPhysInn(clientSource);
        }

        return false;
    }

    /**
     * Any value other than "actual", including an unset property, selects the registered address.
     */
    private String getClientAddress(IClientSource clientSource) {
        String addressProp = clientSource.getClientProperty("documents.payment.payer_address_type");
        if ("actual".equals(addressProp)) {
            return clientSource.getClientField(ClientFieldKey.FACT_ADDRESS);
        }

        return clientSource.getClientField(ClientFieldKey.ADDRESS);
    }

    /**
     * Every check must pass. The property must not be "none", and AMOUNT must parse and be
     * strictly above the threshold. A foreign account must be present, and both BICs must be nine
     * characters. Example: "15000.00" against the default 15000.00 compares equal and returns
     * false, while "15000.01" goes on.
     */
    private boolean needAddAddressToName(ImportDocument document, IClientSource clientSource) {
        String addPayerAddressProp = clientSource.getClientProperty(ADD_PAYER_ADDRESS_PROPERTY);

        // Не требуется добавление адреса платильщика по настройкам клиента
        if ("none".equalsIgnoreCase(addPayerAddressProp)) {
            return false;
        }

        String amountStr = document.get("AMOUNT");
        if (isEmpty(amountStr)) {
            return false;
        }

        BigDecimal amount = null;
        try {
            amount = new BigDecimal(amountStr);
        } catch (NumberFormatException ex) {
            return false;
        }

        String identificationRequiredAmountStr = clientSource.getClientProperty(
                "documents.payment.identification_required_amount",
                "15000.00");
        BigDecimal identificationRequiredAmount = null;

        try {
            identificationRequiredAmount = new BigDecimal(identificationRequiredAmountStr);
        } catch (NumberFormatException ex) {
            return false;
        }

        if (amount.compareTo(identificationRequiredAmount) <= 0) {
            return false;
        }

        // Условие наличия иностранных счетов
        if (!hasForeignAccount(document, clientSource)) {
            return false;
        }

        String rcptBankBic = document.get("RCPT_BANK_BIC");
        String payerBankBic = document.get("PAYER_BANK_BIC");
        if (!isEmpty(rcptBankBic) && !isEmpty(payerBankBic) && rcptBankBic.length() == 9
                && payerBankBic.length() == 9) {
            return true;
        }

        return false;
    }

    /**
     * Only five-character entries of the comma-separated property are kept and joined into one
     * alternation. Example: "40807, 123, 40820" gives .*\b(40807|40820)[0-9]{15}\b.*, a 20-digit
     * number starting with one of them. Account, recipient name and details are tried in that
     * order.
     */
    private boolean hasForeignAccount(ImportDocument document, IClientSource clientSource) {
        String foreignBankAcc = clientSource.getClientProperty("documents.payment.foreign_bank_acc");
        if (isEmpty(foreignBankAcc)) {
            return false;
        }

        String rcptName = document.get("RCPT_NAME");
        String rcptAccount = document.get("RCPT_ACCOUNT");
        String details = document.get("PAYMENT_DETAILS");
        // All three fields must be present; a missing one returns false before any matching.
        if (rcptName == null || rcptAccount == null || details == null) {
            return false;
        }

        StringBuilder builder = new StringBuilder();
        String[] foreignAccArr = foreignBankAcc.split(",");
        for (String foreignAcc : foreignAccArr) {
            String trimmed = foreignAcc.trim();
            if (trimmed.length() == 5) {
                builder.append((builder.length() == 0) ? "" : "|");
                builder.append(trimmed);
            }
        }

        StringBuilder patternStr = new StringBuilder();
        patternStr.append(".*\\b(");
        patternStr.append(builder.toString());
        patternStr.append(")[0-9]{15}\\b.*");

        Pattern foreignAccPattern = Pattern.compile(patternStr.toString());
        Matcher matcher = foreignAccPattern.matcher(rcptAccount);
        if (!matcher.matches()) {
            matcher = foreignAccPattern.matcher(rcptName);
            if (!matcher.matches()) {
                matcher = foreignAccPattern.matcher(details);

                return matcher.matches();
            }
        }

        return true;
    }

    /**
     * Example: "Name" with "City, 1" becomes "Name//City, 1//", the form that getAddressFromName
     * parses back.
     */
    private String makePayerNameWithAddress(String payerName, String address) {
        StringBuilder newPayerName = new StringBuilder()
                .append(payerName)
                .append("//")
                .append(address)
                .append("//");

        return newPayerName.toString();
    }

    /**
     * Charge payments keep a non-empty KPP and fill an empty one with "0" or the client KPP by
     * creator. Example: empty KPP, 12-character PAYER_INN, creator "05" gives "0", while creator
     * "01" gives the client KPP. For non-charge payments a locked KPP is replaced by the client
     * KPP unless it is non-empty and contained in KPP_ADDON.
     */
    private String getKpp(ImportDocument document, boolean isChargeCreatorDoc, IClientSource clientSource) {
        String kpp = trimToEmpty(document.get("KPP"));
        if (isChargeCreatorDoc) {
            if (ImportUtils.isEmpty(kpp)) {
                String payerInn = trimToEmpty(document.get("PAYER_INN"));
                boolean payerIsPhysical = payerInn.length() == 12 || "0".equals(payerInn);
                String chargeCreator = document.get("CHARGE_CREATOR", "");
                if (CORPORATE_CREATORS_WITH_ZERO_KPP.contains(chargeCreator)
                        || payerIsPhysical && PHYS_CREATORS_WITH_ZERO_KPP.contains(chargeCreator)) {
                    kpp = "0";
                } else {
                    kpp = clientSource.getClientField(ClientFieldKey.KPP);
                }
            }
        } else {
            // Any value but exactly "false", including an unset property, leaves the KPP editable.
            boolean isKppCanEdit = !"false".equals(clientSource.getClientProperty("documents.cln_kpp.can_edit"));
            // Если КПП нельзя редактировать, то подставляется КПП клиента, но если при этом
            // исходный КПП входит в дополнительные КПП клиента и был указан в платеже, то остаётся он
            if (!isKppCanEdit) {
                String workingKpp = clientSource.getClientField(ClientFieldKey.KPP_ADDON);
                if (kpp.isEmpty() || !trimToEmpty(workingKpp).contains(kpp)) {
                    kpp = clientSource.getClientField(ClientFieldKey.KPP);
                }
            }
        }

        return kpp;
    }

    /**
     * The name is built in a fixed order: base name, FIO correction, " Д.У." and account comments,
     * entity postfix, then any address. Several early returns leave the document's PAYER_NAME
     * unchanged.
     */
    private void fillPayerName(ImportDocument document, String chargeCreator, boolean isChargeCreatorDoc,
            IClientSource clientSource, IAccountSource accountSource, IPaymentSource paymentSource) {
        String payerName = document.get("PAYER_NAME");

        boolean isBefore735P199N = paymentSource.isBefore735P199N(ImportUtils.parseDate(document.get("DATE_DOC")));
        List<String> needNotPayerNameCreators = isBefore735P199N
                ? CHARGE_CREATOR_IGNORE_PAYER_NAME_VALUES_BEFORE_735P_199N
                : CHARGE_CREATOR_IGNORE_PAYER_NAME_VALUES;

        // Кроме указанных создателей, наименование плательщика берётся из наименования клиента
        if (!needNotPayerNameCreators.contains(chargeCreator)) {
            payerName = clientSource.getClientName();
        }

        // Reached with null only for creators that keep the document name when PAYER_NAME is
        // absent; nothing is written then.
        if (payerName == null) {
            return;
        }

        // Обработка адреса, указанного в наименовании между "//"
        String addressInName = getAddressFromName(payerName);
        // The address found between the slashes is cut out here so postfixes can go after the bare
        // name; it is added back later. If no address was found, addressInName is null and the
        // call strips the literal text "//null//". The address is matched as plain text.
        payerName = payerName.replace("//" + addressInName + "//", "");

        // Entity postfixes and FIO correction apply only to charge payments, and the name is
        // corrected only when a postfix will be added.
        String namePostfix = null;
        if (isChargeCreatorDoc) {
            // Ищется добавление постфикса и зависимое от найденного корректировка фио
            namePostfix = getNamePostfix(chargeCreator, clientSource, isBefore735P199N);
            if (namePostfix != null) {
                payerName = correctPayerName(payerName, clientSource);
            }
        }
        
        // Runs before the entity postfix, so a result looks like "Name Д.У. comment (ИП)".
        payerName = addDuPostfix(document, payerName, accountSource);

        // Добавление постфикса
        if (isChargeCreatorDoc && namePostfix != null) {
            // The contains check avoids adding the same postfix twice when the name already has
            // it.
            if (!payerName.contains(namePostfix)) {
                payerName += namePostfix;
            }
        }

        // The address cut out earlier is put back after all postfixes, wrapped in "//".
        if (!ImportUtils.isEmpty(addressInName)) {
            payerName = makePayerNameWithAddress(payerName, addressInName);
        }

        String clientAddress = getClientAddress(clientSource);

        // Для спец платежей адрес клиента добавляется по создателю; если он не помещается, наименование не меняется
        if (isChargeCreatorDoc) {
            // For creators that need an address, a missing client address, or a name plus address
            // over 156 characters, returns without writing. Example: a 100-character name with a
            // 60-character address gives 160 and leaves PAYER_NAME as imported.
            boolean hasName = true;
            if (needAddressForCreator(chargeCreator, clientSource, isBefore735P199N)) {
                if (ImportUtils.isEmpty(clientAddress) || payerName.length() + clientAddress.length() > 156) {
                    hasName = false;
                } else {
                    payerName = makePayerNameWithAddress(payerName, clientAddress);
                }
            }

            if (!hasName) {
                return;
            }
        } else {
            // Адрес не требуется, наименование сохраняется без него
            if (!needAddAddressToName(document, clientSource)) {
                document.put("PAYER_NAME", payerName);

                return;
            }

            String newPayerName;

            // Адрес клиента не добавляется из-за его длины или отсутствия
            boolean notSpaceForAddress = (payerName + clientAddress).length() > 156
                    || ImportUtils.isEmpty(clientAddress);
            if (notSpaceForAddress) {
                String addPayerAddressProp = clientSource.getClientProperty(ADD_PAYER_ADDRESS_PROPERTY);
                // Falls back to the address found in the name, unless the property is "fixed", the
                // name is already 156 characters, no such address exists, or it would not fit.
                if ("fixed".equalsIgnoreCase(addPayerAddressProp) || payerName.length() >= 156
                        || ImportUtils.isEmpty(addressInName) || (addressInName + payerName).length() > 156) {
                    return;
                }

                newPayerName = makePayerNameWithAddress(payerName, addressInName);
            } else {
                newPayerName = makePayerNameWithAddress(payerName, clientAddress);
            }

            payerName = newPayerName;
        }

        document.put("PAYER_NAME", payerName);
    }

    /**
     * The base is always the client name, never the document's. FIO correction and the postfix
     * apply only for a known client type, and endsWith avoids a duplicate postfix.
     */
    private void fillPayerNameForThirdPartyPayment(ImportDocument document, IClientSource clientSource,
            IAccountSource accountSource) {
        String payerName = clientSource.getClientName();

        String namePostfix = getNamePostfixForThirdPartyPayment(clientSource);
        if (namePostfix != null) {
            payerName = correctPayerName(payerName, clientSource);

            if (!payerName.endsWith(namePostfix)) {
                payerName += namePostfix;
            }
        }

        payerName = addDuPostfix(document, payerName, accountSource);

        document.put("PAYER_NAME", payerName);
    }

    /**
     * Looks up a type-6 account by payer BIC and account. When found, " Д.У." is added unless
     * present, and then any non-empty account comments are appended after a space.
     */
    private String addDuPostfix(ImportDocument document, String payerName, IAccountSource accountSource) {
        InfAccount specAccount = accountSource.findAccount(new InfAccountFilter()
                .setBic(document.get("PAYER_BANK_BIC"))
                .setAccount(document.get("PAYER_ACCOUNT"))
                .addType(6));

        if (specAccount != null) {
            String duPostfix = " Д.У.";
            if (!payerName.contains(duPostfix)) {
                payerName += duPostfix;
            }

            String comments = specAccount.getComments();
            if (!isEmpty(comments)) {
                payerName += (" " + comments);
            }
        }

        return payerName;
    }

    /**
     * Builds "Last First Middle" from the client fields, skipping empty ones, when the last or
     * first name is non-empty. Example: last "L", empty first, middle "M" gives "L M". Otherwise
     * the given name is returned.
     */
    private String correctPayerName(String payerName, IClientSource clientSource) {
        String lastName = clientSource.getClientField(ClientFieldKey.LAST_NAME);
        String firstName = clientSource.getClientField(ClientFieldKey.FIRST_NAME);
        String middleName = clientSource.getClientField(ClientFieldKey.MIDDLE_NAME);
        if (!isEmpty(lastName) || !isEmpty(firstName)) {
            StringBuilder newPayerName = new StringBuilder();
            if (!isEmpty(lastName)) {
                newPayerName.append(lastName).append(" ");
            }

            if (!isEmpty(firstName)) {
                newPayerName.append(firstName).append(" ");
            }

            if (!isEmpty(middleName)) {
                newPayerName.append(middleName);
            }

            payerName = newPayerName.toString().trim();
        }

        return payerName;
    }

    /**
     * For third-party payments an empty PAYER_INN becomes "0" only for creators "13" and "24". An
     * empty KPP becomes "0" for every creator except "01".
     */
    private void correctThirdPartyFields(ImportDocument document, String chargeCreator) {
        String payerInn = document.get("PAYER_INN", "");
        if (isEmpty(payerInn) && ("13".equals(chargeCreator) || "24".equals(chargeCreator))) {
            document.put("PAYER_INN", "0");
        }

        String kpp = document.get("KPP", "");
        if (isEmpty(kpp) && !"01".equals(chargeCreator)) {
            document.put("KPP", "0");
        }
    }

    /**
     * Values are compared as strings, so "5" ranks above "10". An empty thesaurus gives "5".
     */
    private String getMaxQueueValue(IReferenceSource referenceSource) {
        String queue = referenceSource.getThesaurus("entity/payment", "ref/payment-queue").stream()
                .map(i -> i.get("value"))
                .max(Comparator.comparing(String::valueOf))
                .orElse("5");

        return queue; 
    }
    
    /**
     * Does nothing without RCPT_INN or without a recipient reference for it. The first matching
     * recipient is the default, and a recipient with the same account number replaces it and
     * supplies its BIC. Otherwise the bank fields are cleared, but name and KPP are still taken
     * from the default recipient.
     */
    private void fillRecipientFromRef(ImportDocument document, IReferenceSource referenceSource) {
        String rcptInn = document.get("RCPT_INN");
        if (ImportUtils.isEmpty(rcptInn)) {
            return;
        }
        
        InfReference recipients = referenceSource.getReference("recipients", new InfFilter("INN", rcptInn));
        if (recipients.isEmpty()) {
            return;
        }
        
        // по умолчанию первый
        InfTopic curTopic = recipients.get(0);
        
        String rcptAccount = document.get("RCPT_ACCOUNT");
        // если задан номер счета, то ищем именно его
        if (!ImportUtils.isEmpty(rcptAccount)) {
            InfTopic topic = recipients.find(new InfFilter("BILL", rcptAccount));
            if (topic != null) {
                curTopic = topic;
                
                // заполняем БИК банка получателя
                document.put("RCPT_BANK_BIC", curTopic.get("BIC", null));
            } else {
                // не стали применять найденный топик, поэтому очищаем все поля с банком получателя
                clearRcptBankFields(document);
            }
        } else {
            // нет счета в платеже, очищаем поля с банком получателя
            clearRcptBankFields(document);        
        }
        
        // заполняем реквизиты
        document.put("RCPT_NAME", curTopic.get("NAME", null));
        document.put("RCPT_KPP", curTopic.get("KPP", null));
    }

    /**
     * Clears BIC, bank name and correspondent account together so no mismatched bank details from
     * the import remain.
     */
    private void clearRcptBankFields(ImportDocument document) {
        document.put("RCPT_BANK_BIC", "");
        document.put("RCPT_BANK_NAME", "");
        document.put("RCPT_BANK_ACC", "");
    }
}
