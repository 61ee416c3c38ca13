/*
 * Shared static helpers for import content handlers that resolve budget and budget-section ids for
 * a document's ITEMS records from reference data, plus small fillers for operation code, primary
 * document id and budget code lookups. The main path is fillBudgetId: it reads the document date,
 * payer bank BIC and payer account, resolves each item's budget name through getBudgetId (account
 * link plus date range, exactly one match), then resolves its section by name or falls back to the
 * default section. Budget lookups are cached by name within one call; nothing is kept between
 * calls.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.document.ImportDocumentRecord;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.objects.ImportResultState;
import com.melrinia.imp.core.source.IBudgetSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ImportUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BudgetCommonUtils {

    private BudgetCommonUtils() {}

    /**
     * Форматирует код операции, если он задан
     */
    static void fillOperCode(ImportDocument document) {
        String operCode;
        // The formatted value replaces the original only when OPER_CODE is non-empty; an empty or
        // absent code is left as is.
        if (!ImportUtils.isEmpty(operCode = document.get("OPER_CODE"))) {
            document.put("OPER_CODE", ImportUtils.formatNumber(operCode));
        }
    }

    /**
     * Заполняет id бюджета и разреза в записях
     * Поддерживаем поиск уникального бюджета по дате, БИК банка и счету плательщика.
     * Если найдено не ровно одно подходящее значение, id бюджета не заполняется.
     */
    static void fillBudgetId(ImportDocument document, IReferenceSource referenceSource, IBudgetSource budgetSource, ImportResult result) {
        // In this form no default section is applied to items without ITEM_SECTION, and sections
        // are matched by name with no type restriction.
        fillBudgetId(document, referenceSource, budgetSource, result, false, null);
    }

    static void fillBudgetId(ImportDocument document, IReferenceSource referenceSource, IBudgetSource budgetSource, ImportResult result, boolean useDefaultSection, BudgetSectionType type) {
        String budgetId;
        Date date = ImportUtils.parseDate(document.get("DATE_DOC"));
        String bankBic = document.get("PAYER_BANK_BIC");
        String account = document.get("PAYER_ACCOUNT");
        // All three values are needed to resolve a budget; if any is missing the method returns
        // before touching ITEMS, so item budget and section ids keep whatever values they already
        // had.
        if (date == null || ImportUtils.isEmpty(bankBic) || ImportUtils.isEmpty(account)) {
            return;
        }

        // Name-to-id cache local to this call; a null result is cached too, because containsKey is
        // checked. For example, three items naming the same budget cause one getBudgetId call.
        Map<String, String> budgets = new HashMap<String, String>();
        for (ImportDocumentRecord record : document.getListField("ITEMS")) {
            // Both ids are cleared first so that an item whose budget or section cannot be
            // resolved ends with null rather than a stale id.
            record.put("ITEM_BUDGET_ID", null);
            record.put("ITEM_SECTION_ID", null);
            String budgetName;
            if (!ImportUtils.isEmpty(budgetName = record.get("ITEM_BUDGET_NAME"))) {
                if (!budgets.containsKey(budgetName)) {
                    budgets.put(budgetName, getBudgetId(referenceSource, budgetName, date, bankBic, account));
                }
                if ((budgetId = budgets.get(budgetName)) != null) {
                    record.put("ITEM_BUDGET_ID", budgetId);
                    String sectionId = null;
                    String sectionName;
                    if (!ImportUtils.isEmpty(sectionName = record.get("ITEM_SECTION"))) {
                        // A named section missing from the budget's list adds an ERROR record
                        // keyed by the budget name and leaves ITEM_SECTION_ID null; the loop goes
                        // on with the next item.
                        if ((sectionId = getBudgetSectionId(budgetSource, budgetId, sectionName, type)) == null) {
                            String message = MessageFormat.format("Разрез ''{0}'' не найден в списке разрезов бюджета ''{1}''", sectionName, budgetName);
                            result.addRecord(new ImportResult(budgetName, ImportResultState.ERROR, message));
                        }
                    } else if (useDefaultSection) {
                            // Reached only when the item has no section name; if the budget has no
                            // default section of the requested type, the id stays null and no
                            // error is recorded.
                            sectionId = getDefaultBudgetSectionId(budgetSource, budgetId, type);
                    }
                    if (sectionId != null) {
                        record.put("ITEM_SECTION_ID", sectionId);
                    }
                }
            }
        }
    }

    /**
     * Определяет id бюджета по имени, дате и счету
     */
    private static String getBudgetId(IReferenceSource referenceSource, String budgetName, Date date, String bankBic, String account) {
        // A budget qualifies when it has an active account link for the payer's BIC and account
        // and the document date lies within BEGIN_DATE..END_DATE, both ends inclusive, since only
        // before and after exclude.
        List<InfTopic> suitableBudgets = new ArrayList<InfTopic>();
        for (InfTopic budget : referenceSource.getReference("budget", new InfFilter("BUDGET_NAME", budgetName))) {
            if (isBudgetHasAccount(referenceSource, budget.get("ID"), bankBic, account)) {
                Date startDate = ImportUtils.parseDate(budget.get("BEGIN_DATE"));
                Date endDate = ImportUtils.parseDate(budget.get("END_DATE"));
                if (date.before(startDate) || date.after(endDate)) {
                    continue;
                }
                suitableBudgets.add(budget);
            }
        }
        // Exactly one qualifying budget is required: zero matches, or two or more, give null, so
        // the item gets no budget id.
        return suitableBudgets.size() == 1 ? suitableBudgets.get(0).get("ID") : null;
    }

    /**
     * Находит в base бюджет с именем budgetName, действующий на дату date
     */
    static InfTopic getBudget(IReferenceSource base, String budgetName, Date date) {
        // Uses the same name and inclusive date-range test as getBudgetId but no account check,
        // and returns the budget row itself, or null unless exactly one row qualifies.
        List<InfTopic> budgets = new ArrayList<InfTopic>();

        for (InfTopic budget : base.getReference("budget", new InfFilter("BUDGET_NAME", budgetName))) {
            Date startDate = ImportUtils.parseDate(budget.get("BEGIN_DATE"));
            Date endDate = ImportUtils.parseDate(budget.get("END_DATE"));
            if (date.before(startDate) || date.after(endDate)) {
                continue;
            }
            budgets.add(budget);
        }

        return budgets.size() == 1 ? budgets.get(0) : null;
    }

    /**
     * Проверяет, привязан ли счет к бюджету
     */
    private static boolean isBudgetHasAccount(IReferenceSource base, String budgetId, String bankBic, String account) {
        // Matches a budget_accounts row for this budget, BIC and account whose STATE is "0"; an
        // empty topic means there is no such link.
        InfFilter filter = new InfFilter("BUDGET_ID", budgetId).set("BANK_BIC", bankBic).
                set("ACCOUNT", account).set("STATE", "0");

        InfTopic referenceTopic = base.getReferenceTopic("budget_accounts", filter);

        return !referenceTopic.isEmpty();
    }

    static String getBudgetSectionId(IBudgetSource budgetSource, String budgetId, String sectionName, BudgetSectionType type) {
        InfFilter filter = new InfFilter("NAME", sectionName);
        if (type != null) {
            // With a type, only sections of that type match; with a null type any section of the
            // given name matches.
            filter.put("TYPE", type.getCode());
        }
        return getBudgetSectionId(budgetSource, budgetId, filter);
    }

    private static String getBudgetSectionId(IBudgetSource budgetSource, String budgetId, InfFilter filter) {
        // The budget id string is parsed as a long, so it must hold a decimal number. The full
        // section list for the budget is loaded on every call and then searched with the filter.
        InfReference reference = budgetSource.getBudgetSectionList(Long.parseLong(budgetId));
        InfTopic sectionTopic = reference.find(filter);
        return sectionTopic != null ? sectionTopic.get("ID") : null;
    }

    static String getDefaultBudgetSectionId(IBudgetSource budgetSource, String budgetId, BudgetSectionType type) {
        InfFilter defaultSectionFilter = new InfFilter("IS_DEFAULT", "1");
        if (type != null) {
            defaultSectionFilter.put("TYPE", type.getCode());
        }
        return getBudgetSectionId(budgetSource, budgetId, defaultSectionFilter);
    }

    static void fillTransactionPrimaryDocId(ImportDocument document, ImportDocument srcDocument) {
        String primaryDocId;
        // EXT_ID of the source document is preferred; ID is used only when EXT_ID is null.
        if ((primaryDocId = srcDocument.get("EXT_ID")) == null) {
            primaryDocId = srcDocument.get("ID");
        }
        document.put("PRIMARY_DOC_ID", primaryDocId);
    }

    /**
     * Возвращает бюджетный код
     * @param base исходное справочное хранилище
     * @param sectionId id разреза
     * @param budCodeType тип кода бюджета
     * @param code код бюджета
     * @return строка справочника бюджетных кодов
     */
    static InfTopic getBudgetCode(IReferenceSource base, String sectionId, String budCodeType, String code) {
        // Section id, code and the code type (as REF_ID) must all match a budget_codes row.
        InfFilter filter = new InfFilter("SECTION_ID", sectionId);
        filter.put("CODE", code);
        filter.put("REF_ID", budCodeType);
        return base.getReferenceTopic("budget_codes", filter);
    }

    static InfTopic getDefaultSection(IReferenceSource base) {
        return base.getReferenceTopic("budget_codes_sections", new InfFilter("IS_DEFAULT", "1").
                set("TYPE", BudgetSectionType.EXPENSE.getCode()));
    }

    static InfTopic getSectionRefByName(IReferenceSource source, String sectionName) {
        return source.getReferenceTopic("budget_codes_sections", new InfFilter("NAME", sectionName));
    }
}
