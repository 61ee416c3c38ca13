/*
 * Abstract OutputStream base that declares no members of its own.
 */
package com.melrinia.support;

import java.io.OutputStream;

public abstract class DeflaterStreamBase extends OutputStream {
}
