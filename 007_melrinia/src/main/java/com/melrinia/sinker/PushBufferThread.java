/*
 * Acts as a reader that pushes a fixed list of entries into a shared buffer. run proceeds only if
 * it can claim the buffer under a name made from its hash code. It then pushes a header and writes
 * every entry keyed by its ID. Whether or not that succeeds, it flushes, releases ownership and
 * calls pushUserRecord.
 */
package com.melrinia.sinker;

import com.melrinia.ui.ArrayEnumerator;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.OwnedBuffer;
import com.melrinia.ui.ResponseReader;
import com.melrinia.ui.ResponseSink;

import java.io.IOException;

public class PushBufferThread extends ResponseReader {
    private ArrayEnumerator entries;
    private ResponseSink buffer;

    public PushBufferThread(ArrayEnumerator entries, ResponseSink buffer) throws Exception {
        this.entries = entries;
        this.buffer = buffer;
    }

    @Override
    public synchronized void setSink(ResponseSink buffer) {
        this.buffer = buffer;
    }

    @Override
    public ResponseSink getSink() {
        return buffer;
    }

    @Override
    public void run() {
        if (buffer == null)
            return;

        OwnedBuffer ob = (OwnedBuffer) buffer;
        String tname = Integer.toString(hashCode());
        // If the buffer cannot be claimed, nothing is pushed and the finally steps do not run.
        if (!ob.setOwner(tname))
            return;

        ob.push("D\tq\t", tname);

        try {
            ob.prepareBuffer();
            int total = entries.getCount();
            for (int i = 0; i < total; ++i) {
                KeyValueContent kvc = (KeyValueContent) entries.getElement(i);
                String id = kvc.getString("ID");
                if (id == null)
                    id = Integer.toString(i);
                ob.altPush(kvc, id, tname);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SinkerServer.logError(e);
        } finally {
            ob.flushBuffer();
            ob.release(tname);
            pushUserRecord();
        }
    }

    @Override
    public ArrayEnumerator readAll() throws IOException {
        return entries;
    }
}
