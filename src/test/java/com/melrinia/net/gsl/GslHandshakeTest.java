package com.melrinia.net.gsl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melrinia.security.rsa.RSAKeyHolder;
import com.melrinia.security.rsa.RSAKeyPairGen;
import com.melrinia.support.HandshakeListener;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** Job: the GSL handshake between net.gsl's client and server on loopback, then records both ways. */
class GslHandshakeTest {

    private static RSAKeyHolder serverKey(long seed) {
        RSAKeyPairGen gen = new RSAKeyPairGen();
        gen.init(1024, new Random(seed));
        return gen.genKeyPair();
    }

    @Test
    void clientAndServerAgreeOnSessionKeysAndExchangeRecords() throws Exception {
        RSAKeyHolder key = serverKey(7);
        byte[] request = "POST /Sync 1\r\n".getBytes(StandardCharsets.US_ASCII);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try (GSLServerSocket server = new GSLServerSocket(0, 1, InetAddress.getLoopbackAddress(),
                GSLContext.createContext(key.getPrivate()))) {
            Future<byte[]> served = pool.submit(() -> {
                try (Socket s = server.accept()) {
                    byte[] got = new byte[request.length];
                    new DataInputStream(s.getInputStream()).readFully(got);
                    OutputStream out = s.getOutputStream();
                    out.write(new StringBuilder(new String(got, StandardCharsets.US_ASCII)).reverse().toString()
                            .getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    return got;
                }
            });
            try (GSLSocket client = new GSLSocket(InetAddress.getLoopbackAddress(), server.getLocalPort(),
                    GSLContext.createContext(key.getPublic()))) {
                client.getOutputStream().write(request);
                client.getOutputStream().flush();
                byte[] reply = new byte[request.length];
                new DataInputStream(client.getInputStream()).readFully(reply);
                assertArrayEquals(request, served.get(10, TimeUnit.SECONDS));
                assertArrayEquals(new StringBuilder(new String(request, StandardCharsets.US_ASCII)).reverse()
                        .toString().getBytes(StandardCharsets.US_ASCII), reply);
            }
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void serverRefusesKeysSealedForAnotherServer() throws Exception {
        RSAKeyHolder key = serverKey(7);
        RSAKeyHolder other = serverKey(8);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try (GSLServerSocket server = new GSLServerSocket(0, 1, InetAddress.getLoopbackAddress(),
                GSLContext.createContext(key.getPrivate()))) {
            Future<?> served = pool.submit(() -> {
                try (Socket s = server.accept()) {
                    return s.getInputStream().read();
                }
            });
            try (GSLSocket client = new GSLSocket(InetAddress.getLoopbackAddress(), server.getLocalPort(),
                    GSLContext.createContext(other.getPublic()))) {
                assertThrows(IOException.class, client::startHandshake);
            }
            Exception refused = assertThrows(Exception.class, () -> served.get(10, TimeUnit.SECONDS));
            assertThrows(GSLException.class, () -> { throw refused.getCause(); });
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void listeningClientHandshakeCompletesAgainstTheServer() throws Exception {
        RSAKeyHolder key = serverKey(7);
        byte[][] seen = new byte[2][];
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try (GSLServerSocket server = new GSLServerSocket(0, 1, InetAddress.getLoopbackAddress(),
                GSLContext.createContext(key.getPrivate()))) {
            Future<?> served = pool.submit(() -> {
                try (Socket s = server.accept()) {
                    return s.getInputStream().read();
                }
            });
            try (GSLSocket client = new GSLSocket(InetAddress.getLoopbackAddress(), server.getLocalPort(),
                    GSLContext.createContext(key.getPublic()))) {
                GslHandshake handshake = new GslHandshake().setListener(new HandshakeListener() {
                    public void onTimestamp(long timestamp) { }
                    public void onSessionId(byte[] sessionId) { seen[0] = sessionId.clone(); }
                    public void onKeyMaterial(byte[] keyMaterial) { seen[1] = keyMaterial.clone(); }
                    public void onHandshakeResult(byte[] handshakeResult) { }
                });
                handshake.setSocket(client);
                handshake.setSocketContext(GSLContext.createContext(key.getPublic()));
                handshake.handshake();
            }
            assertEquals(32, seen[0].length);
            assertArrayEquals(seen[0], Arrays.copyOf(seen[1], 32));
            served.get(10, TimeUnit.SECONDS);
        } finally {
            pool.shutdownNow();
        }
    }
}
