/*
 * Reads length-prefixed, encrypted and MAC-checked frames from a source stream and serves each
 * decrypted payload through the inherited ByteArrayInputStream buffer. A caller sets the source,
 * initialises the cipher and the MAC with their keys, then calls readFrame. After that, the
 * ordinary read methods return only that frame's data.
 */
package com.melrinia.util;

import com.melrinia.security.gepard.Cipher;
import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.Mac;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EncryptedInputStream extends ByteArrayInputStream implements ProtocolConstants{

    protected InputStream source;
    private Cipher cipher;
    private Mac mac;

    public EncryptedInputStream(){
        // 2-byte length, up to 32764 bytes of data and a 4-byte MAC
        super(new byte[32770]);
        // count starts at zero so nothing is readable before the first frame arrives.
        count = 0;
        CryptoFactory factory = CryptoFactory.getInstance();
        cipher = factory.getCipherOFB();
        mac = factory.getMacEngine();
    }

    protected EncryptedInputStream(InputStream is){
        this();
        source = is;
  }

    public void setSource(InputStream source){
        this.source = source;
    }
    
    public boolean hasSourceData()throws IOException{
		return source.available()>0;
	}

    public void initCipher(byte[] key){
        cipher.init(1, key, StreamFilter.EMPTY_BLOCK);
    }

    
    public void initMac(byte[] key){
        mac.init(key, StreamFilter.EMPTY_BLOCK);
    }

    /**
     * Reads one frame: a 2-byte big-endian length, the encrypted data and a 4-byte MAC
     * over the length and the decrypted data.
     */
    void readFrame()throws IOException{
        int total = 0;

        try{
            total = source.read(buf, 0, 2);
        }
		catch(IOException e){
			
			throw new ChainedException("Try to receive data length: GSL host closed connection.",e);
		}
		
        // End of stream before any length byte returns quietly and leaves pos and count as they
        // were.
        if (total == -1)
            return; 
        while (total < 2){
            int num = source.read(buf, total, 2 - total);
            if(num<0)
         		throw new ChainedException("Can't receive data length:"+total);
            total += num;
        }


        // The length is big-endian, so the bytes 0x01 0x02 give 258.
        count = (int)buf[0] & 0xff;
        count = ((count<<8) | ((int)buf[1] & 0xff));

        final int dataSize = count;
        // The cap keeps the 2-byte header, the data and the 4-byte MAC within the 32770-byte
        // buffer.
        if (dataSize < 0 || dataSize > 32764)
            throw new ChainedException("Error in message length.");

        int received = 0,
            offset = 2,
            needed = dataSize+4;

        while ( received != -1 && needed>0 ){
            received = source.read(buf, offset, needed);
            offset += received;
            needed -= received;
        }

        if ( received < 0){
            source.close();
            throw new ChainedException("GSL host closed connection.");
        }

        // Decrypts in place and leaves the length header untouched.
        cipher.crypt(buf,2,buf,2,dataSize);

        mac.update(buf,0,2+dataSize);

        if (!CodecUtils.arrayEquals(mac.doFinal(),0,buf,2+dataSize,4))
            throw new ChainedException("Received data is altered.");

        // Exposes buf[2, 2+length) to readers; for length 258, count becomes 260, so the MAC bytes
        // at 260..263 are never returned.
        pos = 2;
        count += 2;
    }

	/**
	 * Releases the cipher and the MAC without closing source, so readFrame cannot be used
	 * afterwards.
	 */
	public void close(){
		cipher=null;
		mac=null;
		
	}
}
