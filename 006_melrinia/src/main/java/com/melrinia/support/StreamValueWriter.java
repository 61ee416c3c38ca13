/*
 * Writes a body value to the stream as raw bytes; a value that is not a byte[] fails the cast with
 * ClassCastException.
 */
package com.melrinia.support;

import java.io.IOException;
import java.io.OutputStream;

class StreamValueWriter extends CompressedWriter {

  public StreamValueWriter(RequestContext ctx, Response response) {
    super(ctx, response);
  }

  @Override
  protected void writeBody(OutputStream out, Object value) throws IOException {
    out.write((byte[]) value);
  }
}
