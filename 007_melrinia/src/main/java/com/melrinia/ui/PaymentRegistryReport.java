/*
 * Builds a one-page Jasper printout that lists payment documents and hands it to a ReportExporter.
 * export validates the constructor parameters first, then buildPrintPages picks a print-form
 * variant from a system property, fills the report parameters and turns each loaded document into
 * a map row. Documents come either from an explicit semicolon-separated id list or from a query by
 * type, status and date range. When loading by query, the period shown in the report is taken from
 * the given dates or, for a missing bound, from the earliest or latest document date, and
 * buildPaymentRows writes it into the shared params map before the report is filled. For the
 * BUDGET variant each row also gets an HTML fragment of linked budget sections and items.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentContent;

import com.melrinia.util.ChainedException;

import com.melrinia.ibank.export.ReportExporter;
import com.melrinia.sinker.ClientSyncHelper;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

/**
 * Отчет со списком платежных поручений (с бюджетным разрезом для формы BUDGET).
 */
public class PaymentRegistryReport {

    /**
     * Used both as the query's type parameter and as the record template name passed to
     * RecordConverter.
     */
    private static final String PAYMENT_DOC_TYPE = "doc/payment";

    private final String title;
    /**
     * Semicolon-separated integer status codes, or null for no status condition; a non-numeric
     * token fails in loadDocuments and is rethrown as RuntimeException.
     */
    private final String statusIds;
    /**
     * Semicolon-separated document keys; when non-null, statusIds, the dates and extraFilter play
     * no part in loading, and no period is put into the report.
     */
    private final String docIds;
    /**
     * Expected in dd.MM.yyyy form, since the same string is both inserted into the filter
     * expression and parsed for BEGIN_DATE; an empty string counts as not given.
     */
    private final String beginDate;
    private final String endDate;
    /**
     * Extra filter expression joined to the date conditions, wrapped in parentheses when a date
     * condition precedes it.
     */
    private final String extraFilter;
    /**
     * Selects EXECUTE_DATE instead of DATE_DOC as the document date used to compute missing period
     * bounds.
     */
    private final boolean useExecuteDate;

    public PaymentRegistryReport(String title, String statusIds, String docIds, String beginDate, String endDate,
                                 String extraFilter, boolean useExecuteDate) {
        this.title = title;
        this.statusIds = statusIds;
        this.docIds = docIds;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.extraFilter = extraFilter;
        this.useExecuteDate = useExecuteDate;
    }

    public void export(ReportExporter reportExporter) throws Exception {
        // Runs before anything else so that missing parameters fail before any database access.
        validateParams();
        reportExporter.setInput(buildPrintPages()).exportReport();
    }

    @SuppressWarnings({"unchecked"})
    private List buildPrintPages() throws Exception {
        // The property is upper-cased before valueOf, so "budget" selects BUDGET; a value with no
        // matching constant makes valueOf throw IllegalArgumentException.
        ReportFormat reportFormat = ReportFormat.valueOf(DocumentHistoryUtils.getSystemPropertyOrDefault(
                "reports.reestr.payment.print_form", "std").toUpperCase());
        // GAZBANK forces bank names on regardless of the bank_name_enable property; BUDGET adds
        // per-row budget info.
        Map params = buildReportParams(reportFormat == ReportFormat.GAZBANK);
        // Must run before fillReport, because buildPaymentRows adds BEGIN_DATE and END_DATE to
        // params.
        List rows = buildPaymentRows(params, reportFormat == ReportFormat.BUDGET);
        JasperReport report = new PrintExportService(SinkerServer.getClientDb())
                .loadJasperReport("payment_list", reportFormat.folder);
        // Each row map becomes one record of the data source, its keys serving as field names.
        JasperPrint printPage = JasperFillManager.fillReport(report, params, new JRMapCollectionDataSource(rows));
        return Collections.singletonList(printPage);
    }

    private Map buildReportParams(boolean forceOutputBankName) {
        Map params = new HashMap();
        // True when the report was built from an explicitly chosen id list.
        params.put("IS_CHOSEN", docIds != null);
        params.put("iBANK_TIME", new SimpleDateFormat("dd.MM.yyyy HH:mm z").format(new Date()));
        params.put("BANK_NAME_ENABLE", forceOutputBankName || DocumentHistoryUtils.getBooleanSystemProperty(
                "reports.reestr.payment.bank_name_enable", false));
        params.put("PRINT_SIGN", DocumentHistoryUtils.getBooleanSystemProperty("reports.reestr.payment.print_sign",
                false));
        params.put("TITLE", title);
        params.put("CLIENT_INFO", buildClientInfo());
        return params;
    }

    /**
     * Возвращает данные об организации для вывода в отчете.
     *
     * @return информация об организации
     */
    private Map buildClientInfo() {
        DatabaseSession db = SinkerServer.getClientDb();
        String clientName;
        try {
            clientName = SinkerServer.readClientName(db);
        } catch (ChainedException e) {
            throw new RuntimeException("Ошибка при загрузке наименования клиента", e);
        }

        // A single-entry map from the client id to the client name.
        Map calcSourceMap = new HashMap();
        calcSourceMap.put(ClientSyncHelper.getClientId(db), clientName);
        return calcSourceMap;
    }

    @SuppressWarnings({"unchecked"})
    private List buildPaymentRows(Map params, boolean budget) throws ParseException {
        List rows = new ArrayList();
        boolean byIds = docIds != null;
        boolean beginDateSpecified = StringUtils.isNotEmpty(beginDate);
        boolean endDateSpecified = StringUtils.isNotEmpty(endDate);
        Date calcBeginDate = null;
        Date calcEndDate = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        for (PaymentDocumentRow paymentRow : (List<PaymentDocumentRow>) loadDocuments()) {
            DocumentContent content = paymentRow.document;
            Map map = new HashMap();
            map.put("CID", paymentRow.rowNumber);
            map.put("DOC_ID", paymentRow.rowId);
            // NUM_DOC and AMOUNT are stored as strings; a missing or non-numeric value makes the
            // BigInteger or BigDecimal constructor throw.
            map.put("NUM_DOC", new BigInteger((String) content.get("NUM_DOC")));
            map.put("DATE_DOC", sdf.parse((String) content.get("DATE_DOC")));
            map.put("RCPT_BANK_BIC", content.get("RCPT_BANK_BIC"));
            map.put("RCPT_BANK_NAME", content.get("RCPT_BANK_NAME"));
            map.put("RCPT_ACCOUNT", content.get("RCPT_ACCOUNT"));
            map.put("RCPT_INN", content.get("RCPT_INN"));
            map.put("RCPT_NAME", content.get("RCPT_NAME"));
            map.put("AMOUNT", new BigDecimal((String) content.get("AMOUNT")));
            map.put("PAYMENT_DETAILS", content.get("PAYMENT_DETAILS"));
            map.put("PAYER_ACCOUNT", content.get("PAYER_ACCOUNT"));
            map.put("PAYER_BANK_BIC", content.get("PAYER_BANK_BIC"));
            map.put("PAYER_BANK_NAME", content.get("PAYER_BANK_NAME"));
            if (budget) {
                // Keyed by the same rowId that fills DOC_ID; the value is null when no single
                // linked budget expense list exists.
                map.put("BUDGET_INFO", buildBudgetInfo(paymentRow.rowId));
            }
            rows.add(map);

            // Bounds are computed only when loading by query and at least one bound is missing;
            // e.g. with no beginDate and documents on days 5, 1 and 10 of a month, calcBeginDate
            // ends at day 1.
            if (!byIds && !(beginDateSpecified && endDateSpecified)) {
                String dateKey = useExecuteDate ? "EXECUTE_DATE" : "DATE_DOC";
                Date documentDate = sdf.parse((String) content.get(dateKey));
                if (!beginDateSpecified && (calcBeginDate == null || calcBeginDate.after(documentDate))) {
                    calcBeginDate = documentDate;
                }
                if (!endDateSpecified && (calcEndDate == null || calcEndDate.before(documentDate))) {
                    calcEndDate = documentDate;
                }
            }
        }

        // With explicit ids BEGIN_DATE and END_DATE stay absent from params.
        if (!byIds) {
            // A given bound is parsed with a readable error message; otherwise the computed bound
            // is used, which stays null if no document was loaded.
            params.put("BEGIN_DATE", beginDateSpecified ? parseDate(sdf, beginDate,
                            "Некорректная дата начала интервала экспорта") : calcBeginDate);
            params.put("END_DATE", endDateSpecified ? parseDate(sdf, endDate,
                            "Некорректная дата конца интервала экспорта") : calcEndDate);
        }

        // Unless free sorting is enabled, rows are ordered by DocumentComparator; otherwise query
        // or id-list order is kept.
        if (!DocumentHistoryUtils.getBooleanSystemProperty("reports.reestr.payment.free_sort_enable", false)) {
            Collections.sort(rows, new DocumentComparator());
        }
        return rows;
    }

    /**
     * Returns PaymentDocumentRow objects, either from a query built from type, statuses and date
     * filter, or by loading each listed id in the order given; any failure, including a malformed
     * id or status token, is rethrown as RuntimeException.
     */
    private List loadDocuments() {
        List rows = new ArrayList();
        DatabaseSession db = SinkerServer.getClientDb();
        try {
            if (docIds == null) {
                // {0} is bound to the document type and {1} to the status array below, so the
                // placeholders must stay in this order.
                String queryStr = "type=={0}";
                if (statusIds != null) {
                    queryStr += " && status IN{1}";
                }
                DateRangeFilter dateRangeFilter = new DateRangeFilter(PAYMENT_DOC_TYPE, buildFilterExpression());
                String dateRangeFilterStr = dateRangeFilter.buildString();
                // A null result means there is no date or extra condition, so nothing is appended.
                if (dateRangeFilterStr != null) {
                    queryStr += " && " + dateRangeFilterStr;
                }
                ObjectQuery query = new ObjectQuery(PersistentDocument.class, queryStr)
                        .setParameter(0, PAYMENT_DOC_TYPE);
                if (statusIds != null) {
                    StringTokenizer tokenizer = new StringTokenizer(statusIds, ";");
                    List<Integer> list = new ArrayList<Integer>();
                    while (tokenizer.hasMoreTokens()) {
                        list.add(Integer.parseInt(tokenizer.nextToken()));
                    }
                    // Statuses are bound as an Integer array for the IN condition, e.g. "1;5"
                    // binds {1, 5}.
                    query.bindParameter(1, list.toArray(new Integer[list.size()]));
                }
                SortableObjectSet objSet = db.query(query);
                int n = objSet.size();
                for (int i = 0; i < n; i++) {
                    PersistentDocument doc = (PersistentDocument) objSet.getObject(i);
                    rows.add(new PaymentDocumentRow(objSet.getKey(i).longValue(), doc.getOwnerId(), RecordConverter.buildRecord(
                                    PAYMENT_DOC_TYPE, doc.getContent())));
                }
            } else {
                StringTokenizer tokenizer = new StringTokenizer(docIds, ";");
                while (tokenizer.hasMoreTokens()) {
                    long docId = Long.parseLong(tokenizer.nextToken());
                    PersistentDocument doc = (PersistentDocument) db.load(docId);
                    rows.add(new PaymentDocumentRow(docId, doc.getOwnerId(), RecordConverter.buildRecord(
                                    PAYMENT_DOC_TYPE, doc.getContent())));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Ошибка при получении списка документов", e);
        }
        return rows;
    }

    /**
     * Joins the given conditions with &&, e.g. both dates and extraFilter X give
     * "[0]>='b'&&[0]<='e'&&(X)", while X alone is used without parentheses; returns null when
     * nothing is set.
     */
    private String buildFilterExpression() {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(beginDate)) {
            sb.append("[0]>='").append(beginDate).append("'");
        }
        if (StringUtils.isNotEmpty(endDate)) {
            sb.append(sb.length() != 0 ? "&&" : "");
            sb.append("[0]<='").append(endDate).append("'");
        }
        if (StringUtils.isNotEmpty(extraFilter)) {
            if (sb.length() != 0) {
                sb.append("&&(").append(extraFilter).append(")");
            } else {
                sb.append(extraFilter);
            }
        }
        return sb.length() != 0 ? sb.toString() : null;
    }

    /**
     * Only null is rejected, so an empty beginDate passes here and is later treated as not given.
     */
    private void validateParams() {
        if (title == null) {
            throw new RuntimeException("Не установлено поле title");
        }
        if ((docIds == null) && (beginDate == null) && (endDate == null)) {
            throw new RuntimeException("Не установлено ни одно поле из списка: docIds, beginDate, endDate");
        }
    }

    /**
     * Turns the checked ParseException into a RuntimeException carrying the given message.
     */
    private Date parseDate(SimpleDateFormat formatter, String date, String exceptionText) {
        try {
            return formatter.parse(date);
        } catch (ParseException e) {
            throw new RuntimeException(exceptionText, e);
        }
    }

    /**
     * Groups the items of the linked budget expense list by section id, loading each section once
     * when its id first appears, and renders them as HTML; returns null without a single linked
     * list, and an empty string when no item is complete.
     */
    private String buildBudgetInfo(long linkedId) {
        DocumentContent content = loadBudgetExpenseContent(linkedId);
        if (content == null) {
            return null;
        }

        List<DefaultContent> sectionTemplates = new ArrayList<DefaultContent>();
        Map<Long, List<DefaultContent>> budgetTemplates = new HashMap<Long, List<DefaultContent>>();
        String arrayField = "ITEMS";
        for (int i = 0, n = content.getFieldRecordCount(arrayField); i < n; i++) {
            DocumentContent arrayContent = content.getFieldRecord(arrayField, i);
            String itemBudgetId = arrayContent.getValueByName("ITEM_BUDGET_ID");
            String itemSectionId = arrayContent.getValueByName("ITEM_SECTION_ID");
            String itemCode = arrayContent.getValueByName("ITEM_CODE");
            // Items lacking a budget id, section id or code are skipped rather than failing the
            // report.
            if (itemBudgetId == null || itemSectionId == null || itemCode == null) {
                continue;
            }

            long sectionId = Long.parseLong(itemSectionId);
            List<DefaultContent> itemsBySection = budgetTemplates.get(sectionId);
            if (itemsBySection == null) {
                // budgetTemplates and sectionTemplates grow together: every new section key gets
                // exactly one loaded section entry.
                itemsBySection = new ArrayList<DefaultContent>();
                budgetTemplates.put(sectionId, itemsBySection);
                DefaultContent section = loadBudgetSection(sectionId);
                sectionTemplates.add(section);
            }
            // Each item is looked up separately; a missing or ambiguous match throws.
            DefaultContent item = loadBudgetItem(Long.parseLong(itemBudgetId), sectionId, itemCode);
            itemsBySection.add(item);
        }
        return buildBudgetInfoHtml(budgetTemplates, sectionTemplates);
    }

    private DefaultContent loadBudgetSection(long sectionId) {
        try {
            ObjectQuery query = new ObjectQuery(BudgetCodeSectionInfo.class, "externalId == {0}");
            query.bindParameter(0, sectionId);
            SortableObjectSet objectSet = SinkerServer.getClientDb().query(query);
            // Exactly one section must match the external id; zero or several matches abort the
            // report.
            if (objectSet.size() != 1) {
                throw new RuntimeException("Справочник аналитических разрезов не найден по идентификатору: "
                        + sectionId);
            }
            BudgetCodeSectionInfo budgetCodeSectionInfo = (BudgetCodeSectionInfo) objectSet.getObject(0);
            return budgetCodeSectionInfo.toDefaultContentWithNames();
        } catch (ChainedException e) {
            throw new RuntimeException("Ошибка при загрузке справочника аналитических разрезов", e);
        }
    }

    private DocumentContent loadBudgetExpenseContent(long linkedId) {
        try {
            // Looks for a link from the payment to a budget expense list that is not locally
            // deleted.
            ObjectQuery query = new ObjectQuery(DocLinks.class,
                    "targetType==\"doc/budget_expense_list\" && linkedId=={0} && xstatus!={1}");
            query.bindParameter(0, linkedId);
            query.bindParameter(1, DocumentStatus.DELETED_LOCAL.getCode());
            DatabaseSession db = SinkerServer.getClientDb();
            SortableObjectSet objectSet = db.query(query);
            int n = objectSet.size();
            // Zero or several links both mean no budget info for this payment.
            if (n != 1) {
                return null;
            }
            DocLinks docLink = (DocLinks) objectSet.getObject(0);
            PersistentDocument persistentDocument = (PersistentDocument) db.load(docLink.targetId);
            Object[] persistentDocumentContent = persistentDocument.getContent();
            return persistentDocumentContent != null
                    ? RecordConverter.buildRecord("doc/budget_expense_list", persistentDocumentContent)
                    : null;
        } catch (ChainedException e) {
            throw new RuntimeException("Ошибка при получении списка контентов связанных документов", e);
        }
    }

    /**
     * Sorts sections with TemplateComparator and each section's items with CodeComparator, then
     * emits lines separated by <br/>; section names appear in bold only when there is more than
     * one section, e.g. a single section with items A and B yields "A&nbsp;...
     * descA<br/>B&nbsp;... descB".
     */
    private String buildBudgetInfoHtml(Map<Long, List<DefaultContent>> budgetTemplates,
                                       List<DefaultContent> sectionTemplates) {
        StringBuilder htmlData = new StringBuilder();
        Collections.sort(sectionTemplates, new TemplateComparator());
        for (DefaultContent section : sectionTemplates) {
            if (htmlData.length() != 0) {
                htmlData.append("<br/>");
            }
            if (sectionTemplates.size() > 1) {
                htmlData.append("<b>").append(section.getValue("NAME")).append("</b>");
            }
            // The section's ID field, parsed as a Long, is the key into the grouped items.
            List<DefaultContent> items = budgetTemplates.get(Long.valueOf(section.getValue("ID")));
            Collections.sort(items, new CodeComparator());
            for (DefaultContent item : items) {
                if (htmlData.length() != 0) {
                    htmlData.append("<br/>");
                }
                htmlData.append(item.getValue("CODE"))
                        .append("&nbsp;&nbsp;&nbsp;&nbsp;").append(item.getValue("DESCRIPTION"));
            }
        }
        return htmlData.toString();
    }

    /**
     * Finds the single BudgetItemInfo whose content positions 0, 14 and 1 equal the template id,
     * section id and code; zero or several matches throw.
     */
    private DefaultContent loadBudgetItem(long templateId, long sectionId, String itemCode) {
        try {
            ObjectQuery query = new ObjectQuery(BudgetItemInfo.class,
                    "content.0 == {0} && content.14 == {1} && content.1 == {2}");
            query.bindParameter(0, templateId);
            query.bindParameter(1, sectionId);
            query.bindParameter(2, itemCode);
            SortableObjectSet objectSet = SinkerServer.getClientDb().query(query);
            if (objectSet.size() != 1) {
                throw new RuntimeException(MessageFormat.format(
                        "Статья не найдена по индентификатору бюджета: {0}, идентификатору разреза: {1} и коду: {2}",
                        templateId, sectionId, itemCode));
            }
            BudgetItemInfo budgetItemInfo = (BudgetItemInfo) objectSet.getObject(0);
            return budgetItemInfo.toDefaultContentWithNames();
        } catch (ChainedException e) {
            throw new RuntimeException("Ошибка при загрузке бюджетной статьи", e);
        }
    }
}
