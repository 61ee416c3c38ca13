/*
 * An abstract OutputStream with no added members; a subclass must still implement write(int).
 */
package com.melrinia.util;

import java.io.OutputStream;

public abstract class SinkOutputStream extends OutputStream
{
}
