package com.melrinia.ui;

/**
 * Unchecked wrapper, so a print failure can pass through methods that declare no checked
 * exceptions.
 */
public class PrintException extends RuntimeException {
   public PrintException(Throwable cause) {
      super(cause);
   }
}
