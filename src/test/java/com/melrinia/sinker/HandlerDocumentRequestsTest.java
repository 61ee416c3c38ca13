package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.document.DefaultContent;
import com.melrinia.service.Response;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.IdMapClass;
import com.melrinia.sinker.core.Operation;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Reference;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.core.Table;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.AppContext;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.DocumentTypes;
import com.melrinia.util.IbtpSession;
import com.melrinia.util.ObjectDatabase;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The offline client's local server as util.IbtpSession starts it (sinker.Handler over its DataLoaders), in a
 * working folder holding iBank.odb and the client's database: payments saved, listed and deleted by their
 * request IDs.
 */
class HandlerDocumentRequestsTest {
    @TempDir
    Path dir;

    static Handler handler;

    /** The bank's GET_RESOURCES answer as EntityResourceService gives it: a resource file with the entity (test data). */
    public static class Bank extends SinkerServerRequestsTest.Bank {
        static String meta = "<meta/>";

        protected Response executeTask(ServiceRequest req) throws Exception {
            String type = "doc/" + req.parameters.getProperty("RID").substring(7);
            String[] records = {type, "<document type=\"" + type + "\"><field id=\"0\" name=\"DATE_DOC\" formater=\"date\"/>"
                    + "<field id=\"1\" name=\"NUM_DOC\" formater=\"text\" formater-rule=\"10\"/></document>", "doc/meta", meta};
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(0x45545459); // ResourceFile: magic, charset, record headers (name, type 1 = xml, length), records
            out.write("UTF-8\0".getBytes());
            out.writeShort(2);
            for (int i = 0; i < 4; i += 2) {
                out.write((records[i] + "\0").getBytes());
                out.writeInt(1);
                out.writeInt(records[i + 1].getBytes(StandardCharsets.UTF_8).length);
            }
            out.write((records[1] + records[3]).getBytes(StandardCharsets.UTF_8));
            return new Response(req.queryName, bytes.toByteArray(), "object");
        }

        public Enumeration listNames() {
            return new Vector(List.of("GET_RESOURCES")).elements();
        }
    }

    static Object ask(String uid, Object data, String... params) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < params.length; i += 2) {
            p.setProperty(params[i], params[i + 1]);
        }
        p.put("$client_db", Handler.getClientDatabase());
        return handler.doRequest(new ServiceRequest3(null, uid, p, data)).data;
    }

    static String save(String number) throws Exception {
        DefaultContent head = new DefaultContent("");
        head.set("CT", "doc/payment");
        DefaultContent body = new DefaultContent("");
        body.set("0", new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
        body.set("1", number);
        Vector answer = (Vector) ask("SAVE_DOC", new Vector(List.of(new Vector(List.of(head, body)))));
        DefaultContent code = (DefaultContent) answer.get(0);
        return "0".equals(code.getValue("code")) ? ((DefaultContent) answer.get(1)).getValue("ID") : code.getValue("msg");
    }

    static Vector list(String uid, String... filter) throws Exception {
        String[] params = uid.equals("DOC_LIST") ? new String[] {"DT", "doc/payment", "FIELDS", "1", "MAP", "NUM"}
                : new String[] {"doc_types", "doc/payment", "Fields", "1", "Map", "NUM"};
        String[] all = new String[params.length + filter.length];
        System.arraycopy(params, 0, all, 0, params.length);
        System.arraycopy(filter, 0, all, params.length, filter.length);
        return ((ContentResult) ask(uid, null, all)).rows;
    }

    /** Runs in the working folder: starts the local server on the databases there and prints its answers. */
    public static void main(String[] args) {
        try {
            XmlElement transports = new XmlElement();
            transports.load(new StringReader("<transports><Handler name=\"" + Bank.class.getName() + "\"/></transports>"));
            TransportEngine.initialize(transports);
            // the bank's statuses book, registered and stored as the update and the synchronisation leave it
            DocumentTypes.register(new XmlElement().parse("<document type=\"doc_statuses\"><field id=\"0\" name=\"status_id\"/>"
                    + "<field id=\"1\" name=\"action_type\"/><field id=\"2\" name=\"action_code\"/></document>"));
            DocumentTypes.register(new XmlElement().parse("<document type=\"trusted_recipients\"><field id=\"0\" name=\"NAME\"/>"
                    + "<field id=\"1\" name=\"LAN\"/><field id=\"2\" name=\"STATUS\"/></document>"));
            handler = IbtpSession.getInstance().getHandler();
            Handler.mountClientDB("5", "");
            if (args[0].equals("job")) {
                String id = save("17");
                Vector rows = list("DOC_LIST");
                System.out.println("LISTED " + rows.size() + " " + ((DefaultContent) rows.get(0)).getValue("NUM") + " "
                        + id.equals(((DefaultContent) rows.get(0)).getValue("ID")));
                DefaultContent target = new DefaultContent("");
                target.set("CT", "doc/payment");
                target.set("ID", id);
                Vector removed = (Vector) ask("DEL_DOC", target, "CLIENTID", "5");
                System.out.println("DELETED " + ((DefaultContent) removed.get(0)).getValue("code") + " " + list("DOC_LIST").size());
            } else if (args[0].equals("numbers")) {
                System.out.println("SAVED " + save("17").matches("\\d+") + " " + save("18").matches("\\d+") + " " + save("18"));
            } else if (args[0].equals("later")) {
                System.out.println("LATER " + save("5").matches("\\d+"));
            } else if (args[0].equals("restricted")) { // every payment is on the client's one account
                Bank.meta = "<meta><bic>044525</bic><account>40702</account><currency>810</currency><check_accounts>40702</check_accounts></meta>";
                ConfigSection resources = new ConfigSection("resources");
                ConfigEntry browser = new ConfigEntry("documentBrowser", new DefaultContent(""));
                browser.setValue("ref/account-type", new ConfigSection("ref/account-type"), "ConfigSection");
                resources.addEntry(browser);
                AppContext.getInstance().register(resources);
                System.out.println("RESTRICTED " + list("FDOC_LIST").size() + " " + list("FDOC_LIST", "LOGIN", "7").size());
            } else if (args[0].equals("trusted")) {
                ConfigSection book = (ConfigSection) ask("GET_TOPIC_LIST", null, "SID", "2.trusted_recipients");
                ConfigEntry recipient = book.getEntry((String) book.getEntryNames().nextElement());
                System.out.println("TRUSTED " + recipient.getValue("1") + " " + recipient.getValue("2"));
            } else {
                System.out.println("FIRST " + list(args[0], "BDate", "01.01.2020").size() + " " + list(args[0], "BDate", "01.01.2099").size());
            }
            Handler.down();
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        System.exit(0); // the session's timer thread keeps the process running
    }

    private static Reference status(String id, String type, String code) {
        Reference r = new Reference();
        r.name = "doc_statuses";
        r.externalId = id;
        r.content = new Object[] {id, type, code};
        return r;
    }

    /** Builds iBank.odb and the client's 5.odb (the schemas the first synchronisation creates), left open. */
    static DatabaseSession databases(Path dir) throws Exception {
        DatabaseSession db = ObjectDatabase.createDatabase(new File(dir.toFile(), "iBank.odb").getPath());
        db.initialize();
        db.addSchema(SystemProperty.class);
        db.addSchema(RefsMetaInfo.class);
        db.addSchema(Reference.class);
        RefsMetaInfo meta = new RefsMetaInfo();
        meta.refs = new Table();
        meta.refs.set("OfflineVersion", "1");
        db.insert(meta);
        for (Reference r : new Reference[] {status("9000", "SAVE", "1"), status("9999", "UNKNOWN", "0")}) {
            db.insert(r);
        }
        db.close();
        db = ObjectDatabase.createDatabase(new File(dir.toFile(), "5.odb").getPath());
        db.initialize();
        for (Class c : new Class[] {ClientInfo.class, ReplicationStatus.class, IdMapClass.class, Reference.class, Operation.class, PersistentDocument.class,
                Attachment.class, DocumentSign.class, CertificateInfo.class, DocSignNum.class, DocLinks.class, ClientSyncInfo.class}) {
            db.addSchema(c);
        }
        ClientSyncInfo sync = new ClientSyncInfo();
        sync.clientId = "5";
        sync.password = "";
        db.insert(sync);
        ClientInfo client = new ClientInfo();
        client.content = "<client><attr name=\"ID\" val=\"5\"/><attr name=\"NAME\" val=\"ACME\"/></client>";
        db.insert(client);
        return db;
    }

    /** Builds the databases and runs main there. */
    static String run(Path dir, String group) throws Exception {
        dir = Files.createDirectories(dir.resolve(group));
        DatabaseSession db = databases(dir);
        if (group.equals("trusted")) { // a recipient changed here (action 1) and not sent yet
            Reference recipient = new Reference();
            recipient.name = "trusted_recipients";
            recipient.content = new Object[] {"ACME", "1", "1"};
            db.insert(recipient);
        }
        if (group.equals("restricted")) { // login 7's employee has no rights on the client's account
            SortableObjectSet clients = db.query(new ObjectQuery(ClientInfo.class, null));
            ClientInfo client = (ClientInfo) clients.getObject(0);
            client.content = "<client><attr name=\"ID\" val=\"5\"/><attr name=\"NAME\" val=\"ACME\"/><Bank><BIC type=\"BIC\" code=\"044525\"/><ClientAccounts>"
                    + "<Account number=\"40702\" currency=\"810\"/></ClientAccounts></Bank>"
                    + "<Employee><EmployeeKeys><key VAL=\"7\"/></EmployeeKeys></Employee></client>";
            db.update(clients.getKey(0), client);
        }
        if (group.equals("DOC_LIST") || group.equals("FDOC_LIST") || group.equals("later") || group.equals("restricted")) { // a payment of 10.01.2020 (2099) stored before the start
            PersistentDocument doc = new PersistentDocument();
            doc.setType("doc/payment");
            DefaultContent body = new DefaultContent("");
            body.set("0", group.equals("later") ? "10.01.2099" : "10.01.2020");
            body.set("1", "5");
            doc.setDefaultContent(body);
            doc.setStatus(9000);
            db.insert(doc);
        }
        db.close();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                HandlerDocumentRequestsTest.class.getName(), group).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), out);
        return out;
    }

    @Test
    void paymentIsSavedListedAndDeleted() throws Exception {
        String out = run(dir, "job");
        assertTrue(out.contains("LISTED 1 17 true"), out);
        assertTrue(out.contains("DELETED 0 0"), out);
    }

    /** The stored documents hold their dates as text: the same-year number check compares them with a date. */
    @Test
    void secondPaymentOfTheYearIsSavedAndItsNumberNotTakenTwice() throws Exception {
        String out = run(dir, "numbers");
        assertTrue(out.contains("SAVED true true DocumentAlreadyExists"), out);
    }

    /** A number taken in a later year is still free in this one. */
    @Test
    void numberTakenInALaterYearIsFree() throws Exception {
        String out = run(dir, "later");
        assertTrue(out.contains("LATER true"), out);
    }

    /** The book's entries are keyed by field id: a recipient changed and not yet sent is shown waiting (1 -> 101). */
    @Test
    void unsentTrustedRecipientIsShownWaiting() throws Exception {
        String out = run(dir, "trusted");
        assertTrue(out.contains("TRUSTED 1 101"), out);
    }

    /** The list of several types hides a payment on an account the login has no rights on. */
    @Test
    void multiTypeListHidesPaymentsOnTheLoginsUnallowedAccount() throws Exception {
        String out = run(dir, "restricted");
        assertTrue(out.contains("RESTRICTED 1 0"), out);
    }

    /** A list filtered by date as the server's first request: the query needs the type the bank defines. */
    @Test
    void firstDateFilteredListFindsTheStoredPayment() throws Exception {
        String out = run(dir, "DOC_LIST") + run(dir, "FDOC_LIST");
        assertTrue(out.matches("(?s).*FIRST 1 0.*FIRST 1 0.*"), out);
    }
}
