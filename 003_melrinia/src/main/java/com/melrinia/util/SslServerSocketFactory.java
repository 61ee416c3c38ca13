/*
 * Creates server sockets whose accepted connections are set up from a CryptoContext loaded from a
 * keystore. Each createServerSocket call loads the keystore afresh, registers the context under
 * the bind address and port, and passes it to a ContextServerSocket. The keystore location comes
 * from the keystoreURL attribute, or otherwise from a file in the user's home directory.
 */
package com.melrinia.util;

import com.melrinia.net.ServerSocketFactory;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Enumeration;

public class SslServerSocketFactory extends ServerSocketFactory {

    public static final String KEYSTORE_URL_KEY = "keystoreURL";
    /**
     * Used when no keystoreURL attribute is set, and built from the user.home property when the
     * class is loaded.
     */
    private static final String DEFAULT_KEYSTORE_URL = "file://" + System.getProperty("user.home") + File.separator + ".gslkeystore";

    private static SslServerSocketFactory instance;

    SslServerSocketFactory() {
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {

        CryptoContext context = loadContext();
        CryptoContext.put("", port, context);
        return new ContextServerSocket(port, context);

    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {

        CryptoContext context = loadContext();
        CryptoContext.put("", port, context);
        return new ContextServerSocket(port, backlog, context);

    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {

        CryptoContext context = loadContext();
        // A null interface address is registered under the empty host string, the same key the
        // other two overloads use.
        CryptoContext.put(ifAddress == null ? "" : ifAddress.getHostAddress(), port, context);
        return new ContextServerSocket(port, backlog, ifAddress, context);

    }

    public static ServerSocketFactory getInstance() {
        if (instance == null) {
            synchronized (SslServerSocketFactory.class) {
                instance = new SslServerSocketFactory();
            }
        }
        return instance;
    }

    private CryptoContext loadContext() throws IOException {

        URL keyStoreURL = null;
        String keyStrURL = (String) attributes.get(KEYSTORE_URL_KEY);
        if (keyStrURL == null) {
            keyStoreURL = new URL(DEFAULT_KEYSTORE_URL);
        } else {
            keyStoreURL = new URL(keyStrURL);
        }

        InputStream iStream = null;
        try {
            KeyStoreFile keyStore = new KeyStoreFile();
            iStream = keyStoreURL.openStream();
            keyStore.load(iStream);
            // A keystore that loads but holds no entries is reported as an IOException naming its
            // URL.
            if (keyStore.size() == 0) {
                throw new IOException("Empty keystore " + keyStoreURL);
            }
            // The private key from getKeyPair creates the context, and the matching public key is
            // then set as its parameters.
            CryptoContext context = CryptoContext.createFromKey((PrivateKeyHolder) keyStore.getKeyPair().getPrivate());
            context.setParameters((RsaPublicKey) keyStore.getKeyPair().getPublic());
            if (keyStore.size() > 1) {
                Enumeration keys = keyStore.keys();
                // The first entry is skipped, and the private key of each remaining entry is added
                // to the context through deriveWithKey.
                keys.nextElement();
                while (keys.hasMoreElements()) {
                    TimedKeyPair ep = (TimedKeyPair) keys.nextElement();
                    context.deriveWithKey((PrivateKeyHolder) ep.getKeyPair().getPrivate());
                }
            }
            return context;
        } finally {
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
