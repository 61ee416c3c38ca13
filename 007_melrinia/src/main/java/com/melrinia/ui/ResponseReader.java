/*
 * Background thread that reads tab-separated key/value records from a stream and pushes them into
 * an owned buffer sink. It claims the buffer under an owner token and pushes each record under its
 * ID, or under its position when there is no ID. It then releases the buffer and signals a pending
 * sink. readAll reads the same record format synchronously into an enumerator.
 */
package com.melrinia.ui;

import com.melrinia.service.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ResponseReader extends Thread {

    private InputStream input;

    private HttpProxyClient parser;

    private ResponseSink sink;

    private ResponseSink pendingSink;

    public ResponseReader() {
        super("pcc");
    }

	public ResponseReader(InputStream is, HttpProxyClient client, ResponseSink sink) throws Exception {
        super("pcc");

		input = is;
		parser =  client;
		this.sink = sink;
	}

    public void setPendingSink(ResponseSink sink) throws Exception {
        this.pendingSink = sink;
    }

    protected ResponseSink getPendingSink() {
        return pendingSink;
    }

    public synchronized void setSink(ResponseSink sink) {
        this.sink = sink;
    }

	public ResponseSink getSink() {
		return sink;
	}

	@Override
	public void run() {
		try {
            // Records are read only when the sink is an OwnedBuffer. The finally block still
            // closes the stream, disconnects and signals in every case.
            if (sink instanceof OwnedBuffer)
                processRecords((OwnedBuffer) sink);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                input.close();
                parser.disconnect();
            }
            catch (Exception e) {
            }
            // Runs after cleanup even when reading failed, so a pending sink is always notified.
            pushUserRecord();
        }
	}

    protected void pushUserRecord() {
        if (null != getPendingSink())
            getPendingSink().push(new Response("USER", getSink(), "table"));
    }

    private void processRecords(OwnedBuffer sink) {
        // The thread's hash code is used as the owner token for claiming, pushing to and releasing
        // the buffer.
        String owner = Integer.toString(hashCode());
        // If another owner holds the buffer, nothing is read. run still closes the stream.
        if (!sink.setOwner(owner))
            return;
        sink.push("D\tq\t", owner);

        try {
            sink.prepareBuffer();

            int position = 0;
            KeyValueContent rec = KeyValueContent.fromStream(input, "Cp1251");
            while (rec != null && rec.size() != 0)  {
                String id = rec.getString("ID");
                // A record without an ID is keyed by its position. For example, the third record
                // becomes "2".
                sink.altPush(rec, id != null ? id : Integer.toString(position), owner);
                ++ position;

                rec = KeyValueContent.fromStream(input, "Cp1251");
            }
        }
        finally {
            // Flush and release happen even if reading throws, so the buffer is not left owned.
            sink.flushBuffer();
            sink.release(owner);
        }
    }

    public ArrayEnumerator readAll() throws IOException {
        Vector src = new Vector();

        KeyValueContent rec = KeyValueContent.fromStream(input, "Cp1251");
        // Reading stops at end of stream or at an empty record, so any records after an empty one
        // are left unread.
        while (rec != null && rec.size() != 0)  {
            src.addElement(rec);
            rec = KeyValueContent.fromStream(input, "Cp1251");
        }

        Object[] objects = new Object[src.size()];
        src.copyInto(objects);
        return new ArrayEnumerator(objects);
    }

}
