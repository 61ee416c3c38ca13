package com.melrinia.net.gsl;

import com.melrinia.security.provider.CryptoEngine;
import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.FallbackCryptoFactory;
import com.melrinia.security.provider.GostCipher;
import com.melrinia.ui.ParamCodec;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

// Special InputStream.
// Unlike ByteArrayInputStream, client don't see, that all data are in the buffer
// "count" always points to real amount of data
// Also added special method to read the next block of data
class SecureInputStream extends ByteArrayInputStream
                         implements GslConstants
{

    // The InputStream from which data is read
    protected InputStream source;
    
    private GostCipher cipher;
    private CryptoEngine mac;

    protected SecureInputStream()
    {
        // count is set to 0 so the buffer reads as empty until the first readBlock.
        super(new byte[BUFFER_SIZE]);
        count = 0;

        FallbackCryptoFactory cf = CryptoFactory.getFaultlessInstance();

        cipher = cf.getCipherOFB();
        mac = cf.getMacEngine();
    }

    protected SecureInputStream(InputStream pIn)
    {
        this();
    	
    	source = pIn;
    }

    public void setSource(InputStream pIn)
    {
        source = pIn;
    }
    
    // We can decide not by available() of SecureInputStream, but by
    // available of it's source
    public boolean hasSourceData() throws IOException
    {
        return (source.available() > 0);
    }
    
    public void setCipherKey(byte key[])
    {
        cipher.init(1, key, AbstractHandshake.ZERO_BLOCK);
    }
    
    public void setMacKey(byte key[])
    {
        mac.init(key);
    }
    
    /**
     * Reads one frame: a 2-byte big-endian payload length, the encrypted payload, then a 4-byte
     * MAC over the length bytes plus the decrypted payload. If the first read hits end of stream,
     * it returns without changing pos or count.
     */
    void readBlock() throws IOException
    {        
        int bytesReaded;

        try
        {
            bytesReaded = source.read(buf, 0, LENGTH_FIELD_SIZE);
        }
        catch (IOException e)
        {
            throw new GSLException("Try to receive data length: GSL host closed connection.", e);
        }
        
        // EOF from host
        if (bytesReaded == -1) return;

        // Be sure to receive length-field even if it is fragmented
        while (bytesReaded < LENGTH_FIELD_SIZE)
        {
            // The two length bytes may arrive in separate reads.
            int rtmp = source.read(buf, bytesReaded, LENGTH_FIELD_SIZE - bytesReaded);
            if (rtmp < 0)
            {
                throw new GSLException("Can't receive data length:" + bytesReaded);
            }
            else
            {
                bytesReaded += rtmp;
            }
        }

        // Example: length bytes 0x01 0x00 give a 256-byte payload, so 260 more bytes are read.
        count = buf[0] & 0xff;
        count = (count << 8) | (buf[1] & 0xff);

        int payloadCount = count;
        // The upper bound keeps the length, payload and MAC inside the 32770-byte buffer.
        if ((payloadCount < 0) || (payloadCount > MAX_PAYLOAD_SIZE))
        {
            throw new GSLException("Error in message length.");
        }
        
        // Receive the packet and the MAC
        int bytesReceived = 0;
        int totalBytesReceived = LENGTH_FIELD_SIZE;
        int bytesRemaining = payloadCount + MAC_LENGTH;
        while ((bytesReceived != -1) && (bytesRemaining > 0))
        {
            bytesReceived = source.read(buf, totalBytesReceived, bytesRemaining);
            totalBytesReceived += bytesReceived;
            bytesRemaining -= bytesReceived;
        }
        
        if (bytesReceived < 0)
        {
            source.close();
            throw new EOFException("GSL host closed connection.");
        }
        
        // The payload is decrypted in place before the MAC check, because the MAC is computed over
        // plaintext.
        cipher.crypt(buf, LENGTH_FIELD_SIZE, buf, LENGTH_FIELD_SIZE, payloadCount);
        mac.update(buf, 0, (LENGTH_FIELD_SIZE + payloadCount));
        byte[] digest = mac.doFinal();
        
        // Check MAC value
        if (!ParamCodec.regionMatches(digest, 0, buf,
            LENGTH_FIELD_SIZE + payloadCount, MAC_LENGTH))
        {
            throw new GSLException("Received data is altered.");
        }

        // pos skips the length field and count marks the payload's end. For a 256-byte payload,
        // pos = 2 and count = 258, leaving 256 bytes available.
        pos = LENGTH_FIELD_SIZE; // pass length field
        count += LENGTH_FIELD_SIZE;
    }

    /**
     * Drops only the cipher and MAC engine; source is left open.
     */
    @Override
    public void close()
    {
        cipher = null;
        mac = null;
    }
}
