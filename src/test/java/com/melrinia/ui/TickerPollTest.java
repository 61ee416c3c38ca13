package com.melrinia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.util.XmlElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ticker polls a ticker server over HTTPS on loopback: the stand-in server below answers
 * StateMonitor and LettersLoader with Cp1251 XML built from its own state; the ticker's client
 * reads it, the account tracker takes the client's accounts, the state shows the new letters and
 * the balloon text tells of them.
 */
class TickerPollTest {

    @TempDir
    static Path dir;

    static HttpsServer server;
    static TickerHttpClient client;

    /** The stand-in server's state: one account balance and the letters. */
    static volatile String remainder = "100.00";
    static volatile List<String[]> letters = new ArrayList<String[]>();

    @BeforeAll
    static void startServer() throws Exception {
        File keystore = dir.resolve("server.p12").toFile();
        File cert = dir.resolve("server.crt").toFile();
        keytool("-genkeypair", "-alias", "ticker", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-validity", "2", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit");
        keytool("-exportcert", "-rfc", "-alias", "ticker", "-keystore", keystore.getPath(),
                "-storepass", "changeit", "-file", cert.getPath());

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/uticker/protected/StateMonitor", ex -> answer(ex, stateXml()));
        server.createContext("/uticker/protected/LettersLoader", ex -> answer(ex, lettersXml()));
        server.start();

        ConnectionSettings settings = new ConnectionSettings("localhost", server.getAddress().getPort())
                .setPath(cert.getPath()).setSecure(false).setEnabled(false).setTimeout(5000).setRetries(5000);
        client = new TickerHttpClient(settings, true, true).configure();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        for (String a : args) {
            cmd.add(a);
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor(), "keytool " + args[0]);
    }

    private static String stateXml() {
        int unread = 0;
        int hash = 0;
        for (String[] letter : letters) {
            unread++;
            hash += Integer.parseInt(letter[0]);
        }
        return "<StateMonitor WARN=\"\"><Bank BIC=\"044525000\" NAME=\"Банк, отделение 1\">"
                + "<Account NUMBER=\"40702810000000000001\" CURRENCY=\"RUR\" REMAINDER=\"" + remainder + "\"/>"
                + "</Bank><State TYPE=\"doc/letter\" ST=\"new\" COUNT=\"" + unread + "\" HASH=\"" + hash + "\"/>"
                + "</StateMonitor>";
    }

    private static String lettersXml() {
        StringBuilder sb = new StringBuilder("<Letters>");
        for (String[] l : letters) {
            sb.append("<Letter><ID>").append(l[0]).append("</ID><NUM_DOC>").append(l[0])
                    .append("</NUM_DOC><DATE_DOC>01.12.2026</DATE_DOC><SENDER>Банк</SENDER><SUBJ_LETTER>")
                    .append(l[1]).append("</SUBJ_LETTER><LETTER_BODY>").append(l[2])
                    .append("</LETTER_BODY><REF>0</REF><FORMAT>0</FORMAT></Letter>");
        }
        return sb.append("</Letters>").toString();
    }

    private static void answer(HttpExchange ex, String xml) throws java.io.IOException {
        ex.getRequestBody().readAllBytes();
        byte[] body = ("<?xml version=\"1.0\" encoding=\"windows-1251\"?>" + xml).getBytes("Cp1251");
        ex.getResponseHeaders().set("Content-Type", "xml");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    @Test
    void pollShowsChangedState() throws Exception {
        BankAccountTracker accounts = new BankAccountTracker(new XmlElement("AccountManager"));
        XmlElement first = client.post("/uticker/protected/StateMonitor");
        accounts.mergeBanks(first);
        assertTrue(accounts.isModified(), "the first poll brings the client's account");
        assertTrue(accounts.isTracked("044525000", "40702810000000000001", "RUR"));
        ServerResponse before = new ServerResponse(first);
        assertTrue(before.isAllZero(), "no letters yet");

        letters.add(new String[] {"5", "Выписка", "Текст письма"});
        letters.add(new String[] {"7", "Уведомление", "Ещё одно письмо"});
        XmlElement second = client.post("/uticker/protected/StateMonitor");
        ServerResponse after = new ServerResponse(second);
        assertNotEquals(before, after, "the letters state changed");
        CountIdsKey unread = after.getState("doc/letter:new");
        assertEquals(2, unread.getCount());

        Map<String, Map<String, Object>> changes = new HashMap<String, Map<String, Object>>();
        Map<String, Object> change = new HashMap<String, Object>();
        change.put("rem", new BigDecimal("150.50"));
        change.put("isRaised", Boolean.TRUE);
        changes.put("40702810000000000001RUR", change);
        ServerResponse letterState = new ServerResponse();
        letterState.putState("doc/letter", unread.getCount(), "12");
        String balloon = NotificationText.build(letterState, changes, false, true);
        assertTrue(balloon.contains("150.50"), balloon);
        assertTrue(balloon.contains("Непрочитанных писем: 2"), balloon);
        assertEquals("", NotificationText.build(letterState, new HashMap(), false, false).trim(),
                "nothing moved: no balloon");
    }

    @Test
    void lettersPollFillsTheLettersTable() throws Exception {
        TickerApplication ticker = new TickerApplication() {
            public String getName() {
                return "uticker";
            }

            public void init() {
            }

            public void run() {
            }
        };
        TickerApplication.register(ticker);
        ticker.httpClient = client;
        List<String[]> before = new ArrayList<String[]>(letters);
        letters.clear();
        letters.add(new String[] {"9", "Выписка за день", "Текст"});
        try {
            XmlElement answer = new LettersLoader().loadLetters();
            List<AbstractAttributes> rows = new ArrayList<AbstractAttributes>();
            java.util.Enumeration items = answer.getChildren();
            while (items.hasMoreElements()) {
                rows.add(new LetterRecord((XmlElement) items.nextElement()));
            }
            XmlElement layout = new XmlElement();
            try (InputStream in = LettersFrame.class.getResourceAsStream("rc/letters_table.xml")) {
                layout.parse(new java.io.InputStreamReader(in, "Cp1251"));
            }
            ConfigColumnModel columns = new ConfigColumnModel(layout);
            LettersTableModel model = new LettersTableModel(columns);
            model.setRows(rows);
            assertEquals(1, model.getRowCount());
            int subject = -1;
            for (int i = 0; i < columns.getConfigColumns().size(); i++) {
                if ("SUBJ_LETTER".equals(columns.getIdentifierAt(i))) {
                    subject = i;
                }
            }
            assertEquals("Выписка за день", model.getValueAt(0, subject));
            assertEquals("9", model.getRow(0).getValue());
        } finally {
            letters.clear();
            letters.addAll(before);
        }
    }
}
