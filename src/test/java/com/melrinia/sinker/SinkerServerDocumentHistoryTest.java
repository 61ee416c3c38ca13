package com.melrinia.sinker;

import static com.melrinia.sinker.SinkerServerRequestsTest.ask;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectDatabase;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.ObjectQuery;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A payment saved through the local server and set to executed shows that change in its history
 * (GET_DOC_HIST); the recipients SAVE_DOC_RCPT stored come back through GET_DOC_RCPT.
 */
class SinkerServerDocumentHistoryTest {
    @TempDir
    Path dir;

    public static void main(String[] args) {
        SinkerServerTest.child(() -> answer());
    }

    private static void answer() throws Exception {
        SinkerServerTest.startClient(SinkerServerRequestsTest.Bank.class);
        DatabaseSession db = ObjectDatabase.createDatabase("client.odb");
        db.open();
        for (Class c : new Class[] {DocLinks.class, DocumentSign.class, PersistentDocument.class}) {
            db.addSchema(c);
        }
        ClientInfo client = new ClientInfo();
        client.content = "<client><attr name=\"NAME\" val=\"ACME\"/></client>";
        db.insert(client);
        SortableObjectSet syncs = db.query(new ObjectQuery(ClientSyncInfo.class, null));
        ClientSyncInfo sync = (ClientSyncInfo) syncs.getObject(0); // a synchronised client has its id
        sync.clientId = "5";
        db.update(syncs.getKey(0), sync);
        db.close();
        SinkerServerRequestsTest.server = new SinkerServer();
        SinkerServer.mountClientDb("client", null);
        KeyValueContent head = new KeyValueContent("");
        head.putField("CT", "doc/payment");
        KeyValueContent fields = new KeyValueContent("");
        fields.putField("0", new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
        fields.putField("1", "17");
        fields.putField("2", "ACME");
        Vector saved = (Vector) ask("SAVE_DOC", new Vector(List.of(new Vector(List.of(head, fields)))));
        String id = ((KeyValueContent) saved.get(1)).getString("ID");
        ask("CHANGE_DOC_STATE", null, "Content-Type", "doc/payment", "IDD", id,
                "STATE", Integer.toString(DocumentStatus.EXECUTED.getCode()), "MOTIVE", "paid");
        System.out.println("HISTORY [" + ask("GET_DOC_HIST", null, "Content-Type", "doc/payment", "ID", id) + "]");
        ask("SAVE_DOC_RCPT", null, "Content-Type", "doc/payment", "IDD", id, "RECIPIENTS", "ACME;Initech");
        System.out.println("RECIPIENTS " + ask("GET_DOC_RCPT", null, "Content-Type", "doc/payment", "ID", id));
    }

    @Test
    void historyShowsTheStateChangeAndRecipientsComeBackAsSaved() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerDocumentHistoryTest.class, "");
        assertTrue(out.contains("\t4=9000\t5=\t6=0\t\n"), out); // saved as new, then set executed locally
        assertTrue(out.contains("\t4=9005\t5=paid\t6=3\t]"), out);
        assertTrue(out.contains("RECIPIENTS ACME;Initech"), out);
    }
}
