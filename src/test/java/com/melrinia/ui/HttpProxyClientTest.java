package com.melrinia.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrinia.net.gsl.GSLContext;
import com.melrinia.net.gsl.GSLServerSocket;
import com.melrinia.net.protocol.IBTPRequestHeader;
import com.melrinia.net.protocol.IBTPResponseHeader;
import com.melrinia.security.rsa.RSAKeyHolder;
import com.melrinia.security.rsa.RSAKeyPairGen;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** Job: the client's request to the bank (service, headers, body) over the secure socket, and the answer read back. */
class HttpProxyClientTest {

    @Test
    void requestReachesTheBankAndItsAnswerIsRead() throws Exception {
        RSAKeyPairGen gen = new RSAKeyPairGen();
        gen.init(1024, new Random(11));
        RSAKeyHolder key = gen.genKeyPair();
        byte[] body = "LOGIN=demo".getBytes(StandardCharsets.US_ASCII);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try (GSLServerSocket server = new GSLServerSocket(0, 1, InetAddress.getLoopbackAddress(),
                GSLContext.createContext(key.getPrivate()))) {
            Future<IBTPRequestHeader> served = pool.submit(() -> {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    IBTPRequestHeader request = new IBTPRequestHeader();
                    request.parseFrom(in);
                    byte[] got = new byte[request.getContentLength()];
                    new DataInputStream(in).readFully(got);
                    assertArrayEquals(body, got);
                    IBTPResponseHeader response = new IBTPResponseHeader();
                    response.setResponseStatus(200, "OK");
                    response.set("Content-Type", "text/plain");
                    OutputStream out = s.getOutputStream();
                    response.writeTo(out);
                    out.write("welcome".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    return request;
                }
            });
            String host = InetAddress.getLoopbackAddress().getHostAddress();
            // the bank's key as the client's transport registers it (ClientModule.loadMappings)
            CryptoContext.register(host, server.getLocalPort(), CryptoContext.create(
                    new RsaKeySpec(key.getPublic().getModulus(), key.getPublic().getPublicExponent())));
            HttpProxyClient client = new HttpProxyClient(host, server.getLocalPort());
            client.addRawHeaderLine("/bank/Login");
            client.setHeader("SEQID", "7");
            client.getOutputStream().write(body);

            assertEquals(200, client.getResponseCode());
            assertEquals("text/plain", client.getContentType());
            byte[] answer = new byte[7];
            new DataInputStream(client.getInputStream()).readFully(answer);
            assertEquals("welcome", new String(answer, StandardCharsets.US_ASCII));
            IBTPRequestHeader request = served.get(10, TimeUnit.SECONDS);
            assertEquals("/bank/Login", request.getServiceName());
            assertEquals("7", request.get("SEQID"));
            client.disconnect();
        } finally {
            pool.shutdownNow();
        }
    }
}
