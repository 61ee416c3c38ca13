package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.document.DefaultContent;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.MailboxInfo;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.update.UpdateLocalDist;
import com.melrinia.ui.ParameterMap;
import com.melrinia.ui.RecordSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectDatabase;
import com.melrinia.util.log.TraceLog;
import java.io.ByteArrayOutputStream;
import java.io.File;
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
 * mailbox is read by the names the letter export reads (GET_THESAURUS 2.mailboxes).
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
            SinkerServer.closeDatabases();
            System.exit(0); // the timer threads keep the process running
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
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
        for (Class c : new Class[] {ClientSyncInfo.class, ClientInfo.class, RcptInfo.class, ReplicationStatus.class, MailboxInfo.class}) {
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
        db.close();

        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                LauncherRecipientsBookTest.class.getName()).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), out);
        assertTrue(out.contains("RESULT 1 7707083893 ACME"), out);
        assertTrue(out.contains("MAILBOX Treasury 7"), out);
    }
}
