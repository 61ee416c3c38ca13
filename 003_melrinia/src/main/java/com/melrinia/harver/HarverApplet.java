/*
 * Boots the client either inside a browser applet or, through launchStandalone, from a plain JVM.
 * It selects a crypto provider, loads two encrypted Lisp modules into the shared LispInterpreter,
 * then reads an XML config from the code base into an "init" ConfigSection plus one section per
 * transport. init does this setup, and start hands off to LispInitThread to run the init script's
 * main, but only if init set initialized. stop and destroy shut AppContext2 down and clear the
 * flag. The static codeBase is shared by all instances and may be replaced by the config's home
 * page, which getBaseUrl and the fallback page then use.
 */
package com.melrinia.harver;

import com.melrinia.util.XmlElement;
import com.melrinia.util.ResourceManager;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.LispInterpreter;
import com.melrinia.util.AppContext;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.InterpreterException;
import com.melrinia.util.LoadException;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.MelriniaLookAndFeel;
import com.melrinia.util.AttributeStore2;
import com.melrinia.document.ObjectContent;
import com.melrinia.harver.core.ContentDecoder;
import com.melrinia.ui.AppContext2;
import com.melrinia.security.file.FileStorageLoader;
import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.token.DeviceStorageHelper;

import java.applet.Applet;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.text.html.parser.ParserDelegator;

public class HarverApplet extends Applet {
    /**
     * Set by init from getCodeBase, then overwritten in loadConfig when the config has a homePage
     * that parses as a URL; static, so every instance sees the last value written.
     */
    protected static URL codeBase;
    /**
     * Config file name taken from the "init" parameter or args[2], defaulting to "client.xml".
     */
    private static String initConfigName;
    /**
     * <code>true</code>, если инициализация апплета прошла успешно
     */
    private boolean initialized;

    /**
     * Runs the whole setup in order and leaves initialized false on every exit except full
     * success, including when the user declines to restart a running instance, so start then does
     * nothing.
     */
    public void init() {
// Loads the default HTML DTD up front
        new ParserDelegator();
        try {
            UIManager.setLookAndFeel(MelriniaLookAndFeel.class.getName());
        } catch (Exception le) {
            // no look and feel
        }

        initialized = false;
        codeBase = getCodeBase();
        CryptoFactory.usePreferredInstance();
        // Draws 32 random bytes from the preferred provider's generator and discards them.
        CryptoFactory.getInstance().getRndGenerator().nextBytes(new byte[32]);
        InputStream stream;
        try {

            // Апплет уже запущен: спрашиваем, закрыть ли его и проинициализировать заново.

            if (AppContext2.isRunning()) {
                // If the user answers No, init returns with initialized still false and leaves the
                // old instance running; any other answer, including closing the dialog, shuts it
                // down first.
                if (JOptionPane.showConfirmDialog(AppContext2.getInstance().getBrowserFrame(),
                        "Произведена попытка обновления страницы\n" +
                                "Закрыть текущий апплет и проинициализировать его снова ?",
                        "Инициализация",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
                    return;
                else AppContext2.getInstance().shutdown(false);
            }

            AppContext2.getInstance().setApplet(this);

            // The two modules load in a fixed order, firmware-base before offline-defs, and each
            // stream is closed in finally even when loading fails.
            stream = AppContext2.openEncryptedResource("rc/firmware-base.lisp");
            try {
                LispInterpreter.getInstance().loadModule("lisp-module", stream);
            } finally {
                stream.close();
            }
            stream = AppContext2.openEncryptedResource("rc/offline-defs.lisp");
            try {
                LispInterpreter.getInstance().loadModule("lisp-module", stream);
            } finally {
                stream.close();
            }
            // Falls back to "client.xml" when the page gives no "init" parameter; the name is
            // resolved against the code base in loadConfig.
            initConfigName = getParameter("init") != null ? getParameter("init") : "client.xml";
            loadConfig(codeBase.toString(), initConfigName);
            initialized = true;


        } catch (Exception e) {
            // Any failure, such as a missing transport key, shuts the context down and sends the
            // browser to getBaseUrl, which is the home page if loadConfig had already replaced
            // codeBase.
            e.printStackTrace();
            AppContext2.getInstance().shutdown(false);
            initialized = false;
            showFallbackPage();
        }
    }

    public URL getCodeBase() {
        URL rq = super.getCodeBase();

        try {
            String s = rq.getProtocol() + "://";
            if (rq.getHost() != null && rq.getHost().length() != 0) {
                s = s + rq.getHost() + (rq.getPort() == -1 ? "" : ":" + String.valueOf(rq.getPort())) + rq.getPath();
            } else {
                s = s + rq.getPath();
            }
            rq = new URL(s);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return rq;
    }

    public void start() {
        // Skipped when init failed or was declined, and after stop or destroy cleared the flag.
        if (initialized) {
            try {
                // A crypto failure here shuts down and shows the fallback page instead of running
                // the init script.
                configureCrypto();
            } catch (Exception e) {
                e.printStackTrace();
                AppContext2.getInstance().shutdown(false);
                showFallbackPage();
                return;
            }
            // The init script runs on its own thread, so start returns to the browser without
            // waiting for the Lisp main.
            new LispInitThread(this).start();

        }
    }

    /**
     * Reads "crypto_type" as a comma-separated list and keeps the first name
     * CryptoFactory.useInstance accepts: with "a, b" it tries "a" and, only if that throws, "b". A
     * blank or absent parameter selects the preferred instance. If every name throws, it only logs
     * each one and returns without selecting any.
     */
    private void configureCrypto() {
        String cryptoLibraryNames = getParameter("crypto_type");
        if (cryptoLibraryNames == null || cryptoLibraryNames.trim().length() == 0)
            CryptoFactory.usePreferredInstance();
        else {
            StringTokenizer st = new StringTokenizer(cryptoLibraryNames, ",");
            while (st.hasMoreTokens()) {
                String crypt = st.nextToken().trim();
                try {
                    CryptoFactory.useInstance(crypt);
                    return;
                } catch (Exception e) {
                    System.err.println("Crypto library not found: " + crypt);
                }
            }
        }
    }

    public URL getBaseUrl() {
        return codeBase;
    }

    /**
     * Exceptions from shutdown are swallowed; clearing initialized means a later start does
     * nothing until init runs again.
     */
    public void stop() {
        try {
            AppContext2.getInstance().shutdown(false);
        } catch (Exception e) {
        } finally {
            initialized = false;
        }
    }

    private void showFallbackPage() {
        getAppletContext().showDocument(getBaseUrl());
    }

    /**
     * Tears down in order: the UI context, then the transport engine, then the util AppContext.
     * Failures are ignored and the flag is cleared as in stop.
     */
    public void destroy() {
        try {
            AppContext2.getInstance().shutdown(false);
            TransportEngine.getInstance().shutdown();
            AppContext.getInstance().dispose();
            System.gc();
        } catch (Exception e) {
        } finally {
            initialized = false;
        }
    }

    /**
     * Reads the XML at configFile relative to codeBase2 and fills the "init" section with
     * homePage, the locale list, the preferred locale, helpPage, one numbered "transport" key per
     * transport child and one "image" key per image child. Relative paths resolve against
     * codeBase2, never against a replaced codeBase. It throws if the config or any transport key
     * cannot be loaded; missing images are only logged.
     */
    protected void loadConfig(String codeBase2, String configFile) throws IOException {
        XmlElement ce = (XmlElement) loadObject(resolveUrl(codeBase2, configFile), "xml");
        AppContext rgr = AppContext.getInstance();
        ConfigSection cs = new ConfigSection("init");

        rgr.register(cs);
        putParameter(cs, "homePage", "url", ce.getContent("homePage"), "text/plain");
        // File storages and device helpers are set up from the config before isDriverInstalled is
        // checked below.
        FileStorageLoader.initFileStorages(ce.getString("fileStorages"));
        DeviceStorageHelper.initDeviceHelpers(ce.getString("deviceHelpers"));
        // Only a homePage that parses as a URL replaces codeBase; a malformed one is ignored.
        if (ce.getContent("homePage") != null) {
            try {
                codeBase = new URL(ce.getString("homePage"));
            } catch (Exception e) {
                // Nothing to do
            }
        }
        putParameter(cs, "locale", "list", ce.getContent("locales", "ru_RU"), "text/plain");
        try {
            // When the applet has no stub, as under launchStandalone, Applet.getParameter throws
            // NullPointerException, and the catch below skips the preferred locale, which
            // launchStandalone then writes itself. A value like "en_US" is split on "_" into
            // language "en" and country "US".
            String loc = getParameter("locale") != null ? getParameter("locale") : "ru_RU";

            StringTokenizer st = new StringTokenizer(loc, "_");

            ResourceManager.getInstance().setLocale(
                    new Locale(st.nextToken(), st.nextToken()));
            putParameter(cs, "locale", "preferred", loc,
                    "text/plain");
        } catch (NullPointerException npe) {
        }
        putParameter(cs, "helpPage", "url", ce.getContent("helpPage"), "text/plain");
        // Если драйвер установлен, в фоне перечисляем подключенные устройства
        if (DeviceStorageHelper.isDriverInstalled()) {
            // Device listing runs on a daemon thread, so it neither delays loadConfig nor keeps
            // the JVM alive.
            Thread devDrvTh = new DeviceDriverThread(this);
            devDrvTh.setDaemon(true);
            devDrvTh.start();
        }
        // Starts at -1 so the first transport is stored under key "0", the second under "1", and
        // so on.
        int num = -1;
        for (Enumeration ee = ce.getChildren(); ee.hasMoreElements(); ) {
            // Reuses ce as the loop variable, so the root element is no longer reachable; every
            // root-level read must come before this loop.
            ce = (XmlElement) ee.nextElement();
            if (ce.getName().equals("transport")) {
                ConfigSection csx = null;
                // Each transport gets its own section named after its root, such as
                // "init-transport-main" for root "main", holding host, port, root and the raw key.
                csx = new ConfigSection("init-transport-" + ce.getString("root"));
                rgr.register(csx);
                num++;
                putParameter(cs, "transport", "" + num, ce.getString("root"), "text/plain");
                putParameter(csx, "transport", "host", ce.getString("host"), "text/plain");
                putParameter(csx, "transport", "port", ce.getString("port"), "text/plain");
                putParameter(csx, "transport", "root", ce.getString("root"), "text/plain");
                String keyUrl = resolveUrl(codeBase2, ce.getString("key"));
                Object o = loadObject(keyUrl, "raw");
                // loadObject returns null for a missing key file; throwing here aborts init, so
                // the applet falls back instead of running without the key.
                if (o == null) {
                    throw new FileNotFoundException(keyUrl);
                }
                putParameter(csx, "transport", "key", o, "raw");
            } else if (ce.getName().equals("image")) {
                Object o = loadObject(resolveUrl(codeBase2, ce.getString("path")), "image");

                // A missing image is only logged; null is still stored under the image name.
                if (o == null) {
                    System.out.println("File " + ce.getString("path") + " not found");
                }
                putParameter(cs, "image", ce.getString("name"), o, ce.getString("type"));
                // The background value is stored next to the image under its name plus
                // "-background".
                if (ce.getString("background") != null)
                    putParameter(cs, "image", ce.getString("name") + "-background", ce.getString("background"), "String");

            }
        }
    }

    /**
     * Gets or creates the entry called name in the section, then sets key to value with the given
     * format. Repeated calls with the same name, such as the numbered transports, therefore share
     * one entry.
     */
    public static void putParameter(ConfigSection cs, String name, String key, Object value, String format) {
        ConfigEntry ce = cs.getEntry(name);

        if (ce == null) {
            ce = new ConfigEntry(name, new ObjectContent());
            cs.addEntry(ce);
        }
        ce.setValue(key, value, format);
    }

    /**
     * Opens the URL and decodes the stream by contentType through ContentDecoder. A
     * FileNotFoundException yields null, while other I/O errors propagate to the caller.
     */
    protected Object loadObject(String s, String contentType) throws IOException {
        Object result = null;
        URLConnection conn = new URL(s).openConnection();

        try {
            InputStream inp = conn.getInputStream();

            result = ContentDecoder.readByContentType(contentType, inp);
            inp.close();
        } catch (FileNotFoundException eCatch) {
        }
        return result;
    }

    protected String resolveUrl(String addr, String str) {
        if (str.startsWith("/")) {
            try {
                URL url = new URL(addr);
                String absUrl = url.getPath();
                // The search starts after the scheme separator, so it finds the path itself.
                String base = addr.substring(0, addr.indexOf(absUrl, addr.indexOf("//") + 2));

                addr = base;
                str = str.substring(1);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else if (str.startsWith("./")) {
            str = str.substring(2);
        }
        return addr + (addr.endsWith("/") ? str : "/" + str);
    }

    /**
     * Runs the same setup as init and start outside a browser, all on the calling thread. args[0]
     * is the base URL string and args[2] an optional config name. The crypto provider comes from
     * the "crypto_type" system property, default "std", and the HTTP proxy properties are set to
     * empty strings. Every Throwable is printed and rethrown.
     */
    public static void launchStandalone(String args[]) throws InterpreterException, LoadException, IOException {
        try {
            try {
                UIManager.setLookAndFeel(MelriniaLookAndFeel.class.getName());
            } catch (Exception le) {
                // no look and feel
            }
            // This instance has no applet stub, so the getParameter calls inside loadConfig fail
            // and are caught there.
            HarverApplet app = new HarverApplet();

            System.getProperties().put("http.proxyHost", "");
            System.getProperties().put("http.proxyPort", "");
            CryptoFactory.useInstance(System.getProperty("crypto_type", "std"));
            CryptoFactory.getInstance().getRndGenerator().nextBytes(new byte[32]);
            InputStream stream_;
            stream_ = AppContext2.openEncryptedResource("rc/firmware-base.lisp");
            try {
                LispInterpreter.getInstance().loadModule("lisp-module", stream_);
            } finally {
                stream_.close();
            }
            stream_ = AppContext2.openEncryptedResource("rc/offline-defs.lisp");
            try {
                LispInterpreter.getInstance().loadModule("lisp-module", stream_);
            } finally {
                stream_.close();
            }
            initConfigName = args.length > 2 ? args[2] : "client.xml";
            app.loadConfig(args[0], initConfigName);
            // Fills in the preferred locale from the "locale" system property, default "ru_RU",
            // since loadConfig could not read the applet parameter.
            ConfigSection cs = AppContext.getInstance().lookup("init");

            try {
                putParameter(cs, "locale", "preferred",
                        System.getProperty("locale") != null ? System.getProperty("locale") : "ru_RU",
                        "text/plain");
            } catch (NullPointerException npe) {
            }
            AttributeStore2 code;

            stream_ = AppContext2.openEncryptedResource("rc/init.lisp");
            try {
                code = (AttributeStore2) ContentDecoder.readByContentType("lisp-module", stream_);
            } finally {
                stream_.close();
            }
            // Unlike start, this runs main synchronously, so launchStandalone returns only when
            // the script's main returns.
            LispInterpreter.getInstance().callFunction("main", new Vector<Object>(), code);
        } catch (Throwable eCatch) {
            eCatch.printStackTrace();
            throw eCatch;
        }
    }

}
