/*
 * Serialises a packet payload made of an optional text block followed by blob entries, and keeps a
 * running byte count for size(). addEntry and setText grow the count as parts are added. writeTo
 * first emits the text as a 4-byte length prefix plus its Cp1251 bytes. It then opens an
 * attachment store for the current packet id and database and lets each entry write itself through
 * that store, in the order the entries were added.
 */
package com.melrinia.sinker.sync;

import com.melrinia.util.AttachmentStore;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.SessionFactory;
import com.melrinia.util.SizedWritable;
import com.melrinia.util.XmlElement;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DocumentDataWriter implements SizedWritable
{
    private BigInteger packetId;
    private List entries = new ArrayList();

    private byte[] textBytes;

    private int totalLength;

    private DatabaseConnection database;

    public void addEntry(long id, int length)
    {
        BlobEntry entry = new BlobEntry(this, id, length);
        entries.add(entry);
        totalLength += entry.getSize();
    }

    /**
     * The XML text is encoded in Cp1251 here, so the count grows by 4 for the length prefix plus
     * the encoded length; 10 encoded bytes add 14.
     */
    public void setText(XmlElement e) throws UnsupportedEncodingException
    {
        textBytes = e.toString().getBytes("Cp1251");
        totalLength += 4 + textBytes.length;
    }

    @Override
    public void writeTo(OutputStream stream) throws IOException
    {
        DataOutputStream out = new DataOutputStream(stream);

        if (textBytes != null) {
            out.writeInt(textBytes.length);
            out.write(textBytes);

            out.flush();
        }

        // The store is stopped in the finally block, so it is released even when an entry write
        // throws.
        AttachmentStore attachmentStore = null;

        try {
            attachmentStore = SessionFactory.getInstance().openAttachmentStore(packetId, database);

            for (Iterator i = entries.iterator(); i.hasNext();) {
                BlobEntry entry = (BlobEntry) i.next();
                entry.writeTo(out, attachmentStore);
            }
        } finally {
            if (attachmentStore != null) {
                attachmentStore.stop();
            }
        }
    }

    @Override
    public int size()
    {
        return totalLength;
    }

    public BigInteger getPacketId()
    {
        return packetId;
    }

    /**
     * Установить идентификатор пакета
     * @param packetId десятичная запись идентификатора пакета
     */
    public void setPacketId(String packetId)
    {
        // The string is parsed as a decimal number; a non-numeric value throws
        // NumberFormatException.
        this.packetId = new BigInteger(packetId);
    }

    /**
     * Установить соединение с базой данных
     * @param database соединение с базой данных
     */
    public void setDatabase(DatabaseConnection database)
    {
        this.database = database;
    }
}
