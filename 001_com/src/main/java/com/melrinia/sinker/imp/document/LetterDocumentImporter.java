/*
 * Imports a letter through the base importer, then looks up a bank branch by the name in the
 * record's RECIPIENT field. When a branch is found, its id is stored on the saved letter. Counter
 * and Sinker exceptions from either step are rewrapped as ImportCoreException.
 */
package com.melrinia.sinker.imp.document;

import serial.CountersException;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.document.ContentType;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.imp.content.DocumentContentPrepareHelper;

import java.util.List;

/**
 * Проставление атрибутов письма
 */
class LetterDocumentImporter extends BaseDocumentImporter
{
    private static final String RECIPIENT = "RECIPIENT";

    LetterDocumentImporter(final ImportSession importSession, final DocumentContentPrepareHelper prepareHelper)
    {
        super(importSession, prepareHelper);
    }

    @Override
    protected long saveDocument(final TypedContent doc, final ImportDocument import_doc, final ContentType contentType) throws Exception
    {
        try
        {
            long docId = super.saveDocument(doc, import_doc, contentType);
            IJeevesDao clientDao = prepareHelper.getClientDao();
            PersistentDocument orm = clientDao.loadDocumentById(docId);
            // The lookup runs after the save, so the letter is already stored even if the lookup
            // throws.
            String bankBranchId = getBankBranchId(import_doc.get(RECIPIENT));
            if (bankBranchId != null)
            {
                // The recipient attributes are set only when a branch is found; otherwise the
                // letter keeps what the base save wrote.
                orm.setAttribule("RCPT", bankBranchId);
                orm.setAttribule("RCPT_CH", "1");
                clientDao.updateOrm(orm);
            }
            return docId;
        }
        catch (CountersException | SinkerException countersEx)
        {
            throw new ImportCoreException("Ошибка при импорте писем", countersEx);
        }
    }

    /**
     * Searches the bank directory by name and returns the branch id of the first matching entry
     * whose BIC has branch info, or null when no entry has any.
     */
    private String getBankBranchId(String name) throws CountersException
    {
        IJeevesDao ibankClientDao = prepareHelper.getIbankDao();
        List<RussianSWIFTInfo> infoList = ibankClientDao.listRussianSwiftInfoByName(name, 0);
        for (RussianSWIFTInfo i : infoList)
        {
            BankBranchInfo branchInfo = ibankClientDao.loadBankBranchInfo(i.bic);
            if (branchInfo != null)
            {
                return String.valueOf(branchInfo.branchId);
            }
        }
        return null;
    }
}
