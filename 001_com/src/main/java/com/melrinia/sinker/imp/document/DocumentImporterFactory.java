/*
 * Chooses the importer for an import session by its document type and gives every importer the
 * same prepare helper. Synchronizing sessions get dedicated importers for payments and payment
 * requests. All other types, and those two when not synchronizing, go through the type checks
 * below, and anything unmatched gets BaseDocumentImporter.
 */
package com.melrinia.sinker.imp.document;

import com.melrinia.imp.core.document.IDocumentImporter;
import com.melrinia.imp.core.document.IDocumentImporterFactory;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.sinker.imp.content.DocumentContentPrepareHelper;
import com.melrinia.sinker.imp.reference.BeneficiarImporter;
import com.melrinia.sinker.imp.reference.RecipientImporter;

public class DocumentImporterFactory implements IDocumentImporterFactory {

    private final DocumentContentPrepareHelper prepareHelper;

    public DocumentImporterFactory(DocumentContentPrepareHelper prepareHelper) {
        this.prepareHelper = prepareHelper;
    }

    @Override
    public IDocumentImporter createDocumentImporter(final ImportSession importSession) {
        String docType = importSession.getDocType();
        // The sync check comes first, so a synchronizing session for a payment or payment request
        // never reaches the checks below; for other types the flag has no effect.
        if (importSession.isSynchronizeDocuments()) {
            if ("doc/payment".equals(docType)) {
                return new PaymentSyncDocumentImporter(importSession, prepareHelper);
            }
            if ("doc/payment_request".equals(docType)) {
                return new PaymentRequestSyncDocumentImporter(importSession, prepareHelper);
            }
        }
        if ("doc/payment_app".equals(docType)) {
            return new PaymentAppDocumentImporter(importSession, prepareHelper);
        }
        if ("doc/letter".equals(docType)) {
            return new LetterDocumentImporter(importSession, prepareHelper);
        }
        // Each pair of types shares one importer.
        if ("ref/recipient".equals(docType) || "ref/mrecipient".equals(docType)) {
            return new RecipientImporter(importSession, prepareHelper);
        }
        if ("ref/beneficiar".equals(docType) || "ref/mbeneficiar".equals(docType)) {
            return new BeneficiarImporter(importSession, prepareHelper);
        }
        if ("doc/budget_expense_list".equals(docType)) {
            return new BudgetExpenseListImporter(importSession, prepareHelper);
        }
        if ("doc/transactions_delete".equals(docType) || "doc/transactions_correct".equals(docType)) {
            return new TransactionsDocumentImporter(importSession, prepareHelper);
        }
        if ("doc/contract2payment".equals(docType)) {
            return new Contract2PaymentImporter(importSession, prepareHelper);
        }
        // A null or unknown type lands here, since every check calls equals on the constant.
        return new BaseDocumentImporter(importSession, prepareHelper);
    }
}
