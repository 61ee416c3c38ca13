package com.melrinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melrinia.document.ObjectContent;
import com.melrinia.net.gsl.GSLContext;
import com.melrinia.net.gsl.GSLServerSocket;
import com.melrinia.registrator.BaseRegistrator;
import com.melrinia.registrator.RegistratorApplication;
import com.melrinia.security.rsa.RSAKeyHolder;
import com.melrinia.security.rsa.RSAKeyPairGen;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/**
 * Job: the wizard loads the bank's properties (GET_PROPERTIES) over the transport RegistratorApplication
 * builds: IBTP over GSL to the bank named in the "init-transport" settings; empty values are skipped.
 */
class RegistratorTransportTest {

    private static ConfigSection section(String name, String entry, Object... values) {
        ConfigSection s = new ConfigSection(name);
        s.addEntry(new ConfigEntry(entry, new ObjectContent()));
        for (int i = 0; i < values.length; i += 2) {
            s.getEntry(entry).setValue((String) values[i], values[i + 1], "text/plain");
        }
        AppContext.getInstance().register(s);
        return s;
    }

    @Test
    void bankPropertiesComeOverGslIntoTheInitProps() throws Exception {
        RSAKeyPairGen gen = new RSAKeyPairGen();
        gen.init(1024, new Random(3));
        RSAKeyHolder bankKey = gen.genKeyPair();
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try (GSLServerSocket bank = new GSLServerSocket(0, 1, InetAddress.getLoopbackAddress(),
                GSLContext.createContext(bankKey.getPrivate()))) {
            Future<String> served = pool.submit(() -> {
                try (Socket s = bank.accept()) {
                    ServiceRequest3 request = RequestFactory.createRequest(s.getInputStream()).read();
                    XmlElement props = new XmlElement().parse(
                            "<answer><properties><property NAME=\"pki.enable\" VALUE=\"true\"/>"
                            + "<property NAME=\"pki.certificate_issue\" VALUE=\"\"/></properties></answer>");
                    ResponseWriter.createHandler(request, new ServiceResponse(request.uid, props, "xml"))
                            .writeTo2(s.getOutputStream());
                    return request.uid;
                }
            });
            section("init", "transport", "0", "registry").addEntry(new ConfigEntry("props", new ObjectContent()));
            String key = "RSAModulus=" + bankKey.getPublic().getModulus().toString(16)
                    + "\nRSAPublicExponent=" + bankKey.getPublic().getPublicExponent().toString(16) + "\n";
            section("init-transport-registry", "transport", "host", "127.0.0.1",
                    "port", String.valueOf(bank.getLocalPort()), "root", "registry", "key", key.getBytes());
            RegistratorApplication.buildTransportConfig();

            BaseRegistrator.loadProperties();

            assertEquals("GET_PROPERTIES", served.get(10, TimeUnit.SECONDS));
            ConfigEntry props = AppContext.getInstance().lookup("init").getEntry("props");
            assertEquals("true", props.getValue("pki.enable"));
            assertNull(props.getValue("pki.certificate_issue"));
        } finally {
            pool.shutdownNow();
            AppContext.getInstance().dispose();
        }
    }
}
