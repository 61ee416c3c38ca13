/*
 * Unchecked exception for errors in an XML definition; the message names the element, or the whole
 * definition when tag is null, and getLineNumber returns -1 when no line was given.
 */
package com.melrinia.ui;

public class XmlParseException extends RuntimeException {
   public static final int NO_LINE_NUMBER = -1;
   private int lineNumber;

   public XmlParseException(String tag, String message) {
      super("XML Parse Exception during parsing of " + (tag == null ? "the XML definition" : "a " + tag + " element") + ": " + message);
      this.lineNumber = -1;
   }

   public XmlParseException(String tag, int lineNumber, String message) {
      super("XML Parse Exception during parsing of " + (tag == null ? "the XML definition" : "a " + tag + " element") + " at line " + lineNumber + ": " + message);
      this.lineNumber = lineNumber;
   }

   public int getLineNumber() {
      return this.lineNumber;
   }
}
