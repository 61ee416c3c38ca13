/*
 * Adapts a PersistentDocument to InfExportDocument. Field values come from the document's content
 * array through the superclass. The other properties are read from the document's string
 * attributes, its status and its type. History is parsed once in the constructor from attribute
 * "H" and kept, and getStateTime takes the action time of its last record. Attachments are decoded
 * from attribute "A" into InfAttach entries each time they are requested.
 */
package com.melrinia.sinker.export.data;

import com.melrinia.ibank.print.document.data.InfAttach;
import com.melrinia.ibank.print.document.data.InfDocumentMeta;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfStatus;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @see InfExportDocument
 */
public class InfExportDocumentImpl extends InfExportContentImpl implements InfExportDocument {
    private PersistentDocument document;
    private InfHistory history;

    public InfExportDocumentImpl(ContentMeta contentMeta, PersistentDocument document) {
        super(contentMeta, document.getContent());
        this.document = document;
        // parseHistory returns null for a null attribute, and in that case getHistory also returns
        // null.
        history = HistoryParser.parseHistory(document.getAttribule("H"));
    }

    @Override
    public PersistentDocument castToNative() {
        return document;
    }

    @Override
    public Date getStateTime() {
        return history.getLastRecord().getActionTime();
    }

    @Override
    public Long getBranchId() {
        String s = document.getAttribule("BID");

        // A null attribute gives null. A non-numeric value throws NumberFormatException.
        return s == null ? null : Long.valueOf(s);
    }

    @Override
    public boolean hasAttachments() {
        String attaches = document.getAttribule("A");
        // Uses the same emptiness test as getAttachments, so hasAttachments is true exactly when
        // getAttachments decodes something.
        return attaches != null && attaches.length() > 0;
    }

    @Override
    public Long getId() {
        return document.getExternalID() == null ? null : Long.valueOf(document.getExternalID());
    }

    @Override
    public String getClientComment() {
        return document.getAttribule("CC");
    }

    @Override
    public String getComment() {
        return document.getAttribule("C");
    }

    @Override
    public Long getOwnerId() {
        return document.getOwnerId();
    }

    @Override
    public Long getRecipientId() {
        return null;
    }

    @Override
    public InfStatus getStateCode() {
        // The integer status is mapped to a Status first and then to InfStatus.
        return InfStatus.get(Status.valueOf(document.getStatus()));
    }

    @Override
    public InfDocumentMeta getMeta() {
        return ContentConverter.getDocDef(document.getType());
    }

    @Override
    public InfHistory getHistory() {
        return history;
    }

    @Override
    public List<InfAttach> getAttachments() {
        String exportedAttaches = document.getAttribule("A");
        List<InfAttach> attachList = new ArrayList<>();
        if (!StringUtils.isEmpty(exportedAttaches)) {
            // Each decoded entry must carry numeric "ID" and "SIZE" values. If either is missing
            // or not a number, parsing throws NumberFormatException and no list is returned.
            for (Content metaAttach : ContentConverter.toContentList(exportedAttaches)) {
                long attachID = Long.parseLong(metaAttach.get("ID"));
                int size = Integer.parseInt(metaAttach.get("SIZE"));
                attachList.add(
                    new InfAttach(
                        attachID,
                        metaAttach.get("NAME"),
                        size
                    )
                );
            }
        }
        return attachList;
    }
}
