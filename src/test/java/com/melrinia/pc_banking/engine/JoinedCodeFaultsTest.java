package com.melrinia.pc_banking.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.pc_banking.engine.bridge.ServiceTransportBridge;
import com.melrinia.pc_banking.engine.bridge.SinkerTransportBridge;
import com.melrinia.document.ObjectContent;
import com.melrinia.harver.core.ObjectCache;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.IbtpSession;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SessionFactory;
import com.melrinia.util.XmlElement;
import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Faults in classes earlier sessions wrote, met through the local servers as HandlerDocumentTest (001's Handler) and
 * HandlerDocumentRequestsTest (003's Handler, on the databases of its DOC_LIST run: a payment stored before the start) run them.
 */
class JoinedCodeFaultsTest {
    @TempDir
    Path dir;

    /** The bank's payment type as its GET_RESOURCE answer lies in the cache, with the attachment count (test data). */
    static final String PAYMENT = "<document type=\"doc/payment\"><field id=\"0\" name=\"DATE_DOC\" formater=\"date\"/>"
            + "<field id=\"1\" name=\"NUM_DOC\"/><field id=\"2\" name=\"ATT_CNT\"/></document>";

    static Object ask(String uid, Object data, String... params) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < params.length; i += 2) {
            p.setProperty(params[i], params[i + 1]);
        }
        p.put("$client_db", com.melrinia.sinker.Handler.getClientDatabase());
        return IbtpSession.getInstance().getHandler().doRequest(new ServiceRequest3(null, uid, p, data)).data;
    }

    /** Runs in the working folder: with "attach", 003's Handler on HandlerDocumentRequestsTest's databases; else 001's engine. */
    public static void main(String[] args) {
        try {
            if (args.length > 0) {
                ObjectContent entity = new ObjectContent();
                entity.add("doc/payment", new XmlElement().parse(PAYMENT), "xml");
                ObjectCache.getInstance().cacheIfKind(new ServiceRequest3(null, "GET_RESOURCE", new String[] {"RID", "entity/payment"}, null),
                        new ServiceResponse("GET_RESOURCE", entity, "object"), true);
                com.melrinia.sinker.Handler.mountClientDB("5", "");
                DatabaseConnection db = com.melrinia.sinker.Handler.getClientDatabase();
                // the attachment requests are the first of the process for the payment type
                String docId = db.query(new ObjectQuery(PersistentDocument.class, null)).getKey(0).toString();
                Object attachId = ask("SAVE_ATTACH", "abc".getBytes(), "Content-Type", "text/plain", "DOC_TYPE", "doc/payment",
                        "CLIENTID", "5", "NAME", "a.txt", "SIZE", "3", "DOC_ID", docId);
                ask("DEL_ATTACH", null, "DOC_TYPE", "doc/payment", "CLIENTID", "5", "DOC_ID", docId, "ID", attachId.toString());
                SessionFactory.getInstance().openAttachmentStore(new BigInteger("5"), db).stop();
                System.out.println("ATTACHED " + attachId + " JOURNAL " + new File("attachments/5/uncommitted.tmp").exists());
                com.melrinia.sinker.Handler.down();
            } else {
                HandlerDocumentTest.start();
                HandlerDocumentTest.storeClientCard();
                SinkerTransportBridge sinker = new SinkerTransportBridge();
                String id = (String) ((Map) HandlerDocumentTest.save(sinker).getContent()).get("ID");
                Object read = sinker.doRequest("{\"uid\":\"SET_DOC_READED\",\"param\":{\"ID\":\"" + id
                        + "\",\"Content-Type\":\"doc/payment\",\"READED\":\"true\"}}").data;
                IJeevesDao dao = (IJeevesDao) DaoFactory.createDao(IJeevesDao.class, Handler.getClientDatabase());
                System.out.println("READ [" + read + "] " + dao.findDocument(id).getAttribule("R") + " "
                        + dao.loadReplicationStatus(Long.parseLong(id)).status);
                Handler.down();
            }
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        System.exit(0);
    }

    /** An attachment saved and removed as the first requests for its type; the finished removal's journal replays cleanly and goes. */
    @Test
    void attachmentSavedAndRemovedFirstLeavesNoJournal() throws Exception {
        Method run = Class.forName("com.melrinia.sinker.HandlerDocumentRequestsTest").getDeclaredMethod("run", Path.class, String.class);
        run.setAccessible(true);
        run.invoke(null, dir, "DOC_LIST"); // builds the databases in dir/DOC_LIST
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                JoinedCodeFaultsTest.class.getName(), "attach").directory(dir.resolve("DOC_LIST").toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertTrue(out.matches("(?s).*ATTACHED \\d+ JOURNAL false.*") && !out.contains("Invalid object key"), out);
    }

    /** A document saved here already has its replication status: marking it read keeps that one row. */
    @Test
    void savedDocumentIsMarkedRead() throws Exception {
        String out = HandlerDocumentTest.runChild(dir, JoinedCodeFaultsTest.class);
        assertTrue(out.contains("READ [] 1 insert"), out);
    }

    /** A page request with no query parameters reaches the service's own check of a missing @QueryParam. */
    @Test
    void requestWithoutQueryParamsIsCheckedByTheService() throws Exception {
        com.melrinia.sinker.services.rest.ServiceResponse answer = new ServiceTransportBridge().doRequest("{\"url\":\"protected/services/system/checkClientPassword\",\"httpMethod\":\"GET\"}");
        assertTrue(answer.isError() && String.valueOf(answer.getData()).contains("id клиента"), String.valueOf(answer.getData()));
    }
}
