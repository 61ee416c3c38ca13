package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.net.gsl.GSLServerSocketFactory;
import com.melrinia.net.ServerSocketFactory;
import com.melrinia.security.AlgParamSpec;
import com.melrinia.security.GostOidTable;
import com.melrinia.security.SignatureVerifier;
import com.melrinia.security.gost.ByteUtils;
import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.Gost3410PrivateKey;
import com.melrinia.security.gost.GostHash;
import com.melrinia.security.gost.GostPublicKey;
import com.melrinia.security.gost.GostSignerBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the bank's registration and login server (server-side, not part of this client): the IBTP
 * over GSL service the registration wizard asks at the port of its init.xml. Run from the wizard's
 * working folder, it reads that init.xml: the transport's port and its "bank" element, naming the
 * GSL key store that holds the private half of the transport's key file and the plain properties
 * file served as GET_PROPERTIES. It listens on this machine's loopback only.
 * The wizard's registry requests are read in the forms the local server relays them in (S_SAVE_RECORD
 * and S_DISTANCE_CHANGE_KEY a record, S_TEST_KEY and S_TEST_OPEN_KEY an XML test message): a record is
 * stored in the working folder as "SID-id.txt" and answered with its id, the server date and the
 * properties' ibank.system.id/name; a test message is answered when its signature verifies with the
 * public key of the stored key record it names. Any other request, or a test that fails, gets an
 * error answer (code 255), as the local IBTP server gives for a request it fails on.
 * A request under "protected/" (the main client's ClientModule) is answered only in a session: its
 * LOGIN names the key, PASS carries the session password. With no session or another password the
 * answer is code 3, on which the client signs a new password; a SIG that verifies over PASS with the
 * key record's PUBLIC_KEY (field 5, on the parameter set of field 2) opens the session, one that
 * fails gets code 4, as the local server's session check answers.
 */
public class BankServer {

    static {
        Request.SERVICE_ALIASES.put("RecordSaver", "S_SAVE_RECORD");
        Request.SERVICE_ALIASES.put("RegistratorRecordSaver", "S_SAVE_RECORD");
        Request.SERVICE_ALIASES.put("TestNewKey", "S_TEST_KEY");
        Request.SERVICE_ALIASES.put("TestOpenKey", "S_TEST_OPEN_KEY");
        Request.SERVICE_ALIASES.put("DistanceChangeKey", "S_DISTANCE_CHANGE_KEY");
    }

    private final XmlElement properties = new XmlElement();
    private final Properties values;
    private final File folder;
    private final Map<String, byte[]> sessions = new HashMap<>();

    public BankServer(Properties values, File folder) {
        this.values = values;
        this.folder = folder;
        properties.setName("properties");
        for (Enumeration e = values.propertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            XmlElement property = new XmlElement();
            property.setName("property");
            property.setAttribute("NAME", name);
            property.setAttribute("VALUE", values.getProperty(name));
            properties.addChild(property);
        }
    }

    public void serve(ServerSocket server) throws IOException {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                ServiceRequest3 request = RequestFactory.createRequest(s.getInputStream()).read();
                ServiceResponse response;
                try {
                    response = answer(request);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    response = new ServiceResponse(request.uid, 255, String.valueOf(e));
                }
                System.out.println(response.uid + " -> " + response.responseCode);
                ResponseWriter.createHandler(request, response).writeTo2(s.getOutputStream());
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private ServiceResponse answer(ServiceRequest3 request) throws IOException {
        ServiceResponse response;
        if ("protected".equals(request.params.getProperty("root")) && (response = checkSession(request)) != null) {
            return response;
        }
        if ("GET_PROPERTIES".equalsIgnoreCase(request.uid)) {
            XmlElement answer = new XmlElement();
            answer.setName("answer");
            answer.addChild(properties);
            response = new ServiceResponse(request.uid, answer, "xml");
        } else if ("S_SAVE_RECORD".equals(request.uid)) {
            response = new ServiceResponse(request.uid, saveRecord(request.params.getProperty("SID"),
                    (DefaultContent) request.data), "properties");
        } else if ("S_DISTANCE_CHANGE_KEY".equals(request.uid)) {
            DefaultContent record = (DefaultContent) request.data;
            Properties answer = saveRecord("distance_change_key", record);
            for (int i = 0; i < record.getNumKeys(); i++) {
                if (record.getValue(i) != null) {
                    answer.setProperty(record.getKey(i), record.getValue(i));
                }
            }
            response = new ServiceResponse(request.uid, answer, "properties");
        } else if ("S_TEST_KEY".equals(request.uid) || "S_TEST_OPEN_KEY".equals(request.uid)) {
            response = testKey(request);
        } else {
            response = new ServiceResponse(request.uid, 255, "Service not available: " + request.uid);
        }
        return response;
    }

    /** Stores the record under its own "0" when it has one, else under the table's next id. */
    private Properties saveRecord(String table, DefaultContent record) throws IOException {
        String id = record.getValue("0");
        if (id == null || id.length() == 0) {
            id = String.valueOf(records(table).length + 1);
            record.set("0", id);
        }
        try (OutputStream out = new FileOutputStream(new File(folder, table + "-" + id + ".txt"))) {
            record.writeTo(out);
        }
        Properties answer = answer();
        answer.setProperty("id", id);
        for (String name : new String[] {"ibank.system.id", "ibank.system.name"}) {
            if (values.getProperty(name) != null) {
                answer.setProperty(name, values.getProperty(name));
            }
        }
        return answer;
    }

    private File[] records(String table) {
        File[] files = folder.listFiles((dir, name) -> name.startsWith(table + "-") && name.endsWith(".txt"));
        return files == null ? new File[0] : files;
    }

    private static Properties answer() {
        Properties answer = new Properties();
        answer.setProperty("current.date", String.valueOf(System.currentTimeMillis()));
        return answer;
    }

    /** Client/TestKey: identificator, message, signature (hex), checked against the stored key record. */
    private ServiceResponse testKey(ServiceRequest3 request) throws IOException {
        XmlElement test = ((XmlElement) request.data).getChild("TestKey");
        String id = test.getAttribute("identificator");
        for (DefaultContent key : keyRecords(id)) {
            String publicKey = key.getValue("13") != null ? key.getValue("13") : key.getValue("8");
            if (publicKey != null && SignatureVerifier.verifyPublicKeySignature(CodecUtils.fromHexString(publicKey),
                    CodecUtils.fromHexString(test.getAttribute("message")),
                    CodecUtils.fromHexString(test.getAttribute("signature")))) {
                Properties answer = answer();
                answer.setProperty("clientType", "new_" + request.params.getProperty("typeOfPrincipal"));
                answer.setProperty("id", id);
                return new ServiceResponse(request.uid, answer, "properties");
            }
        }
        return new ServiceResponse(request.uid, 255, "Key not registered: " + id);
    }

    private DefaultContent[] keyRecords(String id) throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.endsWith("-" + id + ".txt") && name.contains("key"));
        DefaultContent[] keys = new DefaultContent[files == null ? 0 : files.length];
        for (int i = 0; i < keys.length; i++) {
            try (FileInputStream in = new FileInputStream(files[i])) {
                keys[i] = new DefaultContent(in, "Cp1251");
            }
        }
        return keys;
    }

    /** The session check of a protected request: null when it may be answered, else the refusal. */
    private ServiceResponse checkSession(ServiceRequest3 request) throws IOException {
        String login = request.params.getProperty("LOGIN");
        byte[] password = CodecUtils.fromHexString(request.params.getProperty("PASS"));
        String sign = request.params.getProperty("SIG");
        if (sign != null) {
            if (!verifiesLogin(login, password, CodecUtils.fromHexString(sign))) {
                return new ServiceResponse(request.uid, 4, "Signature error: key " + login);
            }
            sessions.put(login, password);
        }
        return Arrays.equals(sessions.get(login), password) ? null : new ServiceResponse(request.uid, 3, "Password expired");
    }

    /** GOST R 34.10 over the 34.11 hash of the password, as the client's KeyStoreManager signs. */
    private boolean verifiesLogin(String login, byte[] password, byte[] signature) throws IOException {
        for (DefaultContent key : keyRecords(login)) {
            byte[] point = CodecUtils.fromHexString(key.getValue("5"));
            AlgParamSpec params = GostOidTable.getParamSpec(key.getValue("2"));
            GostSignerBase verifier = CryptoFactory.getInstance().getSignEngine(params);
            verifier.setPublicKey(new GostPublicKey(((Gost3410PrivateKey) params).getDomain(),
                    Arrays.copyOf(point, point.length / 2), Arrays.copyOfRange(point, point.length / 2, point.length)));
            GostHash digest = CryptoFactory.getInstance().getDigestEngine();
            digest.init(new byte[32]);
            digest.update(password);
            byte[] hash = digest.doFinal();
            ByteUtils.reverseBlocks(hash, 0, hash, 0, hash.length, hash.length);
            if (verifier.verify(hash, signature)) {
                return true;
            }
        }
        return false;
    }

    public static void main(String[] args) throws Exception {
        XmlElement init = new XmlElement().read(
                new InputStreamReader(new FileInputStream("init.xml"), "windows-1251"));
        XmlElement bank = init.getChild("bank");
        int port = Integer.parseInt(init.getChild("transport").getAttribute("port", "9090"));

        Properties values = new Properties();
        try (FileInputStream in = new FileInputStream(bank.getAttribute("properties"))) {
            values.load(in);
        }

        ServerSocketFactory factory = GSLServerSocketFactory.getDefault();
        factory.setAttribute(GSLServerSocketFactory.ATTR_KEYSTORE_URL,
                new File(bank.getAttribute("keystore")).getAbsoluteFile().toURI().toString());
        ServerSocket server = factory.createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Bank stand-in at " + server.getLocalSocketAddress());
        new BankServer(values, new File(".")).serve(server);
    }
}
