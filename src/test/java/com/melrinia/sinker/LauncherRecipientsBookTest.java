package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.document.DefaultContent;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.service.ObjectContent;
import com.melrinia.service.Response;
import com.melrinia.sinker.core.AcceptLimitsInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.MailboxInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.update.UpdateLocalDist;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.ParameterMap;
import com.melrinia.ui.RecordSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectDatabase;
import com.melrinia.util.XmlElement;
import com.melrinia.util.log.TraceLog;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The recipients book in the launcher's order: Synchronizer.update registers the reference types
 * (references.xml), then the client's local server saves a recipient (SAVE_TOPIC) and reads the
 * book back (GET_THESAURUS 2.recipients) through the records that read those types; a synced
 * mailbox is read by the names the letter export reads (GET_THESAURUS 2.mailboxes); the acceptors'
 * limits report (GET_ACCEPT_LIMITS) reads the synced limits by the accept_limits type of the update.
 */
class LauncherRecipientsBookTest {
    @TempDir
    Path dir;

    public static void main(String[] args) throws Exception {
        try {
            Synchronizer.update(Boolean.FALSE);
            SinkerServer server = new SinkerServer();
            SinkerServer.mountClientDb("client", null);
            Properties p = new Properties();
            p.put("SID", "recipients");
            p.put("$client_db", SinkerServer.getClientDb());
            DefaultContent rcpt = new DefaultContent("");
            rcpt.set("0", "7707083893");
            rcpt.set("1", "ACME");
            ServiceRequest save = new ServiceRequest(null, "SAVE_TOPIC", p, null);
            save.context = rcpt;
            String id = (String) server.dispatch(save).data;
            p.put("SID", "2.recipients");
            RecordSet book = (RecordSet) server.dispatch(new ServiceRequest(null, "GET_THESAURUS", p, null)).data;
            ParameterMap saved = book.getRecord(id.substring(3));
            System.out.println("RESULT " + book.size() + " " + saved.getValue("RCPT_INN") + " " + saved.getValue("RCPT_NAME"));
            p.put("SID", "2.mailboxes");
            ParameterMap box = ((RecordSet) server.dispatch(new ServiceRequest(null, "GET_THESAURUS", p, null)).data).getRecord("41");
            System.out.println("MAILBOX " + box.getValue("NAME") + " " + box.getValue("DEPARTMENT_ID"));
            XmlElement transports = new XmlElement();
            transports.load(new StringReader("<transports><Handler name=\"" + Bank.class.getName() + "\"/></transports>"));
            TransportEngine.initialize(transports);
            p.put("LIMIT_DOC_TYPE", "doc/payment");
            BudgetOperationBundle report = (BudgetOperationBundle) server.dispatch(new ServiceRequest(null, "GET_ACCEPT_LIMITS", p, null)).data;
            for (Object row : report.operations) {
                System.out.print("LIMIT " + ((KeyValueContent) row).getString("PERIOD") + " " + ((KeyValueContent) row).getString("SUM_LIMIT") + ";");
            }
            SinkerServer.closeDatabases();
            System.exit(0); // the timer threads keep the process running
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    /** The bank's GET_RESOURCE: only the asked RID's type ("entity/x" gives doc/x) and its meta (test data). */
    public static class Bank extends SinkerServerRequestsTest.Bank {
        protected Response executeTask(ServiceRequest req) throws Exception {
            String type = "doc/" + req.parameters.getProperty("RID").substring(7);
            ObjectContent entities = new ObjectContent();
            entities.put(type, new XmlElement().parse("<document type=\"" + type + "\"><field id=\"0\" name=\"DATE_DOC\" formater=\"date\"/>"
                    + "<field id=\"1\" name=\"AMOUNT\" formater=\"amount\"/></document>"));
            entities.put("doc/meta", new XmlElement().parse("<meta><limit_check_date>${DATE_DOC}</limit_check_date></meta>"));
            return new Response(req.queryName, entities, "object");
        }
    }

    @Test
    void referenceBooksAreReadBackByNameAfterTheUpdate() throws Exception {
        Files.createDirectories(dir.resolve("db"));
        Files.copy(Path.of("stubs/pcb/db/ibank.xml"), dir.resolve("db/ibank.xml"));
        DatabaseManager.init(dir.resolve("db").toString());
        new UpdateLocalDist(new AppStore(dir.toFile()), new TraceLog(new ByteArrayOutputStream())).apply("update.xml");
        Files.move(dir.resolve("db/iBank.odb"), dir.resolve("iBank.odb"));
        DatabaseSession db = ObjectDatabase.createDatabase(new File(dir.toFile(), "client.odb").getPath());
        db.initialize();
        for (Class c : new Class[] {ClientSyncInfo.class, ClientInfo.class, RcptInfo.class, ReplicationStatus.class, MailboxInfo.class,
                AcceptLimitsInfo.class, PersistentDocument.class}) {
            db.addSchema(c);
        }
        db.insert(new ClientSyncInfo());
        ClientInfo client = new ClientInfo();
        client.content = "<client/>";
        db.insert(client);
        MailboxInfo box = new MailboxInfo();
        box.externalId = 41;
        box.content = new Object[] {"Treasury", "7"};
        db.insert(box);
        AcceptLimitsInfo limits = new AcceptLimitsInfo(); // one acceptor: single payment 100, a day 200, a year 330
        limits.content = new Object[] {"1", "100", "200", null, null, null, "330", "Main", "doc/payment"};
        db.insert(limits);
        db.close();

        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                LauncherRecipientsBookTest.class.getName()).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), out);
        assertTrue(out.contains("RESULT 1 7707083893 ACME"), out);
        assertTrue(out.contains("MAILBOX Treasury 7"), out);
        assertTrue(out.contains("LIMIT SINGLE_PAY 100.00;LIMIT DAY 200.00;LIMIT MONTH ;"), out);
        assertTrue(out.contains("LIMIT YEAR 330.00;"), out);
    }
}
