package com.melrinia.registrator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.document.DefaultContent;
import com.melrinia.net.ServerSocketFactory;
import com.melrinia.net.gsl.GSLServerSocketFactory;
import com.melrinia.registrator.primitives.ChoseKeyStore;
import com.melrinia.registrator.primitives.FileStoreField;
import com.melrinia.registrator.primitives.FormField;
import com.melrinia.registrator.primitives.KeyAliasField;
import com.melrinia.registrator.primitives.KeyDataField;
import com.melrinia.registrator.primitives.KeyIdField;
import com.melrinia.registrator.primitives.PasswordField;
import com.melrinia.registrator.primitives.TestKey;
import com.melrinia.registrator.primitives.TextField;
import com.melrinia.registrator.primitives.USBInit;
import com.melrinia.registrator.primitives.USBKey;
import com.melrinia.registrator.primitives.USBTest;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.PrivateKey;
import com.melrinia.security.SignatureVerifier;
import com.melrinia.security.file.FileStorageLoader;
import com.melrinia.security.token.Device;
import com.melrinia.security.token.iit.crystal1.CrystalDeviceHelper;
import com.melrinia.stubs.pcsc.CardHost;
import com.melrinia.util.AppContext;
import com.melrinia.util.BankServer;
import com.melrinia.util.CodecUtils;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs: a new client registers through the wizard (003 registrator) with the bank's stand-in
 * (util.BankServer over GSL, from stubs/reg): the wizard starts as Scenario.startFromLocalFile starts
 * it (RegistratorApplication from init.xml, StartupInitializer), then each step's fields are saved as
 * the Next button saves them (ControlContainer.saveAll). Scenario is an applet and its steps are
 * built into the wizard's window (FormBuilder.buildForm updates its buttons), neither of which
 * exists without a display: the scenario is allocated without its applet constructor and each
 * step's fields are made as FormBuilder.createPrimitive makes them.
 */
public class RegistrationJobTest {

    @TempDir
    static Path folder;
    private static ServerSocket bank;
    private static Scenario scenario;
    private static final Locale LOCALE = Locale.getDefault();

    @BeforeAll
    static void startBankAndWizard() throws Exception {
        // the wizard scans the class path for token drivers: the Author token's stand-in keeps its state here
        File tokenState = File.createTempFile("authortoken", ".dat");
        tokenState.delete();
        tokenState.deleteOnExit();
        System.setProperty("authorjni.file", tokenState.getPath());
        CardHost.install();
        Properties values = new Properties();
        values.load(new FileInputStream("stubs/reg/bank.properties"));
        values.setProperty("client.usbtoken.support", "true");
        bank = startBank(values, folder);

        Files.copy(Paths.get("stubs/reg/bank.key"), folder.resolve("bank.key"));
        Files.write(folder.resolve("init.xml"), ("<init homePage=\"index.html\" deviceHelpers=\""
                + CrystalDeviceHelper.class.getName() + "\"><transport root=\"registry\" port=\""
                + bank.getLocalPort() + "\" key=\"bank.key\"/></init>").getBytes(StandardCharsets.UTF_8));

        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        scenario = (Scenario) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(Scenario.class);
        Scenario.setInstance(scenario);
        scenario.setScenarioType("newClient");
        scenario.codeBaseUrl = folder.toUri().toURL();
        new RegistratorApplication("init.xml", "en_US", null, "client").initTransport();
        RegistratorApplication.buildTransportConfig();
        BaseRegistrator registrator = new StartupInitializer(null, AppConfig.getCurrentLocale(), null, "client");
        scenario.properties = registrator.loadRegProperties();
        registrator.execute();
    }

    @AfterAll
    static void stop() throws Exception {
        bank.close();
        AppContext.getInstance().dispose();
        Locale.setDefault(LOCALE);
    }

    /** Makes one step's field as FormBuilder.createPrimitive does, with the value the user types. */
    private static <T extends FormField> T field(ControlContainer step, T field, String type, String value) {
        field.setName(type);
        field.getComponent().setName(type);
        step.addControl(field);
        field.loadValue();
        if (value != null) {
            field.setValue(value);
        }
        return field;
    }

    private static DefaultContent record(String name) throws Exception {
        try (FileInputStream in = new FileInputStream(folder.resolve(name).toFile())) {
            return new DefaultContent(in, "Cp1251");
        }
    }

    /** The bank's stand-in on loopback, serving from folder with the transport key of stubs/reg. */
    public static ServerSocket startBank(Properties values, Path folder) throws Exception {
        ServerSocketFactory factory = GSLServerSocketFactory.getDefault();
        factory.setAttribute(GSLServerSocketFactory.ATTR_KEYSTORE_URL,
                new File("stubs/reg/bank.gslkeystore").getAbsoluteFile().toURI().toString());
        ServerSocket socket = factory.createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> {
            try {
                new BankServer(values, folder.toFile()).serve(socket);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.setDaemon(true);
        server.start();
        return socket;
    }

    private static void collectInputs(Container container, List<JTextComponent> inputs) {
        for (Component child : container.getComponents()) {
            if (child instanceof JTextComponent) {
                inputs.add((JTextComponent) child);
            } else if (child instanceof Container) {
                collectInputs((Container) child, inputs);
            }
        }
    }

    /** Chooses the scanned token on the key step and initializes it as a fresh token (USBInit). */
    private static Device chooseAndInitToken() throws Exception {
        ChoseKeyStore media = field(new ControlContainer(), new ChoseKeyStore(), "KeyStore", null);
        media.loadSteps(new com.melrinia.util.XmlElement().parse(
                "<KeyStore><media type=\"initToken\" nextStep=\"usbPass\"/><media type=\"newToken\" nextStep=\"usbInit\"/></KeyStore>")
                .getChildren("media"));
        JComboBox list = (JComboBox) media.getComponent();
        Device token = null;
        for (long end = System.currentTimeMillis() + 10000; token == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (int i = 0; i < list.getItemCount(); i++) {
                Object device = ((LabeledItem) list.getItemAt(i)).getValue();
                if (device instanceof Device && "12345".equals(((Device) device).getSerialNumber())) {
                    token = (Device) device;
                    list.setSelectedIndex(i);
                }
            }
        }
        assertNotNull(token, "the scanned token is listed beside the file storage");
        // the scenario's steps as Scenario.loadScenario keeps them (a private field of the applet)
        Field steps = Scenario.class.getDeclaredField("scenarios");
        steps.setAccessible(true);
        steps.set(scenario, BaseRegistrator.loadScenario(new com.melrinia.util.XmlElement().parse(
                "<Scenario type=\"client\" newClient=\"keyStore\"><Step FileName=\"keyStore\" NextStep=\"\"/></Scenario>")));
        media.saveValue();
        assertTrue(KeyStorageHelper.getInstance().getKeyStorage() == token);

        // a fresh token: its init step (USBInit) takes the alias, PIN twice and PUK twice typed in its panel
        token.format();
        USBInit init = field(new ControlContainer(), new USBInit(), "USBInit", null);
        List<JTextComponent> inputs = new ArrayList<>();
        collectInputs(init.getComponent(), inputs);
        int codes = 0;
        for (JTextComponent input : inputs) {
            input.setText(!(input instanceof JPasswordField) ? "token" : codes++ < 2 ? "123456" : "12345678");
        }
        init.saveValue();
        assertTrue(AppConfig.getLoginContext2().isSessionOpened());
        return token;
    }

    @Test
    void aKeyPathFromTheSiteRootIsFetchedWhenTheCodeBaseIsTheSiteRoot() throws Exception {
        byte[] key = Files.readAllBytes(Paths.get("stubs/reg/bank.key"));
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/bank.key", exchange -> {
            exchange.sendResponseHeaders(200, key.length);
            exchange.getResponseBody().write(key);
            exchange.close();
        });
        site.start();
        URL codeBase = scenario.codeBaseUrl;
        try {
            scenario.codeBaseUrl = new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), site.getAddress().getPort(), "/");
            assertArrayEquals(key, (byte[]) ScenarioLoader.loadRawResource("/bank.key", "raw"));
        } finally {
            scenario.codeBaseUrl = codeBase;
            site.stop(0);
        }
    }

    @Test
    void aNewStorageIsSavedInFoldersThatDoNotYetExist() throws Exception {
        String keyFile = folder.resolve("new/sub/keys.dat").toAbsolutePath().toString();
        field(new ControlContainer(), new FileStoreField(), "FirstFileName", keyFile).saveValue();
        assertTrue(new File(keyFile).getParentFile().isDirectory());
    }

    @Test
    void newClientRegistersAFileKeyAndItsCertificateRequestReachesTheBank() throws Exception {
        scenario.clearClientContent();
        scenario.clearKeyContent();
        ControlContainer client = new ControlContainer();
        field(client, new TextField(), "ClientName", "Romashka LLC");
        field(client, new TextField(), "OKPO", "12345678");
        field(client, new TextField(), "City", "Kyiv");
        field(client, new KeyDataField(), "LastNameKey", "Shevchenko");
        field(client, new KeyDataField(), "FirstNameKey", "Taras");
        field(client, new KeyDataField(), "MiddleNameKey", "Hryhorovych");
        field(client, new KeyDataField(), "OrgUnit", "Management");
        client.saveAll();

        ControlContainer storage = new ControlContainer();
        String keyFile = folder.resolve("keys.dat").toAbsolutePath().toString();
        field(storage, new FileStoreField(), "FirstFileName", keyFile);
        storage.saveAll();

        ControlContainer key = new ControlContainer();
        field(key, new KeyAliasField(), "KeyAlias", "director");
        field(key, new PasswordField(), "Password", "secret1");
        field(key, new PasswordField(), "PasswordAgain", "secret1");
        key.saveAll();

        ControlContainer test = new ControlContainer();
        field(test, new TestKey(), "TestKey", "secret1");
        test.saveAll();

        KeyIdField keyId = field(new ControlContainer(), new KeyIdField(), "KeyId", null);
        assertEquals("1", keyId.getValue2());

        DefaultContent keyRecord = record("new_keys-1.txt");
        assertEquals("DSTU 4145-2002", keyRecord.getValue("2"));
        String publicKey = keyRecord.getValue("13");
        assertTrue(keyRecord.getValue("16").contains(publicKey), "the certificate request carries the new key");
        DefaultContent clientRecord = record("new_clients-1.txt");
        assertEquals("Romashka LLC", clientRecord.getValue("1"));
        assertEquals("12345678", clientRecord.getValue("3"));

        PrivateKey stored = FileStorageLoader.getFileStorage(keyFile, null).getPrivateKey("director", "secret1".toCharArray());
        assertEquals(1L, stored.getKeypairId());
        byte[] message = "registration".getBytes(StandardCharsets.UTF_8);
        assertTrue(SignatureVerifier.verifyPublicKeySignature(CodecUtils.fromHexString(publicKey), message,
                stored.getSignEngine().sign(message)));
    }

    @Test
    void aTokenChosenOnTheKeyStepHoldsTheNewKeyTheBankRegisters() throws Exception {
        scenario.clearClientContent();
        scenario.clearKeyContent();
        Device token = chooseAndInitToken();

        scenario.setKeyValue("8", "Taras");
        scenario.setKeyValue("9", "Shevchenko");
        scenario.setKeyValue("10", "Hryhorovych");
        scenario.setKeyValue("15", "Management");
        field(new ControlContainer(), new USBKey(), "USBKey", "token key").saveValue();
        // the key's test (USBTest): the PIN opens the token, its key signs, the bank verifies, the step goes on
        USBTest test = field(new ControlContainer(), new USBTest(), "USBTest", "123456");
        test.loadStrings(new com.melrinia.util.XmlElement().parse(
                "<USBTest><field process=\"successPki\" nextStep=\"keyId\"/></USBTest>").getChildren("field"));
        test.saveValue();
        assertEquals("keyId", scenario.getScenarios().get(scenario.getNavigator().current()));

        String id = scenario.getKeyValue("0");
        DefaultContent keyRecord = record("new_keys-" + id + ".txt");
        assertEquals("12345", keyRecord.getValue("7"));
        assertTrue(keyRecord.getValue("16").contains(keyRecord.getValue("13")));
        PrivateKey onToken = token.getPrivateKey("token key", null);
        assertEquals(Long.parseLong(id), onToken.getKeypairId());
        byte[] message = "token registration".getBytes(StandardCharsets.UTF_8);
        assertTrue(SignatureVerifier.verifyPublicKeySignature(CodecUtils.fromHexString(keyRecord.getValue("13")),
                message, onToken.getSignEngine().sign(message)));
    }

    @Test
    void aTokenKeyWhoseOwnerHasNoMiddleNameIsStoredWithoutACertificateRequest() throws Exception {
        scenario.clearClientContent();
        scenario.clearKeyContent();
        Device token = chooseAndInitToken();
        scenario.setKeyValue("8", "John");
        scenario.setKeyValue("9", "Smith");
        scenario.setKeyValue("10", "");
        scenario.setKeyValue("15", "Management");
        field(new ControlContainer(), new USBKey(), "USBKey", "no middle name").saveValue();

        String id = scenario.getKeyValue("0");
        assertNull(record("new_keys-" + id + ".txt").getValue("16"));
        assertEquals(Long.parseLong(id), token.getPrivateKey("no middle name", null).getKeypairId());
    }

    @Test
    void aFileKeyWhoseOwnerHasNoMiddleNameIsRegisteredWithoutACertificateRequest() throws Exception {
        scenario.clearClientContent();
        scenario.clearKeyContent();
        scenario.setKeyValue("8", "John");
        scenario.setKeyValue("9", "Smith");
        scenario.setKeyValue("10", "");
        String keyFile = folder.resolve("nomiddle.dat").toAbsolutePath().toString();
        field(new ControlContainer(), new FileStoreField(), "FirstFileName", keyFile).saveValue();
        ControlContainer key = new ControlContainer();
        field(key, new KeyAliasField(), "KeyAlias", "smith");
        field(key, new PasswordField(), "Password", "secret1");
        field(key, new PasswordField(), "PasswordAgain", "secret1");
        key.saveAll();
        field(new ControlContainer(), new TestKey(), "TestKey", "secret1").saveValue();

        String id = scenario.getKeyValue("0");
        assertNull(record("new_keys-" + id + ".txt").getValue("16"));
        assertEquals(Long.parseLong(id), FileStorageLoader.getFileStorage(keyFile, null)
                .getPrivateKey("smith", "secret1".toCharArray()).getKeypairId());
    }
}
