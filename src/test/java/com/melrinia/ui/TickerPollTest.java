package com.melrinia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.FileKeyStoreSignTest;
import com.melrinia.security.GostOidTable;
import com.melrinia.security.KeyStoreManager;
import com.melrinia.signer.MelriniaSigner;
import com.melrinia.signer.MelriniaSignerSession;
import com.melrinia.stubs.ticker.TickerServer;
import com.melrinia.util.XmlElement;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ticker polls the ticker server stand-in over HTTPS on loopback with its user's login: the
 * stand-in answers StateMonitor and LettersLoader with Cp1251 XML built from the files of its
 * folder; the ticker's client reads it, the account tracker takes the client's accounts, the
 * state shows the new letters and the balloon text tells of them and of the moved balance; an
 * account's statement fills the operations window's tables. A user registers by a key file through
 * the native signer (its stand-in, built as the README builds it) and logs in with the new password.
 */
class TickerPollTest {

    @TempDir
    static Path dir;

    static HttpsServer server;
    static TickerApplication ticker;

    @BeforeAll
    static void startServer() throws Exception {
        File keystore = dir.resolve("server.p12").toFile();
        File cert = dir.resolve("server.crt").toFile();
        keytool("-genkeypair", "-alias", "ticker", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-validity", "2", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit");
        keytool("-exportcert", "-rfc", "-alias", "ticker", "-keystore", keystore.getPath(),
                "-storepass", "changeit", "-file", cert.getPath());
        write("logins.txt", "demo=secret\n");
        write("accounts.txt", "044525000;Банк, отделение 1;40702810000000000001;RUR;100.00\n");
        write("letters.txt", "");
        server = new TickerServer(dir.toFile()).start(0, keystore, "changeit".toCharArray());

        ConnectionSettings settings = new ConnectionSettings("localhost", server.getAddress().getPort())
                .setPath(cert.getPath()).setSecure(false).setEnabled(false).setTimeout(5000).setRetries(5000);
        ticker = new TickerApplication() {
            public String getName() {
                return "uticker";
            }

            public void init() {
            }

            public void run() {
            }
        };
        TickerApplication.register(ticker);
        ticker.httpClient = new TickerHttpClient(settings, true, true).configure();
        ticker.login("demo", "secret".toCharArray());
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

    private static void write(String name, String text) throws Exception {
        Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void pollShowsChangedState() throws Exception {
        XmlElement profile = new XmlElement("profile");
        profile.addChild(new XmlElement("AccountManager"));
        BankAccountTracker accounts = new BankAccountTracker(profile.findElement("AccountManager"));
        RemainderTracker tracker = new RemainderTracker();
        XmlElement first = TickerApplication.request("/uticker/protected/StateMonitor");
        accounts.mergeBanks(first);
        tracker.load(first);
        assertTrue(accounts.isModified(), "the first poll brings the client's account");
        assertTrue(accounts.isTracked("044525000", "40702810000000000001", "RUR"));
        assertEquals("AccountManager", accounts.getRoot().getName(), "the tracker keeps the profile's account list");
        ServerResponse before = new ServerResponse(first);
        assertTrue(before.isAllZero(), "no letters yet");

        write("letters.txt", "5;01.12.2026;Банк;Выписка;Текст письма\n7;02.12.2026;Банк;Уведомление;Ещё одно письмо\n");
        write("accounts.txt", "044525000;Банк, отделение 1;40702810000000000001;RUR;150.50\n");
        XmlElement second = TickerApplication.request("/uticker/protected/StateMonitor");
        tracker.load(second);
        ServerResponse after = new ServerResponse(second);
        assertNotEquals(before, after, "the letters state changed");
        assertEquals(2, after.getState("doc/letter:new").getCount());
        assertEquals("12", tracker.diffStates().getState("doc/letter").getIdsSum());

        Map<String, Map<String, Object>> changes = tracker.getChanges();
        assertEquals(new BigDecimal("150.50"), changes.get("40702810000000000001RUR").get("rem"));
        String balloon = NotificationText.build(tracker.getCurrentState(), changes, false, tracker.hasChanges());
        assertTrue(balloon.contains("150.50"), balloon);
        assertTrue(balloon.contains("Непрочитанных писем: 2"), balloon);
    }

    @Test
    void lettersPollFillsTheLettersTable() throws Exception {
        write("letters.txt", "9;01.12.2026;Банк;Выписка за день;Текст\n");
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
    }

    @Test
    void statementFillsTheOperationsTable() throws Exception {
        write("accounts.txt", "044525000;Банк, отделение 1;40702810000000000001;RUR;100.00\n");
        write("operations.txt", "044525000;40702810000000000001;RUR;12;01.12.2026;;70.50;ООО Ромашка;40702810900000000002;Оплата по счёту 3\n"
                + "044525000;40702810000000000001;USD;13;01.12.2026;5.00;;Банк;30101810400000000225;Комиссия\n"
                + "044525000;40702810000000000001;RUR;14;02.12.2026;20.00;;ИП Петров;40802810100000000003;Аренда\n");
        XmlElement statement = new StatementLoader().loadStatement("044525000", "40702810000000000001", "RUR");
        AccountBalances header = new AccountBalances(statement.selectFirst("header"));
        List<AbstractAttributes> operations = new ArrayList<AbstractAttributes>();
        java.util.Enumeration opers = statement.getChildren("oper");
        while (opers.hasMoreElements()) {
            operations.add(new FormRecord((XmlElement) opers.nextElement()));
        }
        ResizableTable table = new ResizableTable(ColumnPrefs.loadXml("rc/opers_table.xml", "Operations", OperationsFrame.class));
        LettersTableModel model = (LettersTableModel) table.getModel();
        model.setRows(operations);
        assertEquals(2, model.getRowCount(), "the account's operations in its currency");
        assertEquals("Оплата по счёту 3", model.getValueAt(0, 4));
        assertEquals(new BigDecimal("70.50"), model.getValueAt(0, 3));
        assertEquals("ИП Петров", model.getValueAt(1, 6));
        TotalTableModel totals = new TotalTableModel();
        totals.setTotals(header, operations.size(), operations.size());
        assertEquals("20.00", totals.getValueAt(0, 2));
        assertEquals("70.50", totals.getValueAt(0, 3));
        assertEquals("49.50", header.getIb(), "the incoming balance before the day's turnovers");
        assertEquals("02.12.2026", header.getValue("LOD"));
    }

    @Test
    void wrongPasswordIsRefused() {
        ticker.login("demo", "wrong".toCharArray());
        try {
            ServiceTickerException e = assertThrows(ServiceTickerException.class,
                    () -> TickerApplication.request("/uticker/protected/StateMonitor"));
            assertEquals("Ошибка авторизации.", e.getMessage());
        } finally {
            ticker.login("demo", "secret".toCharArray());
        }
    }

    @Test
    void registrationAndPasswordChangeByKeyFileSetThePasswordTheTickerLogsInWith() throws Exception {
        // the native signer stand-in where NativeLibraryLoader looks for it on the class path
        Path lib = Files.createDirectories(Path.of(TickerPollTest.class.getResource("/").toURI()).resolve("lib/linux"));
        String inc = System.getProperty("java.home") + "/include";
        Process cc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + inc, "-I" + inc + "/linux",
                "stubs/native/MELRINIASignerJni.c", "-o", lib.resolve("libMELRINIASignerJni.so").toString()).inheritIO().start();
        assertEquals(0, cc.waitFor());
        // a key file as the client makes it; the bank knows its public key for the login
        URL url = dir.resolve("ivanov.key").toUri().toURL();
        KeyStoreManager maker = FileKeyStoreSignTest.makeKeyFile(url, 5, "12", "ivanov", "key1".toCharArray());
        write("keys.txt", "ivanov;" + GostOidTable.GOST_2001_CRYPTOPRO_A_PARAMSET + ";"
                + HexFormat.of().formatHex(maker.getGeneratedPublicKey().getEncoded()) + "\n");

        // as the registration dialog drives it: the key card, then the password card
        MelriniaSignerSession session = MelriniaSigner.getInstance().openSession();
        try {
            SignerRegistration registration = new SignerRegistration(session);
            registration.register("ivanov", dir.resolve("ivanov.key").toString(), "key1", "key1");
            assertEquals("1", registration.getResult());
            XmlElement answer = registration.verify("пароль2".toCharArray());
            assertEquals("ivanov", answer.getChildValue("login"));

            ticker.login("ivanov", "пароль2".toCharArray());
            XmlElement state = TickerApplication.request("/uticker/protected/StateMonitor");
            assertEquals("044525000", state.selectFirst("Bank").getAttribute("BIC"));

            // the tray's password change (ActionTarget): the key chosen by its alias signs again
            UserInfo user = new UserInfo("ivanov", "1"); // users.txt's ivanov=1, logged in
            ticker.setStatusHandler(user);
            SignerRegistration change = new SignerRegistration(session);
            change.configure(dir.resolve("ivanov.key").toString(), "ivanov", "key1", "file");
            assertEquals("1", change.getResult());
            assertEquals("ivanov", change.changePassword(user.getUid(), new char[0], "пароль3".toCharArray()).getAttribute("login"));
            ticker.login("ivanov", "пароль3".toCharArray());
            assertEquals("044525000", TickerApplication.request("/uticker/protected/StateMonitor").selectFirst("Bank").getAttribute("BIC"));
        } finally {
            session.close();
            ticker.setStatusHandler(null);
            ticker.login("demo", "secret".toCharArray());
        }
    }
}
