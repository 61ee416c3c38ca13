/*
 * Runs an ordered chain of content preparers over one document. Every user-data preparer writes
 * into the user-data map. Bank-data preparers write into the bank-data map only when their
 * isNeededToPrepare check passes. Both lists run in the order the builder made them. prepareRecall
 * lets each user preparer adjust the first attachment's data, then stores that data.
 */
package com.melrinia.ibank.print.document;

import com.melrinia.ibank.print.document.content.IBankDataContentPreparer;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfAttach;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.List;
import java.util.Map;

class PreparerEngine {

    private final List<IUserDataContentPreparer> userPreparers;

    private final List<IBankDataContentPreparer> bankPreparers;

    PreparerEngine(List<IUserDataContentPreparer> userPreparers,
                   List<IBankDataContentPreparer> bankPreparers) {
        this.userPreparers = userPreparers;
        this.bankPreparers = bankPreparers;
    }

    /**
     * Наполняем исходный документ данными для печати
     */
    void prepareDocument(IExportService service, InfExportDocument document, PreparerData data)
        throws Exception {

        for (IUserDataContentPreparer userDataContentPreparer : userPreparers) {
            userDataContentPreparer.prepareContent(service, document, data.getUserData());
        }

        for (IBankDataContentPreparer bankPreparer : bankPreparers) {
            if (bankPreparer.isNeededToPrepare(service, document)) {
                bankPreparer.prepareContent(service, document, data.getBankData());
            }
        }
    }

    void prepareRecall(IExportService service, InfExportDocument document, PreparerData data) {
        List<InfAttach> attachments;
        // The document's own attachment list is used, and it is loaded through the service only
        // when it is null.
        if ((attachments = document.getAttachments()) == null) {
            attachments = service.loadAttachments(document.getId());
        }
        // Needs at least one attachment; an empty list throws IndexOutOfBoundsException at get(0).
        Map<String, Object> attach = service.loadAttachment(document, attachments.get(0).getId());

        userPreparers.forEach(preparer -> preparer.prepareRecallContent(service, document, attach));
        // Stored after all preparers have changed the map, so their edits are what ends up under
        // recall-data.
        data.getUserData().put("recall-data", attach);
    }
}
