/*
 * Starts the client without a browser, reading everything from local files and from resources
 * opened through ApplicationManager. main selects the "std" crypto provider, sets the locale name
 * from the JVM default and registers an "init" section holding the logo image. It then loads the
 * firmware-base and offline-defs Lisp modules in that order, decodes rc/init-offline.lisp and
 * calls its main. getBaseUrl always returns null.
 */
package com.melrinia.harver;

import com.melrinia.util.ConfigSection;
import com.melrinia.util.LispInterpreter;
import com.melrinia.util.AttributeStore2;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.InterpreterException;
import com.melrinia.util.LoadException;
import com.melrinia.util.AppContext;
import com.melrinia.document.ObjectContent;
import com.melrinia.harver.core.ContentDecoder;
import com.melrinia.harver.core.ApplicationManager;
import com.melrinia.security.gepard.CryptoFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

public class OfflineClient {

    public URL getBaseUrl() {
        return null;
    }

    /**
     * Treats url as a local file path, resolved against the working directory. A missing file
     * throws FileNotFoundException, which propagates up and stops main.
     */
    private static Object loadObject(String url, String contentType) throws IOException {
        InputStream inp = new FileInputStream(url);
        Object res = ContentDecoder.readByContentType(contentType, inp);
        inp.close();
        return res;
    }

    /**
     * Registers the "init" section with only the logo from "logo.gif" and its value under
     * "logo-background".
     */
    private static void initDefaults() throws IOException {
        AppContext rgr = AppContext.getInstance();
        ConfigSection cs = new ConfigSection("init");
        rgr.register(cs);
        Object o = loadObject("logo.gif", "image");
        putParameter(cs, "image", "logo", o, "gif");

        putParameter(cs, "image", "logo-background", "255,255,255", "String");
    }

    /**
     * Same get-or-create-then-set logic as HarverApplet.putParameter, so repeated names share one
     * entry.
     */
    private static void putParameter(ConfigSection cs, String name, String key, Object value, String format) {
        ConfigEntry ce = cs.getEntry(name);

        if (ce == null) {
            ce = new ConfigEntry(name, new ObjectContent());
            cs.addEntry(ce);
        }
        ce.setValue(key, value, format);
    }

    public static void main(String[] args) throws InterpreterException, LoadException, IOException {
        CryptoFactory.useInstance("std");
        CryptoFactory.getInstance().getRndGenerator().nextBytes(new byte[32]);
        InputStream stream_;
        ApplicationManager mgr = ApplicationManager.getInstance();
        // Stores the JVM default locale in its toString form, for example "ru_RU".
        mgr.setLocaleName(Locale.getDefault().toString());
        // Runs before any Lisp module loads, so the "init" section and logo already exist when
        // they do.
        initDefaults();
        stream_ = ApplicationManager.openEncryptedResource("rc/firmware-base.lisp");
        try {
            LispInterpreter.getInstance().loadModule("lisp-module", stream_);
        } finally {
            stream_.close();
        }
        stream_ = ApplicationManager.openEncryptedResource("rc/offline-defs.lisp");
        try {
            LispInterpreter.getInstance().loadModule("lisp-module", stream_);
        } finally {
            stream_.close();
        }
        stream_ = ApplicationManager.openEncryptedResource("rc/init-offline.lisp");
        AttributeStore2 code;

        try {
            code = (AttributeStore2) ContentDecoder.readByContentType("lisp-module", stream_);
        } finally {
            stream_.close();
        }
        // Runs main through the manager's interpreter on the calling thread, so main returns only
        // when the script does.
        mgr.getInterpreter().callFunction("main", new Vector<Object>(), code);
    }

}
