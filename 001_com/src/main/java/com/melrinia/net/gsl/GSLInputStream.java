package com.melrinia.net.gsl;

import java.io.IOException;
import java.io.InputStream;

/**
* Higher level implementation of InputStream. It performs some additional
* activities on InputStream methods. Currently it is used by GSLSocket to
* fill incoming buffer and return decrypted bytes to consumers.  
*/
class GSLInputStream extends InputStream
{
	private InputStream ir; 	
	
	/** One byte buffer. */
	private byte[] one_byte;
	
	/**
	* Constructor. Initializes its internal state.
	* @param ir underlying input stream.
	*/
	public GSLInputStream(InputStream ir)
	{
		this.ir = ir;
		this.one_byte = new byte[1];
	}
	
	/**
	* Sets input stream to use by current implementation. 
	*/
	public void setInputStream(InputStream in)
	{
		this.ir = in;		
	}
	
	public int read() throws IOException
	{
		int n = 0;
		// A zero-length read is retried after yielding, so this returns only a byte or -1.
		while ((n=read(one_byte,0,1)) == 0) 
			Thread.yield();
		
		if (n < 0)
			return -1;
		
		return one_byte[0]&0xff;
	}
	
	public int read(byte b[]) throws IOException
	{
		return read(b,0,b.length);
	}
	
	public int read(byte b[], int off, int len) throws IOException
	{	
		// When wrapping an InputRecord, an empty buffer is refilled with the next message before
		// reading. A plain stream is read as is.
		if (ir instanceof InputRecord)
		{
			InputRecord in = (InputRecord)ir;
			// in.available returns number of data stored in InputRecord's
			// buffer
			if (in.available() <= 0)
			{
				// fill the buffer with the next message
				in.readMessage();
			}
		}

		return ir.read(b,off,len);
	}
	
	public long skip(long n) throws IOException
	{
		return ir.skip(n);
	}
	
	public int available() throws IOException
	{
		if (!(ir instanceof InputRecord))
		{
			return ir.available();
		}
		
		// Buffered bytes are reported first. A new message is decoded only when the buffer is
		// empty and one is ready, so this call may read from the socket.
		int n = ir.available();
		if (n > 0)
			return n;
		
		InputRecord in = (InputRecord)ir;
		if (in.isMessageAvailable())
		{
			in.readMessage();			
		}
		
		return ir.available();		
	}
	
	public void close() throws IOException
	{		
		/** In any case close inner IS */
		ir.close();
	}
	
	public synchronized void mark(int readLimit)
	{
		ir.mark(readLimit);
	}
	
	public synchronized void reset() throws IOException
	{
		ir.reset();
	}
	
	public boolean markSupported()
	{
		return ir.markSupported();
	}
}
