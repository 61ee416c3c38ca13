/*
 * Serves the budget execution report through two entry points that share one row builder. invoke
 * reads BUDGET_ID, SECTION_IDS, INCLUDE_NON_BUDGET and TYPE from protocol parameters, validates
 * them into SinkerExceptions and wraps the rows in a list response. loadBudgetReport takes a typed
 * request and maps the same rows to detail objects. Both read the budget's dates and name through
 * BudgetUtils and hand row building to loadItems. loadItems fetches section and item infos from
 * the DAO, sorts the items, computes remainders and percents, and formats the amounts. The class
 * keeps no mutable state, so each call works only on its own locals.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.budget.BudgetUtils;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.budget.model.BudgetReportDetail;
import com.melrinia.sinker.services.impl.budget.model.BudgetReportHeader;
import com.melrinia.sinker.services.impl.budget.model.BudgetReportRequest;
import com.melrinia.sinker.services.impl.budget.model.BudgetReportResponse;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.NumberUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

/**
 * Builds the budget execution report: one row per budget item in the requested sections, with
 * limits, facts, remainders and percents.
 */
public class BudgetReportLoader implements RequestHandler {

    public static final String BUDGET = "budget";

    /**
     * Request parameter names read by invoke; all of them except TYPE are mandatory there.
     */
    public static final String BUDGET_ID = "BUDGET_ID";
    public static final String SECTION_IDS = "SECTION_IDS";
    public static final String INCLUDE_NON_BUDGET = "INCLUDE_NON_BUDGET";
    public static final String TYPE = "TYPE";

    /**
     * Row field names written into each Content by loadItems. FN_SECTION_ID and FN_SUM_LIMIT are
     * also the keys read from the item info.
     */
    public static final String FN_ID = "ID";
    public static final String FN_CODE = "CODE";
    public static final String FN_DESCRIPTION = "DESCRIPTION";
    public static final String FN_LEFT_KEY = "LEFT_KEY";
    public static final String FN_RIGHT_KEY = "RIGHT_KEY";
    public static final String FN_NESTING_LEVEL = "NESTING_LEVEL";
    public static final String FN_SECTION_ID = "SECTION_ID";
    public static final String FN_SECTION_TYPE = "SECTION_TYPE";
    public static final String FN_SECTION_NAME = "SECTION_NAME";
    public static final String FN_IS_SECTION_DEFAULT = "IS_SECTION_DEFAULT";
    public static final String FN_SUM_REMAINDER = "SUM_REMAINDER";
    public static final String FN_SUM_PROCESSING = "SUM_PROCESSING";
    public static final String FN_SUM_FACT = "SUM_FACT";
    public static final String FN_SUM_LIMIT = "SUM_LIMIT";
    public static final String FN_PERCENT = "PERCENT";
    public static final String FN_SUM_ON_ACCEPT = "SUM_ON_ACCEPT";
    public static final String FN_SUM_REMAINDER_WITH_ACCEPT = "SUM_REMAINDER_WITH_ACCEPT";
    public static final String FN_PERCENT_WITH_ACCEPT = "PERCENT_WITH_ACCEPT";

    /**
     * Header keys; the values come from the budget record itself, since this report takes no
     * period parameter.
     */
    private static final String HN_BDATE = "BDATE";
    private static final String HN_EDATE = "EDATE";
    private static final String HN_BUDGET_NAME = "BUDGET_NAME";

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam rp = request.param;

        // The DAO is fetched before validation but used only inside the try block below, so
        // failures in its calls are logged and wrapped as CanNotGetBudgetReport.
        IJeevesDao dao = (IJeevesDao) rp.get("$client_dao");

        String sbudgetId = rp.getProperty(BUDGET_ID);

        // A whitespace-only id counts as missing, so it never reaches the Long parse below.
        if ((sbudgetId == null) || (sbudgetId.trim().length() == 0))
            throw new SinkerException(4, Messages.get("ParamNotFound", BUDGET_ID));

        Long budgetId = null;

        // Unlike BUDGET_ID in the operation loader, a non-numeric id here is reported as an
        // invalid parameter.
        try {
            budgetId = new Long(sbudgetId);
        } catch (NumberFormatException e) {
            throw new SinkerException(4, Messages.get("InvalidParam", BUDGET_ID, sbudgetId));
        }


        String ssectionIds = rp.getProperty(SECTION_IDS);

        if ((ssectionIds == null) || (ssectionIds.trim().length() == 0))
            throw new SinkerException(4, Messages.get("ParamNotFound", SECTION_IDS));

        String sincludeNonBudget = rp.getProperty(INCLUDE_NON_BUDGET);

        // INCLUDE_NON_BUDGET must be present. Only the exact value "1" enables it; any other value
        // means false.
        if ((sincludeNonBudget == null) || (sincludeNonBudget.trim().length() == 0))
            throw new SinkerException(4, Messages.get("ParamNotFound", INCLUDE_NON_BUDGET));

        // StringTokenizer skips empty tokens, so "1;;2" yields two ids, not three. Tokens are not
        // trimmed, so " 2" fails as an invalid parameter.
        StringTokenizer st = new StringTokenizer(ssectionIds, ";");
        // The array is sized from countTokens before any token is consumed, so the loop reads
        // exactly that many tokens. For example, "3;5" gives a length of 2.
        Long do_sectionIds[] = new Long[st.countTokens()];

        for (int i = 0; i < do_sectionIds.length; i++) {
            try {
                do_sectionIds[i] = new Long(st.nextToken());
            } catch (NumberFormatException e) {
                // The message carries the whole SECTION_IDS string, not the token that failed.
                throw new SinkerException(4, Messages.get("InvalidParam", SECTION_IDS, ssectionIds));
            }
        }

        // Every exception raised from here on, including CountersException from the DAO, is logged
        // and rethrown as a SinkerException with code 4.
        try {
            ListResponse result = new ListResponse();

            String type = rp.getProperty(TYPE);

            Content header = new Content();
            // TYPE is echoed into the header unchanged and may be null when absent.
            header.put("CT", type);

            BudgetInfo budgetInfo = BudgetUtils.findBudgetInfo(dao, budgetId);
            header.put(HN_BDATE, budgetInfo.getStringValue("BEGIN_DATE"));
            header.put(HN_EDATE, budgetInfo.getStringValue("END_DATE"));
            header.put(HN_BUDGET_NAME, budgetInfo.getStringValue("BUDGET_NAME"));

            result.setContent(loadItems(dao, budgetId, do_sectionIds, "1".equals(sincludeNonBudget)));

            result.setHeader(header);
            result.setResponseType(ResponseType.list);

            return new Response(request.uid, result, "list");
        } catch (Exception e) {
            Handler.writeLog("BudgetReportLoader: " + Messages.get("CanNotGetBudgetReport"), e);
            throw new SinkerException(4, Messages.get("CanNotGetBudgetReport"), e);
        }
    }

    /**
     * Service entry point that uses the same item loading as invoke. Here unparsable ids throw
     * NumberFormatException directly instead of a SinkerException.
     */
    public BudgetReportResponse loadBudgetReport(IJeevesDao dao, BudgetReportRequest request) throws CountersException {
        Long[] sectionIds = request.getSectionIds().stream().map(Long::valueOf).toArray(Long[]::new);

        Long budgetId = Long.valueOf(request.getBudgetId());

        BudgetInfo budgetInfo = BudgetUtils.findBudgetInfo(dao, budgetId);

        // Carries the same three budget values that invoke writes under BDATE, EDATE and
        // BUDGET_NAME.
        BudgetReportHeader header = new BudgetReportHeader(
                budgetInfo.getStringValue("BEGIN_DATE"),
                budgetInfo.getStringValue("END_DATE"),
                budgetInfo.getStringValue("BUDGET_NAME"));

        List<Content> budgetReport = loadItems(dao, budgetId, sectionIds, request.isIncludeNonBudget());

        // Rows are converted one by one and keep the order produced by loadItems.
        List<BudgetReportDetail> details = budgetReport
                .stream()
                .map(BudgetReportDetail::new)
                .collect(Collectors.toList());

        return new BudgetReportResponse(header, details);
    }

    /**
     * The flag is unboxed in the DAO call below, so a null Boolean throws NullPointerException
     * there.
     */
    private List<Content> loadItems(IJeevesDao dao, Long budgetId, Long[] sectionIds, Boolean isIncludeNonBudget) throws CountersException {
        List<BudgetCodeSectionInfo> sectionInfoList = dao.listBudgetCodeSectionInfo(sectionIds);
        // toMap throws on duplicate external ids. Every item's section must be in this map, or the
        // lookups below throw NullPointerException.
        Map<Long, BudgetCodeSectionInfo> sectionInfoById = sectionInfoList.stream()
                .collect(Collectors.toMap(ContentRef::getExternalId, sectionInfo -> sectionInfo));

        // When non-budget items are excluded, "1" is passed as the DAO filter; null means no such
        // restriction.
        List<BudgetItemInfo> bii = dao.listBudgetItemInfo(budgetId, sectionIds, isIncludeNonBudget ? null : "1");

        // сортировка по типу секции (по убыванию), затем по самим статьям
        bii.sort((budgetItem1, budgetItem2) -> {
            // The section type is looked up again on every comparison. Because idx2 is compared to
            // idx1, an item in a type 1 section sorts before one in a type 0 section. Ties fall
            // back to the items' own compareTo.
            Long idx1 = (Long) sectionInfoById.get(budgetItem1.getValue(FN_SECTION_ID)).getValue("TYPE");
            Long idx2 = (Long) sectionInfoById.get(budgetItem2.getValue(FN_SECTION_ID)).getValue("TYPE");
            int c = idx2.compareTo(idx1);

            if (c == 0)
                c = budgetItem1.compareTo(budgetItem2);
            return c;
        });

        List<Content> content = new ArrayList<>();
        NumberFormat numberFormat = NumberUtils.getFormat();

        for (BudgetItemInfo budgetItem : bii) {
            // Unlike ON_ACCEPT, which defaults to zero, limit and executed have no default. A null
            // value fails at the first subtract or compareTo.
            BigDecimal limit = (BigDecimal) budgetItem.getValue(FN_SUM_LIMIT);
            BigDecimal executed = (BigDecimal) budgetItem.getValue("EXECUTED");
            BigDecimal onAccept = budgetItem.getValue("ON_ACCEPT") != null
                    ? (BigDecimal) budgetItem.getValue("ON_ACCEPT")
                    : new BigDecimal(0);
            BigDecimal onProcessing;
            BigDecimal sum_remainder;
            BigDecimal sum_remainder_with_accept;

            Long sectionId = (Long) budgetItem.getValue(FN_SECTION_ID);
            Long sectionType = (Long) sectionInfoById.get(sectionId).getValue("TYPE");

            // Non-zero section types keep this 0.00, so their percent uses executed alone and
            // SUM_PROCESSING shows zero.
            onProcessing = new BigDecimal("0.00");
            // Type 0 sections subtract both processing and executed amounts from the limit. Other
            // types ignore processing, and their remainders are negated. For example, limit 100
            // and executed 130 gives a remainder of 30.
            if (sectionType == 0) {
                onProcessing = (BigDecimal) budgetItem.getValue("ON_PROCESSING");
                // For example, limit 100, processing 20 and executed 50 give a remainder of 30;
                // with 10 on accept, the remainder with accept is 20.
                sum_remainder = limit.subtract(onProcessing).subtract(executed);
                sum_remainder_with_accept = sum_remainder.subtract(onAccept);
            } else {
                sum_remainder = limit.subtract(executed);
                sum_remainder_with_accept = sum_remainder.subtract(onAccept);
                // Both remainders are negated after the with-accept one is derived. For example,
                // limit 100, executed 130 and accept 10 give -40 before negation, so the stored
                // value is 40.
                sum_remainder = sum_remainder.negate();
                sum_remainder_with_accept = sum_remainder_with_accept.negate();
            }

            BigDecimal percent = null;
            BigDecimal percentWithAccept = null;
            if (limit.compareTo(new BigDecimal(0)) != 0) {
                BigDecimal sumWithProcessing = executed.add(onProcessing);
                // The ratio is rounded up to 4 places before scaling, so the percent has two
                // decimals. For example, 1/3 gives 0.3334, shown as 33.34. A zero limit leaves
                // both percents empty.
                percent = sumWithProcessing.divide(limit, 4, BigDecimal.ROUND_UP);
                percentWithAccept = sumWithProcessing.add(onAccept).divide(limit, 4, BigDecimal.ROUND_UP);
                // Multiplying a scale-4 ratio by this scale-2 constant yields scale 6, for example
                // 0.3334 becomes 33.340000. The digits shown depend on the NumberUtils format.
                BigDecimal hundred = new BigDecimal("100.00");
                percent = percent.multiply(hundred);
                percentWithAccept = percentWithAccept.multiply(hundred);
            }

            Content cont = new Content();
            // Amounts are stored as locale-formatted strings from NumberUtils, not raw decimals,
            // so consumers must not parse them back as plain BigDecimal.
            cont.put(FN_ID, String.valueOf(budgetItem.externalId));
            cont.put(FN_CODE, budgetItem.getStringValue("CODE"));
            cont.put(FN_DESCRIPTION, budgetItem.getStringValue("DESCRIPTION"));
            cont.put(FN_LEFT_KEY, budgetItem.getStringValue("LEFT_KEY"));
            cont.put(FN_RIGHT_KEY, budgetItem.getStringValue("RIGHT_KEY"));
            cont.put(FN_NESTING_LEVEL, budgetItem.getStringValue("NESTING_LEVEL"));
            // Section id and type are plain decimal strings, so they can be read back as numbers,
            // unlike the formatted amounts.
            cont.put(FN_SECTION_ID, sectionId.toString());
            cont.put(FN_SECTION_TYPE, sectionType.toString());
            cont.put(FN_SUM_REMAINDER, numberFormat.format(sum_remainder));
            cont.put(FN_SUM_PROCESSING, numberFormat.format(onProcessing));
            cont.put(FN_SUM_FACT, numberFormat.format(executed));
            cont.put(FN_SUM_LIMIT, numberFormat.format(limit));
            cont.put(FN_PERCENT, percent == null ? "" : numberFormat.format(percent));
            cont.put(FN_SUM_ON_ACCEPT, numberFormat.format(onAccept));
            cont.put(FN_SUM_REMAINDER_WITH_ACCEPT, numberFormat.format(sum_remainder_with_accept));
            cont.put(FN_PERCENT_WITH_ACCEPT, percentWithAccept == null ? "" : numberFormat.format(percentWithAccept));

            // Uses the same section map entry as the type lookup, so a missing section fails
            // earlier, at the sort.
            cont.put(FN_SECTION_NAME, sectionInfoById.get(sectionId).getStringValue("NAME"));
            cont.put(FN_IS_SECTION_DEFAULT, sectionInfoById.get(sectionId).getStringValue("IS_DEFAULT"));

            content.add(cont);
        }

        // Rows come back in the sorted order. The list is empty when the DAO returns no items, and
        // in that case the section map is never consulted.
        return content;
    }
}
