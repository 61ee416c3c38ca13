/*
 * Builds a spreadsheet registry of payment orders and packs it into a zipped temporary export file
 * in answer to a request. invoke fetches payments through a local DOC_LIST request and turns each
 * payment and its budget expense items into a row map. While doing so it numbers each distinct
 * budget section as SECTION_n in a shared headers map. It then sorts the rows, works out which
 * section columns to hide, adds report-wide header values and passes rows, headers and an XLS
 * template from the ibank DAO to the exporter. The export file is registered under a new process
 * id, which the response carries back.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.XLSTemplate;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.export.xls.ExportXls;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.melrinia.pc_banking.engine.Handler.writeLog;
import static com.melrinia.sinker.content.ContentConverter.getDocDef;
import static org.apache.commons.lang.StringUtils.isEmpty;
import static java.util.Arrays.asList;
import static java.util.Arrays.stream;
import static java.util.Collections.unmodifiableList;

public class MachineExportPaymentRegistry implements RequestHandler {
    /**
     * Payments whose ST value equals one of these status strings are dropped from the list, but
     * only when the request carries a DOC_ID.
     */
    private static final List<String> PAYMENT_REGISTRY_FILTERED_STATUSES
            = unmodifiableList(asList(Status.DRAFT.toString(),
                                      Status.DRAFT_LOCAL.toString(),
                                      Status.DELETED_DRAFT_LOCAL.toString()));
    private static final String DOC_TYPE = "doc/payment";
    /**
     * Field names loaded for each payment, separated by semicolons. getListPayments sends them as
     * MAP and sends their numeric ids in the same order as FIELDS, so the i-th id is returned
     * under the i-th name.
     */
    private static final String LOAD_FIELD_NAMES = "DATE_DOC;NUM_DOC;PAYMENT_TYPE;PAYER_INN;PAYER_NAME;PAYER_ACCOUNT;" +
            "AMOUNT;PAYER_BANK_NAME;PAYER_BANK_BIC;PAYER_BANK_ACC;RCPT_INN;RCPT_NAME;RCPT_ACCOUNT;RCPT_BANK_NAME;" +
            "RCPT_BANK_BIC;RCPT_BANK_ACC;TYPE_OPER;QUEUE;PAYMENT_DETAILS;KPP;TERM;RCPT_KPP;CHARGE_CREATOR;" +
            "CHARGE_KBK;CHARGE_OKATO;CHARGE_BASIS;CHARGE_PERIOD;CHARGE_NUM_DOC;CHARGE_DATE_DOC;CHARGE_TYPE;" +
            "REZ_FIELD;CONTRACT_CONCLUDE_DATE;CONTRACT_NUM;CODE;CODE_PURPOSE";

    @Override
    public Response invoke(Request req) throws SinkerException {
        RequestParam param = req.param;
        // The client DAO supplies the client name, budget lookups and sort settings. The ibank DAO
        // below is used only to load the XLS template.
        IJeevesDao dao = (IJeevesDao) param.get("$client_dao");
        IJeevesDao ibankDao = (IJeevesDao) param.get("$ibank_dao");
        try {
            String hideFieldNames = param.getProperty("HIDE_FIELD_NAMES");
            LocalRequestor localRequestor = (LocalRequestor) param.get("$local_requestor");

            HashMap<String, String> headers = new HashMap<>();
            List<Map<String, String>> data = new ArrayList<>();

            String bDate = param.getProperty("BDate");
            String eDate = param.getProperty("EDate");
            // A non-empty DOC_ID means a search-tab export. That mode skips the report period and
            // filters out draft statuses in getListPayments.
            boolean isSearchTabMode = !isEmpty(param.getProperty("DOC_ID"));
            Date minDate = null;
            Date maxDate = null;
            boolean isBDateSet = !isEmpty(bDate);
            boolean isEDateSet = !isEmpty(eDate);

            for (Content payment : getListPayments(localRequestor, param)) {
                // prepareContent adds a SECTION_n entry to headers for each new section name, so
                // across all payments headers ends up numbering sections 1, 2, 3 in order of first
                // appearance.
                data.add(prepareContent(payment,headers, dao));
                // The earliest and latest DATE_DOC are tracked only for a bound the request left
                // empty, so the report period can fall back to the span of the loaded payments.
                if (!isSearchTabMode && (!isBDateSet || !isEDateSet)) {
                    Date date = DateUtils.parseDate(payment.get("DATE_DOC"));
                    if (!isBDateSet && (minDate == null || minDate.after(date))) {
                        minDate = date;
                    }
                    if (!isEDateSet && (maxDate == null || maxDate.before(date))) {
                        maxDate = date;
                    }
                }
            }

            sortPayments(dao, data, param.getProperty("COLUMN_SORT_STATE"));

            // headers holds only the budget sections at this point
            String otherSectionReportPaymentExpenseList = hideSections(hideFieldNames, headers.size());
            // These non-section headers must be added only after hideSections and after every
            // prepareContent call, because both rely on headers.size() counting sections alone.
            headers.put("BANK_TIME", getBankTime(localRequestor, param.getProperty("STATUS")));

            if (!isSearchTabMode) {
                // For example, with only EDate given, the period runs from the earliest DATE_DOC
                // among the payments to EDate.
                String period = MessageFormat.format("с {0} по {1}", isBDateSet ? bDate : DateUtils.formatDate(minDate),
                                                                     isEDateSet ? eDate : DateUtils.formatDate(maxDate));
                headers.put("REPORT_PERIOD", period);
            }

            headers.put("PRINT_SIGN", SystemProperties.load("reports.reestr.payment.print_sign", "false"));
            headers.put("REPORT_HEADER", param.getProperty("TITLE"));

            File resultFile = ExportUtils.createTempExportFile();
            String id = String.valueOf(Handler.getNextProcessId());
            // The zip holds a single XLS entry. The try-with-resources closes the zip stream
            // before the response is returned, so the file is complete when the id is handed out.
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(resultFile), StandardCharsets.UTF_8)) {
                zipOutputStream.putNextEntry(new ZipEntry("Реестр платежных поручений.xls"));
                try (InputStream in = getTemplateContent(ibankDao)) {
                    ExportXls.exportPaymentRegistry(data, in, zipOutputStream, otherSectionReportPaymentExpenseList.split(";"), headers);
                }
                zipOutputStream.closeEntry();
                // The file path is stored under the process id, and the client later fetches the
                // export with that id.
                Handler.addExportFile(id, resultFile.getPath());

                return new Response(req.uid, id, "object");
            }
        } catch (Exception e) {
            writeLog("MachineExportPaymentRegistry: Ошибка при экспорте реестра платежных поручений", e);
            throw new SinkerException(4, "Ошибка при экспорте реестра платежных поручений", e);
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Returns the content of the "payment_list.xls" template as an in-memory stream. A missing
     * template schema, a missing template and a CountersException all end in the same
     * XLSTemplateNotFound SinkerException.
     */
    private InputStream getTemplateContent(IJeevesDao ibankDao) throws SinkerException {
        try {
            if (!(ibankDao.existsSchema(XLSTemplate.class))) {
                writeLog("XLSTemplateLoader: " + Messages.get("XLSTemplateNotFound"));
                throw new SinkerException(4, Messages.get("XLSTemplateNotFound"));
            } else {
                XLSTemplate xlsTemplate = ibankDao.loadXlsTemplate("payment_list.xls", "Thoth");
                if (xlsTemplate == null) {
                    writeLog("XLSTemplateLoader: " + Messages.get("XLSTemplateNotFound"));
                    throw new SinkerException(4, Messages.get("XLSTemplateNotFound"));
                } else {
                    return new ByteArrayInputStream(xlsTemplate.content);
                }
            }
        } catch (CountersException e) {
            writeLog("XLSTemplateLoader: " + Messages.get("XLSTemplateNotFound"), e);
            throw new SinkerException(4, Messages.get("XLSTemplateNotFound"), e);
        }
    }

    /**
     * Builds the parameters of a local DOC_LIST request for payment documents with the given
     * status. DOC_ID, BDate and EDate are passed on only when non-empty, and budget expense list
     * items are attached under the ITEMS map.
     */
    private List<Content> getListPayments(LocalRequestor localRequestor, RequestParam param) throws SinkerException {
        String status = param.getProperty("STATUS");
        String docId = param.getProperty("DOC_ID");
        String bDate = param.getProperty("BDate");
        String eDate = param.getProperty("EDate");
        Properties listPaymentsParam = new Properties();
        listPaymentsParam.put("DT", DOC_TYPE);
        listPaymentsParam.put("Filter", "payment.list.work");
        listPaymentsParam.put("STATUS", status);
        listPaymentsParam.put("FilterId","budget_payment_list");

        if (!isEmpty(docId)) {
            listPaymentsParam.put("DOC_ID", docId);
        }
        if (!isEmpty(bDate)) {
            listPaymentsParam.put("BDate", bDate);
        }
        if (!isEmpty(eDate)) {
            listPaymentsParam.put("EDate", eDate);
        }

        ContentMeta meta = getDocDef(DOC_TYPE);
        // Each name in LOAD_FIELD_NAMES is resolved to its field id in the payment document
        // definition, and the ids are joined with semicolons in the same order.
        String fieldIds = stream(LOAD_FIELD_NAMES.split(";"))
                .map(fieldName -> String.valueOf(meta.getField(fieldName).getId()))
                .collect(Collectors.joining(";"));
        listPaymentsParam.put("FIELDS", fieldIds);
        listPaymentsParam.put("MAP", LOAD_FIELD_NAMES);
        listPaymentsParam.put("ADDITIONAL_DOC_TYPE", "doc/budget_expense_list");
        listPaymentsParam.put("ADDITIONAL_FIELDS", "17");
        listPaymentsParam.put("ADDITIONAL_MAP", "ITEMS");


        List<Content> result = ((ListResponse) localRequestor
                .doLocalRequest(new Request(null, "DOC_LIST", listPaymentsParam, null))
                .getData())
                .getContent();

        // Without a DOC_ID the list is returned unfiltered. An empty but non-null DOC_ID still
        // goes through the status filter below.
        if (docId == null) {
            return result;
        }

        return result.stream()
                .filter(payment -> !PAYMENT_REGISTRY_FILTERED_STATUSES.contains(payment.get("ST")))
                .collect(Collectors.toList());
    }

    /**
     * Asks the local requestor for a time. TYPE=SYNCH_TIME is set only when the status string
     * exactly equals one of the three listed values, so a reordered list such as "3;2;4;12;32"
     * leaves the properties empty.
     */
    private String getBankTime(LocalRequestor lr, String status) throws SinkerException {
        Properties props = new Properties();

        if ("2;3;4;12;32".equals(status) || "6;9006".equals(status) || "5".equals(status)) {
            props.put("TYPE", "SYNCH_TIME");
        }
        return (String) lr.doLocalRequest(new Request(null, "GET_TIME", props, null)).getData();
    }

    /**
     * Copies the payment fields into a new map, replaces PAYER_NAME with the client name, and
     * flattens budget expense items 0, 1, 2 and so on until one has no ITEM_SECTION_ID. It adds a
     * header for each section name not seen before.
     */
    private Map<String, String> prepareContent(Content content, HashMap<String, String> headers, IJeevesDao dao) throws CountersException {
        Map<String, String> newContent = new HashMap<>();
        newContent.putAll(content);
        newContent.put("PAYER_NAME", dao.getClientName());
        BudgetItemInfo item;
        String budgetCodeSectionName;
        String prefixSectionName = "SECTION_";
        String prefix = "BUDGET_EXPENSE_LIST.ITEMS.";
        int i = 0;
        while (content.get(prefix + i + ".ITEM_SECTION_ID") != null) {
            String sectionId = content.get(prefix + i + ".ITEM_SECTION_ID");
            String budgetId = content.get(prefix + i + ".ITEM_BUDGET_ID");
            String budgetCode = content.get(prefix + i + ".ITEM_CODE");
            String sum = content.get(prefix + i + ".ITEM_AMOUNT");

            // The budget and section ids are parsed as longs, so a missing or non-numeric id
            // throws NumberFormatException here.
            item = getBudgetCode(dao, Long.parseLong(budgetId), Long.parseLong(sectionId), budgetCode);
            String budgetCodeName = item.getStringValue("DESCRIPTION");
            budgetCodeSectionName = getBudgetCodeSection(dao, Long.parseLong(sectionId)).getStringValue("NAME");
            String budgetSectionPrefix = null;

            // A section already seen on any earlier item or payment is found by its name among the
            // header values and reuses its SECTION_n key.
            for (Map.Entry<String, String> pair : headers.entrySet()) {
                if (pair.getValue().equals(budgetCodeSectionName)) {
                    budgetSectionPrefix = pair.getKey();
                    break;
                }
            }

            if (budgetSectionPrefix == null) {
                // New sections are numbered from the current header count. If headers holds
                // SECTION_1 and SECTION_2, the next new section becomes SECTION_3.
                budgetSectionPrefix = prefixSectionName + (headers.size() + 1);
                headers.put(budgetSectionPrefix, budgetCodeSectionName);
            }
            // The four values are keyed by section, so two items of the same section within one
            // payment leave only the later item's values in the row.
            newContent.put(budgetSectionPrefix + "_NAME", budgetCodeSectionName);
            newContent.put(budgetSectionPrefix + "_ITEM_CODE", budgetCode);
            newContent.put(budgetSectionPrefix + "_ITEM_NAME", budgetCodeName);
            newContent.put(budgetSectionPrefix + "_ITEM_AMOUNT", sum);
            i++;
        }
        return newContent;
    }

    /**
     * Appends hide entries for the code, name and amount columns of each section slot from
     * sectionsCount + 1 up to 10 to the given field list. For example, with 8 sections the slots 9
     * and 10 add six names. With 10 or more sections the list is returned unchanged.
     */
    private String hideSections(String fieldsBanRead, int sectionsCount) {
        StringBuilder fieldsBuilder = new StringBuilder(fieldsBanRead);
        int allowedSectionCount = 10;

        for (int i = sectionsCount + 1; i < allowedSectionCount + 1; i++) {
            fieldsBuilder.append("SECTION_")
                    .append(i)
                    .append("_ITEM_CODE;");
            fieldsBuilder.append("SECTION_")
                    .append(i)
                    .append("_ITEM_NAME;");
            fieldsBuilder.append("SECTION_")
                    .append(i)
                    .append("_ITEM_AMOUNT;");
        }
        return fieldsBuilder.toString();
    }

    /**
     * Loads a budget item by budget id, section id and code. A missing item and a load failure
     * both become unchecked exceptions, which invoke wraps into a SinkerException.
     */
    private BudgetItemInfo getBudgetCode(IJeevesDao dao, long budgetId, long sectionId, String budgetCode) {
        try {
            BudgetItemInfo budgetItem = dao.loadBudgetItemInfo(budgetId, sectionId, budgetCode);

            if (budgetItem == null) {
                throw new RuntimeException(MessageFormat.format("Статья не найдена по индентификатору бюджета: {0}, " +
                        "идентификатору разреза: {1} и коду: {2}", budgetId, sectionId, budgetCode));
            }

            return budgetItem;
        } catch (CountersException e) {
            throw new RuntimeException("Ошибка при загрузке бюджетной статьи", e);
        }
    }

    /**
     * Loads a budget code section by id. A missing section and a load failure both become
     * unchecked exceptions, in the same way as getBudgetCode.
     */
    private BudgetCodeSectionInfo getBudgetCodeSection(IJeevesDao dao, long sectionId) {
        try {
            BudgetCodeSectionInfo codeSection = dao.loadBudgetCodeSection(sectionId);

            if (codeSection == null) {
                throw new RuntimeException("Справочник аналитических разрезов не найден по идентификатору: " + sectionId);
            }

            return codeSection;
        } catch (CountersException e) {
            throw new RuntimeException("Ошибка при загрузке справочника аналитических разрезов", e);
        }
    }

    /**
     * Sorts the rows in place. With the client property REPORTS.REESTR.PAYMENT.FREE_SORT_ENABLE
     * equal to "true" and a non-empty sort state, each semicolon-separated command is a sign
     * followed by a field id or name. For example, "-5;+ST" means field 5 descending, then ST
     * ascending. Otherwise the rows sort by DATE_DOC and then NUM_DOC, both descending.
     */
    private void sortPayments(IJeevesDao dao, List<Map<String, String>> data, String columnSortState) throws CountersException {
        String paramClient = dao.getClientProperty("REPORTS.REESTR.PAYMENT.FREE_SORT_ENABLE");
        List<PaymentComparator> comparators = new ArrayList<>();
        ContentMeta meta;

        if ("true".equals(paramClient) && !isEmpty(columnSortState)) {
            meta = getDocDef(DOC_TYPE);
            for (String command : columnSortState.split(";")) {
                String fieldName = getFieldName(command.substring(1), meta);
                // Only a leading '+' means ascending, and any other first character gives
                // descending order.
                comparators.add(new PaymentComparator(fieldName, command.charAt(0) == '+'));
            }
        } else {
            comparators.add(new PaymentComparator("DATE_DOC", false));
            comparators.add(new PaymentComparator("NUM_DOC", false));
        }

        // Sorting runs from the last comparator to the first. Collections.sort is stable, so the
        // first command becomes the primary key and later commands break its ties.
        for (int i = comparators.size() - 1; i >= 0; i--) {
            Collections.sort(data, comparators.get(i));
        }
    }

    /**
     * The status and the C, COM and A codes are field names already. Any other value is parsed as
     * a numeric field id and resolved to its name through the document definition.
     */
    private static String getFieldName(String field, ContentMeta meta) {
        switch (field) {
            case "ST":
            case "C":
            case "COM":
            case "A":
                return field;
            default:
                return meta.getField(Integer.parseInt(field)).getName();
        }
    }

    /**
     * Compares row maps on one field and picks the comparison from the field name. type 1 compares
     * values as BigDecimal, type 2 as parsed dates, and type 3 compares status descriptions. Any
     * other field keeps type 0 and is compared as text.
     */
    class PaymentComparator implements Comparator<Map<String, String>> {
        private String fieldName;
        private int type;
        private boolean isAsc;

        PaymentComparator(String field, boolean asc) {
            fieldName = field;
            isAsc = asc;

            if ("NUM_DOC".equals(field) || "AMOUNT".equals(field) || "SUM".equals(field)) {
                // Numeric comparison orders "9" before "10", where text comparison would put "10"
                // first.
                type = 1;
            } else if ("DATE_DOC".equals(field)) {
                type = 2;
            } else if ("ST".equals(field)) {
                type = 3;
            }
        }

        @Override
        public int compare(Map<String, String> m1, Map<String, String> m2) {
            int result;

            if (type == 1) {
                result = (new BigDecimal(m1.get(fieldName))).compareTo(new BigDecimal(m2.get(fieldName)));
            } else if (type == 2) {
                result = DateUtils.parseDate(m1.get(fieldName)).compareTo(DateUtils.parseDate(m2.get(fieldName)));
            } else if (type == 3) {
                String status1 = m1.get(fieldName);
                String status2 = m2.get(fieldName);
                // Statuses are ordered by their description text, not by their numeric code.
                result = Status.valueOf(Integer.parseInt(status1)).getDescription()
                        .compareTo(Status.valueOf(Integer.parseInt(status2)).getDescription());
            } else {
                result = compareItems(m1.get(fieldName), m2.get(fieldName));
            }

            // Descending order is made by negating the result of the ascending comparison.
            if (!isAsc) {
                return -result;
            } else {
                return result;
            }
        }

        /**
         * Compares two text values, with null sorting before any non-null value and two nulls
         * counting as equal. This null handling applies only to the type 0 branch of compare.
         */
        private int compareItems(Comparable<String> item1, Comparable<String> item2) {
            if (item1 == null) {
                return (item2 == null) ? 0 : -1;
            } else {
                return (item2 == null) ? 1 : item1.compareTo((String) item2);
            }
        }
    }

}
