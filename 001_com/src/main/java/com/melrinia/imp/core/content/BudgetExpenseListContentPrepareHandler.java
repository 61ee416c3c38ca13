package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.DocumentFilter;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.objects.ImportResultState;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.phase.Fields;
import com.melrinia.imp.core.phase.FieldsType;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.source.IBudgetSource;
import com.melrinia.imp.core.source.IDocumentSource;
import com.melrinia.imp.core.source.IReferenceSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Подготовка содержимого списка на расходование средств БН: заполнить
 * реквизиты платежного поручения, бюджеты и разрезы, а так же добавить тип операции
 */
@Bean
public class BudgetExpenseListContentPrepareHandler {

    /**
     * Order matters only for the additional filters below, built from this list in order; these
     * are also the fields required when no linked payment exists.
     */
    private static final List<String> LOOKUP_PAYMENT_FIELDS = Arrays.asList(
            "NUM_DOC", "DATE_DOC", "PAYER_BANK_BIC", "PAYER_ACCOUNT", "AMOUNT"
    );


    /**
     * Обязательные поля если нет ссылки на платежное поручение
     */
    @Fields(FieldsType.REQUIRED_FOR_VALIDATION_FIELDS)
    public List<String> getRequiredFieldsForValidate(@Inject ImportDocument document, @Inject ImportSession session) {
        // Returning null means no extra required fields, because the linked payment supplies the
        // data.
        return getPaymentFromSession(document, session) == null ? LOOKUP_PAYMENT_FIELDS: null;
    }

    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void customProcessContent(@Inject ImportDocument document, @Inject ImportSession session,
                                     @Inject ImportResult result, @Inject IReferenceSource referenceSource,
                                     @Inject IBudgetSource budgetSource, @Inject IDocumentSource source) {
        // Reset first so a document whose payment is not found ends with an empty PAYMENT_ID
        // rather than an old one.
        document.put("PAYMENT_ID", "");
        ImportDocument payment;
        if ((payment = getPaymentFromSession(document, session)) == null) {
            // Ищем платежное поручение по номеру, дате, реквизитам плательщика и сумме
            payment = loadPayment(document, result, source);
        }
        // When no single payment is found, operation code, type and budgets stay unfilled; the
        // error is already in the result.
        if (payment != null) {
            // Добавляем реквизиты платежного поручения
            addPaymentInfo(payment, document);
            document.put("OPER_CODE", "1");
            // Расход
            document.put("OPER_TYPE", "-1");
            // Expense lists fall back to the default expense section for records with no section
            // name.
            BudgetCommonUtils.fillBudgetId(document, referenceSource, budgetSource, result, true, BudgetSectionType.EXPENSE);
        }
    }

    /**
     * A linked payment comes from the LINKED_IDS map in the session, keyed by the document's
     * $LINKED_ID$ value.
     */
    private ImportDocument getPaymentFromSession(ImportDocument document, ImportSession session) {
        String linkedId;
        // A missing $LINKED_ID$ yields null, so such documents are always looked up by requisites
        // instead.
        if ((linkedId = document.get("$LINKED_ID$", null)) != null) {
            HashMap<String, ImportDocument> links = (HashMap<String, ImportDocument>)session.getAttribute("LINKED_IDS");
            if (links != null) {
                return links.get(linkedId);
            }
        }
        return null;
    }

    /**
     * Ищет платежное поручение по тем же реквизитам, что и в документе
     * @param document документ с данными бюджетного списания
     * @param result результат загрузки
     * @param source источник загрузки документов
     * @return соответствующее платежное поручение или null, если оно не единственное
     */
    private ImportDocument loadPayment(ImportDocument document, ImportResult result, IDocumentSource source) {
        List<ImportDocument> payments;
        ImportDocument payment = null;
        // Any count other than one gives null; loadPayments has already reported why.
        if ((payments = loadPayments(document, result, source)).size() == 1) {
            payment = payments.get(0);
        }
        return payment;
    }

    /**
     * Ищет все платежные поручения, которые подходят под список на расходование средств БН
     * @param document документ с данными бюджетного списания
     * @param result результат загрузки
     * @param source источник загрузки документов
     * @return найденные удовлетворяющие условиям платежные поручения
     */
    private List<ImportDocument> loadPayments(ImportDocument document, ImportResult result, IDocumentSource source) {
        // Платежные поручения в подходящих состояниях
        DocumentFilter filter = new DocumentFilter("doc/payment", new int[] { 0, 9000, 34, 9009 });
        Map<String, String> additionalFilters = new LinkedHashMap<String, String>();
        for (String field: LOOKUP_PAYMENT_FIELDS) {
            additionalFilters.put(field, document.get(field));
        }
        filter.setAdditionalFilters(additionalFilters);
        List<ImportDocument> payments = source.loadDocuments(filter);
        // An empty result and a multiple result both give errors, but only the multiple case is
        // replaced by an empty list, so callers see size one or zero.
        if (payments.isEmpty()) {
            result.addRecord(new ImportResult("Н/Д", ImportResultState.ERROR, "Не найдено платежное поручение для основания бюджетного списания"));
        } else if (payments.size() > 1) {
            result.addRecord(new ImportResult("Н/Д", ImportResultState.ERROR, "Найдено более одного платежного поручения для основания бюджетного списания"));
            payments = Collections.emptyList();
        }
        return payments;
    }

    /**
     * Переносит в документ ссылку на платежное поручение и его реквизиты
     */
    private void addPaymentInfo(ImportDocument payment, ImportDocument document) {
        // Only these payment fields are copied; date, payer bank and account are taken from the
        // payment as well, since a linked document need not carry them.
        document.put("PAYMENT_ID", payment.get("ID"));
        document.put("DATE_DOC", payment.get("DATE_DOC"));
        document.put("PAYER_BANK_BIC", payment.get("PAYER_BANK_BIC"));
        document.put("PAYER_ACCOUNT", payment.get("PAYER_ACCOUNT"));
        document.put("PAYER_NAME", payment.get("PAYER_NAME"));
        document.put("RCPT_NAME", payment.get("RCPT_NAME"));
        document.put("RCPT_INN", payment.get("RCPT_INN"));
        document.put("RCPT_KPP", payment.get("RCPT_KPP"));
        document.put("RCPT_BANK_BIC", payment.get("RCPT_BANK_BIC"));
        document.put("RCPT_ACCOUNT", payment.get("RCPT_ACCOUNT"));
        document.put("PAYMENT_DETAILS", payment.get("PAYMENT_DETAILS"));
    }
}
