package com.melrinia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Holds an input and an output byte buffer.
 */
class StreamBuffers{
    /** input buffer */
    private ByteArrayInputStream input;
    /** output buffer */
    private ByteArrayOutputStream output;
    /** buffer size */
    private int bufferSize = 1024;

    /**
     * Constructor, creates the buffers.
     */
    public StreamBuffers(){
        // The input buffer starts as 1024 zero bytes, not empty, so reads return those zeros.
        input = new ByteArrayInputStream(new byte[bufferSize]);
        output = new ByteArrayOutputStream();
    }

    /**
     * This method closes buffers.
     *
     * @exception IOException
     */
    public void close()throws IOException{
        // Both streams are closed in turn; closing a byte array stream does not release their
        // contents.
        if(input != null)
            input.close();
        if(output != null)
            output.close();
    }

    /**
     * Getter for input buffer.
     *
     * @return input buffer
     *
     */
    public ByteArrayInputStream getInput(){
        return input;
    }

    /**
     * Getter for output buffer.
     *
     * @return output buffer
     *
     */
    public ByteArrayOutputStream getOutput(){
        return output;
    }
}
