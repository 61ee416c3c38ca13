package com.melrinia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.document.DefaultContent;
import com.melrinia.registrator.RegistrationJobTest;
import com.melrinia.security.FileKeyStoreSignTest;
import com.melrinia.security.GostOidTable;
import com.melrinia.security.KeyStoreManager;
import com.melrinia.security.SecurityGuard;
import com.melrinia.service.Response;
import com.melrinia.util.Codec;
import com.melrinia.util.XmlElement;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job: the client logs in to the bank (the stand-in util.BankServer over GSL, from stubs/reg). The
 * key is a file key the client's KeyStoreManager makes, its record (id, parameter set, public key)
 * stored with the bank as the registration stores key records; the login dialog's work is done on
 * the transport's guard (key store opened, key selected). The first protected request finds no
 * session (code 3); ClientModule then signs a new session password with the key and sends it again.
 * A key of the same id that is not the registered one is refused with the bank's error.
 */
class ClientModuleLoginTest {
    @TempDir
    Path folder;

    private static final char[] PIN = "secret1".toCharArray();

    /** A file key of id 1 made as the client makes keys; a registered one's record goes to the bank's folder. */
    private URL fileKey(String name, long seed, boolean registered) throws Exception {
        URL url = folder.resolve(name).toUri().toURL();
        KeyStoreManager maker = FileKeyStoreSignTest.makeKeyFile(url, seed, "1", "director", PIN);
        if (!registered) {
            return url;
        }
        DefaultContent record = new DefaultContent("new_keys");
        record.set("0", "1");
        record.set("2", GostOidTable.GOST_2001_CRYPTOPRO_A_PARAMSET);
        record.set("5", Codec.encode(maker.getGeneratedPublicKey().getEncoded()));
        try (OutputStream out = new FileOutputStream(folder.resolve("new_keys-1.txt").toFile())) {
            record.writeTo(out);
        }
        return url;
    }

    private static Response login(ClientModule module, URL keyStore) throws Exception {
        SecurityGuard.clearAll(); // the client stopped: no session, no key
        KeyStoreManager keys = SecurityGuard.getKeyStore("bank");
        keys.loadKeyStore(keyStore, PIN);
        keys.selectKey("director", PIN);
        return module.executeTask(new ServiceRequest(null, "GET_PROPERTIES", new Properties(), null));
    }

    @Test
    void theRegisteredFileKeyLogsInAndAnotherKeyIsRefused() throws Exception {
        URL registered = fileKey("keys.dat", 3, true);
        URL other = fileKey("other.dat", 4, false);

        Properties values = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/reg/bank.properties")) {
            values.load(in);
        }
        try (ServerSocket bank = RegistrationJobTest.startBank(values, folder)) {
            ClientModule module = ClientModuleRequestTest.loadModule(bank.getLocalPort(),
                    Files.readAllBytes(Paths.get("stubs/reg/bank.key")),
                    "useAuth=\"true\"><Service id=\"GET_PROPERTIES\" name=\"protected/GET_PROPERTIES\" desc=\"Properties\"/>");

            Response answer = login(module, registered);
            assertTrue(answer.data instanceof XmlElement, String.valueOf(answer.data));
            assertEquals(values.size(), ((XmlElement) answer.data).getChild("properties").getChildren().size());

            Response refused = login(module, other);
            assertEquals("error", refused.contentType);
            assertTrue(String.valueOf(refused.data).contains("Signature error: key 1"), String.valueOf(refused.data));
        }
    }
}
