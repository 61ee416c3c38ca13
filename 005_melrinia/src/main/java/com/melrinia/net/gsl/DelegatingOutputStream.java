/*
 * Forwards every write, flush and close to whatever stream `out` currently holds, so its owner can
 * hand out one OutputStream and switch the target later. GslSocket starts it on the raw socket
 * stream and points it at the encrypting stream once the handshake ends.
 */
package com.melrinia.net.gsl;

import java.io.IOException;
import java.io.OutputStream;

// Output stream that delegates to a replaceable target stream
class DelegatingOutputStream extends OutputStream
{
    // The OutputStream, where data is delegated
    OutputStream out;
	
    public DelegatingOutputStream(OutputStream pOut)
    {
    	super();
        out = pOut; 
    }
    
    /**
     * Only later calls go to the new target; bytes already passed to the old stream stay there.
     */
    public void setOutputStream(OutputStream pOut)
    {
        out = pOut;
    }
    
    @Override
    public void write(int b) throws IOException
    {
        out.write(b);
    }
    
    @Override
    public void write(byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }
    
    @Override
    public void write(byte b[], int off, int len) throws IOException
    {
        out.write(b, off, len);
    }
    
    @Override
    public void flush() throws IOException
    {
        out.flush();
    }

    @Override
    public void close() throws IOException
    {
        out.close();
    }    
}
