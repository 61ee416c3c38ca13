/*
 * Attaches an existing contract to an existing payment order found by the imported record's
 * requisites. save first finds exactly one payment in new or draft status by number, date, payer
 * bank BIC, payer account and amount. It then uses that payment's recipient INN and KPP, with the
 * record's contract number and conclusion date, to find exactly one contract. The contract's
 * number, conclusion date and id are written into the payment, which is saved again, and the
 * payment id becomes the result's document id. Zero or several matches in either lookup raise
 * ImportCoreException.
 */
package com.melrinia.sinker.imp.document;

import com.melrinia.imp.core.content.InfContractFilter;
import com.melrinia.imp.core.document.DocumentFilter;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.utils.ImportUtils;
import com.melrinia.pc_banking.engine.DocumentHandler;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.ContentType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.imp.content.DocumentContentPrepareHelper;
import com.melrinia.sinker.imp.source.ContractSource;
import com.melrinia.sinker.imp.utils.OfflineImportUtils;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Загрузка данных о договоре в платежное поручение
 */
class Contract2PaymentImporter extends BaseDocumentImporter
{
    Contract2PaymentImporter(final ImportSession importSession, final DocumentContentPrepareHelper prepareHelper)
    {
        super(importSession, prepareHelper);
    }

    @Override
    protected void save(String docType, ImportDocument document, ImportResult result) {
        // The payment must be loaded first because the contract lookup takes the recipient INN and
        // KPP from it, not from the imported record.
        ImportDocument paymentDoc = loadPayment(document);
        Contract contract = loadContract(paymentDoc, document);
        long paymentId = Long.valueOf(paymentDoc.get("ID"));
        saveContractInfo(paymentDoc, contract);
        result.setDocId(paymentId);
    }

    private Contract loadContract(ImportDocument paymentDoc, ImportDocument docContract)
    {
        // The recipient INN is required, while the KPP is passed to the filter as found.
        String rcptInn = paymentDoc.get("RCPT_INN");
        if (ImportUtils.isEmpty(rcptInn))
        {
            throw new ImportCoreException("В документе отсутствует обязательное поле: ИНН получателя");
        }
        InfContractFilter contractFilter = new InfContractFilter(docContract.get("CONTRACT_NUM"),
            ImportUtils.parseDate(docContract.get("CONTRACT_CONCLUDE_DATE")));
        contractFilter.setRcptInn(rcptInn);
        contractFilter.setRcptKpp(paymentDoc.get("RCPT_KPP"));
        ContractSource source = prepareHelper.getContractSource();
        List<Contract> contracts = source.getContractList(contractFilter);

        if (contracts.isEmpty())
        {
            throw new ImportCoreException("Договор с заданными реквизитами отсутствует в системе");
        }
        if (contracts.size() > 1)
        {
            throw new ImportCoreException("Найдено более одного договора с заданными реквизитами");
        }

        return contracts.get(0);
    }

    @Override
    protected String makeSubjectName(final String docType, final ImportDocument import_doc)
    {
        // Every record of this type gets the same subject name, whatever its contents.
        return "Договор к уже существующему платежному поручению";
    }

    private ImportDocument loadPayment(ImportDocument docContract)
    {
        // Only new and draft payments are searched, so a payment in any other status is not found
        // and the import fails.
        int[] draftStatCodes = Stream.of(Status.NEW, Status.NEW_LOCAL, Status.DRAFT, Status.DRAFT_LOCAL)
            .mapToInt(Status::intValue).toArray();

        DocumentFilter paymentFilter = new DocumentFilter("doc/payment", draftStatCodes);

        // All five requisites are given as extra filters, and the record's AMOUNT string is passed
        // as is.
        Map<String, String> filters = new LinkedHashMap<String, String>();
        filters.put("NUM_DOC", docContract.get("NUM_DOC"));
        filters.put("DATE_DOC", docContract.get("DATE_DOC"));
        filters.put("PAYER_BANK_BIC", docContract.get("PAYER_BANK_BIC"));
        filters.put("PAYER_ACCOUNT", docContract.get("PAYER_ACCOUNT"));
        filters.put("AMOUNT", docContract.get("AMOUNT"));
        paymentFilter.setAdditionalFilters(filters);
        List<ImportDocument> payments = prepareHelper.getDocumentSource().loadDocuments(paymentFilter);
        if (payments.isEmpty())
        {
            throw new ImportCoreException("Платежное поручение с указанными реквизитами отсутствует в системе");
        }
        if (payments.size() > 1)
        {
            throw new ImportCoreException("Найдено более одного платежного поручения с указанными реквизитами");
        }

        return payments.get(0);
    }

    /**
     * Writes the contract fields into the payment record and saves it over the stored payment;
     * here docContract holds the payment and payment holds the contract.
     */
    private void saveContractInfo(ImportDocument docContract, Contract payment)
    {
        docContract.put("CONTRACT_NUM", payment.contractNum);
        // The conclusion date is written as day, month and four-digit year separated by dots.
        docContract.put("CONTRACT_CONCLUDE_DATE", new SimpleDateFormat("dd.MM.yyyy").format(payment.contractConcludeDate));
        docContract.put("CONTRACT_ID", String.valueOf(payment.id));

        final TypedContent orders = OfflineImportUtils.makeTypedContentFromContent(docContract.getDocType(), docContract);
        try
        {
            IJeevesDao clientDao = prepareHelper.getClientDao();
            long oid = Long.valueOf(docContract.get("ID"));
            PersistentDocument doc = clientDao.loadDocumentById(oid);
            // The stored CC and OA attributes are read and passed back unchanged into the update.
            String cc = doc.getAttribule("CC");
            String oa = doc.getAttribule("OA");
            int docStatus = doc.getStatus();
            // Draft statuses save as drafts, while a payment found in NEW or NEW_LOCAL status
            // saves as a document.
            ContentType cType = Stream.of(Status.DRAFT, Status.DRAFT_LOCAL).mapToInt(Status::intValue)
                .anyMatch(code -> code == docStatus)
                ? ContentType.DRAFT : ContentType.DOCUMENT;
            DocumentHandler.updateDocument(clientDao, orders, oid, "T", cc, oa, cType);
        }
        catch (Exception e)
        {
            // Any failure from loading or updating is rethrown as ImportCoreException with the
            // cause kept.
            throw new ImportCoreException("Ошибка при сохранении документа", e);
        }
    }
}
