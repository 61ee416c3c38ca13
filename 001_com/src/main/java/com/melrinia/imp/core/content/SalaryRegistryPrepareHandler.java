/*
 * Builds a salary registry during the prepare-content phase. Each employee row is validated and
 * then either enriched from the "salary_employees" reference or given a nonresident flag from its
 * account number. Accepted amounts are grouped into one SUM_TRANSFER record per transit account.
 * Rows that fail a check are removed and reported as errors, and the overall result becomes
 * partially imported, but a missing first or last name aborts the whole import. After the loop the
 * method sets the employee count and total, and applies the bank fee as a separate record or
 * spread over the transit records. It also resolves the period interval, sets the settlement-docs
 * type and, for 1C imports, fills client and bank details. The incoming SUM_TRANSFER purposes only
 * steer which transit account is picked.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.document.ImportDocumentList;
import com.melrinia.imp.core.document.ImportDocumentRecord;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.objects.ImportFormat;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.objects.ImportResultState;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.phase.PrepareContentPhaseStrategy;
import com.melrinia.imp.core.source.IBankSource;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ClientFieldKey;
import com.melrinia.imp.core.utils.ImportUtils;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@Bean
public class SalaryRegistryPrepareHandler {

    /**
     * Static and shared by every call; only replaceIncorrectValues uses it.
     */
    private static final CharacterFilter CHARACTER_FILTER = new CharacterFilter();

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(
            @Inject ImportSession session,
            @Inject ImportDocument document,
            @Inject ImportResult result,
            @Inject IClientSource clientSource,
            @Inject IBankSource bankSource,
            @Inject IReferenceSource referenceSource) {

        ImportDocumentList sumTransferList = document.getListField("SUM_TRANSFER");
        // Purposes are read before remove() is called on the list; the same list object is later
        // used to create the new transfer records.
        Set<String> purposeSet = extractPurpose(sumTransferList);
        sumTransferList.remove();

        // When the property is absent it defaults to "true"; Boolean.valueOf turns any text other
        // than "true" (ignoring case) into false, which disables reference checks.
        Boolean checkEmployeeByReference = Boolean.valueOf(
                clientSource.getClientProperty("documents.salary_registry.check_employees_by_ref.enable", "true"));

        // Both client flags count only for the exact value "1". The card-type check below also
        // needs reference checking, because CARD_TYPE_ID is set only by fillInfoFromReference.
        boolean nonresTransit = "1".equals(
                clientSource.getClientAttribute(ClientFieldKey.NONRES_TRANSIT_ACC).getAsString());
        //Параметр product_transit_acc позволяет выбирать транзитный счет по продукту (тип карты с валютой).
        boolean checkByCardType = "1".equals(
                clientSource.getClientAttribute(ClientFieldKey.PRODUCT_TRANSIT_ACC).getAsString())
                && checkEmployeeByReference.booleanValue()?true:false;
        // These count only employees that received a transit account.
        BigDecimal totalSalary = BigDecimal.ZERO;
        int employeesCount = 0;

        InfReference transitAccRef = referenceSource.getReference("salary_transit_accounts");
        // This stays null when reference checks are off, and it is read only in that branch.
        InfReference employeesRef = null;
        if (checkEmployeeByReference) {
            employeesRef = referenceSource.getReference("salary_employees");
        }

        // Keyed by transit account ID, so employees routed to the same account add to one transfer
        // record instead of creating several.
        Map<String, ImportDocumentRecord> transitAccMap = new TreeMap<String, ImportDocumentRecord>();

        // Name checks throw and stop the whole import, while every later check only skips the
        // current employee.
        for (ImportDocumentRecord record : document.getListField("EMPLOYEES")) {

            ImportDocumentRecord employee = record;

            String firstName;
            if(ImportUtils.isEmpty(firstName=employee.get("FIRST_NAME"))){
                throw new ImportException("Не указано имя сотрудника");
            }

            String lastName;
            if (ImportUtils.isEmpty(lastName=employee.get("LAST_NAME"))) {
                throw new ImportException("Не указана фамилия сотрудника");
            }

            String employeeAccount ;
            if (ImportUtils.isEmpty(employeeAccount=employee.get("ACCOUNT"))) {
                skipEmployee(result, employee, "Не указан счет сотрудника");
                continue;
            }

            // The reference path can skip the row and overwrites names and card type; the content
            // path only fills IS_NONRESIDENT.
            if (checkEmployeeByReference) {
                if (!fillInfoFromReference(result, employee, employeesRef, firstName, lastName, employeeAccount)){
                    continue;
                }
            } else {
                fillInfoFromContent(employee, employeeAccount);
            }

            String amountStr;
            if (ImportUtils.isEmpty(amountStr=employee.get("AMOUNT"))) {
                skipEmployee(result, employee, "Не указана сумма начисления сотруднику");
                continue;
            }

            // A non-numeric AMOUNT makes this constructor throw NumberFormatException, which this
            // method does not catch.
            BigDecimal amount = new BigDecimal(amountStr);
            // Zero amounts such as "0.00" have signum 0 and are skipped just like negative ones.
            if (amount.signum() != 1) {
                skipEmployee(result, employee, "Сумма начисления сотруднику должна быть положительной");
                continue;
            }

            String deductedAmountStr;
            // A deduction equal to zero, such as "0.00", is dropped from the row; any nonzero
            // value is kept as written.
            if (!ImportUtils.isEmpty(deductedAmountStr=employee.get("DEDUCTED_AMOUNT")) && new BigDecimal(deductedAmountStr).compareTo(BigDecimal.ZERO)==0){
                employee.remove("DEDUCTED_AMOUNT");
            }

            // Salary transfers use only non-fee transit accounts; the fee account is searched
            // separately after the loop.
            InfFilter filter = new InfFilter("IS_FEE_ACC", "0");
            if (nonresTransit) {
                filter.put("IS_NONRES_TRANSIT_ACC", employee.get("IS_NONRESIDENT"));
            }
            if(checkByCardType){
                filter.put("CARD_TYPE_CURRENCY_ID",employee.get("CARD_TYPE_ID"));
            }
            InfTopic accountInfo = findTransitAccount(transitAccRef, filter, purposeSet);
            // A null account means no transit account matched, and the row is skipped by the call
            // after this block.
            if (accountInfo != null) {
                String bankId = accountInfo.get("ID");
                if (!transitAccMap.containsKey(bankId)) {
                    // The new record's index is the map size before insertion, so records are
                    // numbered 0, 1, 2 in the order their account first appears. Its amount is
                    // copied as the raw row string.
                    ImportDocumentRecord sumTransferRec = sumTransferList.createRecord(transitAccMap.size());
                    sumTransferRec.put("TRANSIT_ACCOUNT", accountInfo.get("TRANSIT_ACC_NUM"));
                    sumTransferRec.put("TRANSIT_ACCOUNT_BIC", accountInfo.get("TRANSIT_ACC_BIC"));
                    sumTransferRec.put("PURPOSE", accountInfo.get("COMMENTS"));
                    sumTransferRec.put("AMOUNT", employee.get("AMOUNT"));
                    transitAccMap.put(bankId, sumTransferRec);
                } else {
                    ImportDocumentRecord sumTransferRec = transitAccMap.get(bankId);
                    // Later employees add to the stored amount, and the sum is floored to two
                    // decimals: "100.50" plus 200.255 gives 300.755, which is stored as "300.75".
                    BigDecimal payment = new BigDecimal(sumTransferRec.get("AMOUNT"));
                    payment = payment.add(amount);
                    sumTransferRec.put("AMOUNT", payment.setScale(2, BigDecimal.ROUND_FLOOR).toPlainString());
                }

                // Surviving employees are renumbered consecutively because skipped rows have been
                // removed.
                employee.setIndex(employeesCount);
                totalSalary = totalSalary.add(amount);
                employeesCount++;
                continue;
            }

            skipEmployee(result, employee, "Отсутствуют транзитные счета для начисления заработной платы " +
                    "для выбранных сотрудников. Обратитесь в банк.");
        }

        document.put("EMPLOYEES_QUANTITY", String.valueOf(employeesCount));
        // The total keeps full precision while summing and is floored only here, e.g. 300.755
        // becomes "300.75".
        document.put("TOTAL_SALARY", totalSalary.setScale(2, BigDecimal.ROUND_FLOOR).toPlainString());

        // The fee is a percentage and is applied only when the attribute yields a non-null number;
        // any fee type other than "0" or "1" adds nothing.
        BigDecimal bankFee = clientSource.getClientAttribute(ClientFieldKey.BANK_FEE).getAsBigDecimal();
        if (bankFee != null) {
            String feeType = clientSource.getClientAttribute(ClientFieldKey.FEE_TYPE).getAsString();
            if ("0".equals(feeType)) {
                //0 - комиссия отдельной записью на счет комиссии
                InfTopic feeAccount = findTransitAccount(transitAccRef, new InfFilter("IS_FEE_ACC", "1"), purposeSet);
                // The fee record is added only if a fee account exists and some salary was
                // accepted. The commission is total times fee over 100, rounded half-up: 10000.00
                // at 1.5 gives 150.00. A commission that rounds to zero, such as 0.30 at 1
                // (0.003), is written as "0.01". Its index equals the map size, so it follows the
                // salary records.
                if (feeAccount != null && totalSalary.signum() != 0) {
                    BigDecimal commission = totalSalary.multiply(bankFee).divide(
                            new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP);

                    ImportDocumentRecord sumTransferRec = sumTransferList.createRecord(transitAccMap.size());
                    sumTransferRec.put("TRANSIT_ACCOUNT", feeAccount.get("TRANSIT_ACC_NUM"));
                    sumTransferRec.put("TRANSIT_ACCOUNT_BIC", feeAccount.get("TRANSIT_ACC_BIC"));
                    sumTransferRec.put("PURPOSE", feeAccount.get("COMMENTS"));
                    sumTransferRec.put("AMOUNT", commission.signum() == 0 ? "0.01" : commission.toPlainString());
                }
            } else if ("1".equals(feeType)) {
                //1 - комиссия распределяется поровну между транзитными счетами
                BigDecimal commission = totalSalary.multiply(bankFee).divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP);
                // A commission that rounds to zero leaves the transfer amounts unchanged.
                if (commission.signum() != 0) {
                    // Each account gets an equal rounded share, so the shares need not add up
                    // exactly: 100.00 over 3 accounts gives 33.33 each, 99.99 in all. With no
                    // accounts the share is zero and the loop does nothing.
                    BigDecimal feePart = transitAccMap.size() == 0 ? BigDecimal.ZERO : commission.divide(new BigDecimal(transitAccMap.size()), 2, BigDecimal.ROUND_HALF_UP);
                    for (ImportDocumentRecord rec : transitAccMap.values()) {
                        BigDecimal current = new BigDecimal(rec.get("AMOUNT"));
                        current = current.add(feePart);
                        rec.put("AMOUNT", current.setScale(2, BigDecimal.ROUND_FLOOR).toPlainString());
                    }
                }
            }
        }

        String periodIntervalCode;
        // The code is replaced only when the thesaurus returns a non-empty value; otherwise the
        // original code stays in the document.
        if(!ImportUtils.isEmpty(periodIntervalCode = document.get("PERIOD_INTERVAL"))){
            String periodIntervalValue = referenceSource.findTopicFromThesaurus("entity/salary_registry", "ref/period_interval_codes", "CODE", "VALUE", periodIntervalCode);
            if (!ImportUtils.isEmpty(periodIntervalValue)) {
                document.put("PERIOD_INTERVAL", periodIntervalValue);
            }
        }
        boolean requireSettlementDocs = "1".equals(clientSource.getClientAttribute(ClientFieldKey.REQUIRE_SETTLEMENT_DOCS).getAsString());

        // Without required settlement documents the payer account is dropped, and the type below
        // stays "0".
        if (!requireSettlementDocs) {
            document.remove("ACCOUNT");
        }
        //0 - расчетные документы не требуются; 1 - требуются, счет указан
        //2 - требуются, счет не указан
        String settlementDocsType = "0";
        // The type is "1" when ACCOUNT is present and "2" when it is empty.
        if (requireSettlementDocs){
            settlementDocsType = ImportUtils.isEmpty(document.get("ACCOUNT"))?"2":"1";
        }
        document.put("SETTLEMENT_DOCS_TYPE",settlementDocsType);

        // Client and bank details are filled only for the 1C import format.
        if (ImportFormat._1C == session.getImportFormat()) {
            fillClientInfo(document, clientSource, bankSource);
        }

    }


    @Phase(phase = PrepareContentPhase.REPLACE_INCORRECT_VALUES_PHASE, strategy = PrepareContentPhaseStrategy.INSTEAD_STRATEGY)
    public void replaceIncorrectValues(@Inject ImportDocument document) {
        // The whole document is passed to the shared filter with true as the first argument.
        CHARACTER_FILTER.replaceIncorrectValues(true, document);
    }

    private void fillClientInfo(ImportDocument document, IClientSource clientSource, IBankSource bankSource) {
        document.put("CLIENT_NAME", clientSource.getClientName());
        document.put("CLIENT_INN", clientSource.getClientField(ClientFieldKey.INN));

        // The bank name comes from the document's BIC; if that gives null, the name of the
        // client's branch bank is used, and BIC is then removed from the document.
        String clientBankName =
                bankSource.getBankName(document.get("BIC"));

        if (clientBankName == null) {
            clientBankName = bankSource.getRuBank(clientSource.getClientField(ClientFieldKey.BRANCH_ID)).getName();
        }

        document.put("CLIENT_BANK_NAME", clientBankName);
        document.remove("BIC");
    }

    /**
     * Non-null purposes are collected into a set, so duplicate purposes collapse to one entry.
     */
    private Set<String> extractPurpose(ImportDocumentList sumTransferList) {
        Set<String> purposeSet = new HashSet<>();
        for (ImportDocumentRecord rec : sumTransferList) {
            ImportDocumentRecord sumTransfer = rec;
            if (sumTransfer.get("PURPOSE") != null) {
                purposeSet.add(sumTransfer.get("PURPOSE"));
            }
        }
        return purposeSet;
    }

    private InfTopic findTransitAccount(InfReference ref, InfFilter filter, Set<String> purposeSet) {
        // The plain match is the fallback, and it may be null when nothing matches the filter.
        InfTopic result = ref.find(filter);
        // When purposes exist, the first filtered account whose COMMENTS equals one of them is
        // chosen instead; if none does, the plain match is returned.
        if (!purposeSet.isEmpty()) {
            InfReference filtered = ref.select(filter);
            for (InfTopic t : filtered) {
                InfTopic topic = t;
                if (purposeSet.contains(topic.get("COMMENTS"))) {
                    return topic;
                }
            }
        }
        return result;
    }

    private void skipEmployee(ImportResult result, ImportDocumentRecord employeeRecord, String msg) {
        // Any single skip lowers the whole result to partially imported.
        result.setState(ImportResultState.PARTIALLY_IMPORTED);
        // The error entry is named "LAST FIRST", with the patronymic appended only when present.
        String employeeFullName = employeeRecord.get("LAST_NAME") + " " + employeeRecord.get("FIRST_NAME");
        String patronymic;
        if (!ImportUtils.isEmpty(patronymic=employeeRecord.get("PATRONYMIC"))) {
            employeeFullName += (" " + patronymic);
        }
        result.addRecord(new ImportResult(employeeFullName, ImportResultState.ERROR, msg));
        // The row is removed from the document, so later steps and the count never see it.
        employeeRecord.remove();
    }

    /**
     * 根据传入的姓、名、可选中间名、账号生成查询条件，在salary_employees中查询
     * <ul>
     *     <li>如果不能找到给出错误提示</li>
     *     <li>如果找到优先查找账号一致且状态为2的条目，没有就查找账号一致的条目</li>
     *     <li>如果找到对应条目 ，且条目的状态不为可用，更新错误提示</li>
     * </ul>
     *
     * @param result      结果集
     * @param employeeRecord  所写入的记录条目 ，方法可能修改或删除
     * @param employeesRef reference
     * @param firstName   名
     * @param lastName    姓
     * @param account     账号
     */
    private boolean fillInfoFromReference(ImportResult result, ImportDocumentRecord employeeRecord,
                                       InfReference employeesRef, String firstName,
                                       String lastName,
                                       String account) {

        // The patronymic narrows the search only when the row has one.
        InfFilter filter = new InfFilter("FIRST_NAME",firstName).set("LAST_NAME",lastName);
        String patronymic;
        if(!ImportUtils.isEmpty(patronymic=employeeRecord.get("PATRONYMIC"))){
            filter.put("PATRONYMIC",patronymic);
        }

        InfReference employeesRefs = employeesRef.select(filter);

        if (employeesRefs.isEmpty()) {
            skipEmployee(result, employeeRecord, "Сотрудник не найден в справочнике");
            return false;
        }

        // A row with the same account and status "2" is preferred; if none exists, any row with
        // the same account is used.
        InfFilter filter2 = new InfFilter("ACCOUNT",account).set("status","2");
        InfTopic employeeInfo = employeesRefs.find(filter2);

        if (employeeInfo == null) {
            employeeInfo = employeesRefs.find(new InfFilter("ACCOUNT",account));
        }
        if (employeeInfo == null) {
            skipEmployee(result, employeeRecord, "Номер счета сотрудника не соответствует записи в справочнике");
            return false;
        }

        // Only "2" is accepted. "1" and "3" get specific messages, and any other value, including
        // a missing one, gets the generic not-active message.
        String status = employeeInfo.get("STATUS");
        if (!"2".equals(status)){
            String statusText = "Сотрудник не имеет статус \"Активен\"";
            if ("1".equals(status))
                    statusText = "Сотрудник заблокирован";
            if ("3".equals(status))
                statusText = "Сотрудник исключен";
            skipEmployee(result, employeeRecord, statusText);
            return false;
        }

        // The reference values replace the row's names. CARD_TYPE_ID is copied from
        // CARD_TYPE_CURRENCY_ID, and the transit-account filter reads it later.
        employeeRecord.put("FIRST_NAME", employeeInfo.get("FIRST_NAME"));
        employeeRecord.put("LAST_NAME", employeeInfo.get("LAST_NAME"));
        employeeRecord.put("PATRONYMIC", employeeInfo.get("PATRONYMIC"));

        employeeRecord.put("EMPLOYEE_ID", employeeInfo.get("ID"));
        employeeRecord.put("ORGANIC_NUMBER", employeeInfo.get("ORGANIC_NUMBER"));
        employeeRecord.put("CARD_TYPE_ID", employeeInfo.get("CARD_TYPE_CURRENCY_ID"));
        employeeRecord.put("DEPARTMENT", employeeInfo.get("DEPARTMENT"));
        employeeRecord.put("OCCUPATION", employeeInfo.get("OCCUPATION"));


        employeeRecord.put("IS_NONRESIDENT", employeeInfo.get("IS_NONRESIDENT"));

        // True tells prepareContent to keep processing this row.
        return true;
    }

    /**
     * 如果记录条目未指定是否为非居民，根据账号（40820开头）填充
     * @param  employeeRecord 记录条目
     * @param account 账号
     */
    private void fillInfoFromContent(ImportDocumentRecord employeeRecord, String account) {
        // A row that already states residency keeps its value.
        if(!ImportUtils.isEmpty(employeeRecord.get("IS_NONRESIDENT")))
            return;
        employeeRecord.put("IS_NONRESIDENT",account.startsWith("40820") ? "1" : "0");
    }

}
