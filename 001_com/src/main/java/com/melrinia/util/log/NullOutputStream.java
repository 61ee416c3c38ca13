/*
 * Output stream that discards every byte written, giving logs a silent sink.
 */
package com.melrinia.util.log;

import java.io.OutputStream;

class NullOutputStream extends OutputStream
{
    @Override
    public void write(int b)
    {
    }

}
