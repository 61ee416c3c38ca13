/*
 * Starts the client application: sets a look and feel, loads default resources and two XML
 * configuration files from a base URL into the shared ResourceRegistry, picks a cryptography
 * implementation from the applet's crypto_type parameter, and starts a session timer fed by a
 * global key and mouse listener. A host drives it through initialize, start, pause and destroy, or
 * through equals, which maps an Applet or a command string onto those calls. launch does the same
 * loading without an applet, taking the base URL and file names from its arguments. start does
 * anything only after initialize has finished without an exception. Every configuration fetch goes
 * through openConnection, which on an I/O failure retries the host's other resolved addresses by
 * rewriting the JVM's cached DNS entry through reflection.
 */
package com.melrinia.applet;

import com.melrinia.util.XmlElement;

import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.DefectiveCryptoFactoryException;
import com.melrinia.ui.LicensedComponent;
import com.melrinia.ui.LicensedExtension;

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
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.UIManager;

public class AppletLauncher {
    /**
     * Static, so all instances share it; initialize overwrites it. configureCrypto, showHomePage
     * and loadClientConfig read their parameters and context from it.
     */
    private static Applet applet;
    private boolean initialized;
    /**
     * Starts as the applet code base and can be replaced by the homePage URL from the client
     * config. showHomePage navigates here.
     */
    private static URL codeBase;
    private static final String CLIENT_GROUP = "client";
    private static final String REGISTRY_GROUP = "registry";
    /**
     * Written by initialize and launch on their own threads; volatile makes those writes visible
     * to any other thread that reads it.
     */
    private volatile long startTime;

    private AWTEventListener activityListener;
    private Thread sessionTimer;

    /**
     * Creates the listener and the timer thread but starts neither; initialize or launch registers
     * the listener and starts the thread.
     */
    public AppletLauncher() {
        activityListener = new InputActivityListener(this);
        sessionTimer = new SessionTimer(this, "Session Timer");
    }

    public void initialize(Applet applet) {
        this.applet = applet;
        try {
            UIManager.setLookAndFeel(com.melrinia.ui.BankLookAndFeel.class.getName());
        } catch (Exception ignored) {
        }
        // Cleared before any loading, so a failure anywhere below leaves start() doing nothing.
        initialized = false;
        codeBase = applet.getCodeBase();
        try {
            AppContext.getInstance().setApplet(applet);
            // подгружаем ресурсы по умолчанию
            if (!ResourceManager.isLoaded()) {
                // Only on the first load: the context's resources become the "resources" group of
                // the "init" section before ResourceManager.load reads them.
                initGroup().addGroup(
                        new ResourceGroup(
                                "resources",
                                AppContext.getInstance().getResources()
                        )
                );
                ResourceManager.load();
            }

            // Loads the init and registry XML relative to the code base; any exception jumps to
            // the catch below and sends the browser away.
            loadClientConfig(codeBase.toString());

            // запускаем таймер контроля сессии пользователя
            startTime = System.currentTimeMillis();
            // Removing before adding keeps repeated initialize calls on the same instance from
            // registering the listener twice.
            Toolkit.getDefaultToolkit().removeAWTEventListener(activityListener);
            Toolkit.getDefaultToolkit().addAWTEventListener(activityListener,
                    AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
            // A Thread can be started only once, so after a pause and a new initialize the running
            // or finished timer is left alone instead of throwing IllegalThreadStateException.
            if (sessionTimer.getState() == Thread.State.NEW) {
                sessionTimer.start();
            }

            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            AppContext.getInstance().setActive(false);
            initialized = false;
            // Navigates to codeBase, which may already hold the configured homePage if loading got
            // that far.
            showHomePage();
        }
    }

    public void start() {
        if (initialized) {
            try {
                // Runs on the caller's thread; its dialogs and IllegalStateExceptions end here,
                // and StartupThread is never started.
                configureCrypto();
            } catch (Exception e) {
                e.printStackTrace();
                AppContext.getInstance().setActive(false);
                showHomePage();
                return;
            }
            new StartupThread(this).start();
        }
    }

    public static URL getCodeBase() {
        return codeBase;
    }

    /**
     * Приостанавливает работу апплета
     */
    public void pause() {
        // Exceptions are swallowed, and the finally block always clears initialized, so start()
        // stays inert until the next initialize.
        try {
            com.melrinia.security.SecuritySession.reset();
            AppContext.getInstance().setActive(false);
        } catch (Exception ignored) {
        } finally {
            initialized = false;
        }
    }

    /**
     * Конфигурирует криптографию
     */
    private void configureCrypto() {
        // Example: crypto_type "agava, ibank2key" yields the trimmed tokens "agava" and
        // "ibank2key". A supported "agava" goes into allowed and enables the "file" token type;
        // "ibank2key" sets mskey and enables "mskey". A missing or blank parameter selects the
        // preferred "ru" instance and returns at once.
        StringTokenizer typeList = null;
        String typeParam = applet.getParameter("crypto_type");
        if (typeParam != null && typeParam.trim().length() != 0) {
            typeList = new StringTokenizer(typeParam, ",");
        }
        if (typeList == null || typeList.countTokens() == 0) {
            CryptoFactory.usePreferredInstance("ru"); // По-умолчанию
            return;
        }

        // Everything is disallowed first, so only the listed types end up permitted.
        CryptoFactory.disallowAllCrypto();
        com.melrinia.security.TokenTypes.reset();
        Vector<String> allowed = new Vector<String>();
        boolean mskey = false;
        while (typeList.hasMoreTokens()) {
            String token = typeList.nextToken().trim();
            // Tokens that are neither supported crypto types nor "ibank2key" are silently ignored.
            if (CryptoFactory.isSupportedCrypto(token)) {
                allowed.addElement(token);
                CryptoFactory.allowCrypto(token);
                // Разрешаем работу с токеном "файл"
                com.melrinia.security.TokenTypes.enable("file");
            } else if ("ibank2key".equals(token)) {
                mskey = true;
                com.melrinia.security.TokenTypes.enable("mskey");
            }
        }

        // With neither a usable crypto type nor the key token there is nothing to work with: the
        // user is told, and the exception aborts start().
        if (allowed.isEmpty() && mskey == false) {
            MessageDialog.show(applet, "Инициализация",
                    "Нет прав для работы с ключами ЭП.<p>Дальнейшая работа АРМ \"Клиент\" системы iBank 2 невозможна.<p>За дополнительной информацией обратитесь в Ваш Банк.",
                    0);
            throw new IllegalStateException("Нет прав для работы с ключами ЭП");
        }

        // Allowed types are tried in parameter order. The first one whose useInstance succeeds
        // stays active and the method returns, so the token-driver check and the "std" selection
        // below are skipped.
        String cryptoType = null;
        StringBuffer missingCrypto = new StringBuffer();
        Enumeration en = allowed.elements();
        boolean found = false;
        while (en.hasMoreElements()) {
            cryptoType = (String) en.nextElement();
            try {
                CryptoFactory.useInstance(cryptoType);
                found = true;
                return;
            } catch (DefectiveCryptoFactoryException e) {
                // Each type that fails to load is logged and added to a comma-separated list of
                // readable names; only the four types named below add text to it.
                System.err.println("Crypto library not found: " + e.getCryptoType());
                if (missingCrypto.length() != 0) {
                    missingCrypto.append(", ");
                }
                if ("agava".equals(cryptoType)) {
                    missingCrypto.append("ПБЗИ \"Агава-С 5.0\"");
                } else if ("ccom".equals(cryptoType)) {
                    missingCrypto.append("СКЗИ \"Крипто-КОМ 3.2\"");
                } else if ("crc".equals(cryptoType)) {
                    missingCrypto.append("ПБЗИ \"Крипто-Си 1.0\"");
                } else if ("crc2".equals(cryptoType)) {
                    missingCrypto.append("ПБЗИ \"Крипто-Си\" Версия 2.0");
                }
            }
        }
        // Reaching here means no allowed type could be loaded; the blocking dialog appears only
        // when some name was collected and the key token was not requested.
        if (missingCrypto.length() != 0 && found == false && mskey == false) {
            boolean missingUSBDriver = mskey && !com.melrinia.security.TokenTypes.getEnabled().contains("mskey");
            String missing = missingCrypto.toString();
            String notFoundKeyStorage;
            // A comma means more than one name, which picks the plural wording of the message.
            if (missing.indexOf(',') == -1) {
                notFoundKeyStorage =
                        "На вашем компьютере не установлено сертифицированное<p>криптосредство: ";
            } else {
                notFoundKeyStorage =
                        "На вашем компьютере не установлено ни одно из сертифицированных<p>криптосредств: ";
            }
            notFoundKeyStorage = notFoundKeyStorage.replaceAll(
                    "не установлено",
                    missingUSBDriver ? "не установлены" : "не установлено"
            );
            MessageDialog.show(
                    applet,
                    "Инициализация",
                    notFoundKeyStorage +
                            missing +
                            (missingUSBDriver ?
                                    " и" + (missing.indexOf(',') == -1 ? " " : "<p>") +
                                            "драйвер USB-токена \"iBank 2 Key\"" : "") +
                            ".<p>Дальнейшая работа АРМ \"Клиент\" системы iBank 2 невозможна.<p>" +
                            "За инструкциями по установке криптосредств обратитесь в Ваш Банк.",
                    0
            );
            throw new IllegalStateException("Сертифицированная криптобиблиотека не установлена");
        }

        // Whether "mskey" counts as enabled is decided by TokenTypes.getEnabled; without it the
        // user is warned and startup aborts.
        if (!com.melrinia.security.TokenTypes.getEnabled().contains("mskey")) {
            // Выдаем предупреждение в случае отсутствия драйвера токенов
            MessageDialog.show(applet, "Инициализация",
                    "Работа с ключами ЭП невозможна.<p>" +
                            "Для работы с ключами ЭП на Вашем компьютере должны быть установлены<p>" +
                            "последняя версия виртуальной Java-машины и драйвер USB-токена \"iBank 2 Key\".<p>" +
                            "За дополнительной информацией обратитесь в Ваш Банк.",
                    0);
            throw new IllegalStateException("Работа с ключами ЭП невозможна");
        }

        // Разрешаем и выбираем криптографию std
        CryptoFactory.allowCrypto("std");
        // Reached only when no listed crypto type was selected, the mskey token type is enabled,
        // and the blocking dialog above did not fire; "std" is then both allowed and made active.
        CryptoFactory.useInstance("std");
    }

    private void showHomePage() {
        applet.getAppletContext().showDocument(getCodeBase());
    }

    /**
     * Очищает реестры, снимает слушатель событий и останавливает таймер сессии
     */
    public void destroy() {
        // Each step is inside one try, so an exception skips the remaining steps, but initialized
        // is still cleared. Whether the interrupted timer exits depends on SessionTimer.
        try {
            AppContext.getInstance().setActive(false);
            LicenseChecker.getInstance().clear();
            ResourceRegistry.getInstance().clear();
            com.melrinia.security.SecuritySession.reset();
            Toolkit.getDefaultToolkit().removeAWTEventListener(activityListener);
            sessionTimer.interrupt();
            System.gc();
        } catch (Exception ignored) {
        } finally {
            initialized = false;
        }
    }

    /**
     * A FileNotFoundException from opening or reading becomes a null result, so an absent file
     * yields null instead of failing the load. The type string ("xml", "image", "raw") picks the
     * ResourceParser format.
     */
    private Object fetchResource(String url, String type) throws Exception {
        Object resource;
        try {
            URLConnection usc = openConnection(url);
            InputStream is = usc.getInputStream();
            resource = ResourceParser.parse(type, is);
            is.close();
        } catch (FileNotFoundException e) {
            resource = null;
        }
        return resource;
    }

    /**
     * connect and getInputStream run here so that a failed request shows up before returning.
     * FileNotFoundException is rethrown untouched so fetchResource can map it to null. Reflection
     * exceptions from useAddressAt are not IOExceptions and propagate to the caller. If every
     * address fails, null is returned.
     */
    private static URLConnection openConnection(String url) throws IOException,
            UnknownHostException, IllegalAccessException, NoSuchMethodException,
            NoSuchFieldException, InvocationTargetException {
        final URL eurl = new URL(url);
        URLConnection errorConnection;
        try {
            errorConnection = eurl.openConnection();
            errorConnection.setUseCaches(false);
            errorConnection.connect();
            errorConnection.getInputStream();
            return errorConnection;
        } catch (FileNotFoundException fnf) {
            throw fnf;
        } catch (IOException ioe) {
            System.out.println(" ERROR");
            ioe.printStackTrace();
            final String host = eurl.getHost();
            final InetAddress[] addresses = InetAddress.getAllByName(host);
            // Starts at 1 because address 0 is the one the first attempt used. Example: for [A, B,
            // C] the retries put B first, then C first.
            for (int i = 1; i < addresses.length; ++i) {
                try {
                    useAddressAt(host, addresses, i);
                    // Logs the address that now leads the cached entry, which the retry should
                    // connect to.
                    System.out.print("Connecting to " + i + ": "
                            + InetAddress.getAllByName(host)[0]);
                    errorConnection = eurl.openConnection();
                    errorConnection.setUseCaches(false);
                    errorConnection.connect();
                    errorConnection.getInputStream();
                    return errorConnection;
                } catch (IOException e) {
                    System.out.println(" ERROR");
                    ioe.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Swaps the DNS resolver's first cached address for an alternative.
     */
    private static void useAddressAt(final String host, final InetAddress[] addresses,
                                     int i) throws NoSuchMethodException, IllegalAccessException,
            NoSuchFieldException, InvocationTargetException {
        // Swaps on a clone, so each retry starts from the original order. Example: i = 2 on [A, B,
        // C] gives [C, B, A].
        final InetAddress[] tmpAddresses = addresses.clone();
        InetAddress tmp = tmpAddresses[i];
        tmpAddresses[i] = tmpAddresses[0];
        tmpAddresses[0] = tmp;
        setCachedAddresses(host, tmpAddresses);
    }

    /**
     * This hack depends on the addressCache field and its entry's
     * address field names.
     */
    private static void setCachedAddresses(String host, Object value)
            throws NoSuchFieldException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Reads the private static InetAddress.addressCache, looks up the entry for host through
        // its get method, and overwrites the entry's private "address" field. If those
        // JDK-internal names are absent, NoSuchFieldException or NoSuchMethodException is thrown.
        final Field f = InetAddress.class.getDeclaredField("addressCache");
        f.setAccessible(true);
        final Object addressCache = f.get(null);
        final Method getMethod = addressCache.getClass().getMethod("get",
                new Class[]{String.class});
        getMethod.setAccessible(true);
        final Object entry = getMethod
                .invoke(addressCache, new Object[]{host});
        final Field addressField = entry.getClass().getDeclaredField("address");
        addressField.setAccessible(true);
        addressField.set(entry, value);
    }

    private String joinPath(String base, String resourceName) {
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        return base + resourceName;
    }

    private void loadClientConfig(String base) throws Exception {
        // The "init" parameter names the client config and defaults to client.xml; the "registry"
        // parameter below defaults to makekeys.xml.
        String initFile = applet.getParameter("init") != null ? applet
                .getParameter("init") : "client.xml";
        loadClientSection(base, initFile);
        initFile = applet.getParameter("registry") != null ? applet
                .getParameter("registry") : "makekeys.xml";
        loadRegistrySection(base, initFile);
        // Registers two license entries, each keyed by a fixed hex string and bound to a UI class
        // name.
        LicenseChecker.register(
                "414CD820651B6E313178E51662671EC55E77A2B399B0E67B61CAC5425C0714F2",
                LicensedComponent.class.getName()
        );
        LicenseChecker.register(
                "9403F3B85B6AA6B1CD030EAF6085B60348BEB204435222FCCB27DB7CD0500292",
                LicensedExtension.class.getName()
        );
    }

    private void loadClientSection(String base, String initFile) throws Exception {
        XmlElement mainCfg = (XmlElement) fetchResource(joinPath(base, initFile),
                "xml");
        ResourceSection initSection = initGroup();
        // Derives appName from the config file name before any other init values are written.
        setAppName(initFile);
        putResource(initSection, "homePage", "url", mainCfg.getValue("homePage"),
                "text/plain");
        // When the config has a homePage value, codeBase is rebuilt from the homePage attribute;
        // if building the URL fails, the earlier code base is kept.
        if (mainCfg.getValue("homePage") != null) {
            try {
                codeBase = new URL(mainCfg.getAttribute("homePage"));
            } catch (Exception ignored) {

            }
        }
        putResource(initSection, "locale", "list", mainCfg.getValue("locales",
                "ru_RU"), "text/plain");
        try {
            // When launch runs without an applet, the static applet is null and getParameter
            // throws NullPointerException. The catch skips only this entry, so loading can
            // continue.
            putResource(initSection, "locale", "preferred",
                    applet.getParameter("locale") != null ? applet
                            .getParameter("locale") : "ru_RU", "text/plain");
        } catch (NullPointerException e) {
        }
        putResource(initSection, "helpPage", "url", mainCfg.getValue("helpPage"),
                "text/plain");

        try {
            putResource(initSection, "showNewClnButton", "showNewClientButton",
                    applet.getParameter("show_new_cln_button") != null ? applet
                            .getParameter("show_new_cln_button") : "true", "text/plain");
        } catch (NullPointerException e) {
        }


        // Transports from the client config are tagged with the "client" group and require
        // authentication.
        addTransports(mainCfg, base, CLIENT_GROUP);

        // Defaults to "false" both when the parameter is absent and when there is no applet.
        String register = "false";
        try {
            register = applet.getParameter("register") != null ? applet
                    .getParameter("register") : "false";
        } catch (NullPointerException npe) {
        }
        putResource(initSection, "register", "showRegister", register, "text/plain");

        String manageKeys = null;
        try {
            manageKeys = applet.getParameter("manageKeys");
        } catch (NullPointerException npe) {
        }
        // An absent or unreadable manageKeys parameter is stored as "false".
        putResource(initSection, "register", "manageKeys",
                manageKeys == null ? "false" : manageKeys, "text/plain");

        // Each image child is fetched relative to base and stored under its name with its declared
        // type; a missing file is stored as null. An optional background attribute is stored as a
        // string under name + "-background".
        Enumeration images = mainCfg.getChildren("image");
        while (images.hasMoreElements()) {
            XmlElement image = (XmlElement) images.nextElement();
            Object res = fetchResource(
                    joinPath(base, image.getAttribute("path")),
                    "image");
            putResource(initSection, "image", image.getAttribute("name"),
                    res, image.getAttribute("type"));
            if (image.getAttribute("background") != null) {
                putResource(initSection, "image",
                        image.getAttribute("name") + "-background",
                        image.getAttribute("background"),
                        "String");
            }
        }
    }

    private void loadRegistrySection(String base, String initFile) throws Exception {
        XmlElement mainCfg = (XmlElement) fetchResource(joinPath(base, initFile),
                "xml");
        // Both config loaders write into the same "init" section; the registry file adds only
        // bank_name and its transports.
        ResourceSection initSection = initGroup();
        putResource(initSection, "registry", "bank_name", mainCfg
                .getAttribute("bankName"), "text/plain");
        addTransports(mainCfg, base, REGISTRY_GROUP);
    }

    /**
     * Gets or creates the shared "transport" section and adds a group per transport, keyed by its
     * root attribute. The key file is fetched raw, relative to base.
     */
    private void addTransports(XmlElement section, String base, String grp)
            throws Exception {
        ResourceRegistry reg = ResourceRegistry.getInstance();
        ResourceSection transports = reg.getSection("transport");
        if (transports == null) {
            transports = new ResourceSection("transport");
            reg.addSection(transports);
        }
        // Reset on each call, so the first transport of the client file and the first transport of
        // the registry file are each marked default "true".
        boolean firstRoot = true;
        Enumeration it = section.getChildren("transport");
        while (it.hasMoreElements()) {
            XmlElement tr = (XmlElement) it.nextElement();
            String root = tr.getAttribute("root");
            putResource(transports, root, "host", tr.getAttribute("host"),
                    "text/plain");
            putResource(transports, root, "port", tr.getAttribute("port"),
                    "text/plain");
            putResource(transports, root, "root", tr.getAttribute("root"),
                    "text/plain");
            putResource(transports, root, "default", String
                    .valueOf(firstRoot), "text/plain");
            putResource(transports, root, "key", fetchResource(joinPath(base,
                            tr.getAttribute("key")), "raw"),
                    "raw");
            putResource(transports, root, "group", grp, "text/plain");
            // Registry transports get useAuth "false"; every other group gets "true".
            putResource(transports, root, "useAuth", REGISTRY_GROUP.equals(grp) ?
                    "false" : "true", "text/plain");
            firstRoot = false;
        }
    }

    private void setAppName(String initFile) {
        ResourceSection regGroup = initGroup();
        String appName = null;
        // Matches an exact file name or a dotless fragment. Because "pclientxml" and
        // "multiclientxml" contain "clientxml", their branches must stay ahead of the "client.xml"
        // one. Example: "pclient.xml" gives "pHaron", and an unmatched name stores nothing.
        if (initFile.equals("pclient.xml") || initFile.indexOf("pclientxml") != -1) {
            appName = "pHaron";
        } else if (initFile.equals("multiclient.xml")
                || initFile.indexOf("multiclientxml") != -1) {
            appName = "mHaron";
        } else if (initFile.equals("makekeys_cfc.xml")
                || initFile.indexOf("makekeys_cfcxml") != -1) {
            appName = "mHaron";
        } else if (initFile.equals("client.xml")
                || initFile.indexOf("clientxml") != -1) {
            appName = "Haron";
        } else if (initFile.equals("operator.xml")
                || initFile.indexOf("operatorxml") != -1) {
            appName = "eHaron";
        } else if (initFile.equals("poperator.xml")
                || initFile.indexOf("poperatorxml") != -1) {
            appName = "eHaron";
        } else if (initFile.equals("coperator.xml")
                || initFile.indexOf("coperatorxml") != -1) {
            appName = "eHaron";
        }

        if (appName != null) {
            putResource(regGroup, REGISTRY_GROUP, "appName", appName,
                    "text/plain");
        }
    }

    private void putResource(ResourceSection section, String group,
                             String name, Object resource, String type) {
        // Gets or creates the named group within the section, so callers can put values without
        // setting up groups first.
        ResourceGroup g = section.getGroup(group);
        if (g == null) {
            g = new ResourceGroup(group, new ResourceMap());
            section.addGroup(g);
        }
        g.put(name, resource, type);
    }

    private static ResourceSection initGroup() {
        // Despite its name it returns a section: the registry's "init" section, created and added
        // on first use.
        ResourceRegistry reg = ResourceRegistry.getInstance();
        ResourceSection section = reg.getSection("init");
        if (section == null) {
            section = new ResourceSection("init");
            reg.addSection(section);
        }
        return section;
    }

    /**
     * Принимает команды через equals: Applet — инициализация, "0" — запуск,
     * "1" — приостановка, "2" — уничтожение, String[] — запуск как приложения.
     * Всегда возвращает false.
     */
    @Override
    public boolean equals(Object other) {
        // The Applet test comes first. String commands are matched by content through
        // other.equals. A String[] launches standalone mode, with any Throwable printed rather
        // than thrown.
        if (other instanceof Applet) {
            initialize((Applet) other);
        } else if (other.equals("0")) {
            start();
        } else if (other.equals("1")) {
            pause();
        } else if (other.equals("2")) {
            destroy();
        } else if (other instanceof String[]) {
            try {
                launch((String[]) other);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Позволяет использовать апплет в FS приложении.
     */
    public static void launch(String[] args) throws Throwable {
        try {
            try {
                // Standalone path: no applet is stored, so the parameter reads inside
                // loadClientSection fall back to their defaults.
                UIManager.setLookAndFeel(com.melrinia.ui.BankLookAndFeel.class.getName());
            } catch (Exception ignored) {
            }
            AppletLauncher launcher = new AppletLauncher();
            // Both HTTP proxy system properties are set to empty strings before any configuration
            // is fetched.
            System.getProperties().put("http.proxyHost", "");
            System.getProperties().put("http.proxyPort", "");
            CryptoFactory.useInstance("std");
            // Selects the "std" implementation directly and draws 32 bytes from its random
            // generator into a discarded array.
            CryptoFactory.getInstance().getRndGenerator().nextBytes(new byte[32]);

            // Читаем параметры по-умолчанию
            ResourceMap map = (ResourceMap) ResourceParser.parse("entity",
                    new GZIPInputStream(AppContext.openResource("online.res")));
            // подгружаем ресурсы по умолчанию
            initGroup().addGroup(new ResourceGroup("resources", map));
            ResourceManager.load();

            // Устанавливаем некоторые другие параметры
            launcher.loadClientSection(args[0], (args.length > 1) ? args[1]
                    : "client.xml");
            launcher.loadRegistrySection(args[0], (args.length > 2) ? args[2]
                    : "makekeys.xml");
            // запускаем таймер контроля сессии пользователя
            launcher.startTime = System.currentTimeMillis();
            Toolkit.getDefaultToolkit().addAWTEventListener(
                    launcher.activityListener,
                    AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
            // The launcher here is new, so its timer thread is always in the NEW state and can be
            // started directly.
            launcher.sessionTimer.start();
            // Once loading has finished, an "applet" "start" event is sent through the context's
            // dispatcher.
            AppContext.getInstance().getEventDispatcher().dispatch("applet", null,
                    "start");
        } catch (Throwable t) {
            t.printStackTrace();
            // Rethrown after printing; calls made through equals catch it there.
            throw t;
        }
    }

}
