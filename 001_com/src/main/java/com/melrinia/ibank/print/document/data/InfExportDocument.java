/*
 * Export content extended with the document's ids (own, owner, recipient, branch), its comments,
 * current state and state time, attachments, meta and history.
 */
package com.melrinia.ibank.print.document.data;

import java.util.Date;
import java.util.List;

public interface InfExportDocument extends InfExportContent {
    Long getId();
    Long getOwnerId();
    Long getRecipientId();
    Long getBranchId();
    String getClientComment();
    String getComment();
    Date getStateTime();
    InfStatus getStateCode();
    List<InfAttach> getAttachments();
    boolean hasAttachments();
    InfDocumentMeta getMeta();
    InfHistory getHistory();

    <NativeImpl> NativeImpl castToNative();
}
