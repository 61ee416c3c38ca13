/*
 * Wraps the socket's input and hides block framing. Until GslSocket swaps in a SecureInputStream
 * through setSource, reads pass straight to the raw stream. After that, each read that finds the
 * decrypted buffer empty first calls readBlock to fetch and verify the next block.
 */
package com.melrinia.net.gsl;

import java.io.IOException;
import java.io.InputStream;

class GslInputStream extends InputStream
{
    private byte[] singleByte;
    // InputStream, from which the data is read
    private InputStream source;
    
    public GslInputStream (InputStream in)
    {
    	super();
        source = in;
        singleByte = new byte[1];
    }
    
    public void setSource(InputStream in)
    {
        source = in;
    }
    
    @Override
    public int read() throws IOException
    {
        int result;
        
        do
        {
	        // A zero-byte result makes the loop yield and retry, so read returns only a byte or
	        // -1; the mask turns byte value -1 into 255.
	        result = read(singleByte, 0, 1);

	        if (result == 0)
	        {
	            Thread.yield();
	        }
        }
        while (result == 0);
        
        if (result < 0)
        {
            return -1;
        }
        else
        {
            return singleByte[0] & 0xff;
        }            
    }
    
    @Override
    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (source instanceof SecureInputStream)
        {
            SecureInputStream bis = (SecureInputStream) source;
            // readBlock runs only when the buffer is drained, so plaintext that is already
            // buffered is returned before more bytes are taken from the network.
            if (bis.available() <= 0)
            {
                bis.readBlock();
            }
        }

        return source.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException
    {
        return source.skip(n);
    }
    
    @Override
    public int available() throws IOException
    {
        if (source instanceof SecureInputStream)
        {
            int available = source.available();
            if (available > 0) return available;
            
            SecureInputStream bis = (SecureInputStream)source;
            
            // A new block is read only when the raw source already has bytes, so available does
            // not wait for a block that has not begun to arrive.
            if (bis.hasSourceData())
            {
                bis.readBlock();
            }
            return source.available();
        }
        else
        {
            return source.available();
        }
    }
    
    @Override
    public void close() throws IOException
    {
        source.close();
    }
    
    @Override
    public synchronized void mark(int readlimit)
    {
        source.mark(readlimit);
    }
    
    @Override
    public synchronized void reset() throws IOException
    {
        source.reset();
    }
    
    @Override
    public boolean markSupported()
    {
        return source.markSupported();
    }
}
