/*
 * Contract for combining two input streams into one output stream.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamMerger extends ReservedMarker {
  void merge(InputStream s1, InputStream s2, OutputStream s) throws IOException;
}
