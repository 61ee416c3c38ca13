/*
 * Starts the client as an applet or a standalone application, loads its XML configuration and
 * resources into shared record sets, picks the signature crypto, and runs the session services. An
 * applet host calls initApplet, then start3, then stop and destroy, either directly or through
 * equals with an Applet, "0", "1" or "2". initApplet only sets running when every step succeeds,
 * and start3 checks that flag before it configures crypto. Configuration goes into the "init" and
 * "transport" record sets of the ThesaurusManager singleton, which are created on first use and
 * shared with the rest of the client. Resources are fetched over URLConnection; when a host is
 * unreachable, each other resolved address of the host is tried in turn.
 */
package com.melrinia.ui;

import com.melrinia.awtx.MessageDialog;

import com.melrinia.util.MelriniaLookAndFeel;
import com.melrinia.util.XmlElement;

import com.melrinia.security.AbstractKeyStore;
import com.melrinia.security.SecurityGuard;
import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.DefectiveCryptoFactoryException;
import com.melrinia.service.ObjectContent;
import com.melrinia.sinker.transport.Protocol;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.UIManager;

/**
 * Start Java Applet or Application.
 */
public class AppletLauncher {
    /**
     * Group label stored with each transport read from the client configuration; transports in
     * this group get useAuth "true".
     */
    private final static String clientGroup = "client";
    /**
     * Group label for transports from the registry configuration; loadTransports gives these
     * useAuth "false".
     */
    private final static String registryGroup = "registry";
    /**
     * Static and shared by every launcher; initApplet sets it to the applet code base, and
     * loadClientConfig may replace it with the homePage URL, so showCodeBaseDocument may open that
     * page instead.
     */
    private static URL codeBase;
    private static Applet applet;
    boolean running;
    /**
     * Volatile because it is written on the launching thread while the activity listener and
     * session timer, which both hold this launcher, may read it from other threads.
     */
    volatile long startTime;
    private AWTEventListener eventListener = new ActivityListener(this);
    private Thread sessionTimer = new SessionTimer(this, "Session Timer");


    /**
     * Any failure after the look-and-feel step leaves running false and opens the code base
     * document, so a later start3 does nothing.
     */
    public void initApplet(Applet applet) {
        this.applet = applet;

        // Failure to install the look and feel is ignored and the default stays in place.
        try {
            UIManager.setLookAndFeel(MelriniaLookAndFeel.class.getName());
        } catch (Exception e) {
        }

        running = false;
        this.codeBase = applet.getCodeBase();

        try {
            AppContext2.getInstance().setApplet(applet);
            // The resources record is added only once; when the script modules are already
            // started, the resources loaded earlier are reused.
            if (!ScriptModules.isStarted()) {
                getInitConfig().addRecord(new ParameterMap("resources", AppContext2.getInstance().loadEntity()));
                ScriptModules.flush();
            }

            loadConfig(this.codeBase.toString());

            // startTime is set before the activity listener and session timer start, so the timer
            // never sees an unset start time.
            startTime = System.currentTimeMillis();
            Toolkit.getDefaultToolkit().addAWTEventListener(eventListener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
            new SessionStarter().start();
            sessionTimer.start();
            running = true;
        } catch (Exception e) {
            e.printStackTrace();
            AppContext2.getInstance().setActive(false);
            running = false;
            showCodeBaseDocument();
        }
    }

    /**
     * Runs only after a successful initApplet; when crypto configuration fails, the context is
     * deactivated and the startup thread is never created.
     */
    public void start3() {
        if (running) {
            try {
                configureCrypto();
            } catch (Exception e) {
                e.printStackTrace();
                AppContext2.getInstance().setActive(false);
                showCodeBaseDocument();
                return;
            }
            // startup client here.
            new StartupThread(this).start();
        }
    }

    public static URL getCodeBase() {
        return codeBase;
    }

    /**
     * running is cleared in the finally block, so it ends up false even when clearing the security
     * state throws.
     */
    public void stop() {
        try {
            SecurityGuard.clearAll();
            AppContext2.getInstance().setActive(false);
        } catch (Exception e) {
            return;
        } finally {
            running = false;
        }
    }

    /**
     * Reads the comma-separated crypto_type parameter. A missing or blank value selects the
     * preferred "ru" instance and leaves the allowed crypto and store types as they are. Otherwise
     * everything is first disallowed, and each code is mapped by KeyType.protocolByCode. Codes
     * whose protocol is not FILE_PROTOCOL count as hardware token types and have their store type
     * activated. FILE_PROTOCOL codes are allowed if the factory supports them. Unknown codes are
     * skipped.
     */
    private void configureCrypto() {
        StringTokenizer st = null;

        String crypto_type = applet.getParameter("crypto_type");
        if (crypto_type != null && crypto_type.trim().length() != 0) {
            st = new StringTokenizer(crypto_type, ",");
        }

        if (st == null || st.countTokens() == 0)
        {
            CryptoFactory.usePreferredInstance("ru");
            return;
        }
        CryptoFactory.disallowAllCrypto();
        AbstractKeyStore.clearActiveStoreTypes();

        String type;
        Protocol finType;
        java.util.List<String> cryptoForErrorReport = new ArrayList<String>();
        Set<Protocol> fingerTokensForErrorReport = new HashSet<Protocol>();
        while (st.hasMoreTokens()) {
            type = st.nextToken().trim();

            finType = KeyType.protocolByCode(type);
            if (finType == null)
                continue;

            if (!finType.equals(Protocol.FILE_PROTOCOL)) {
                fingerTokensForErrorReport.add(finType);
                AbstractKeyStore.activateStoreType(finType.getId());
                continue;
            }

            if (CryptoFactory.isSupportedCrypto(type)) {
                cryptoForErrorReport.add(type);
                CryptoFactory.allowCrypto(type);
            }
        }

        // When no usable code is left, an error dialog is shown and the exception stops start3.
        if (cryptoForErrorReport.isEmpty() && fingerTokensForErrorReport.isEmpty()) {
            MessageDialog.showMessageDialog(applet, "Инициализация", "Нет прав для работы с ключами ЭП." +
                    "<p>Дальнейшая работа АРМ \"Клиент\" системы iBank 2 невозможна." +
                    "<p>За дополнительной информацией обратитесь в Ваш Банк.", 0);
            throw new IllegalStateException("Нет прав для работы с ключами ЭП");
        }

        StringBuilder crypto_type_desk = new StringBuilder();
        // Crypto types are tried in parameter order, and the first one that loads wins and
        // activates the file key store. For example, with "a,b" where a's library is missing and b
        // loads, the description of a is recorded and b is used.
        for (String crType : cryptoForErrorReport) {
            try {
                CryptoFactory.useInstance(crType);
                AbstractKeyStore.activateStoreType(Protocol.FILE_PROTOCOL.getId());
                return;
            } catch (DefectiveCryptoFactoryException e) {
                System.err.println("Crypto library not found: " + e.getCryptoType());
                crypto_type_desk.append(crypto_type_desk.length() != 0 ? ", " : "").append(KeyType.descriptionByCode(crType));
            }
        }

        Vector storeTypes = AbstractKeyStore.getStoreTypes();
        // When no file crypto loaded, any hardware token type still listed among the active store
        // types makes the "std" implementation the one in use.
        for (Protocol fT : fingerTokensForErrorReport) {
            if (storeTypes.contains(fT.getId())) {
                CryptoFactory.allowCrypto("std");
                CryptoFactory.useInstance("std");
                return;
            }
        }

        // Some file crypto was requested but none loaded. The dialog uses a singular or plural
        // wording depending on whether the descriptions contain a comma, and adds the driver names
        // when token types were also requested.
        if (crypto_type_desk.length() != 0) {
            final boolean isFingerToken = !fingerTokensForErrorReport.isEmpty();

            StringBuilder msg = new StringBuilder("На вашем компьютере ");
            msg.append(isFingerToken ? "не установлены " : "не установлено ");
            msg.append(crypto_type_desk.indexOf(",") == -1 ? "сертифицированное<p>криптосредство: " :
                    "ни одно из сертифицированных<p>криптосредств: ");
            msg.append(crypto_type_desk.toString());
            if (isFingerToken) {
                msg.append(" и");
                msg.append(crypto_type_desk.indexOf(",") == -1 ? " " : "<p>");
                appendDriverNames(msg, fingerTokensForErrorReport);
            }
            msg.append(".<p>Дальнейшая работа АРМ \"Клиент\" системы iBank 2 невозможна.<p>");
            msg.append("За инструкциями по установке криптосредств обратитесь в Ваш Банк.");
            MessageDialog.showMessageDialog(applet, "Инициализация", msg.toString(), 0);
            throw new IllegalStateException("Сертифицированная криптобиблиотека не установлена");
        }

        // Reached only when token types were requested, none of them is among the active store
        // types, and no file crypto was requested.
        if (!fingerTokensForErrorReport.isEmpty()) {
            StringBuilder msg = new StringBuilder("Работа с ключами ЭП невозможна.<p>");
            msg.append("Для работы с ключами ЭП на Вашем компьютере должны быть установлены<p>")
                    .append("последняя версия виртуальной Java-машины и ");
            appendDriverNames(msg, fingerTokensForErrorReport);
            msg.append(".<p>За дополнительной информацией обратитесь в Ваш Банк.");
            MessageDialog.showMessageDialog(applet, "Инициализация", msg.toString(), 0);
            throw new IllegalStateException("Работа с ключами ЭП невозможна");
        }
    }

    /**
     * Writes a singular or plural heading, chosen by the number of types, followed by each
     * protocol name in quotes and separated by commas, in the set's iteration order.
     */
    private void appendDriverNames(StringBuilder msg, Set<Protocol> fingerTokenTypes) {
        msg.append(fingerTokenTypes.size() > 1 ? "драйверы аппаратных устройств: " : "драйвер аппаратного устройства: ");

        boolean first = true;
        for (Protocol type : fingerTokenTypes) {
            if (!first) {
                msg.append(", ");
            }
            msg.append("\"").append(type.getName()).append("\"");
            first = false;
        }
    }

    /**
     * Opens the static codeBase, which after loadClientConfig may be the configured homePage
     * rather than the applet's own code base.
     */
    final void showCodeBaseDocument() {
        applet.getAppletContext().showDocument(getCodeBase());
    }

    /**
     * Tears down in order: deactivate the context, shut down the transports, clear the shared
     * record sets and the security state, then stop the activity listener and the session timer.
     * An exception skips the remaining steps, but running is still cleared.
     */
    public void destroy() {
        try {
            AppContext2.getInstance().setActive(false);
            TransportEngine.getInstance().shutdown();
            ThesaurusManager.getInstance().reset();
            SecurityGuard.clearAll();
            Toolkit.getDefaultToolkit().removeAWTEventListener(eventListener);
            sessionTimer.interrupt();
            System.gc();
        } catch (Exception e) {
            return;
        } finally {
            running = false;
        }
    }


    /**
     * Parses the fetched stream with the parser for the given type ("xml", "image", "raw"). A
     * missing file gives null instead of an exception, so callers receive null content.
     */
    private Object loadResource(String path, String type) throws Exception {
        Object o;
        try {
            URLConnection connection = openConnectionWithFallback(path);
            InputStream is = connection.getInputStream();
            o = ContentParser.parseByType(type, is);
            is.close();
        } catch (FileNotFoundException e) {
            o = null;
        }
        return o;
    }

    /**
     * Reads the input stream once to test the connection. A FileNotFoundException is rethrown as
     * is, while any other IOException starts the retry over the host's other addresses. Returns
     * null when every address fails.
     */
    private static URLConnection openConnectionWithFallback(String path) throws IOException, UnknownHostException, IllegalAccessException, NoSuchMethodException, NoSuchFieldException, InvocationTargetException {
        URL url = new URL(path);
        try {
            URLConnection connection;
            connection = url.openConnection();
            connection.setUseCaches(false);
            connection.connect();
            // getInputStream is called here so that an unreachable host or an HTTP error turns up
            // inside this try and sets off the fallback; a missing file goes to the caller.
            connection.getInputStream();
            return connection;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            System.out.println(" ERROR");
            e.printStackTrace();
            // retry with each of the other resolved addresses of the host
            String hostName = url.getHost();
            InetAddress[] allAddresses = InetAddress.getAllByName(hostName);
            // Index 0 is skipped because it is the address the first attempt already used. Each
            // pass starts again from the original array, so with addresses [A,B,C] the attempts
            // put B and then C first.
            for (int i = 1; i < allAddresses.length; i += 1) {
                try {
                    promoteAddress(hostName, allAddresses, i);
                    System.out.print("Connecting to " + i + ": " + InetAddress.getAllByName(hostName)[0]);
                    URLConnection connection = url.openConnection();
                    connection.setUseCaches(false);
                    connection.connect();
                    connection.getInputStream();
                    return connection;
                } catch (IOException e1) {
                    System.out.println(" ERROR");
                    e1.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Swaps the chosen address with index 0 in a clone, so the caller's array keeps its order
     * between attempts, and writes the clone into the resolver cache for the host.
     */
    private static void promoteAddress(String hostName, InetAddress[] allAddresses, int address) throws NoSuchMethodException, IllegalAccessException, NoSuchFieldException, InvocationTargetException {
        InetAddress[] addressesClone = allAddresses.clone();
        // swap getted address with first place
        InetAddress first = addressesClone[address];
        addressesClone[address] = addressesClone[0];
        addressesClone[0] = first;

        // force to set resolved ip addresses as cached
        setCachedAddress(hostName, addressesClone);
    }

    /**
     * Reaches into InetAddress's private static addressCache through reflection, looks up the
     * cached entry for the host and replaces its address field, so the next openConnection
     * resolves the host to the new first address. On a JDK that lacks these members, the
     * reflection exceptions propagate to the caller.
     */
    private static void setCachedAddress(String host, Object address) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Field adcField = InetAddress.class.getDeclaredField("addressCache");
        adcField.setAccessible(true);
        Object adc = adcField.get(null);
        Method getMethod = adc.getClass().getMethod("get", String.class);
        getMethod.setAccessible(true);
        Object entry = getMethod.invoke(adc, host);
        Field addressField = entry.getClass().getDeclaredField("address");
        addressField.setAccessible(true);
        addressField.set(entry, address);
    }

    private String joinUrl(String url, String fname) {
        return url + (url.endsWith("/") ? fname : "/" + fname);
    }

    /**
     * The "init" and "registry" applet parameters override the default file names client.xml and
     * makekeys.xml. The client configuration is loaded first, then the registry configuration, and
     * then two fixed aliases are registered for the ClientModule and UrlKeyedRegistry class names.
     */
    private void loadConfig(String url) throws Exception {
        loadClientConfig(url, applet.getParameter("init") != null ? applet.getParameter("init") : "client.xml");
        loadRegistryConfig(url, applet.getParameter("registry") != null ? applet.getParameter("registry") : "makekeys.xml");
        TransportEngine.registerAlias(
                "414CD820651B6E313178E51662671EC55E77A2B399B0E67B61CAC5425C0714F2", ClientModule.class.getName());
        TransportEngine.registerAlias(
                "9403F3B85B6AA6B1CD030EAF6085B60348BEB204435222FCCB27DB7CD0500292", UrlKeyedRegistry.class.getName());
    }

    /**
     * In the application path from main the static applet is null, so each applet.getParameter
     * call throws a NullPointerException that is caught. As a result, no preferred locale or
     * new-client button value is stored, and showRegister and manageKeys stay "false".
     */
    private void loadClientConfig(String url, String init_file) throws Exception {
        XmlElement root = (XmlElement) loadResource(joinUrl(url, init_file), "xml");
        RecordSet initConfig = getInitConfig();

        setAppName(init_file);

        putConfigValue(initConfig, "homePage", "url", root.getAttribute("homePage"), "text/plain");
        if (root.getAttribute("homePage") != null)
            try {
                codeBase = new URL(root.getTextValue("homePage"));
            } catch (Exception e) {
                // pass
            }

        // The locale list falls back to "ru_RU" when the root has no locales attribute.
        putConfigValue(initConfig, "locale", "list", root.getAttribute("locales", "ru_RU"), "text/plain");

        try {
            putConfigValue(initConfig, "locale", "preferred", applet.getParameter("locale") != null ? applet.getParameter("locale") : "ru_RU", "text/plain");
        } catch (NullPointerException e) {
            //do nothing...
        }

        putConfigValue(initConfig, "helpPage", "url", root.getAttribute("helpPage"), "text/plain");
        try {
            putConfigValue(initConfig, "showNewClnButton", "showNewClientButton",
                    applet.getParameter("show_new_cln_button") != null ? applet.getParameter("show_new_cln_button") : "true",
                    "text/plain");
        } catch (NullPointerException e1) {
            /*do nothing...*/
        }

        loadTransports(root, url, clientGroup);
        String showRegister = "false";
        try {
            showRegister = applet.getParameter("register") != null ? applet.getParameter("register") : "false";
        } catch (NullPointerException e) {
        }
        putConfigValue(initConfig, "register", "showRegister", showRegister, "text/plain");

        String manageKeys = null;
        try {
            manageKeys = applet.getParameter("manageKeys");
        } catch (NullPointerException e) {
        }
        putConfigValue(initConfig, "register", "manageKeys", manageKeys == null ? "false" : manageKeys,                   "text/plain");

        // Each image element is loaded from its path relative to the base URL and stored under its
        // name with its declared type. An optional background value is stored next to it under the
        // name plus "-background".
        Enumeration eImg = root.getElements("image");
        while (eImg.hasMoreElements()) {
            XmlElement img = (XmlElement) eImg.nextElement();
            Object content = loadResource(joinUrl(url, img.getTextValue("path")),
                    "image");
            putConfigValue(initConfig, "image",
                    img.getTextValue("name"),
                    content,
                    img.getTextValue("type"));
            if (img.getTextValue("background") != null) {
                putConfigValue(initConfig, "image",
                        img.getTextValue("name") + "-background",
                        img.getTextValue("background"),
                        "String");
            }
        }
    }

    /**
     * Stores the bankName text as bank_name in the "registry" record and adds the file's
     * transports under the registry group.
     */
    private void loadRegistryConfig(String url, String regInit_fname) throws Exception {
        XmlElement root = (XmlElement) loadResource(joinUrl(url, regInit_fname),
                "xml");
        putConfigValue(getInitConfig(), "registry", "bank_name", root.getTextValue("bankName"), "text/plain");
        loadTransports(root, url, registryGroup);
    }

    /**
     * Each transport element becomes a record keyed by its root text. Only the first element in
     * the file gets default "true". Its key is fetched raw from its key path, and a missing file
     * stores null. Two elements with the same root write into one record, and the later values
     * overwrite the earlier ones.
     */
    private void loadTransports(XmlElement root,
                                String url,
                                String group) throws Exception {
        ThesaurusManager tm = ThesaurusManager.getInstance();
        RecordSet transportConfig = tm.find("transport");
        if (transportConfig == null) {
            transportConfig = new RecordSet("transport");
            tm.register(transportConfig);
        }
        boolean isDefault = true;
        for (Enumeration ke = root.getElements("transport");
             ke.hasMoreElements(); ) {
            XmlElement transport = (XmlElement) ke.nextElement();
            String id = transport.getTextValue("root");

            putConfigValue(transportConfig, id, "host",
                    transport.getTextValue("host"),
                    "text/plain");
            putConfigValue(transportConfig, id, "port",
                    transport.getTextValue("port"),
                    "text/plain");
            putConfigValue(transportConfig, id, "root",
                    transport.getTextValue("root"),
                    "text/plain");
            putConfigValue(transportConfig, id, "default", String.valueOf(isDefault),
                    "text/plain");
            Object key = loadResource(
                    joinUrl(url, transport.getTextValue("key")),
                    "raw");
            putConfigValue(transportConfig, id, "key", key, "raw");
            putConfigValue(transportConfig, id, "group", group, "text/plain");
            putConfigValue(transportConfig, id, "useAuth", registryGroup.equals(group) ? "false" : "true", "text/plain");

            isDefault = false;
        }
    }

    /**
     * pclient.xml is tested before client.xml because "pclientxml" also contains "clientxml", so
     * "pclientxml" gets pHaron rather than Haron. A name that matches no branch stores no appName.
     */
    private void setAppName(String init_fname) {
        RecordSet initConfig = getInitConfig();

        String appName = null;
        if (init_fname.equals("pclient.xml") || init_fname.indexOf("pclientxml") != -1) {
            appName = "pHaron";
        } else if (init_fname.equals("multiclient.xml") || init_fname.indexOf("multiclientxml") != -1) {
            appName = "mHaron";
        } else if (init_fname.equals("makekeys_cfc.xml") || init_fname.indexOf("makekeys_cfcxml") != -1) {
            appName = "mHaron";
        } else if (init_fname.equals("client.xml") || init_fname.indexOf("clientxml") != -1) {
            appName = "Haron";
        } else if (init_fname.equals("operator.xml") || init_fname.indexOf("operatorxml") != -1) {
            appName = "eHaron";
        } else if (init_fname.equals("poperator.xml") || init_fname.indexOf("poperatorxml") != -1) {
            appName = "eHaron";
        }

        if (appName != null) {
            putConfigValue(initConfig, "registry", "appName", appName, "text/plain");
        }
    }

    /**
     * Gets the record with the given id, creating and adding an empty one if it does not exist, so
     * repeated calls with the same id share one record and later values for a parameter replace
     * earlier ones.
     */
    private void putConfigValue(RecordSet rs, String recordID,
                                String parameter, Object value, String type) {
        ParameterMap configRecord = rs.getRecord(recordID);
        if (configRecord == null) {
            configRecord = new ParameterMap(recordID, new ObjectContent());
            rs.addRecord(configRecord);
        }
        configRecord.putParam(parameter, value, type);
    }

    /**
     * Looks up the shared "init" record set and registers a new one on first use, so the applet
     * and application paths both write into the same set.
     */
    private static RecordSet getInitConfig() {
        ThesaurusManager tm = ThesaurusManager.getInstance();
        RecordSet init = tm.find("init");
        if (init == null) {
            init = new RecordSet("init");
            tm.register(init);
        }
        return init;
    }

    /**
     * Used as a command channel rather than for comparison. An Applet starts initialization, "0",
     * "1" and "2" start, stop and destroy, and a String array runs main, with its errors printed
     * and not thrown. The result is always false. A null argument throws a NullPointerException
     * from o.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Applet) {
            initApplet((Applet) o);
        } else if (o.equals("0")) {
            start3();
        } else if (o.equals("1")) {
            stop();
        } else if (o.equals("2")) {
            destroy();
        } else if (o instanceof String[]) {
            try {
                main((String[]) o);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * args[0] is the base URL, and the optional args[1] and args[2] override client.xml and
     * makekeys.xml. The proxy host and port are set to empty strings, the "std" crypto is seeded
     * with 32 bytes from SecureRandom, and the gzipped "online.res" resource becomes the resources
     * record before the configuration is loaded. Unlike the applet path, no crypto_type handling
     * or SessionStarter runs here. Any failure is printed and then rethrown.
     */
    public static void main(String[] args) throws Throwable {
        try {
            try {
                UIManager.setLookAndFeel(MelriniaLookAndFeel.class.getName());
            } catch (Exception e) {
            }
            AppletLauncher launcher = new AppletLauncher();
            Properties systemProps = System.getProperties();
            systemProps.put("http.proxyHost", "");
            systemProps.put("http.proxyPort", "");
            CryptoFactory.useInstance("std");
            byte[] seed = new byte[32];
            new SecureRandom().nextBytes(seed);
            CryptoFactory.getInstance().getRndGenerator().setSeed(seed);
            final ObjectContent ret = (ObjectContent) ContentParser.parseByType("entity", new GZIPInputStream(AppContext2.openResourceStream("online.res")));

            getInitConfig().addRecord(new ParameterMap("resources", ret));
            ScriptModules.flush();

            launcher.loadClientConfig(args[0],
                    args.length > 1 ? args[1] : "client.xml");
            launcher.loadRegistryConfig(args[0],
                    args.length > 2 ? args[2] : "makekeys.xml");

            launcher.startTime = System.currentTimeMillis();
            Toolkit.getDefaultToolkit().addAWTEventListener(launcher.eventListener,
                    AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
            launcher.sessionTimer.start();
            AppContext2.getInstance().getEvents().firePropertyChange("applet", null, "start");
        } catch (Throwable t) {
            t.printStackTrace();
            throw t;
        }
    }

}
