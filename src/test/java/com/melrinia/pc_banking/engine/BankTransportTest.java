package com.melrinia.pc_banking.engine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.pc_banking.engine.bridge.ServiceTransportBridge;
import com.melrinia.sinker.services.rest.ServiceResponse;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A page's remote service goes to the bank through the transport system (transport.xml, the profile's host,
 * port and key); here the bank is absent, so the call ends at the connection.
 */
class BankTransportTest {
    @TempDir
    Path dir;

    /** Runs in the working folder: the page asks the bank for an image. */
    public static void main(String[] args) {
        try {
            HandlerDocumentTest.start();
            ServiceResponse image = new ServiceTransportBridge().doRequest("{\"url\":\"protected/services/remote/image\","
                    + "\"httpMethod\":\"GET\",\"queryParams\":{\"url\":\"x\"}}");
            System.out.println("RESULT " + image.isError() + " " + image.getData());
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    @Test
    void remoteCallReachesTheBanksAddress() throws Exception {
        String out = HandlerDocumentTest.runChild(dir, BankTransportTest.class);
        assertTrue(out.contains("RESULT true Ошибка при подключении к банковскому серверу."), out);
    }
}
