package com.melrinia.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

class BrowserOpenListener extends MouseAdapter
{
    final String url;
    final ImportDialog owner;

    BrowserOpenListener(ImportDialog owner, String url)
    {
        this.owner = owner;
        this.url = url;
    }

    public void mouseClicked(MouseEvent e)
    {
        try
        {
            // Any failure, including an unsupported system or no browser being found, is rethrown
            // unchecked on the event thread.
            openUrl(this.url);
        }

        catch (Exception ex)
        {
            throw new RuntimeException("Ошибка при попытке открыть " +
                "страницу '" + this.url + "' в браузере", ex);
        }
    }

    /**
     * Открывает указанный УРЛ во внешнем браузере.
     * <br/><br/>
     *
     * <code>com.apple.eio.FileManager.openURL()</code> используется для Mac OS.
     * Для Windows - вызов rundll32.
     * Для остальных систем ищется один из браузеров
     * firefox, opera, konqueror, epiphany, mozilla или netscape.
     *
     * @param url УРЛ для открытия
     *
     * @throws Exception если невозможно выполнить открытие,
     * например, потому что не найден ни один из браузеров.
     */
    private void openUrl(String url) throws Exception
    {
        String osName = System.getProperty("os.name");
        if (osName.startsWith("Mac OS")) {
            Class fileMgr = Class.forName("com.apple.eio.FileManager");
            // The Mac file manager class is looked up by reflection, so this class still compiles
            // and loads on other systems.
            Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[] {String.class});
            openURL.invoke(null, new Object[] {url});
        }
        else if (osName.startsWith("Windows"))
        {
            // The URL is appended to a single command string, so a URL containing spaces is split
            // into separate arguments.
            Process proc = Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            // This waits for rundll32 to exit and blocks the event thread until it does. The exit
            // value is read but never checked.
            proc.waitFor();
            proc.exitValue();
        }
        else { // assume Unix or Linux
            String[] browsers = {
                "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
            String browser = null;
            // Browsers are tried in the listed order, and the first one that "which" finds is
            // used.
            for (int count = 0; count < browsers.length && browser == null; count++)
                if (Runtime.getRuntime().exec(
                    new String[] {"which", browsers[count]}).waitFor() == 0)
                    browser = browsers[count];
            if (browser == null)
                throw new Exception("Could not find web browser");
            else
                Runtime.getRuntime().exec(new String[] {browser, url});
        }
    }

}
