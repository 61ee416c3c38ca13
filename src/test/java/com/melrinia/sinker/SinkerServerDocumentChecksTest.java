package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.service.ObjectContent;
import com.melrinia.service.Response;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.core.AcceptLimitsInfo;
import com.melrinia.sinker.core.AcceptRuleClausesInfo;
import com.melrinia.sinker.core.AcceptRuleInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.RcptControlListBanksInfo;
import com.melrinia.sinker.core.RcptControlListInfo;
import com.melrinia.sinker.core.RcptControlListRecipientsInfo;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.ui.EncodedText;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.ParameterMap;
import com.melrinia.ui.QueuedTaskThread;
import com.melrinia.ui.RecordSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.ThesaurusManager;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectDatabase;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;
import java.io.StringReader;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A document's number and date made by CREATE_DOCUMENT, and the checks a document passes before it is
 * stored: SAVE_DOC's own (required fields, the allowed dates) and the accept criteria the client asks for
 * before saving and signing (CHECK_ACCEPT_BEFORE_SAVE / _SIGN, GET_DOC_ACCEPT_CRITERIA), with the entity
 * definitions the bank gives through a test transport.
 */
class SinkerServerDocumentChecksTest {
    @TempDir
    Path dir;

    private static SinkerServer server;

    /** The bank's answer to GET_RESOURCE: the entity definitions of the test's records (test data). */
    public static class Bank extends QueuedTaskThread {
        private static final String[] TYPES = {
            "<document type=\"doc/payment\"><field id=\"0\" name=\"DATE_DOC\" formater=\"date\"/><field id=\"1\" name=\"NUM_DOC\"/>"
                + "<field id=\"2\" name=\"RCPT_NAME\"/><field id=\"3\" name=\"AMOUNT\" formater=\"amount\"/>"
                + "<field id=\"4\" name=\"RCPT_BANK_BIC\" required=\"0\"/><field id=\"5\" name=\"RCPT_BANK_NAME\" required=\"0\"/>"
                + "<field id=\"6\" name=\"CONTRACT_NUM\" required=\"0\"/><field id=\"7\" name=\"CONTRACT_ID\" required=\"0\"/>"
                + "<field id=\"8\" name=\"IS_CHARGE\" required=\"0\"/></document>",
            "<document type=\"accept_rule\"><field id=\"0\" name=\"doc_type\"/><field id=\"1\" name=\"rule_name\"/>"
                + "<field id=\"2\" name=\"client_message\"/></document>",
            "<document type=\"accept_rule_clauses\"><field id=\"0\" name=\"rule_id\" formater=\"number\"/>"
                + "<field id=\"1\" name=\"doc_field_id\"/><field id=\"2\" name=\"doc_field_type\"/><field id=\"3\" name=\"clause_type\"/>"
                + "<field id=\"4\" name=\"clause_value\"/><field id=\"5\" name=\"date_mode\"/><field id=\"6\" name=\"days_count\"/></document>",
            "<document type=\"rcpt_control_list\"><field id=\"0\" name=\"CURRENCY\" formater=\"number\"/><field id=\"1\" name=\"NAME\"/>"
                + "<field id=\"2\" name=\"C2\"/><field id=\"3\" name=\"C3\"/><field id=\"4\" name=\"C4\"/>"
                + "<field id=\"5\" name=\"STATE\" formater=\"number\"/><field id=\"6\" name=\"KIND\" formater=\"number\"/></document>",
            "<document type=\"rcpt_control_list_banks\"><field id=\"0\" name=\"LIST_ID\"/><field id=\"1\" name=\"BIC\"/></document>",
            "<document type=\"accept_criteria\"><field id=\"0\" name=\"DOC_ID\" formater=\"number\"/><field id=\"1\" name=\"TYPE\" formater=\"number\"/>"
                + "<field id=\"2\" name=\"STATUS\" formater=\"number\"/><field id=\"3\" name=\"RULE_NAME\"/></document>",
            "<meta><rcpt_name>${RCPT_NAME}</rcpt_name><date>${DATE_DOC}</date></meta>"};

        protected Response executeTask(ServiceRequest req) throws Exception {
            ObjectContent entities = new ObjectContent();
            for (String type : TYPES) {
                XmlElement e = new XmlElement();
                e.load(new StringReader(type));
                entities.put(e.getTagName().equals("meta") ? "doc/meta" : e.getProperty("type"), e);
            }
            return new Response(req.queryName, entities, "object");
        }

        public Enumeration listNames() {
            return new Vector(List.of("GET_RESOURCE")).elements();
        }

        public String getIdentifier() {
            return getClass().getName();
        }

        public void loadMappings(XmlElement root, Hashtable urlPatterns) {
        }

        public void initialize() {
        }

        public void shutdown() {
        }

        public String[] listParameters() {
            return new String[0];
        }

        public void configure(Properties config) {
        }

        public void registerUrlMapping(String id, String patt, String desc) {
        }

        public void applyProperties(Properties props) {
        }
    }

    private static Object ask(String name, Object context, String... params) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < params.length; i += 2) {
            p.setProperty(params[i], params[i + 1]);
        }
        p.put("$client_db", SinkerServer.getClientDb());
        ServiceRequest request = new ServiceRequest(null, name, p, null);
        request.context = context;
        return server.dispatch(request).data;
    }

    /** SAVE_DOC of one payment; prints the answer's code and message, returns the new id or null. */
    private static String save(String label, String date, String number, String amount, String pattern) throws Exception {
        KeyValueContent head = new KeyValueContent("");
        head.putField("CT", "doc/payment");
        if (pattern != null) {
            head.putField("PATTERN", pattern);
        }
        KeyValueContent fields = new KeyValueContent("");
        fields.putField("0", date);
        fields.putField("1", number);
        fields.putField("2", "ACME");
        fields.putField("3", amount);
        Vector answer = (Vector) ask("SAVE_DOC", new Vector(List.of(new Vector(List.of(head, fields)))));
        KeyValueContent code = (KeyValueContent) answer.get(0);
        System.out.println(label + " " + code.getString("code") + " " + code.getString("msg"));
        return answer.size() > 1 ? ((KeyValueContent) answer.get(1)).getString("ID") : null;
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("dd.MM.yyyy").format(c.getTime());
    }

    private static void add(DatabaseSession db, Object... records) throws Exception {
        for (Object r : records) {
            Class<?> c = r instanceof Class ? (Class<?>) r : r.getClass();
            if (!db.listSchemas().contains(c.getName())) {
                db.addSchema(c);
            }
            if (c != r) {
                db.insert(r);
            }
        }
    }

    /** Runs in the working folder: starts the server on the client's database and prints its answers. */
    public static void main(String[] args) {
        try {
            RecordSet init = new RecordSet("init"); // the client's locale settings, as SinkerServerTest
            init.addRecord(new ParameterMap("locale", new KeyValueContent("")));
            ThesaurusManager.getInstance().register(init);
            XmlElement transports = new XmlElement();
            transports.load(new StringReader("<transports><Handler name=\"" + Bank.class.getName() + "\"/></transports>"));
            TransportEngine.initialize(transports);
            ClientInfo client = new ClientInfo();
            client.content = "<client><attr name=\"NAME\" val=\"ACME\"/>"
                    + (args[0].equals("accept") ? "<Multiclients/>" : "") + "</client>";
            DatabaseSession db = ObjectDatabase.createDatabase("client.odb");
            db.open();
            add(db, client, DocLinks.class, DocumentSign.class, PersistentDocument.class, AcceptRuleInfo.class,
                    AcceptRuleClausesInfo.class, AcceptLimitsInfo.class, AcceptCriteriaInfo.class, Contract.class,
                    RcptControlListInfo.class, RcptControlListBanksInfo.class, RcptControlListRecipientsInfo.class);
            db.close();
            server = new SinkerServer();
            SinkerServer.mountClientDb("client", null);
            db = SinkerServer.getClientDb();
            SortableObjectSet syncs = db.query(new ObjectQuery(ClientSyncInfo.class, null));
            ClientSyncInfo sync = (ClientSyncInfo) syncs.getObject(0); // a synchronised client has its id
            sync.clientId = "5";
            db.update(syncs.getKey(0), sync);
            answer(args[0], SinkerServer.getClientDb());
            SinkerServer.closeDatabases();
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
        System.exit(0); // the server's timer thread keeps the process running
    }

    private static void answer(String group, DatabaseSession db) throws Exception {
        if (group.equals("create")) {
            save("SAVED", day(0), "17", "10.00", null);
            KeyValueContent created = (KeyValueContent) ask("CREATE_DOCUMENT", null, "Content-Type", "doc/payment");
            System.out.println("CREATED " + created.getString("N") + " " + day(0).equals(created.getString("D"))
                    + " " + created.getString("T"));
        } else if (group.equals("save")) {
            save("EARLY", day(-1), "1", "10.00", null);
            save("LATE", day(5), "2", "10.00", null);
            save("UNNUMBERED", day(0), "", "10.00", null);
            String id = save("PATTERN", day(0), "", "10.00", "1");
            System.out.println("STORED " + db.query(new ObjectQuery(PersistentDocument.class, null)).size() + " "
                    + ((PersistentDocument) db.load(Long.valueOf(id))).getStatus());
        } else {
            AcceptRuleInfo rule = new AcceptRuleInfo();
            rule.externalId = 3;
            rule.content = new Object[] {"doc/payment", "big", "Sum over 100"};
            AcceptRuleClausesInfo over = new AcceptRuleClausesInfo();
            over.content = new Object[] {3L, "3", "1", "2", "100", null, null};
            AcceptRuleClausesInfo toAcme = new AcceptRuleClausesInfo();
            toAcme.content = new Object[] {3L, "2", "2", "6", "acm", null, null};
            RcptControlListInfo black = new RcptControlListInfo();
            black.externalId = 8;
            black.content = new Object[] {0L, "Stop banks", null, null, null, 2L, 1L};
            RcptControlListBanksInfo listed = new RcptControlListBanksInfo();
            listed.content = new Object[] {"8", "044525225"};
            RcptControlListInfo white = new RcptControlListInfo();
            white.externalId = 9;
            white.content = new Object[] {1L, "Our banks", null, null, null, 2L, 1L};
            RcptControlListBanksInfo allowed = new RcptControlListBanksInfo();
            allowed.content = new Object[] {"9", "044525999"};
            add(db, rule, over, toAcme, black, listed, white, allowed);
            String id = save("SAVED", day(0), "1", "150.00", null);
            for (String amount : new String[] {"150.00", "50.00"}) {
                EncodedText head = new EncodedText("");
                head.putField("CT", "doc/payment");
                EncodedText doc = new EncodedText("");
                doc.putField("0", day(0));
                doc.putField("1", "1");
                doc.putField("2", "ACME");
                doc.putField("3", amount);
                doc.putField("4", "044525225");
                XmlElement checked = (XmlElement) ask("CHECK_ACCEPT_BEFORE_SAVE", new Vector(List.of(head, doc)));
                System.out.println("CHECKED " + amount + " " + checked);
            }
            EncodedText stored = new EncodedText("");
            stored.putField("CT", "doc/payment");
            stored.putField("ID", id);
            System.out.println("BEFORE_SIGN " + ask("CHECK_ACCEPT_BEFORE_SIGN", stored));
        }
    }

    @Test
    void newDocumentGetsTheNextNumberOfTheYear() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerDocumentChecksTest.class, "create");
        assertTrue(out.contains("SAVED 0 null"), out);
        assertTrue(out.contains("CREATED 18 true doc/payment"), out);
    }

    @Test
    void saveRefusesDocumentsOutsideTheAllowedDatesOrWithoutRequiredFields() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerDocumentChecksTest.class, "save");
        assertTrue(out.contains("EARLY 4 DocumentDateLessCurrent"), out);
        assertTrue(out.contains("LATE 4 DocumentDateMoreCurrent"), out);
        assertTrue(out.contains("UNNUMBERED 4 RequiredFieldNotFound"), out);
        assertTrue(out.contains("PATTERN 0 null"), out);
        assertTrue(out.contains("STORED 1 9003"), out);
    }

    @Test
    void acceptRulesAndBankListsGiveTheirCriteriaBeforeSavingAndSigning() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerDocumentChecksTest.class, "accept");
        String blackListed = "<CRITERION TYPE=\"8\" RCPT_BANK_BIC=\"044525225\" BLACK_LIST_NAME=\"Stop banks\"";
        String notWhiteListed = "<CRITERION TYPE=\"7\" RCPT_BANK_BIC=\"044525225\"";
        String rule = "<CRITERION TYPE=\"12\" RULE_NAME=\"big\" RULE_MSG=\"Sum over 100\"";
        String big = out.substring(out.indexOf("CHECKED 150.00"), out.indexOf("CHECKED 50.00"));
        String small = out.substring(out.indexOf("CHECKED 50.00"), out.indexOf("BEFORE_SIGN"));
        assertTrue(big.contains(blackListed) && big.contains(notWhiteListed) && big.contains(rule), out);
        assertTrue(small.contains(blackListed) && small.contains(notWhiteListed) && !small.contains(rule), out);
        String signing = out.substring(out.indexOf("BEFORE_SIGN"));
        assertTrue(signing.contains(rule) && !signing.contains(blackListed), out);
    }
}
