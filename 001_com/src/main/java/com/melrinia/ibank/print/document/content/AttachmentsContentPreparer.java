/*
 * Lists the document's attachments under ATTACHMENTS, one NAME and SIZE map each. It runs only
 * when hasAttachments reports some.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfAttach;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentsContentPreparer implements IBankDataContentPreparer {
    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument document){
        return document.hasAttachments();
    }

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> context) {
        List<InfAttach> attachments = document.getAttachments();
        // Attachments are loaded by document id only when the document holds none. An empty list
        // is not reloaded and gives an empty ATTACHMENTS.
        if (attachments == null) {
            attachments = service.loadAttachments(document.getId());
        }
        List<Map<String, Object>> attachmentList = new ArrayList<Map<String, Object>>();
        for (InfAttach attach: attachments) {
            Map<String, Object> attach1 = new HashMap<String, Object>();
            attach1.put("NAME", attach.getName());
            // Size is turned into display text by Util.convertFileSize.
            attach1.put("SIZE", Util.convertFileSize(attach.getSize()));
            attachmentList.add(attach1);
        }
        context.put("ATTACHMENTS", attachmentList);
    }
}
