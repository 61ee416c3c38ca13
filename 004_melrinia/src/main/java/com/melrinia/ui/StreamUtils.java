package com.melrinia.ui;

import java.io.Closeable;
import java.io.IOException;

/**
 * Static helpers only. Not meant to be instantiated.
 */
public class StreamUtils {
  private StreamUtils() {
    
  }
  
  /**
   * Closes closable quietly. If attempt to close causes exception, it is ignored
   * @param closable
   */
  public static void closeQuietly(Closeable closable) {
    if (closable == null) {
      return;
    }
    try {
      // An IOException on close is dropped. Other exceptions still propagate.
      closable.close();
    } catch (IOException ioe) {
    }
  }
}
