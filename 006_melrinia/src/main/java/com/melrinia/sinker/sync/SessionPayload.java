/*
 * Builds a binary stream holding an optional client name and a list of document contents. addEntry
 * and setClientNameText add to totalSize, so size() reports the byte count before writeTo streams
 * anything. writeTo writes the name as a 4-byte length plus Cp1251 bytes. It then opens an
 * attachment store for sessionId and database, writes each entry in insertion order, and stops the
 * store. For example, a 5-byte name and one 100-byte entry give 4+5+12+100 = 121 bytes.
 * setSessionId and setDatabase come before writeTo.
 */
package com.melrinia.sinker.sync;

import com.melrinia.util.AttachmentStore;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.SizedWritable;
import com.melrinia.util.SessionFactory;
import com.melrinia.util.XmlElement;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SessionPayload implements SizedWritable {
    private DatabaseConnection database;
    private BigInteger sessionId;

    private byte[]                 clientNameBytes;
    private int                    totalSize;
    private List                   entries = new ArrayList();

    public void addEntry(final long id, final int dataLength) {
        final SessionPayloadEntry entry = new SessionPayloadEntry(this, id, dataLength);

        entries.add(entry);

        totalSize += entry.size();
    }

    public void setClientNameText(final XmlElement clientNameNode) throws UnsupportedEncodingException {
        // The added 4 bytes count the int length prefix that writeTo emits before the name.
        clientNameBytes  = clientNameNode.toString().getBytes("Cp1251");
        totalSize       += 4 + clientNameBytes.length;
    }

    @Override
    public void writeTo(final OutputStream output) throws IOException {
        final DataOutputStream out = new DataOutputStream(output);

        // Without a client name, neither the prefix nor any bytes are written, matching what
        // totalSize counted.
        if (clientNameBytes != null) {
            out.writeInt(clientNameBytes.length);
            out.write(clientNameBytes);
            out.flush();
        }

        AttachmentStore connection = null;

        try {
            connection = SessionFactory.getInstance().openAttachmentStore(sessionId, database);

            for (final Iterator it = entries.iterator(); it.hasNext();) {
                final SessionPayloadEntry entry = (SessionPayloadEntry) it.next();

                entry.writeEntry(out, connection);
            }
        } finally {
            // Stopped in finally so the store is released even when an entry write throws.
            if (connection != null) {
                connection.stop();
            }
        }
    }

    @Override
    public int size() {
        return totalSize;
    }

    public BigInteger getSessionId() {
        return sessionId;
    }

    public void setSessionId(final String sessionId) {
        // Parses decimal text; non-numeric input throws NumberFormatException.
        this.sessionId = new BigInteger(sessionId);
    }

    public void setDatabase(final DatabaseConnection database) {
        this.database = database;
    }
}
