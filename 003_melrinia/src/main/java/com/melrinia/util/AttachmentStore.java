package com.melrinia.util;

import com.melrinia.sinker.core.Attachment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Attachments of one session's local database, with a journal (uncommitted.tmp in the session's
 * directory) of the last operation. The journal stays until the next operation begins; recover()
 * replays it, finishing or rolling back an operation that was interrupted (a replay of a finished
 * one changes nothing). One user at a time: SessionFactory hands the store out again once stop()
 * has been called.
 */
public class AttachmentStore {
    private final File dir;
    private final File journalFile;
    private DatabaseConnection repository;
    private DataOutputStream journal;
    private boolean finished = true;

    public AttachmentStore(File dir, DatabaseConnection repository) {
        this.dir = dir;
        this.journalFile = new File(dir, "uncommitted.tmp");
        this.repository = repository;
    }

    public void setRepository(DatabaseConnection repository) {
        this.repository = repository;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    /** Ends this user's work with the store and wakes the sessions waiting for it. */
    public synchronized void stop() {
        IoUtils.closeQuietly(journal);
        journal = null;
        finished = true;
        notifyAll();
    }

    /** Replays the journal left by an interrupted operation, then takes the store for use. */
    public synchronized void recover() {
        if (journalFile.exists()) {
            try {
                replay();
                journalFile.delete();
            } catch (Exception e) {
                // the journal stays for the next attempt and the store is not taken
                e.printStackTrace();
                throw new RuntimeException("Journal replay failed", e);
            }
        }
        finished = false;
    }

    private void replay() throws DocSyncException, IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(journalFile));
        try {
            int operation = in.readInt();
            switch (operation) {
            case DocOperation.INSERT_DOC:
                new DocumentInserter(this, repository).readIdMap(in);
                break;
            case DocOperation.REMOVE_DOC_BY_SERVER:
                new DocumentDeleter(this, repository).restoreDocument(in);
                break;
            case DocOperation.UPDATE_DOC:
                new DocumentSyncService(this, repository).replayPendingUpdates(in);
                break;
            case DocOperation.INSERT_ATTACH:
                // no commit marker: the attachment never reached its document
                long attachId = in.readLong();
                if (in.read() < 0) {
                    deleteAttachment(attachId);
                }
                break;
            case DocOperation.REMOVE_ATTACH:
                // the attachment ID is journalled once the document no longer lists it
                in.readLong();
                deleteAttachment(in.readLong());
                break;
            case DocOperation.REMOVE_DOC_BY_USER:
                // attachments and document ID are journalled before the document is deleted
                int count = in.readInt();
                Long[] ids = new Long[count];
                for (int i = 0; i < count; i++) {
                    ids[i] = Long.valueOf(in.readLong());
                }
                long docId = in.readLong();
                if (holds(docId)) {
                    repository.delete(Long.valueOf(docId));
                }
                deleteAttachments(Arrays.asList(ids));
                break;
            default:
                break;
            }
        } catch (EOFException e) {
            // the journal ends before the step the replay needs: nothing to undo
        } finally {
            in.close();
        }
    }

    /** Starts the journal of a new operation. */
    public void beginOperation(int operation) throws IOException {
        closeJournal();
        dir.mkdirs();
        journal = new DataOutputStream(new FileOutputStream(journalFile));
        journal.writeInt(operation);
        journal.flush();
    }

    public void writeId(long id) throws IOException {
        journal.writeLong(id);
        journal.flush();
    }

    public void writeListSize(int size) throws IOException {
        journal.writeInt(size);
        journal.flush();
    }

    public void writeIds(Collection ids) throws IOException {
        journal.writeInt(ids.size());
        for (Iterator it = ids.iterator(); it.hasNext();) {
            journal.writeLong(((Long) it.next()).longValue());
        }
        journal.flush();
    }

    public void writeCommitMarker() throws IOException {
        journal.writeByte(1);
        journal.flush();
    }

    public void closeJournal() throws IOException {
        if (journal != null) {
            journal.close();
            journal = null;
        }
    }

    /** Stores an empty attachment for the external ID and journals its new ID. */
    public long insertAttachment(String externalId) throws DocSyncException, IOException {
        Attachment attachment = new Attachment();
        attachment.externalId = externalId;
        long id = repository.insert(attachment).longValue();
        writeId(id);
        return id;
    }

    /** Reads the attachment's content, length bytes, from the stream into its record. */
    public void saveContent(long id, InputStream is, int length) throws DocSyncException, IOException {
        byte[] data = new byte[length];
        new DataInputStream(is).readFully(data);
        Attachment attachment = (Attachment) repository.load(Long.valueOf(id));
        attachment.bytes = data;
        repository.update(Long.valueOf(id), attachment);
    }

    public void writeContentTo(long id, OutputStream out) throws DocSyncException, IOException {
        Attachment attachment = (Attachment) repository.load(Long.valueOf(id));
        out.write(attachment.getBytes());
    }

    /** An attachment already gone is left alone, so journals replay safely. */
    public void deleteAttachment(long id) throws DocSyncException {
        if (holds(id)) {
            repository.delete(Long.valueOf(id));
        }
    }

    /** The database throws "Invalid object key" for an ID it no longer holds. */
    private boolean holds(long id) {
        try {
            return repository.load(Long.valueOf(id)) != null;
        } catch (DocSyncException e) {
            return false;
        }
    }

    public void deleteAttachments(Collection ids) throws DocSyncException {
        for (Iterator it = ids.iterator(); it.hasNext();) {
            deleteAttachment(((Long) it.next()).longValue());
        }
    }
}
