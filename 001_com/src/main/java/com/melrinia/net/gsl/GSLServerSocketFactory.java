package com.melrinia.net.gsl;

import com.melrinia.net.ServerSocketFactory;
import com.melrinia.security.rsa.RSAPrivate;
import com.melrinia.security.rsa.RSAPublic;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Enumeration;

/**
 * Server sockets built by this factory each get a fresh context read from the keystore. The
 * context is stored under the listening address and port, so GSLSocketFactory can look it up later
 * by host and port.
 */
public class GSLServerSocketFactory extends ServerSocketFactory {
    private static GSLServerSocketFactory theFactory;

    /**
     * URL from which the factory is getting records with its private key.
     */
    public static final String ATTR_KEYSTORE_URL = "keystoreURL";
    /**
     * Used only when the keystoreURL attribute is not set. The path is fixed from user.home when
     * the class loads.
     */
    private static final String DEFAULT_KEYSTORE_URL =
            "file://" +  System.getProperty("user.home") + File.separator + ".gslkeystore";

    /**
     * Package-private; callers obtain the shared instance through getDefault().
     */
    GSLServerSocketFactory() {
    }

    /**
     * @see com.melrinia.net.ServerSocketFactory#createServerSocket(int)
     */
    public ServerSocket createServerSocket(int port) throws IOException {
        GSLContext context = createSocketContext();
        // Stored before the socket is constructed, so the context stays in storage even if binding
        // then fails.
        GSLContext.putContext("", port, context);

        return new GSLServerSocket(port, context);
    }

    /**
     * @see com.melrinia.net.ServerSocketFactory#createServerSocket(int, int)
     */
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        GSLContext context = createSocketContext();
        GSLContext.putContext("", port, context);

        return new GSLServerSocket(port, backlog, context);
    }

    /**
     * @see com.melrinia.net.ServerSocketFactory#createServerSocket(int, int, java.net.InetAddress)
     */
    public ServerSocket createServerSocket(int port, int backlog, InetAddress address)
            throws IOException {
        GSLContext context = createSocketContext();
        // A null address is stored under the same key as the overloads that take no address.
        GSLContext.putContext((address == null) ? "" : address.getHostAddress(), port, context);

        return new GSLServerSocket(port, backlog, address, context);
    }

    /**
     * Gets default GSLServerSocketFactory instance.
     *
     * @return default ServerSocketFactory instance.
     */
    public static ServerSocketFactory getDefault() {
        if (theFactory == null) {
            synchronized (GSLServerSocketFactory.class) {
                theFactory = new GSLServerSocketFactory();
            }
        }
        return theFactory;
    }

    /**
     * Creates new socket context for the GSL factory.
     * @return created socket context.
     * @throws IOException if no keystore available or with no records.
     */
    private GSLContext createSocketContext() throws IOException {
        String keystoreUrlString;
        URL keystoreURL;

        // A malformed attribute value throws MalformedURLException, which is an IOException,
        // before any stream is opened.
        if ((keystoreUrlString = (String) attributes.get(ATTR_KEYSTORE_URL)) == null) {
            // Default URL
            keystoreURL = new URL(DEFAULT_KEYSTORE_URL);
        } else {
            keystoreURL = new URL(keystoreUrlString);
        }

        InputStream keystoreIS = null;
        try {
            // Read keys
            GSLKeyStore keyStore = new GSLKeyStore();

            keystoreIS = keystoreURL.openStream();
            keyStore.read(keystoreIS);

            // With no records there is no key pair to build the context from.
            if (keyStore.getSize() == 0) {
                throw new IOException("Empty keystore " + keystoreURL);
            }

            // Create context with the newest key pair
            GSLContext context = GSLContext.createContext(
                    (RSAPrivate) (keyStore.getNewestKeyPair().getPrivate()));
            // The public key comes from the same newest pair as the private key above.
            context.setPublicKey((RSAPublic) keyStore.getNewestKeyPair().getPublic());

            // Older key pairs become spare contexts. ServerHandshaker.decryptKeys tries them when
            // the primary private key does not yield the session ID.
            if (keyStore.getSize() > 1) {
                // Add other keys as spare contexts

                // Skip the newest record which was already added to context
                Enumeration keyPairs = keyStore.getKeyPairRecords();
                // Relies on the enumeration yielding the newest record first. Otherwise the newest
                // key would be added twice and one older key skipped.
                keyPairs.nextElement();
                while (keyPairs.hasMoreElements()) {
                    context.addSpareContext((RSAPrivate)
                            ((GSLKeyStore.KeyPairRecord) keyPairs.nextElement()).getKeyPair().getPrivate());
                }
            }

            return context;
        } finally {
            // A failure to close is ignored so it cannot hide the returned context or an exception
            // already thrown.
            if (keystoreIS != null) {
                try {
                    keystoreIS.close();
                } catch (IOException e) {}
            }
        }
    }
}
