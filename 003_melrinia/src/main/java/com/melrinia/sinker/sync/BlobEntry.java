/*
 * Writes one attachment as an id and length header followed by its content from an
 * AttachmentStore, and reports how many bytes that takes.
 */
package com.melrinia.sinker.sync;

import com.melrinia.util.AttachmentStore;

import java.io.DataOutputStream;
import java.io.IOException;

final class BlobEntry {

    private long id;
    private int length;
    final DocumentDataWriter owner;

    BlobEntry(DocumentDataWriter owner, long id, int length) {
	this.owner = owner;
	this.id = id;
	this.length = length;
    }

    public int getSize() {
	// Eight bytes for the id plus four for the length, then the content itself.
	return 12+length;
    }

    public void writeTo(DataOutputStream output, AttachmentStore attachmentStore) throws IOException {
	output.writeLong(id);
	output.writeInt(length);
	attachmentStore.writeContentTo(id, output);
	output.flush();
    }
}
