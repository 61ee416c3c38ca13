/*
 * Turns a byte stream into framed, encrypted blocks. Writes collect plaintext in buffer after a
 * 2-byte length slot. When MAX_PAYLOAD_SIZE bytes are pending, or flush is called, writeBlock
 * fills in the length and computes the MAC over length and plaintext. It then encrypts the payload
 * in place and sends length, ciphertext and MAC_LENGTH bytes of the digest to out. GslSocket sets
 * both keys and the target stream before it routes data here.
 */
package com.melrinia.net.gsl;

import com.melrinia.security.provider.CryptoEngine;
import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.FallbackCryptoFactory;
import com.melrinia.security.provider.GostCipher;

import java.io.IOException;
import java.io.OutputStream;

class SecureOutputStream extends OutputStream
                          implements GslConstants
{
	
    // Application data is accumulated in the buffer after the length field.
    // A full buffer or flush() sends it out as one encrypted block with its MAC.
    protected byte[] buffer = new byte[BUFFER_SIZE];
    // Number of bytes, that is allready in the buffer
    protected int pending;
    // Current next free space in the buffer
    protected int writePos;
    
    // The OutputStream to which data is written
    protected OutputStream out;
    
    private GostCipher cipher;
    private CryptoEngine mac;
    
    
    protected SecureOutputStream()
    {
    	super();

    	resetBuffer();    	
    	
        FallbackCryptoFactory cf = CryptoFactory.getFaultlessInstance();

        cipher = cf.getCipherOFB();
        mac = cf.getMacEngine();
    }
    
    protected SecureOutputStream(OutputStream pOut)
    {
    	this();
    	
    	out = pOut;
    }

    
    public void setOutputStream(OutputStream pOut)
    {
        out = pOut;
    }
    
	// Write to buffer, and send to output when buffer is full
    @Override
    public synchronized void write(int pVal) throws IOException
    {
        // When the payload is full the pending block is sent first, so no block holds more than
        // MAX_PAYLOAD_SIZE bytes.
        if (MAX_PAYLOAD_SIZE - pending < 1)
        {
            writeBlock();
        }
        
        buffer[writePos++] = (byte)pVal;
        pending++;        
    }
    
    @Override
    public void write(byte[] pBuf) throws IOException
    {
        write(pBuf, 0, pBuf.length);
    }
    
    @Override
    public synchronized void write(byte pBuf[], int off, int len) throws IOException 
    {
        int internalOff = off;
        int internalLen = len;

        // Write long arrays through buffer
        do
        {
            // Each pass copies only what fits in the current block. For example, with 32000 bytes
            // pending and len 1000, 764 bytes fill the block, it is sent, and the next pass copies
            // the remaining 236. With len 0 the loop runs once and copies nothing.
            int toCopy = Math.min(MAX_PAYLOAD_SIZE - pending, internalLen);
            
            System.arraycopy(pBuf, internalOff, buffer, writePos, toCopy);
            internalOff += toCopy;
            internalLen -= toCopy;
            writePos += toCopy;
            pending += toCopy;
            
            if (pending == MAX_PAYLOAD_SIZE)
            {
                writeBlock();
            }
        } while (internalLen > 0);
    }
    
    public synchronized void resetBuffer()
    {
        // Position 2 leaves room for the length field that writeBlock fills in.
        writePos = 2;
        pending = 0;
    }
    
    @Override
    public synchronized void flush() throws IOException
    {
        // Only a non-empty block is sent; with nothing pending, nothing is written and out is not
        // flushed.
        writeBlock();
    }
    
    public void setCipherKey(byte key[])
    {
        cipher.init(0, key, AbstractHandshake.ZERO_BLOCK);
    }
    
    public void setMacKey(byte key[])
    {
        mac.init(key);
    }

    void writeBlock() throws IOException
    {
        if (pending > 0)
        {
            // The length is big-endian, so 300 pending bytes give 0x01 and 0x2C. The MAC covers
            // the length and the plaintext before encryption, which matches SecureInputStream
            // checking it after decryption.
            buffer[0] = (byte)(pending >> 8);
            buffer[1] = (byte)pending;
            mac.update(buffer, 0, LENGTH_FIELD_SIZE + pending);
            byte[] digest = mac.doFinal();
            cipher.crypt(buffer, LENGTH_FIELD_SIZE, buffer, LENGTH_FIELD_SIZE, pending);

            out.write(buffer, 0, LENGTH_FIELD_SIZE + pending);
            out.write(digest, 0, MAC_LENGTH);
            out.flush();

            resetBuffer();
        }
    }
    
    @Override
    public void close() throws IOException
    {
        // Pending data is sent before the fields are cleared; out itself is not closed, and the
        // stream cannot be written to afterwards.
        flush();

        buffer = null;
        cipher = null;
        mac = null;
    }
}
