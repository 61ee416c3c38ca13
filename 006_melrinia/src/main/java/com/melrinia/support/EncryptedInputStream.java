/*
 * Pulls length-prefixed, encrypted, MAC-checked packets from an underlying stream into its own
 * buffer, then serves the decrypted payload through the inherited ByteArrayInputStream reads. Keys
 * are set with initDecryption and initMac before readPacket runs, and each readPacket replaces the
 * buffer contents. An optional PacketListener is told of each stage: key setup, read start,
 * length, raw and decrypted bytes, computed MAC and end of packet.
 */
package com.melrinia.support;

import com.melrinia.security.gepard.Cipher;
import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.Mac;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

class EncryptedInputStream extends ByteArrayInputStream
                    implements PacketSource {

    protected InputStream source;
    
    private Cipher cipher;
    private Mac mac;

    private PacketListener theListener;
    
    protected EncryptedInputStream() {
        // 32770 bytes hold the 2-byte length prefix, the largest allowed payload of 32764 bytes
        // and the 4-byte MAC. count is reset so that nothing is readable until a packet arrives.
        super(new byte[32770]);
        count = 0;

        CryptoFactory f = CryptoFactory.getInstance();
        cipher = f.getCipherOFB();
        mac = f.getMacEngine();
    }

    protected EncryptedInputStream(InputStream source) {
        this();
        this.source = source;
    }

    public void setSource(InputStream source) {
        this.source = source;
    }

    public void setListener(PacketListener l) {
        theListener = l;
    }
    
    public boolean hasData() throws IOException {
        return source.available() > 0;
    }

    public void initDecryption(byte[] key) {
        notifyKeyInit(key, KeyType.DECRYPT_KEY);
        cipher.init(
            1,
            key,
            KeyParams.DEFAULT
        );
    }

    public void initMac(byte[] key) {
        notifyKeyInit(key, KeyType.HASH_KEY);
        mac.init(key, KeyParams.DEFAULT);
    }   // initMac()

    /**
     * Reads one length-prefixed block from the host into the internal buffer.
     * <p>
     * Method decrypts the received data and verifies its MAC.
     * 
     * @throws IOException      I/O error occurred.
     * 
     * @see #source
     */
    void readPacket() throws IOException {
        notifyBeforeRead();
        
        int readedLength;
        
    // префикс
        try {
            // One read may return fewer than two bytes, so the loop below completes the prefix.
            // End of stream right at the start is reported as an empty packet, not as an error.
            readedLength = source.read(buf, 0, 2);

        } catch(IOException ioe) {
            throw new WrappedException("Try to receive data length: GSL host closed connection.", ioe);
        }

        if(readedLength == -1) {
            notifyEndOfPacket(true);
            return;
        }

        int current; // count of read byte
        
        while(readedLength < 2){
            current = source.read(buf, readedLength, 2 - readedLength);
            if(current < 0) {
                throw new WrappedException("Can't receive data length:" + readedLength);
            }
            readedLength += current;
        }

        // The length is big-endian 16-bit: prefix bytes 0x01 0x02 give 258, after which 262 bytes
        // (payload plus MAC) are read starting at offset 2.
        count = buf[0] & 0xff;
        count = (count << 8) | (buf[1] & 0xff);

        int dataLength = count;
        notifyLength(dataLength);
        
        if (count < 0 || dataLength > 32764) {
            throw new WrappedException("Error in message length.");
        }
        
        current = 0;
        readedLength = 2;
        dataLength += 4; // check sum length
        
        // Keeps reading until every payload and MAC byte has arrived; end of stream partway
        // through closes the source and fails.
        while (dataLength != -1 && dataLength > 0) {
            current = source.read(buf, readedLength, dataLength);
            if (current < 0) {
                break;
            }
            readedLength += current;
            dataLength -= current;
        }

        if (current < 0) {
            source.close();
            throw new WrappedException("GSL host closed connection.");
        }

        dataLength = count;
        notifyReceived(buf, 2, dataLength);
        
        // расшифровываем
        cipher.crypt(
            buf,
            2,
            buf,
            2,
            dataLength
        );

        notifyProcessed(buf, 2, dataLength);

        // проверяем контрольную сумму
        mac.update(buf, 0, dataLength + 2);

        // The MAC covers the length prefix plus the decrypted payload, buf[0] through
        // buf[dataLength+1]. Only the first 4 bytes of the computed value are compared with the
        // received ones.
        byte[] localMAC = mac.doFinal();
        notifyMac(localMAC);
           
        if (!BankUtils.regionMatches(localMAC, 0, buf, 2 + dataLength, 4)) {
            throw new WrappedException("Received data is altered.");
        }

        // Reads expose only the payload: they start after the prefix and stop before the MAC, so a
        // 258-byte payload gives pos 2 and count 260.
        pos = 2;
        count += pos;

       // MAC OK
        notifyEndOfPacket(false);

    }   // readPacket()

    /**
     * Only drops the cipher and MAC engines; the underlying source is not closed here.
     */
    public void close() {
        cipher = null;
        mac = null;
    }   // close()
    
    private void notifyKeyInit(byte[] rawKey, KeyType type) {
        if (theListener != null) {
            theListener.keyInit(rawKey, type);
        }
    }
    
    private void notifyBeforeRead() {
        if (theListener != null) {
            theListener.beforeRead();
        }
    }
    
    private void notifyEndOfPacket(boolean isEmpty) {
        if (theListener != null) {
            theListener.endOfPacket(isEmpty);
        }
    }
    
    private void notifyLength(int dataLength) {
        if (theListener != null) {
            theListener.length(dataLength);
        }
    }
    
    private void notifyReceived(byte[] source, int offset, int length) {
        if (theListener != null) {
            theListener.received(source, offset, length);
        }
    }
    
    private void notifyProcessed(byte[] source, int offset, int length) {
        if (theListener != null) {
            theListener.processed(source, offset, length);
        }
    }
    
    private void notifyMac(byte[] mac) {
        if (theListener != null) {
            theListener.mac(mac);
        }
    }
    
}
