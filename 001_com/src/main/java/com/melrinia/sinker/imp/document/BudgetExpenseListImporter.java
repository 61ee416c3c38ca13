/*
 * Imports a budget expense list attached to an existing payment, then rewrites the payment's
 * expense item fields from the list. saveDocument reads the payment id from the import record and
 * loads the payment. It then either inserts the list and links it to the payment, or updates the
 * list already linked to it. Both the list and the payment are written with a draft or document
 * content type taken from the payment's status. updatePayment then picks one list row and stores
 * its code and description on the payment.
 */
package com.melrinia.sinker.imp.document;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.source.IBudgetSource;
import com.melrinia.imp.core.utils.ImportUtils;
import com.melrinia.pc_banking.engine.DocumentHandler;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.content.TypedContentList;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.ContentType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.imp.content.DocumentContentPrepareHelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * При импорте документа "Основание бюджетного списания" в атрибуте "Статья расходной классификации" платежа к коду статьи добавляется "*", если список содержит несколько строк бюджетов
 * Атрибут "Описание статьи расходной классификации" содержит описание строки с наибольшей положительной суммой, раздел которой совпадает с разделом списания бюджета по умолчанию
 */ 
class BudgetExpenseListImporter extends BaseDocumentImporter
{
    /**
     * Payment statuses for which the list and the payment are saved as drafts; any other status
     * saves them as documents.
     */
    private static final List<Integer> DRAFT_STATUS_CODES = Arrays.asList(Status.DRAFT.intValue(), Status.DRAFT_LOCAL.intValue());

    BudgetExpenseListImporter(final ImportSession importSession, final DocumentContentPrepareHelper prepareHelper)
    {
        super(importSession, prepareHelper);
    }

    @Override
    protected long saveDocument(final TypedContent document, final ImportDocument import_doc, final ContentType contentType) throws Exception
    {
        // Without a payment id the list has nothing to attach to, so the import fails before
        // anything is written.
        if (ImportUtils.isEmpty(import_doc.get("PAYMENT_ID")))
        {
            throw new ImportException("Не удалось импортировать документ \"Основание бюджетного списания\"");
        }

        long paymentId = Long.parseLong(import_doc.get("PAYMENT_ID"));
        long budgset;
        // Id of a list already linked to this payment, or null; this chooses between insert and
        // update below, so importing again for the same payment updates that list.
        final String linkFile = prepareHelper.getDocumentSource().getDocLinkId("doc/payment", paymentId, "doc/budget_expense_list");
        IJeevesDao clientDao = prepareHelper.getClientDao();
        PersistentDocument doc = clientDao.loadDocumentById(paymentId);
        ContentType cType = DRAFT_STATUS_CODES.contains(doc.getStatus()) ? ContentType.DRAFT : ContentType.DOCUMENT;

        if (linkFile == null)
        {
            budgset = DocumentHandler.insertDocument(clientDao, document, null, null, cType);
            DocumentHandler.linkDocuments(clientDao, doc.getType(), paymentId, "doc/budget_expense_list", budgset);
        }
        else
        {
            budgset = Long.parseLong(linkFile);
            DocumentHandler.updateDocument(clientDao, document, budgset, null, null, null, cType);
        }

        updatePayment(document, doc, cType);

        return budgset;
    }

    /**
     * Scans the ITEMS rows, skipping rows without a budget id, and keeps the row with the largest
     * positive amount whose section equals the default debit section of its budget. For example,
     * rows of 100 (section matches) and 300 (section differs) give the code of the 100 row, and
     * since two rows were counted the code gets a trailing "*".
     */
    private void updatePayment(final TypedContent items, final PersistentDocument doc, final ContentType contentType) throws Exception
    {
        TypedContentList list = items.getListField("ITEMS");
        BigDecimal maxAmount = BigDecimal.ZERO;
        String articleCode = "";
        String articleDescr = "";
        String debitSection = null;
        int count = 0;
        IBudgetSource budgetSource = prepareHelper.getBudgetSource();
        for (TypedContent item : list)
        {
            if (item.get("ITEM_BUDGET_ID") == null)
            {
                continue;
            }
            count++;
            long budgetId = Long.parseLong(item.get("ITEM_BUDGET_ID"));
            String code = item.get("ITEM_CODE");
            // A missing or non-numeric amount makes the BigDecimal constructor throw, failing the
            // whole import.
            BigDecimal amount = new BigDecimal(item.get("ITEM_AMOUNT"));

            // maxAmount starts at zero and the test is strict, so zero or negative amounts, and
            // ties with the chosen amount, never replace it.
            if (amount.compareTo(maxAmount) > 0)
            {
                // For budget id -1 no lookup is made, and debitSection keeps the value found for
                // an earlier row, or null if there was none.
                if (-1 != budgetId)
                {
                    debitSection = budgetSource.getDefaultBudgetDebitSectionId(budgetId);
                }
                String section = item.get("ITEM_SECTION_ID");

                if (debitSection != null && debitSection.equals(section))
                {
                    maxAmount = amount;
                    articleCode = code;
                    articleDescr = budgetSource.getBudgetDescription(budgetId, code, section);
                }
            }
        }

        // If no row qualified, the code and description stay empty, and with more than one counted
        // row the item becomes just "*".
        Map fields = ContentConverter.toObjectMap(doc);
        fields.put("EXPENSE_ITEM", (count > 1 ? articleCode + "*" : articleCode));
        fields.put("EXPENSE_ITEM_DESCRIPTION", articleDescr);
        TypedContent orders = ContentConverter.toTypedContent(doc.getType(), fields);
        DocumentHandler.updateDocument(prepareHelper.getClientDao(), orders, doc.oid, null, null, null, contentType);
    }
}
