/*
 * Opens pages of the configured server in the desktop browser. showPage builds an http URL from
 * the stored host and port and passes it to openInBrowser, which chooses a launch method from the
 * os.name system property. showPage prints any failure and swallows it, so callers get no signal.
 */
package com.melrinia.ui;

import java.lang.reflect.Method;

public class PageOpener extends BasePageHandler
{

  @Override
  public void showPage(String page)
  {
    try
    {
      ConnectionSettings conf = SettingsStorage.getInstance().getConfig().getPreferencesStore();
      String host = conf.getHost();
      int port = conf.getPort();
      String pageUrl = "http://" + host + ":" + port + "/" + page;
      System.out.println("showPage:" + pageUrl);
      openInBrowser(pageUrl);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Opens the given URL in a web browser of the current platform.
   */
  public static void openInBrowser(String url) throws Exception
  {
    String osName = System.getProperty("os.name");
    if (osName.startsWith("Mac OS"))
    {
      // The class is loaded by reflection so this code compiles and runs where the Mac-only class
      // is absent; openURL is static, so it is invoked with a null target.
      Class fileMgr = Class.forName("com.apple.eio.FileManager");
      Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[]
{ String.class });
      openURL.invoke(null, new Object[]
{ url });
    }
    else if (osName.startsWith("Windows"))
    {
      Process process = Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
      // Blocks until rundll32 exits before returning.
      process.waitFor();
      process.exitValue();
    }
    else
    {
      // assume Unix or Linux
      String[] browsers =
      { "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
      String browser = null;
      // Checks each name in order with which and stops at the first that exits with 0, so earlier
      // names take priority.
      for (int count = 0; count < browsers.length && browser == null; count++)
        if (Runtime.getRuntime().exec(new String[]
        { "which", browsers[count] }).waitFor() == 0) browser = browsers[count];
      if (browser == null)
        throw new Exception("Could not find web browser");
      else
        Runtime.getRuntime().exec(new String[]
        { browser, url });
    }
  }
}
