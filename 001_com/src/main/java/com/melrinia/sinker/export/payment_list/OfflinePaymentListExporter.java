/*
 * Builds a payment register report from payment documents and fills one Jasper print with it.
 * Documents are picked either by an explicit id list or by a query on type, statuses and a date
 * interval. Each document becomes one row map, with budget expense list text added only for the
 * BUDGET form. getJasperPrints checks the required fields and then calls prepareData, which
 * chooses the form and builds the parameters before the rows. The rows step also writes BEGIN_DATE
 * and END_DATE into that same parameters map, so this order of calls is required.
 */
package com.melrinia.sinker.export.payment_list;

import serial.CountersException;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.export.util.JasperPrintFiller;
import com.melrinia.sinker.query.QueryTranslator;
import com.melrinia.sinker.services.impl.export.model.PaymentListExportData;
import com.melrinia.sinker.util.DateUtils;
import org.apache.commons.lang.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

public class OfflinePaymentListExporter {

    /**
     * Document type used both in the query and when converting loaded content into TypedContent.
     */
    private final static String DOC_TYPE = "doc/payment";
    /**
     * Statuses skipped only when documents are loaded by explicit id; the query path relies on the
     * statuses field instead.
     */
    private final static List<Integer> PAYMENT_LIST_FILTERED_STATUSES =
            Collections.unmodifiableList(
                    Arrays.asList(
                            Status.DRAFT.intValue(),
                            Status.DRAFT_LOCAL.intValue(),
                            Status.DELETED_DRAFT_LOCAL.intValue()
                    )
            );

    private final String title;
    /**
     * Parsed from the string statuses with Integer.parseInt, so a non-numeric entry makes the
     * constructor throw NumberFormatException; null means no status condition in the query.
     */
    private final Integer[] statuses;
    /**
     * A non-null list switches to "chosen" mode: the date interval is ignored, and an empty list
     * yields a report with no rows.
     */
    private final List<String> docIds;
    private final String beginDate;
    private final String endDate;
    private final IJeevesDao clientDao;
    /**
     * Chooses whether EXECUTE_DATE or DATE_DOC is used to derive a missing interval bound from the
     * loaded documents.
     */
    private final boolean filteredByExecuteDate;

    public OfflinePaymentListExporter(IJeevesDao clientDao, PaymentListExportData data) {
        this.clientDao = clientDao;
        title = data.getTitle();
        statuses = data.getStatuses() != null ? data.getStatuses().stream().map(Integer::parseInt).toArray(Integer[]::new) : null;
        docIds = data.getDocIds();
        beginDate = data.getBeginDate();
        endDate = data.getEndDate();
        filteredByExecuteDate = data.isFilteredByExecuteDate();
    }

    /**
     * Always returns a single-element list; validation runs first so no documents are loaded for
     * an invalid request.
     */
    public List<JasperPrint> getJasperPrints(ExporterType type) throws Exception {
        checkRequiredFields();

        return prepareData(type);
    }

    /**
     * Загрузка документов, формирование параметров и списка полей для печати-экспорта.
     */
    private List<JasperPrint> prepareData(ExporterType type) throws Exception {
        // The system property is upper-cased and passed to valueOf, so only std, budget or gazbank
        // in any case are accepted, and any other value throws IllegalArgumentException; the
        // default is std.
        PrintForm form = PrintForm.valueOf(ExportUtils.getSystemProperty(clientDao, "reports.reestr.payment.print_form", "std")
                .toUpperCase());
        Map<String, Object> parameters = prepareParams(form == PrintForm.GAZBANK);
        // prepareFields adds BEGIN_DATE and END_DATE to parameters, so it must run before the
        // parameters are handed to the filler.
        List<Map<String, ?>> fields = prepareFields(parameters, form == PrintForm.BUDGET);
        JasperPrint jasperPrint = new JasperPrintFiller(clientDao, "payment_list", type)
                .putParameters(parameters)
                .fillJasperPrint(form.formName, new JRMapCollectionDataSource(fields));

        return Collections.singletonList(jasperPrint);
    }

    private Map<String, Object> prepareParams(boolean isGazbank) throws SinkerException {
        boolean chosen = docIds != null;
        Map<String, Object> params = new HashMap<>();
        params.put("IS_CHOSEN", chosen);
        // Print time is the current moment in the default time zone of the JVM.
        params.put("iBANK_TIME", new SimpleDateFormat("dd.MM.yyyy HH:mm z").format(new Date()));
        // The GAZBANK form always shows the bank name, whatever the property says.
        params.put("BANK_NAME_ENABLE", isGazbank ||
                ExportUtils.getBooleanSystemProperty(clientDao, "reports.reestr.payment.bank_name_enable", false));
        params.put("PRINT_SIGN", ExportUtils.getBooleanSystemProperty(clientDao, "reports.reestr.payment.print_sign", false));
        params.put("TITLE", title);
        params.put("CLIENT_INFO", getClientInfoMap());

        return params;
    }

    private Map<Long, String> getClientInfoMap() throws SinkerException {
        String clientName;

        try {
            clientName = clientDao.getClientName();
        } catch (CountersException e) {
            // The checked CountersException is wrapped in an unchecked exception so callers see
            // only a runtime failure.
            throw new RuntimeException("Ошибка при загрузке наименования клиента", e);
        }

        Map<Long, String> clientInfoMap = new HashMap<>();
        // A single-entry map keyed by the client id from sync info.
        clientInfoMap.put(clientDao.getClientIdFromSyncInfo(), clientName);

        return clientInfoMap;
    }


    /**
     * Builds one row map per loaded document and, outside chosen mode, fills in the missing
     * interval bounds from the earliest and latest document dates. Rows are then sorted by date
     * and number unless free sorting is enabled.
     */
    private List<Map<String, ?>> prepareFields(Map<String, Object> parameters, boolean includeBudgetInfo) throws ParseException {
        List<Map<String, ?>> fields = new ArrayList<>();
        boolean chosen = docIds != null;
        boolean isBeginDateDefined = StringUtils.isNotEmpty(beginDate);
        boolean isEndDateDefined = StringUtils.isNotEmpty(endDate);
        Date minDate = null;
        Date maxDate = null;
        SimpleDateFormat sdf = DateUtils.getSDF();

        for (Document document : loadDocuments()) {
            TypedContent c = document.content;
            Map<String, Object> f = new HashMap<>();
            f.put("CID", document.ownerId);
            f.put("DOC_ID", document.id);
            // NUM_DOC must hold an integer string; a BigInteger keeps long numbers exact and lets
            // the comparator order 9 before 10.
            f.put("NUM_DOC", new BigInteger(c.get("NUM_DOC")));
            // DATE_DOC must match the DateUtils format, otherwise the ParseException propagates to
            // the caller.
            f.put("DATE_DOC", sdf.parse(c.get("DATE_DOC")));
            f.put("RCPT_BANK_BIC", c.get("RCPT_BANK_BIC"));
            f.put("RCPT_BANK_NAME", c.get("RCPT_BANK_NAME"));
            f.put("RCPT_ACCOUNT", c.get("RCPT_ACCOUNT"));
            f.put("RCPT_INN", c.get("RCPT_INN"));
            f.put("RCPT_NAME", c.get("RCPT_NAME"));
            // AMOUNT must be a decimal string; BigDecimal avoids rounding the money value.
            f.put("AMOUNT", new BigDecimal(c.get("AMOUNT")));
            f.put("PAYMENT_DETAILS", c.get("PAYMENT_DETAILS"));
            f.put("PAYER_ACCOUNT", c.get("PAYER_ACCOUNT"));
            f.put("PAYER_BANK_BIC", c.get("PAYER_BANK_BIC"));
            f.put("PAYER_BANK_NAME", c.get("PAYER_BANK_NAME"));

            if (includeBudgetInfo) {
                // May be null when the document has no single linked budget expense list.
                f.put("BUDGET_INFO", getBudgetInfo(document.id));
            }

            fields.add(f);

            // Min and max are tracked only when a bound is missing. Example: with beginDate set
            // and endDate empty, and documents on days 1, 5 and 2, END_DATE becomes day 5.
            if (!chosen && (!isBeginDateDefined || !isEndDateDefined)) {
                // EXECUTE_DATE must be parseable whenever filteredByExecuteDate is set, even
                // though that value is not added to the row.
                Date date = sdf.parse(c.get(filteredByExecuteDate ? "EXECUTE_DATE" : "DATE_DOC"));

                if (!isBeginDateDefined && (minDate == null || minDate.after(date))) {
                    minDate = date;
                }

                if (!isEndDateDefined && (maxDate == null || maxDate.before(date))) {
                    maxDate = date;
                }
            }
        }

        if (!chosen) {
            // An explicit bound wins over the derived one; with no documents and a missing bound,
            // the parameter is null.
            parameters.put("BEGIN_DATE", isBeginDateDefined ? DateUtils.parseDate(beginDate, "Некорректная дата начала интервала экспорта") : minDate);
            parameters.put("END_DATE", isEndDateDefined ? DateUtils.parseDate(endDate, "Некорректная дата конца интервала экспорта") : maxDate);
        }

        // By default rows are sorted by DATE_DOC then NUM_DOC; when the property is true, rows
        // keep the order in which they were loaded.
        if (!ExportUtils.getBooleanSystemProperty(clientDao, "reports.reestr.payment.free_sort_enable", false)) {
            Collections.sort(fields, new DocumentNaturalOrderComparator());
        }

        return fields;
    }

    /**
     * Загрузка документов по списку идентификаторов либо по запросу с фильтрацией по статусам и интервалу дат.
     */
    private List<Document> loadDocuments() {
        List<Document> documents = new ArrayList<>();

        try {
            if (docIds == null) {
                String query = "type=={0}";
                // The placeholders {0} and {1} are passed to listPersistentDocumentByQuery
                // together with DOC_TYPE and statuses.
                if (statuses != null) query += " && status IN{1}";

                String queryString = new QueryTranslator(DOC_TYPE, makeUserQuery()).getJeevesQueryString();
                // When the translator yields null, the query carries no date condition.
                if (queryString !=null) query += " && " + queryString;

                List<PersistentDocument> persistentDocuments = clientDao.listPersistentDocumentByQuery(query, DOC_TYPE, statuses);
                for(PersistentDocument document : persistentDocuments) {
                    documents.add(new Document(document.oid.longValue(), document.getOwnerId(), ContentConverter.toTypedContent(DOC_TYPE, document.getContent())));
                }
            } else {
                for (String docId : docIds) {
                    // A non-numeric id throws NumberFormatException, which the catch below wraps.
                    long id = Long.parseLong(docId);
                    PersistentDocument document = clientDao.loadDocumentById(id);
                    // Documents in excluded statuses are dropped silently, so the row count can be
                    // lower than docIds.size().
                    if (!PAYMENT_LIST_FILTERED_STATUSES.contains(document.getStatus())) {
                        documents.add(new Document(id, document.getOwnerId(), ContentConverter.toTypedContent(DOC_TYPE, document.getContent())));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a bad id or a failed content conversion, becomes one
            // unchecked exception with the original as its cause.
            throw new RuntimeException("Ошибка при получении списка документов", e);
        }

        return documents;
    }

    // Условие по интервалу дат для запроса документов; null, если ни одна дата не задана.
    private String makeUserQuery() {
        // With both bounds set the result looks like [0]>='b'&&[0]<='e', where each date is
        // re-formatted through DateUtils.getSDF().
        StringBuilder query = new StringBuilder();

        if (StringUtils.isNotEmpty(beginDate)) {
            query.append("[0]>=").append("'")
                    .append(formatQueryDate(beginDate, "Некорректная дата начала интервала экспорта")).append("'");
        }

        if (StringUtils.isNotEmpty(endDate)) {
            // The "&&" joiner is added only when the begin condition is already present.
            query.append(query.length() != 0 ? "&&" : "");
            query.append("[0]<=").append("'")
                    .append(formatQueryDate(endDate, "Некорректная дата конца интервала экспорта")).append("'");
        }

        return query.length() != 0 ? query.toString() : null;
    }

    /**
     * Parses the user date and re-formats it into the DateUtils pattern; any failure is rethrown
     * as a RuntimeException carrying the given message.
     */
    private static String formatQueryDate(String value, String message) {
        try {
            return DateUtils.getSDF().format(DateUtils.parseDate(value, message));
        } catch (Exception e) {
            throw new RuntimeException(message, e);
        }
    }

    /**
     * A title is required, and at least one of docIds, beginDate and endDate must be non-null. An
     * empty date string passes this check but is treated as absent later, so the query then has no
     * date condition.
     */
    private void checkRequiredFields() {
        if (title == null) {
            throw new RuntimeException("Не установлено поле title");
        }

        if (docIds == null && beginDate == null && endDate == null) {
            throw new RuntimeException("Не установлено ни одно поле из списка: docIds, beginDate, endDate");
        }
    }

    /**
     * Groups the list's ITEMS by section id. Items without a budget id, section id or code are
     * skipped, and each new section is loaded only once. Returns null when no single linked list
     * exists, and an empty string when every item is skipped.
     */
    private String getBudgetInfo(long documentId) {
        TypedContent budgetList = selectContentLinkedBudgetExpenseList(documentId);

        if (budgetList == null) {
            return null;
        }

        List<BudgetCodeSectionInfo> budgetCodeSectionList = new ArrayList<>();
        Map<Long, List<BudgetItemInfo>> budgetItemsBySectionMap = new HashMap<>();
        List<TypedContent> items = budgetList.getListField("ITEMS").getList();

        for (TypedContent item : items) {
            String budgetId = item.get("ITEM_BUDGET_ID");
            String sectionId = item.get("ITEM_SECTION_ID");
            String budgetCodeStr = item.get("ITEM_CODE");

            if (budgetId == null || sectionId == null || budgetCodeStr == null) {
                continue;
            }

            // Non-numeric ids throw NumberFormatException here, which is not wrapped.
            long sectionIdLong = Long.parseLong(sectionId);
            List<BudgetItemInfo> budgetItems = budgetItemsBySectionMap.get(sectionIdLong);

            if (budgetItems == null) {
                budgetItems = new ArrayList<>();
                budgetItemsBySectionMap.put(sectionIdLong, budgetItems);
                // Sections are collected in first-seen order; getBudgetInfoString sorts them
                // afterwards.
                budgetCodeSectionList.add(getBudgetCodeSection(sectionIdLong));
            }

            budgetItems.add(getBudgetCode(Long.parseLong(budgetId), sectionIdLong, budgetCodeStr));
        }

        return getBudgetInfoString(budgetItemsBySectionMap, budgetCodeSectionList);
    }

    private BudgetCodeSectionInfo getBudgetCodeSection(long id) {
        try {
            BudgetCodeSectionInfo budgetCodeSectionInfo = clientDao.loadBudgetCodeSection(id);
            if (budgetCodeSectionInfo == null) {
                // A missing section is treated as an error instead of being skipped, so it aborts
                // the whole export.
                throw new RuntimeException("Справочник аналитических разрезов не найден по идентификатору: " + id);
            }

            return budgetCodeSectionInfo;
        } catch (CountersException e) {
            throw new RuntimeException("Ошибка при загрузке справочника аналитических разрезов", e);
        }
    }

    /**
     * Looks up links of the payment filtered by DELETED_LOCAL status and budget expense list type.
     * Exactly one link is required: zero or several links, or a target with null content, yield
     * null.
     */
    private TypedContent selectContentLinkedBudgetExpenseList(long documentId) {
        try {
            List<DocLinks> links = clientDao.listDocLinks(documentId,
                    null,
                    null,
                    (long) Status.DELETED_LOCAL.intValue(),
                    null,
                    "doc/budget_expense_list");

            if (links.size() != 1) {
                return null;
            }

            DocLinks link = links.get(0);
            Object[] content = clientDao.loadDocumentById(link.targetId).getContent();

            if (content == null) {
                return null;
            }

            return ContentConverter.toTypedContent("doc/budget_expense_list", content);
        } catch (Exception e) {
            throw new RuntimeException("Ошибка при получении списка контентов связанных документов", e);
        }
    }

    /**
     * Produces HTML-like text in which each section's items sit on separate <br/> lines as CODE,
     * four non-breaking spaces, then DESCRIPTION. Section names are shown in bold only when there
     * is more than one section.
     */
    private String getBudgetInfoString(Map<Long, List<BudgetItemInfo>> budgetItemsBySectionMap,
                                       List<BudgetCodeSectionInfo> budgetCodeSectionList) {
        StringBuilder sb = new StringBuilder();
        Collections.sort(budgetCodeSectionList, new BudgetSectionComparator());

        for (BudgetCodeSectionInfo section : budgetCodeSectionList) {
            // The separator goes before every entry except the very first one in the whole string.
            if (sb.length() != 0) {
                sb.append("<br/>");
            }

            if (budgetCodeSectionList.size() > 1) {
                sb.append("<b>").append(section.getStringValue("NAME")).append("</b>");
            }

            // Relies on externalId being the same value as the ITEM_SECTION_ID used to load the
            // section, since the map is keyed by that id.
            List<BudgetItemInfo> budgetItems = budgetItemsBySectionMap.get(Long.valueOf(section.externalId));
            // Items are sorted by their code segments, so 1.9 comes before 1.10.
            Collections.sort(budgetItems, new BudgetCodeComparator());

            for (BudgetItemInfo item : budgetItems) {
                if (sb.length() != 0) {
                    sb.append("<br/>");
                }

                sb.append(item.getStringValue("CODE")).append("&nbsp;&nbsp;&nbsp;&nbsp;")
                        .append(item.getStringValue("DESCRIPTION"));
            }
        }

        return sb.toString();
    }

    private BudgetItemInfo getBudgetCode(long budgetId, long sectionId, String code) {
        try {
            BudgetItemInfo budgetItemInfo = clientDao.loadBudgetItemInfo(budgetId, sectionId, code);
            if (budgetItemInfo == null) {
                throw new RuntimeException(MessageFormat.format("Статья не найдена по индентификатору бюджета: {0}, идентификатору разреза: {1} и коду: {2}", budgetId, sectionId, code));
            }

            return budgetItemInfo;
        } catch (CountersException e) {
            throw new RuntimeException("Ошибка при загрузке бюджетной статьи", e);
        }
    }

    /**
     * Orders rows by DATE_DOC, then numerically by NUM_DOC on the same date; both values must
     * already be a Date and a BigInteger.
     */
    static class DocumentNaturalOrderComparator implements Comparator<Map<String, ?>> {
        private DocumentNaturalOrderComparator() {}

        @Override
        public int compare(Map<String, ?> o1, Map<String, ?> o2) {
            int cmp = ((Date) o1.get("DATE_DOC")).compareTo((Date) o2.get("DATE_DOC"));
            if (cmp == 0) {
                cmp = ((BigInteger) o1.get("NUM_DOC")).compareTo((BigInteger) o2.get("NUM_DOC"));
            }
            return cmp;
        }
    }

    /**
     * Splits codes on any of the characters . , / - ; and compares them segment by segment; a code
     * that is a prefix of the other sorts first. Example: 1.2 against 1.2.1 gives -1, and 1.9
     * against 1.10 compares 9 with 10 and gives a negative result.
     */
    static class BudgetCodeComparator implements Comparator<BudgetItemInfo> {
        private static final String DELIM = ".,/-;";

        private BudgetCodeComparator() {}

        @Override
        public int compare(BudgetItemInfo o1, BudgetItemInfo o2) {
            String code1 = o1.getStringValue("CODE");
            String code2 = o2.getStringValue("CODE");
            int res = 0;
            boolean undecided = true;
            StringTokenizer st1 = new StringTokenizer(code1, DELIM);
            StringTokenizer st2 = new StringTokenizer(code2, DELIM);

            while (undecided) {
                // When code1 has run out of segments, the result is 0 if code2 has also run out,
                // or -1 if code2 is longer.
                if (!st1.hasMoreTokens()) {
                    res = 0;
                    undecided = false;
                    if (st2.hasMoreTokens()) {
                        res = -1;
                    }
                } else if (!st2.hasMoreTokens()) {
                    res = 1;
                    undecided = false;
                }
                if (undecided) {
                    // Tokens are taken only when both tokenizers still have one, so nextToken
                    // never throws here.
                    int curRes = compareTokens(st1.nextToken(), st2.nextToken());
                    if (curRes != 0) {
                        res = curRes;
                        undecided = false;
                    }
                }
            }

            return res;
        }

        /**
         * Splits each token into its leading digits and the remaining suffix. Digits are compared
         * as BigInteger, so long numbers cannot overflow, and a token with leading digits sorts
         * before one without. When the numbers are equal or both absent, the suffixes are compared
         * as strings: 12a against 12b gives a negative result, and 3x against 12 gives -1.
         */
        private int compareTokens(String s1, String s2) {
            if (s1.length() == 0) {
                if (s2.length() == 0) {
                    return 0;
                } else {
                    return -1;
                }
            }

            String digits1 = null;
            String digits2 = null;
            String suffix1;
            String suffix2;

            int pos = leadingDigitCount(s1);
            if (pos == 0) {
                suffix1 = s1;
            } else {
                digits1 = s1.substring(0, pos);
                suffix1 = s1.substring(pos, s1.length());
            }

            pos = leadingDigitCount(s2);
            if (pos == 0) {
                suffix2 = s2;
            } else {
                digits2 = s2.substring(0, pos);
                suffix2 = s2.substring(pos, s2.length());
            }

            Integer value = null;

            if (digits1 != null) {
                if (digits2 != null) {
                    value = new BigInteger(digits1).compareTo(new BigInteger(digits2));
                } else {
                    value = -1;
                }
            } else {
                if (digits2 != null) {
                    value = 1;
                }
            }

            if (value == null || value == 0) {
                return suffix1.compareTo(suffix2);
            }

            return value;
        }

        /**
         * Appends a non-digit sentinel so the loop always reaches its break; an all-digit string
         * such as 123 therefore returns 3, and abc returns 0.
         */
        private int leadingDigitCount(String s) {
            s += "a";

            int end = 0;

            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (Character.isDigit(ch)) {
                    continue;
                } else {
                    end = i;
                    break;
                }
            }

            return end;
        }
    }

    /**
     * When the TYPE values differ, a section whose TYPE is "0" goes after the other one. With
     * equal types, the section with IS_DEFAULT "1" comes first, and ties are broken by NAME.
     */
    static class BudgetSectionComparator implements Serializable, Comparator<BudgetCodeSectionInfo> {
        private BudgetSectionComparator() {}

        @Override
        public int compare(BudgetCodeSectionInfo o1, BudgetCodeSectionInfo o2) {
            String otherType = o2.getStringValue("TYPE");
            if (!o1.getStringValue("TYPE").equals(otherType)) {
                if ("0".equals(otherType)) {
                    return -1;
                } else {
                    return 1;
                }
            } else {
                String otherDefault = o2.getStringValue("IS_DEFAULT");
                if (!o1.getStringValue("IS_DEFAULT").equals(otherDefault)) {
                    if ("1".equals(otherDefault)) {
                        return 1;
                    } else {
                        return -1;
                    }
                } else {
                    return o1.getStringValue("NAME").compareTo(o2.getStringValue("NAME"));
                }
            }
        }
    }

    /**
     * Maps the print_form property value to the name of the report template to fill.
     */
    enum PrintForm {
        STD("jr_payment_list"),
        BUDGET("jr_payment_list_budget"),
        GAZBANK("jr_payment_list_gazbank");

        private final String formName;

        PrintForm(String formName) {
            this.formName = formName;
        }
    }

    /**
     * Holds the document id, owner id and converted content used to build one report row.
     */
    static class Document {
        private final long id;
        private final long ownerId;
        private final TypedContent content;

        Document(long id, long ownerId, TypedContent content) {
            this.id = id;
            this.ownerId = ownerId;
            this.content = content;
        }
    }
}
