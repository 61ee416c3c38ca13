package com.melrinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.SecureRandom;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The secure socket on loopback: the server side opened by SslServerSocketFactory from its
 * .gslkeystore file, the client keyed by the server's RSA public key alone.
 */
class SecureSocketLoopbackTest {
    @TempDir
    Path dir;

    private static BigInteger[] rsaKey() {
        SecureRandom r = new SecureRandom();
        BigInteger e = BigInteger.valueOf(65537), p, q, phi;
        do {
            p = BigInteger.probablePrime(512, r);
            q = BigInteger.probablePrime(512, r);
            phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
        } while (!phi.gcd(e).equals(BigInteger.ONE));
        return new BigInteger[] { p.multiply(q), e, e.modInverse(phi), p, q };
    }

    @Test
    void clientTalksToTheServerOnlyWithItsKey() throws Exception {
        BigInteger[] k = rsaKey();
        KeyStoreFile store = new KeyStoreFile();
        store.setKeyPair(new KeyPair(new RsaPublicKey2(k[0], k[1]), new RsaPrivateKey(k[2], new RsaPrimePair(k[3], k[4]))));
        File file = dir.resolve(".gslkeystore").toFile();
        try (OutputStream out = new FileOutputStream(file)) {
            store.save(out);
        }
        com.melrinia.net.ServerSocketFactory factory = SslServerSocketFactory.getInstance();
        factory.setAttribute(SslServerSocketFactory.KEYSTORE_URL_KEY, file.toURI().toURL().toString());

        try (ServerSocket server = factory.createServerSocket(0)) {
            Thread echo = new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket s = server.accept()) {
                        String line = new DataInputStream(s.getInputStream()).readUTF();
                        DataOutputStream out = new DataOutputStream(s.getOutputStream());
                        out.writeUTF("re: " + line);
                        out.flush();
                    } catch (IOException e) {
                        // a refused handshake ends this connection only
                    }
                }
            });
            echo.start();

            try (SecureSocket client = new SecureSocket("127.0.0.1", server.getLocalPort(),
                    CryptoContext.createFromParameters(new RsaPublicKey(k[0], k[1])))) {
                DataOutputStream out = new DataOutputStream(client.getOutputStream());
                out.writeUTF("ping");
                out.flush();
                assertEquals("re: ping", new DataInputStream(client.getInputStream()).readUTF());
            }

            BigInteger[] other = rsaKey();
            try (SecureSocket stranger = new SecureSocket("127.0.0.1", server.getLocalPort(),
                    CryptoContext.createFromParameters(new RsaPublicKey(other[0], other[1])))) {
                assertThrows(IOException.class, stranger::getOutputStream);
            }
            echo.join(10000);
        }
    }
}
