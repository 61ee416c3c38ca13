package com.melrinia.util;

import com.melrinia.document.DefaultContent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compares the attachments of the server's version of a document with those the local document
 * holds: the external ids that must be downloaded (not held locally yet) and the local ids of the
 * held attachments that the server's version no longer lists.
 */
class UpdateContext {
    private final DocumentSyncService service;
    private final List attachments;
    private final List contents;
    private final Map documentsByExternalId;
    private final Set existingIds = new HashSet();
    private final List attachmentIds = new ArrayList();

    /**
     * @param attachments the server's attachment descriptors (EXT_ID, NAME, SIZE)
     * @param contents the local document's attachment descriptors (ID)
     * @param documentsByExternalId the local descriptors by their attachment's external id
     */
    UpdateContext(DocumentSyncService service, List attachments, List contents, Map documentsByExternalId) {
        this.service = service;
        this.attachments = attachments;
        this.contents = contents;
        this.documentsByExternalId = documentsByExternalId;
    }

    void prepare() {
        Set listed = new HashSet();
        for (Iterator it = attachments.iterator(); it.hasNext();) {
            Long externalId = Long.valueOf(((DefaultContent) it.next()).getValue("EXT_ID"));
            listed.add(externalId);
            if (!documentsByExternalId.containsKey(externalId)) {
                existingIds.add(externalId);
            }
        }
        for (Iterator it = contents.iterator(); it.hasNext();) {
            DefaultContent content = (DefaultContent) it.next();
            Long id = Long.valueOf(content.getValue("ID"));
            if (!listed.contains(externalIdOf(content))) {
                attachmentIds.add(id);
            }
        }
    }

    private Long externalIdOf(DefaultContent content) {
        for (Iterator it = documentsByExternalId.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getValue() == content) {
                return (Long) e.getKey();
            }
        }
        return null;
    }

    /** External ids of the server's attachments that are downloaded anew. */
    Set getExistingIds() {
        return existingIds;
    }

    /** Local ids of the attachments the document drops. */
    List getAttachmentIds() {
        return attachmentIds;
    }
}
