package com.melrinia.ui;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;

public class ConsoleRedirect extends PrintStream {

  private PrintWriter w;

  private ConsoleRedirect(PrintStream orig) {
    super(orig);
    String os = System.getProperty("os.name");

    // Windows consoles get Cp866 so Cyrillic text prints readably; other systems use the default
    // charset.
    boolean dos = (os.toLowerCase()).indexOf("windows") > -1;
    try {
      w = new PrintWriter(
          (dos)?new OutputStreamWriter(orig, "Cp866") :new OutputStreamWriter(orig));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void main(String[] args) {
    ConsoleRedirect.redirect();
    System.err.println("Привет Мир!");
    System.out.println("Привет Мир!");
  }

  public static void redirect() {
    // The streams are saved here, before either instance is installed, so restore puts back the
    // ones in place when redirect was called.
    originalOut = System.out;
    originalErr = System.err;
    System.setOut(new ConsoleRedirect(System.out));
    System.setErr(new ConsoleRedirect(System.err));
  }

  public static void restore() {
    System.setOut(originalOut);
    System.setErr(originalErr);
  }

  static private PrintStream originalOut, originalErr;
  /* (non-Javadoc)
   * @see java.io.PrintStream#println(java.lang.Object)
   */
  public void println(Object obj) {
    w.println(obj);
    w.flush();
  }
  /* (non-Javadoc)
   * @see java.io.PrintStream#print(java.lang.Object)
   */
  public void print(Object obj) {
    w.print(obj);
    w.flush();
  }
  /* (non-Javadoc)
   * @see java.io.PrintStream#println(java.lang.String)
   */
  public void println(String msg) {
    w.println(msg);
    w.flush();
  }
  /* (non-Javadoc)
   * @see java.io.PrintStream#print(java.lang.String)
   */
  public void print(String msg) {
    w.print(msg);
    w.flush();
  }
  /* (non-Javadoc)
   * @see java.io.PrintStream#close()
   */
  public void close() {
    // Closes the underlying stream and then the writer that wraps it.
    super.close();
    w.close();
  }

}
