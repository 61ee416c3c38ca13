package com.melrinia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrinia.net.gsl.GSLContext;
import com.melrinia.net.gsl.GSLServerSocket;
import com.melrinia.net.protocol.IBTPRequestHeader;
import com.melrinia.net.protocol.IBTPResponseHeader;
import com.melrinia.security.rsa.RSAKeyHolder;
import com.melrinia.security.rsa.RSAKeyPairGen;
import com.melrinia.service.ObjectContent;
import com.melrinia.service.Response;
import com.melrinia.util.XmlElement;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/**
 * Job: a request to the bank through the client's transport module. ClientModule takes the bank's
 * host, port and transport key from the "transport" settings (as AppletLauncher loads them from
 * client.xml), sends the service under /root/name over the secure socket and reads the answer.
 */
class ClientModuleRequestTest {

    @Test
    void serviceRequestReachesTheBankAndTheAnswerIsParsed() throws Exception {
        RSAKeyPairGen gen = new RSAKeyPairGen();
        gen.init(1024, new Random(5));
        RSAKeyHolder key = gen.genKeyPair();
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try (GSLServerSocket server = new GSLServerSocket(0, 1, InetAddress.getLoopbackAddress(),
                GSLContext.createContext(key.getPrivate()))) {
            Future<IBTPRequestHeader> served = pool.submit(() -> {
                try (Socket s = server.accept()) {
                    IBTPRequestHeader request = new IBTPRequestHeader();
                    request.parseFrom(s.getInputStream());
                    IBTPResponseHeader response = new IBTPResponseHeader();
                    response.setResponseStatus(0, "OK");
                    response.set("Content-Type", "properties");
                    OutputStream out = s.getOutputStream();
                    response.writeTo(out);
                    out.write("USD=90.50\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    return request;
                }
            });
            Properties transportKey = new Properties();
            transportKey.setProperty("RSAModulus", key.getPublic().getModulus().toString(16));
            transportKey.setProperty("RSAPublicExponent", key.getPublic().getPublicExponent().toString(16));
            java.io.ByteArrayOutputStream keyFile = new java.io.ByteArrayOutputStream();
            transportKey.store(keyFile, null);
            ClientModule module = loadModule(server.getLocalPort(), keyFile.toByteArray(),
                    "useAuth=\"false\"><Service id=\"GET_RATES\" name=\"rates\" desc=\"Rates\"/>");
            Properties params = new Properties();
            params.setProperty("CURRENCY", "USD");
            Response answer = module.executeTask(new ServiceRequest(null, "GET_RATES", params, null));

            assertEquals("90.50", ((Properties) answer.data).getProperty("USD"));
            IBTPRequestHeader request = served.get(10, TimeUnit.SECONDS);
            assertEquals("/bank/rates", request.getServiceName());
            assertEquals("USD", request.get("CURRENCY"));
            assertEquals("Cp1251", request.get("ENCODING"));
        } finally {
            pool.shutdownNow();
        }
    }

    /** The module as the client loads it: the bank's transport record (host, port, key file) and its Handler tag. */
    static ClientModule loadModule(int port, byte[] transportKey, String handler) throws Exception {
        RecordSet transports = new RecordSet("transport");
        ParameterMap bank = new ParameterMap("bank", new ObjectContent());
        bank.putParam("host", InetAddress.getLoopbackAddress().getHostAddress(), "text/plain");
        bank.putParam("port", String.valueOf(port), "text/plain");
        bank.putParam("key", transportKey, "raw");
        transports.addRecord(bank);
        ThesaurusManager.getInstance().register(transports);

        XmlElement tag = new XmlElement();
        tag.load(new StringReader("<Handler name=\"com.melrinia.ui.ClientModule\" id=\"bank\" " + handler + "</Handler>"));
        ClientModule module = new ClientModule();
        module.loadMappings(tag, new Hashtable());
        return module;
    }
}
