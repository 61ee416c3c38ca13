/*
 * Buffers written bytes into blocks of up to 32764 payload bytes. Each block is written as a
 * 2-byte big-endian length, the OFB-encrypted payload, and 4 bytes of MAC. The cipher key, MAC key
 * and target stream must all be set before the first block is flushed. A block goes out when the
 * buffer fills during write, or on flush or close.
 */
package com.melrinia.util;

import com.melrinia.security.gepard.Cipher;
import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.Mac;

import java.io.IOException;
import java.io.OutputStream;

public class OutputCipher extends OutputStream implements 
        ProtocolConstants {    

    // 2-byte length header followed by up to 32764 bytes of payload
    protected byte[] buffer = new byte[32770];
    /**
     * count is the number of payload bytes held. position is the next write index, which stays
     * count + 2 because of the header slot.
     */
    protected int count;
    protected int position;
    protected OutputStream out;

    private Cipher cipher;    
    private Mac mac;

    public OutputCipher() {
        reset();                
        
        CryptoFactory factory = CryptoFactory.getInstance();
        this.cipher = factory.getCipherOFB();
        this.mac = factory.getMacEngine();
    }

    protected OutputCipher(OutputStream out) {
        this();
        this.out = out;
    }
    
    public void setOutputStream(OutputStream out) {
        this.out = out;
    }

    public synchronized void write(int b) throws IOException {
        // Once 32764 bytes are pending, the block is flushed before the new byte is stored.
        if (32764-count < 1)
            flushBlock();        
        buffer[position++] = (byte) b;
        count++;        
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {      
        int l = len;
        int offset = off;                                       
        do {            
            // Each pass copies as much as fits in the current block. With 32000 bytes pending and
            // 1000 written, 764 fill and flush the block and the remaining 236 start the next one.
            int localLen = 32764-count;
            localLen = Math.min(localLen, l);            
            System.arraycopy(b, offset, buffer, position, localLen);            
            offset += localLen;
            l -= localLen;                                    
            position += localLen;
            count += localLen;
            if (count == 32764)
                flushBlock();            
        } while (l > 0);   
    }
    
    public synchronized void reset() {                
        // The payload starts at index 2, leaving room for the length header.
        position = 2;
        count = 0;        
    }
    
    public synchronized void flush() throws IOException {       
        flushBlock();        
    }

    public void setCipherKey(byte[] cipherKey) {
        cipher.init(0, cipherKey, StreamFilter.EMPTY_BLOCK);
    }

    public void setMacKey(byte[] macKey) {
        mac.init(macKey, StreamFilter.EMPTY_BLOCK);
    }

    // Writes the length-prefixed encrypted block followed by 4 bytes of its MAC
    void flushBlock() throws IOException {
        if (count > 0) {
            buffer[0] = (byte) (count >> 8);
            buffer[1] = (byte) (count);
            // The MAC covers the header and the plaintext payload and is computed before
            // encryption overwrites the payload in place. Only the first 4 bytes of the MAC are
            // sent.
            mac.update(buffer, 0, 2+count);
            byte[] macBlock = mac.doFinal();
            cipher.crypt(buffer, 2, buffer, 2, count);
            out.write(buffer, 0, 2+count);
            out.write(macBlock, 0, 4);
            out.flush();
            reset();
        }
    }

    public void close() throws IOException {
        flush();
        // After close the buffer and engines are dropped, so the stream cannot be written again.
        buffer = null;
        cipher = null;
        mac = null;
    }
}
