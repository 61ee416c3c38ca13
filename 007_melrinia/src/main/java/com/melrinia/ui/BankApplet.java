/*
 * Bootstraps a browser applet in two phases whose state lives in static fields shared by every
 * instance. init sets the look and feel, parses a gzip-compressed resource entity and registers it
 * in the "init" record set, flushes the script modules, and only then marks the class initialized.
 * start does nothing until init has succeeded and has not already succeeded itself. It binds the
 * page's JavaScript window to JsBridge, configures cryptography from the "crypto_type" applet
 * parameter, runs the "init" module's preInit, and reports either readiness or the failure message
 * back to the page.
 */
package com.melrinia.ui;

import com.melrinia.awtx.MessageDialog;

import com.melrinia.security.AbstractKeyStore;
import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.DefectiveCryptoFactoryException;

import java.applet.Applet;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.UIManager;

import netscape.javascript.JSObject;

public class BankApplet {
    /**
     * Set only at the end of a successful init, so a failed init leaves start as a no-op.
     */
    private static boolean initialized = false;
    /**
     * Set only after configureCrypto and preInit both return, so a failed start can be retried by
     * a later call.
     */
    private static boolean started = false;
    /**
     * Static so that start and configureCrypto, which take no argument, can reach the applet
     * stored by init.
     */
    private static Applet applet;

    public void init(Applet applet2) {
        applet = applet2;
        try {
            // Runs before any Swing component such as MessageDialog is created, so that later
            // dialogs use this look and feel.
            UIManager.setLookAndFeel(ClientLookAndFeel.class.getName());
            GZIPInputStream stream = null;
            ResourceEntity resources = null;
            try {
                stream = new GZIPInputStream(ResourceLoader.openStream("online_cfc.res"));
                resources = (ResourceEntity)ContentParser.parseByType("entity", stream);
            }
            finally {
                // Runs in finally, so the stream is closed whether or not parsing throws.
                IoUtils.closeQuietly(stream);
            }
            // getInitResources creates and registers the set on first use, so repeated inits add
            // records to the same set.
            BankApplet.getInitResources().addRecord(new ParameterMap("resources", resources));
            ScriptModules.flush();
            initialized = true;
        }
        catch (Exception ex) {
            // Wraps every failure, checked or not, so the caller sees one unchecked exception and
            // initialized stays false.
            throw new RuntimeException("Applet initialization error", ex);
        }
    }

    public void start() {
        if (!initialized || started) {
            return;
        }
        JSObject window = JSObject.getWindow(applet);
        if (window == null) {
            throw new RuntimeException("Can't get bridge to browser");
        }
        // Must come before configureCrypto and preInit, since both the script call and the
        // callbacks below go through this bridge.
        JsBridge.getInstance().setWindow(window);
        try {
            this.configureCrypto();
            ScriptModules.callModuleFunction("init", "preInit", new Object[]{JsBridge.getInstance()});
            started = true;
            JsBridge.getInstance().callFunction("harverAppletReady", new Object[]{new JsCallbackBridge()});
        }
        catch (Exception ex) {
            // Messages thrown by configureCrypto, including the ones behind its dialogs, reach the
            // page through this callback.
            JsBridge.getInstance().callFunction("harverAppletFail", new Object[]{ex.getMessage()});
        }
    }

    /**
     * Reads a comma-separated list such as "agava, ibank2key", with tokens trimmed. A missing,
     * blank or delimiter-only value (StringTokenizer skips bare commas, so ",," yields no tokens)
     * falls back to the preferred "ru" instance. Otherwise only the listed types are enabled. The
     * method either selects a crypto instance or shows a dialog and throws IllegalStateException.
     */
    private void configureCrypto() {
        StringTokenizer cryptoTokens = null;
        String cryptoAttr = applet.getParameter("crypto_type");
        if (cryptoAttr != null && cryptoAttr.trim().length() != 0) {
            cryptoTokens = new StringTokenizer(cryptoAttr, ",");
        }
        if (cryptoTokens == null || cryptoTokens.countTokens() == 0) {
            CryptoFactory.usePreferredInstance("ru");
        } else {
            // Clears every crypto type and store type first, so only what the list names ends up
            // active.
            CryptoFactory.disallowAllCrypto();
            AbstractKeyStore.clearActiveStoreTypes();
            Vector<String> allowedCryptoTypes = new Vector<String>();
            boolean isIbank2KeyAllowed = false;
            String cryptoType = null;
            while (cryptoTokens.hasMoreTokens()) {
                cryptoType = cryptoTokens.nextToken().trim();
                // A supported type is both allowed and given the "file" key store. Unknown tokens
                // other than "ibank2key" are ignored.
                if (CryptoFactory.isSupportedCrypto(cryptoType)) {
                    allowedCryptoTypes.addElement(cryptoType);
                    CryptoFactory.allowCrypto(cryptoType);
                    AbstractKeyStore.activateStoreType("file");
                    continue;
                }
                if (!"ibank2key".equals(cryptoType)) continue;
                isIbank2KeyAllowed = true;
                AbstractKeyStore.activateStoreType("mskey");
            }
            // A list whose entries are all unknown lands here, and the exception aborts start.
            if (allowedCryptoTypes.isEmpty() && !isIbank2KeyAllowed) {
                String message = "Нет прав для работы с ключами ЭП.<p>Дальнейшая работа АРМ \"Клиент\" системы iBank 2 невозможна.<p>За дополнительной информацией обратитесь в Ваш Банк.";
                MessageDialog.showMessageDialog(applet, "Инициализация", message, 0);
                throw new IllegalStateException("Нет прав для работы с ключами ЭП");
            }
            StringBuffer librariesInfo = new StringBuffer();
            boolean foundInstance = false;
            // Tries the types in list order, and the first one whose library loads ends the method
            // at once. For "agava,ccom" with Agava missing, Agava's name is recorded and ccom is
            // tried next.
            for (String cryptoName : allowedCryptoTypes) {
                try {
                    CryptoFactory.useInstance(cryptoName);
                    foundInstance = true;
                    // the first usable library finishes the configuration
                    return;
                }
                catch (DefectiveCryptoFactoryException ex) {
                    System.err.println("Crypto library not found: " + ex.getCryptoType());
                    // Inserts the separator only before the second and later names, giving for
                    // example "A, B".
                    if (librariesInfo.length() != 0) {
                        librariesInfo.append(", ");
                    }
                    if ("agava".equals(cryptoName)) {
                        librariesInfo.append("ПБЗИ \"Агава-С 5.0\"");
                        continue;
                    }
                    if ("ccom".equals(cryptoName)) {
                        librariesInfo.append("СКЗИ \"Крипто-КОМ 3.2\"");
                        continue;
                    }
                    if ("ccom33".equals(cryptoName)) {
                        librariesInfo.append("СКЗИ \"Крипто-КОМ 3.3\"");
                        continue;
                    }
                    if ("crc".equals(cryptoName)) {
                        librariesInfo.append("ПБЗИ \"Крипто-Си 1.0\"");
                        continue;
                    }
                    if ("crc2".equals(cryptoName)) {
                        librariesInfo.append("ПБЗИ \"Крипто-Си\" Версия 2.0");
                    }
                }
            }
            // Reached only when no listed library could be used. It shows the collected names when
            // "ibank2key" was not in the list.
            if (librariesInfo.length() != 0 && !foundInstance && !isIbank2KeyAllowed) {
                boolean warnIbank2Key = isIbank2KeyAllowed && !AbstractKeyStore.getStoreTypes().contains("mskey");
                String libraries = librariesInfo.toString();
                StringBuilder message = new StringBuilder();
                message.append(libraries.indexOf(44) == -1 ? "На вашем компьютере не установлено сертифицированное<p>криптосредство: " : "На вашем компьютере не установлено ни одно из сертифицированных<p>криптосредств: ");
                if (warnIbank2Key) {
                    message = new StringBuilder(message.toString().replaceAll("не установлено", "не установлены"));
                } else {
                    message = new StringBuilder(message.toString().replaceAll("не установлено", "не установлено"));
                }
                message.append(libraries);
                if (warnIbank2Key) {
                    message.append(" и");
                    String newLine = libraries.indexOf(44) == -1 ? " " : "<p>";
                    message.append(newLine);
                    message.append("драйвер USB-токена \"iBank 2 Key\"");
                }
                message.append(".<p>Дальнейшая работа АРМ \"Клиент\" системы iBank 2 невозможна.<p>");
                message.append("За инструкциями по установке криптосредств обратитесь в Ваш Банк.");
                MessageDialog.showMessageDialog(applet, "Инициализация", message.toString(), 0);
                throw new IllegalStateException("Сертифицированная криптобиблиотека не установлена");
            }
            // Falls back to the "std" crypto only when the "mskey" store type is active. Otherwise
            // the user gets a dialog and start fails.
            if (!AbstractKeyStore.getStoreTypes().contains("mskey")) {
                String message = "Работа с ключами ЭП невозможна.<p>Для работы с ключами ЭП на Вашем компьютере должны быть установлены<p>последняя версия виртуальной Java-машины и драйвер USB-токена \"iBank 2 Key\".<p>За дополнительной информацией обратитесь в Ваш Банк.";
                MessageDialog.showMessageDialog(applet, "Инициализация", message, 0);
                throw new IllegalStateException("Работа с ключами ЭП невозможна");
            }
            // Must be re-allowed explicitly, because disallowAllCrypto cleared it.
            CryptoFactory.allowCrypto("std");
            CryptoFactory.useInstance("std");
        }
    }

    /**
     * Finds the "init" record set in the thesaurus, or creates and registers it on first use, so
     * every caller shares one set.
     */
    private static RecordSet getInitResources() {
        ThesaurusManager thesaurus = ThesaurusManager.getInstance();
        RecordSet rs = thesaurus.find("init");
        if (rs == null) {
            rs = new RecordSet("init");
            thesaurus.register(rs);
        }
        return rs;
    }

    // Lifecycle entry point: an Applet argument initializes, "0" starts.
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Applet) {
            this.init((Applet)obj);
        } else if (obj.equals("0")) {
            this.start();
        }
        // Always returns false, so equals never reports a match, even for the object itself.
        return false;
    }
}
