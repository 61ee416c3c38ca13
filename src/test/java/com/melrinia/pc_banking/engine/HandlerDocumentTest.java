package com.melrinia.pc_banking.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.pc_banking.engine.bridge.IJsCaller;
import com.melrinia.pc_banking.engine.bridge.JsOfflineBridge;
import com.melrinia.pc_banking.engine.bridge.SinkerTransportBridge;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.update.UpdateCenter;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.SimpleResponse;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import serial.CounterStore;

/**
 * The offline app's page saves a payment (SAVE_DOC), lists it (DOC_LIST) and deletes it (DEL_DOC) through the
 * sinker bridge and Handler's request map, on the databases the program builds in its working folder: iBank.odb by
 * the local update from db/ibank.xml, then Handler.init, and the client database as a first sync makes it.
 */
class HandlerDocumentTest {
    @TempDir
    Path dir;

    /** The page's definition of the payment type (the bank's web app is absent: test data). */
    static final String PAYMENT = "<document type=\"doc/payment\" id=\"1\" description=\"payment\">"
            + "<field id=\"0\" name=\"DATE_DOC\" formater=\"date\" formater-rule=\".\"/>"
            + "<field id=\"1\" name=\"NUM_DOC\" formater=\"text\"/><field id=\"2\" name=\"RCPT_NAME\" formater=\"text\"/>"
            + "<field id=\"3\" name=\"AMOUNT\" formater=\"number\" formater-rule=\"2\" required=\"0\"/></document>";

    /** Runs in the working folder: starts the engine as the app does, then prints what the page's requests get back. */
    public static void main(String[] args) throws Exception {
        try {
            start();
            SinkerTransportBridge sinker = new SinkerTransportBridge();
            // before the bank's client card arrives the save is refused with its not-found message
            Object refused = save(sinker).getHeader().get("msg");
            storeClientCard();
            SimpleResponse saved = save(sinker);
            String id = (String) ((Map) saved.getContent()).get("ID");
            String list = "{\"uid\":\"DOC_LIST\",\"param\":{\"DT\":\"doc/payment\",\"FIELDS\":\"1;2\",\"MAP\":\"N;R\"}}";
            List<Map> listed = ((ListResponse) sinker.doRequest(list).data).getContent();
            // linked to itself, the payment is listed through LISTENER_ID with the same mapped fields
            String link = "{\"uid\":\"HANDLE_DOC_LINKS\",\"param\":{\"ACTION\":\"%s\",\"LISTENER_TYPE\":\"doc/payment\","
                    + "\"LISTENER_ID\":\"" + id + "\",\"NOTIFIER_TYPE\":\"doc/payment\",\"NOTIFIER_ID\":\"" + id + "\"}}";
            sinker.doRequest(String.format(link, "ADD"));
            List<Map> linked = ((ListResponse) sinker.doRequest(list.replace("\"MAP\"", "\"LISTENER_ID\":\"" + id
                    + "\",\"MAP\"")).data).getContent();
            sinker.doRequest(String.format(link, "REMOVE"));
            System.out.println("LINKED " + linked.size() + " " + linked.get(0).get("N") + " " + linked.get(0).get("R"));
            SimpleResponse deleted = (SimpleResponse) ((List) sinker.doRequest("{\"uid\":\"DEL_DOC\",\"param\":{},"
                    + "\"data\":[{\"header\":{\"CT\":\"doc/payment\",\"ID\":\"" + id + "\"}}]}").data).get(0);
            List left = ((ListResponse) sinker.doRequest(list).data).getContent();
            System.out.println("RESULT " + "Информация о клиенте не найдена".equals(refused) + " "
                    + saved.getHeader().get("code") + " " + listed.size() + " "
                    + listed.get(0).get("ID").equals(id) + " " + listed.get(0).get("N") + " " + listed.get(0).get("R")
                    + " " + deleted.getHeader().get("code") + " " + left.size());
            Handler.down();
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /** Starts the engine in the working folder as the app does, with client 1001's database mounted and the page's stand-in. */
    static void start() throws Exception {
        new UpdateCenter().checkLocalUpdate(AppStore.currentAppStore());
        Handler.init();
        // a first sync builds the client database in tmp.odb (its private fillClientDb step; the bank's answer
        // is absent), renames it after the client and mounts it
        CounterStore db = DatabaseManager.getDatabase("tmp.odb");
        db.clearAll();
        Class<?> sync = Class.forName("com.melrinia.sinker.services.impl.synchronize.SyncSessionRecoveryHelper");
        Constructor<?> helper = sync.getDeclaredConstructor();
        helper.setAccessible(true);
        Method fill = sync.getDeclaredMethod("fillClientDb", String.class, IJeevesDao.class);
        fill.setAccessible(true);
        fill.invoke(helper.newInstance(), "1001", DaoFactory.createDao(IJeevesDao.class, db));
        db.commit();
        DatabaseManager.renameDatabase("tmp.odb", "1001.odb");
        Handler.mountClientDB("1001", "");

        IJsCaller page = new IJsCaller() {
            public String callJsFunction(String function, Object... a) {
                return function.equals("getDefinition") && "doc/payment".equals(a[1]) ? PAYMENT : "{}";
            }

            public String callAsyncJsFunction(String function, Object... a) {
                throw new UnsupportedOperationException(function);
            }
        };
        JsBridgeProxy.setInstance(new JsOfflineBridge(page));
    }

    /** The client's card, as the sync's client-info step stores it from the bank's answer. */
    static void storeClientCard() throws Exception {
        ClientInfo card = new ClientInfo();
        card.content = ClientInfoTransformer.clientXmlToJson("<client><attr NAME=\"ID\" VAL=\"1001\"/>"
                + "<attr NAME=\"TYPE\" VAL=\"1\"/><ContactInfo/><ClientSettings/><Multiclients/><SalaryProject/>"
                + "<ClientRights/></client>");
        ((IJeevesDao) DaoFactory.createDao(IJeevesDao.class, Handler.getClientDatabase())).insertOrm(card);
    }

    static SimpleResponse save(SinkerTransportBridge sinker) throws Exception {
        return (SimpleResponse) ((List) sinker.doRequest("{\"uid\":\"SAVE_DOC\",\"param\":{},"
                + "\"data\":[{\"header\":{\"CT\":\"doc/payment\",\"CONTENT_TYPE\":\"DOCUMENT\"},\"content\":"
                + "{\"DATE_DOC\":\"" + DateUtils.formatDate(new Date()) + "\",\"NUM_DOC\":\"7\",\"RCPT_NAME\":\"ACME\"}}]}")
                .data).get(0);
    }

    @Test
    void paymentIsSavedListedAndDeleted() throws Exception {
        String out = runChild(dir, HandlerDocumentTest.class);
        assertTrue(out.contains("RESULT true 0 1 true 7 ACME 0 0"), out);
        assertTrue(out.contains("LINKED 1 7 ACME"), out);
    }

    /** Runs main's class in a child process in a working folder under dir (db/ibank.xml, the native signer), gives its output. */
    static String runChild(Path dir, Class<?> main) throws Exception {
        // the native signer Handler.init logs, built from its stand-in source (README)
        Path lib = Files.createDirectories(dir.resolve("native/lib/linux"));
        String inc = System.getProperty("java.home") + "/include";
        Process cc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + inc, "-I" + inc + "/linux",
                "stubs/native/MELRINIASignerJni.c", "-o", lib.resolve("libMELRINIASigner.so").toString()).inheritIO().start();
        assertEquals(0, cc.waitFor());
        Path work = Files.createDirectories(dir.resolve("pcb/db"));
        Files.copy(Path.of("stubs/pcb/db/ibank.xml"), work.resolve("ibank.xml"));

        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true",
                "--add-opens=java.base/java.lang.invoke=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")
                + File.pathSeparator + dir.resolve("native"), main.getName())
                .directory(work.getParent().toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), out);
        return out;
    }
}
