/*
 * Holds one document record of a SessionPayload. writeEntry emits the id as a long, then the
 * length as an int, and then copies the content from the attachment store; a 100-byte document
 * counts as 112 bytes.
 */
package com.melrinia.sinker.sync;

import com.melrinia.util.AttachmentStore;

import java.io.DataOutputStream;
import java.io.IOException;

final class SessionPayloadEntry {

    final SessionPayload owner;
    private long docId;
    private int  dataLength;

    SessionPayloadEntry(final SessionPayload owner, final long docId, final int dataLength) {
        this.owner      = owner;
        this.docId      = docId;
        this.dataLength = dataLength;
    }

    // id (8 bytes) + length (4 bytes) + document data
    public int size() {
        return 8 + 4 + dataLength;
    }

    public void writeEntry(final DataOutputStream out, final AttachmentStore connection) throws IOException {
        out.writeLong(docId);
        out.writeInt(dataLength);
        connection.writeContentTo(docId, out);
        out.flush();
    }
}
