/*
 * Post-processes each import result. A top-level error message gets an "Ошибка: " prefix, and a
 * log line is written for every result in the tree that failed or was only partly imported.
 */
package com.melrinia.sinker.imp.document;

import com.melrinia.imp.core.document.IDocumentImportResultProcessor;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.imp.core.objects.ImportResultState;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.pc_banking.engine.Handler;

public class DocumentImportResultProcessor implements IDocumentImportResultProcessor
{
    protected ImportSession importSession;

    public DocumentImportResultProcessor(ImportSession importSession)
    {
        this.importSession = importSession;
    }

    @Override
    public ImportResult process(ImportDocument doc, ImportResult res)
    {
        // Only the top result gets the prefix, and nested results are logged with their messages
        // unchanged. The prefix is added before logging, so the top error's log line shows it
        // twice.
        if (res.getState() == ImportResultState.ERROR)
        {
            res.setMessage("Ошибка: " + res.getMessage());
        }
        logImportResultRecursively(res);

        return res;
    }

    /**
     * Walks the result and its records depth first; results in any other state produce no line,
     * but their children are still visited.
     */
    private void logImportResultRecursively(ImportResult res)
    {
        if(res.getState() == ImportResultState.PARTIALLY_IMPORTED)
        {
            Handler.writeLog("Запись '" + res.getSubjectName() + "' удалось импортировать только частично, " +
                    "причина: '" + res.getMessage() + "'");
        }
        if (res.getState() == ImportResultState.ERROR)
        {
            Handler.writeLog("Ошибка: Запись '" + res.getSubjectName() + "' импортировать не удалось, " +
                    "причина: '" + res.getMessage() + "'");
        }

        for (ImportResult r : res.getRecords())
        {
            logImportResultRecursively(r);
        }
    }
}
