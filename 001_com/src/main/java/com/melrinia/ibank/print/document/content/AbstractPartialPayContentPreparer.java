/*
 * Builds the print-form context about partial payments of a document. isNeededToPrepare admits
 * only four states. prepareContent needs the history record of entering ST_IN_CATALOG, and stops
 * if the document reached the subclass-given status after that time. Otherwise it stores the entry
 * date and asks the subclass, through needFillPartialPayInfo, whether to load payments. Payments
 * are fetched from the service with a filter built from document fields and type-specific values,
 * then sorted and given running remains. When needOperatorSignInfo is set, signature details of
 * the last signed operation are added.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.DateExportUtils;
import com.melrinia.ibank.print.KeyInfo;
import com.melrinia.ibank.print.TimeFormater;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;
import com.melrinia.ibank.print.entity.PartialPayFilterValues;
import com.melrinia.ibank.print.entity.PartialPayOpersComparator;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractPartialPayContentPreparer implements IBankDataContentPreparer {
    /**
     * Passed as the second argument of service.getKeyInfo when looking up the operator's key.
     */
    private static final int BANK_EMPLOYER = 2;

    // Состояния документа, в которых подготавливаются сведения о частичных оплатах.
    private static final List<InfStatus> ACTUAL_STATES_FOR_PARTIAL_PAYMENTS
            = Arrays.asList(InfStatus.ST_IN_CATALOG, InfStatus.ST_EXECUTED, InfStatus.ST_REJECTED,
            InfStatus.ST_DELETED_AFTER_REJECT);

    /**
     * Pattern dd.MM.yyyy, shared by IN_ACC9092_DATE and LAST_DATE_PAY.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * State whose history record, if later than the ST_IN_CATALOG entry, suppresses all output of
     * prepareContent.
     */
    private InfStatus status;
    /**
     * When true, key fields are copied into each payment row and OPERS_SIGN_INFO is built.
     */
    private boolean needOperatorSignInfo;

    AbstractPartialPayContentPreparer(InfStatus status, boolean needOperatorSignInfo){
        this.status = status;
        this.needOperatorSignInfo = needOperatorSignInfo;
    }

    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument document){
        return ACTUAL_STATES_FOR_PARTIAL_PAYMENTS.contains(document.getStateCode());
    }

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> context)
            throws Exception {

        InfHistory history = document.getHistory();
        // Without a record of entering ST_IN_CATALOG, nothing is added to the context.
        InfHistoryRecord r = service.getStateChangeRecordByStateCode(history, InfStatus.ST_IN_CATALOG);

        if (r == null){
            return;
        }

        Date actionTime = r.getActionTime();
        r = service.getStateChangeRecordByStateCode(history, status);
        // after is strict, so a status record with the same time as the ST_IN_CATALOG entry does
        // not stop preparation.
        if (r != null && r.getActionTime().after(actionTime)) {
            return;
        }
        // Holds the time of entering ST_IN_CATALOG.
        context.put("IN_ACC9092_DATE", sdf.format(actionTime));

        if (needFillPartialPayInfo(service, document)){
            fillPartialPayInfo(service, document, context);
        }
    }

    /**
     * Нужно ли добавлять информацию по частичным проплатам в документ. В наследниках проверка наличия особенностей для конкретного вида документов
     * @return true, если сведения по частичным проплатам нужно заполнить
     */
    abstract boolean needFillPartialPayInfo(IExportService service, InfExportDocument document);

    /**
     * Заполнение сведений по частичным проплатам. Общий метод для всех видов документов с подтверждением оплаты
     */
    private void fillPartialPayInfo(IExportService service, InfExportDocument document, Map<String, Object> context)
            throws Exception {
        List<Map<String, Object>> paidAmountItems = new ArrayList<Map<String, Object>>();
        Date maxPayDate = null;
        // Set to true by the first payment whose NPP is empty. It tells the comparator how to
        // order the rows.
        boolean isEmptyKeys = false;
        for (Map<String, String> item : service.loadPartialPayInfo(createFilter(service, document))) {
            Map<String, Object> pay = new HashMap<String, Object>();
            String key = item.get("NPP");
            if (!isEmptyKeys && Util.isEmpty(key)) {
                isEmptyKeys = true;
            }
            pay.put("NUM_PAY", key);
            String datePay = item.get("OD");
            pay.put("DATE_PAY", datePay);
            try {
                // Tracks the latest payment date. A parse failure is wrapped by the service and
                // aborts the whole preparation.
                Date date = DateExportUtils.parseDate(datePay);
                maxPayDate = maxPayDate == null || date.compareTo(maxPayDate) > 0 ? date : maxPayDate;
            } catch (ParseException e) {
                throw service.createException(e);
            }
            pay.put("NUM_DOC", item.get("ND"));
            pay.put("AMOUNT", item.get("D"));
            pay.put("REMAINS", item.get("RS"));
            // Key fields are copied only when signature info is wanted, since the later loop reads
            // them from these rows.
            if (needOperatorSignInfo) {
                pay.put("KEY_ID", item.get("KEY_ID"));
                pay.put("SIGN_TS", item.get("SIGN_TS"));
                pay.put("OWNER_KEY_INF", item.get("OWNER_KEY_INF"));
            }
            paidAmountItems.add(pay);
        }
        // With no payments, none of PAID_AMOUNT_ITEMS, PAID_AMOUNT or LAST_DATE_PAY is put.
        if (paidAmountItems.isEmpty()) {
            return;
        }
        // Sorting must come before the remains loop, because remains accumulate in list order.
        Collections.sort(paidAmountItems, new PartialPayOpersComparator(isEmptyKeys));

        // Заполняем остатки
        BigDecimal totalRemains = (BigDecimal) document.get("AMOUNT");
        // Subtracts each AMOUNT from the document AMOUNT in sorted order. A row without RS gets
        // the running value: with AMOUNT 1000 and payments 300 and 200, it gets 700 and then 500.
        // Rows that have RS keep their own value but still reduce the running total.
        for (Map<String, Object> item : paidAmountItems) {
            BigDecimal deviationAmount = new BigDecimal((String) item.get("AMOUNT"));
            totalRemains = totalRemains.subtract(deviationAmount);
            if (item.get("REMAINS") == null) {
                item.put("REMAINS", totalRemains.toString());
            }
        }
        context.put("PAID_AMOUNT_ITEMS", paidAmountItems);

        // The total paid is taken from the document, not summed from the rows.
        BigDecimal amountFromDoc = (BigDecimal) document.get("PAID_AMOUNT");
        if (amountFromDoc != null) {
            context.put("PAID_AMOUNT", amountFromDoc);
        }
        if (maxPayDate != null) {
            context.put("LAST_DATE_PAY", sdf.format(maxPayDate));
        }
        if (needOperatorSignInfo) {
            // Walks from the end of the sorted list. Only the last operation with both a key id
            // and a sign time is used, after which the loop breaks.
            for (int i = paidAmountItems.size() - 1; i >= 0; i--) {
                Map<String, Object> oper = paidAmountItems.get(i);
                String keyId = (String) oper.get("KEY_ID");
                String signTime = (String) oper.get("SIGN_TS");
                if (!Util.isNotEmpty(keyId) || !Util.isNotEmpty(signTime)) {
                    continue;
                }
                Map<String, Object> signInfo = new HashMap<String, Object>();
                signInfo.put("SIGNER_KEY", keyId);
                signInfo.put("SIGNER_NAME", (String) oper.get("OWNER_KEY_INF"));
                signInfo.put("SIGN_TS", signTime);
                // Copied from whatever CURRENT_TIME the context already holds; null if it is
                // absent.
                signInfo.put("CURRENT_TIME", (String) context.get("CURRENT_TIME"));
                // Long.parseLong throws NumberFormatException for a non-numeric key id.
                KeyInfo ki = service.getKeyInfo(Long.parseLong(keyId), BANK_EMPLOYER);
                // Validity dates are added only when key info is found.
                if (ki != null) {
                    signInfo.put("VALIDITY_FROM_1", TimeFormater.format(ki.getBeginDate()));
                    signInfo.put("VALIDITY_TO_1", TimeFormater.format(ki.getEndDate()));
                }
                context.put("OPERS_SIGN_INFO", signInfo);
                break;
            }
        }
    }

    /**
     * Only non-empty values enter the filter. TYPE is always set.
     */
    private Map<String, String> createFilter(IExportService service, InfExportDocument document) {
        String docType = document.getType();
        PartialPayFilterValues filterValues = PartialPayFilterValues.getDocTypeFilter(docType);
        Map<String, String> filter = new HashMap<String, String>();
        addFilterCondition(filter, "ACCOUNT", document.getValueByName("PAYER_ACCOUNT"));
        String branch = service.getBankInfoFromRef(document).getBic();
        addFilterCondition(filter, "BRANCH", branch);
        addFilterCondition(filter, "CORR_BANK_BIC", document.getValueByName("RCPT_BANK_BIC"));
        String corrAccount = document.getValueByName("RCPT_ACCOUNT");
        // This fixed account value is never added as CORR_ACC.
        if (!"00000000000000000000".equals(corrAccount)) {
            addFilterCondition(filter, "CORR_ACC", corrAccount);
        }
        addFilterCondition(filter, "PAY_DOC_NUM", document.getValueByName("NUM_DOC"));
        addFilterCondition(filter, "PAY_DOC_DATE", document.getValueByName("DATE_DOC"));
        addFilterCondition(filter, "OPER_TYPE", filterValues.getOperTypeValue());
        addFilterCondition(filter, "OPER_CODE", filterValues.getOperCodeValue());
        addFilterCondition(filter, "PAY_DOC_CIPHER", filterValues.getPayDocCipherValue());
        addFilterCondition(filter, "IGNORE_CHECK_REPORT_PERMISSION", "true");
        filter.put("TYPE", "doc/extract");
        return filter;
    }

    private void addFilterCondition(Map<String, String> filter, String name, String value) {
        if (Util.isNotEmpty(value)) {
            filter.put(name, value);
        }
    }
}
