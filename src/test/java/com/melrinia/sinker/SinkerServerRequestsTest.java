package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.CalendarInfo;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.DefBankInfo;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.core.XLSTemplate;
import com.melrinia.sinker.core.iBankBIC;
import com.melrinia.service.ObjectContent;
import com.melrinia.service.Response;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.EncodedText;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.QueuedTaskThread;
import com.melrinia.ui.RecordGroup;
import com.melrinia.ui.RecordSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectDatabase;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;
import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Requests the client sends to the local server, answered through SinkerServer.dispatch on the
 * databases SinkerServerTest builds: the bank's books (rates, banks, one currency) and the client's
 * own topics (saved, saved again, deleted, refused).
 */
class SinkerServerRequestsTest {
    @TempDir
    Path dir;

    static SinkerServer server;

    static Object ask(String name, Object context, String... params) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < params.length; i += 2) {
            p.setProperty(params[i], params[i + 1]);
        }
        if (SinkerServer.getClientDb() != null) {
            p.put("$client_db", SinkerServer.getClientDb());
        }
        ServiceRequest request = new ServiceRequest(null, name, p, null);
        request.context = context;
        return server.dispatch(request).data;
    }

    static void add(String file, Object... records) throws Exception {
        DatabaseSession db = ObjectDatabase.createDatabase(file);
        db.open();
        add(db, records);
        db.close();
    }

    static void add(DatabaseSession db, Object... records) throws Exception {
        for (Object r : records) { // a class only adds its schema
            Class<?> c = r instanceof Class ? (Class<?>) r : r.getClass();
            if (!db.listSchemas().contains(c.getName())) {
                db.addSchema(c);
            }
            if (c != r) {
                db.insert(r);
            }
        }
    }

    private static Rate rate(String date, String cbr) throws Exception {
        Rate r = new Rate();
        r.isoCode = "USD";
        r.nominal = 1;
        r.date = new SimpleDateFormat("dd.MM.yyyy").parse(date);
        r.cbr = new BigDecimal(cbr);
        return r;
    }

    private static SystemProperty property(String name, String value) {
        SystemProperty p = new SystemProperty();
        p.name = name;
        p.value = value;
        return p;
    }

    private static XLSTemplate template(String app, String content) {
        XLSTemplate t = new XLSTemplate();
        t.name = "report";
        t.appName = app;
        t.content = content.getBytes();
        return t;
    }

    private static Contract contract(String number, int status, String sum) throws Exception {
        Contract c = new Contract();
        c.contractNum = number;
        c.status = status;
        c.contractSum = new BigDecimal(sum);
        c.contractConcludeDate = new SimpleDateFormat("dd.MM.yyyy").parse("01.12.2019");
        return c;
    }

    private static AccountSaldo saldo(String date, String debit, String credit, String out) throws Exception {
        AccountSaldo s = new AccountSaldo();
        s.accountId = 7;
        s.date = new SimpleDateFormat("dd.MM.yyyy").parse(date);
        s.sDebit = debit == null ? null : new BigDecimal(debit);
        s.sCredit = credit == null ? null : new BigDecimal(credit);
        s.outSaldo = new BigDecimal(out);
        return s;
    }

    private static PersistentDocument deposit(String agreement, long number) throws Exception {
        PersistentDocument d = document("doc/investment_open", DocumentStatus.NEW_LOCAL, null);
        d.content = new Object[42];
        d.content[1] = number;
        d.content[7] = agreement;
        d.content[8] = new SimpleDateFormat("dd.MM.yyyy").parse("01.01.2020");
        return d;
    }

    private static PersistentDocument payment(Date date, long number) {
        PersistentDocument d = document("doc/payment", DocumentStatus.NEW_LOCAL, null);
        d.content = new Object[] {date, number, "ACME"};
        return d;
    }

    private static PersistentDocument document(String type, DocumentStatus status, String read) {
        PersistentDocument d = new PersistentDocument();
        d.type = type;
        d.status = status.getCode();
        d.content = new Object[0];
        d.setAttribule("R", read);
        return d;
    }

    /** The bank's answer to GET_RESOURCE: the entity definition of the test's payment (test data). */
    public static class Bank extends QueuedTaskThread {
        protected Response executeTask(ServiceRequest req) throws Exception {
            XmlElement type = new XmlElement();
            type.load(new StringReader("<document type=\"doc/payment\"><field id=\"0\" name=\"DATE_DOC\" formater=\"date\"/>"
                    + "<field id=\"1\" name=\"NUM_DOC\"/><field id=\"2\" name=\"RCPT\"/></document>"));
            ObjectContent entities = new ObjectContent();
            entities.put("doc/payment", type);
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

    /** Runs in the working folder: adds the group's records, starts the server and prints its answers. */
    public static void main(String[] args) {
        SinkerServerTest.child(() -> answer(args[0]));
    }

    private static void answer(String group) throws Exception {
        SinkerServerTest.startClient(null);
        if (group.equals("books")) {
            iBankBIC bank = new iBankBIC();
            bank.bic = "044525225";
            bank.branchId = "1";
            bank.name = "Sber";
            CalendarInfo newYear = new CalendarInfo();
            newYear.calendarDate = new SimpleDateFormat("dd.MM.yyyy").parse("01.01.2020");
            newYear.holiday = "1";
            add("iBank.odb", rate("01.01.2020", "61.9"), rate("05.01.2020", "62.5"), bank, newYear,
                    property("documents.check_inn_length", "true"), property("statement.print_timestamp", "true"),
                    template("Other", "other"), template("Thoth", "thoth"));
            server = new SinkerServer();
            BudgetOperationBundle latest = (BudgetOperationBundle) ask("GET_RATES", null);
            KeyValueContent usd = (KeyValueContent) latest.operations.get(0);
            System.out.println("LATEST " + latest.parameters.getString("DATE") + " " + latest.operations.size()
                    + " " + usd.getString("N") + " " + usd.getString("CBR"));
            BudgetOperationBundle before = (BudgetOperationBundle) ask("GET_RATES", null, "DATE", "03.01.2020");
            System.out.println("CLOSEST " + before.parameters.getString("DATE") + " "
                    + ((KeyValueContent) before.operations.get(0)).getString("CBR"));
            RecordSet banks = (RecordSet) ask("GET_BANK", null);
            System.out.println("BANKS " + banks.size() + " " + banks.getRecord("1").getValue("BIC"));
            DefaultContent currency = (DefaultContent) ask("GET_TOPIC", null, "TID", "1.currency.840");
            System.out.println("TOPIC " + currency.getValue("1") + " " + currency.getValue("2"));
            System.out.println("PROPERTIES " + new String((byte[]) ask("GET_PROPERTIES", null)));
            System.out.println("TEMPLATE " + new String((byte[]) ask("GET_XLS_TEMPLATE", null, "NAME", "report")));
            System.out.println("WORKDAYS " + ask("GET_WORKDAYS", null, "REQUEST_TYPE", "CHECK_IS_WORKDAY",
                    "CHECK_DATE", "01.01.2020") + " " + ask("GET_WORKDAYS", null, "REQUEST_TYPE", "GET_WORKDAYS_AMOUNT",
                    "BEGIN_DATE", "30.12.2019", "END_DATE", "06.01.2020"));
        } else if (group.equals("budgets")) {
            SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy");
            BudgetAccountsInfo account = new BudgetAccountsInfo();
            account.content = new Object[] {5L, null, "044525225", "40702810000000000001", 1};
            BudgetInfo budget = new BudgetInfo();
            budget.externalId = 5;
            budget.content = new Object[] {date.parse("01.01.2020"), date.parse("31.12.2020"), 1L, "Main"};
            BudgetCodeSectionInfo section = new BudgetCodeSectionInfo();
            section.externalId = 3;
            section.content = new Object[] {"Expenses", 0L, 0L};
            BudgetItemInfo item = new BudgetItemInfo();
            item.content = new Object[17];
            item.content[0] = 5L;
            item.content[1] = "101";
            item.content[2] = "Rent";
            item.content[3] = new BigDecimal("100");
            item.content[4] = new BigDecimal("20");
            item.content[5] = new BigDecimal("30");
            item.content[11] = 1L;
            item.content[12] = 1L;
            item.content[13] = 2L;
            item.content[14] = 3L;
            add("client.odb", account, budget, section, item);
            server = new SinkerServer();
            SinkerServer.mountClientDb("client", null);
            BudgetOperationBundle list = (BudgetOperationBundle) ask("GET_BUDGET_LIST", null,
                    "ACCOUNT", "40702810000000000001", "STATUS", "1");
            DefaultContent first = (DefaultContent) list.operations.get(0);
            System.out.println("BUDGETS " + list.operations.size() + " " + first.getValue("BUDGET_NAME") + " "
                    + first.getValue("BEGIN_DATE") + " " + first.getValue("END_DATE") + " " + first.getValue("ST"));
            BudgetOperationBundle report = (BudgetOperationBundle) ask("GET_BUDGET_REPORT", null, "BUDGET_ID", "5",
                    "SECTION_IDS", "3", "INCLUDE_NON_BUDGET", "0", "TYPE", "budget");
            EncodedText rent = (EncodedText) report.operations.get(0);
            System.out.println("REPORT " + report.parameters.getString("BUDGET_NAME") + " " + report.operations.size() + " "
                    + rent.getString("CODE") + " " + rent.getString("SECTION_NAME") + " " + rent.getString("SUM_REMAINDER")
                    + " " + rent.getString("PERCENT"));
            RecordSet sections = (RecordSet) ask("GET_BUDGET_CODES_SECTIONS", null, "BUDGET_ID", "5");
            System.out.println("SECTIONS " + sections.size() + " " + sections.getRecord("3").getValue("NAME"));
        } else if (group.equals("contracts")) {
            add("client.odb", contract("K-1", Contract.ACTIVE, "100"), contract("K-2", Contract.BLOCKED, "250"));
            server = new SinkerServer();
            SinkerServer.mountClientDb("client", null);
            BudgetOperationBundle found = (BudgetOperationBundle) ask("GET_CONTRACTS", null, "C_NUM", "K", "STATUS", "2;3");
            KeyValueContent first = (KeyValueContent) found.operations.get(0);
            System.out.println("CONTRACTS " + found.operations.size() + " " + first.getString("CONTRACT_NUM") + " "
                    + first.getString("CONTRACT_SUM") + " " + first.getString("CONTRACT_CONCLUDE_DATE"));
        } else if (group.equals("turnover")) {
            add("client.odb", saldo("10.01.2020", null, "100", "100"), saldo("11.01.2020", "30", null, "70"));
            server = new SinkerServer();
            SinkerServer.mountClientDb("client", null);
            KeyValueContent account = new KeyValueContent("");
            account.putField("ACC_ID", "7");
            account.putField("BDATE", "01.01.2020");
            account.putField("EDATE", "31.01.2020");
            Vector accounts = new Vector();
            accounts.add(account);
            Vector answer = (Vector) ask("CREATE_OBR", accounts);
            RecordGroup report = (RecordGroup) answer.get(1);
            DefaultContent first = (DefaultContent) report.getRows().get(0);
            System.out.println("TURNOVER " + ((KeyValueContent) answer.get(0)).getString("code") + " "
                    + report.getRows().size() + " " + report.getHeader().getString("CV") + " "
                    + report.getHeader().getString("DV") + " " + first.getValue("SD") + " " + first.getValue("IR"));
        } else if (group.equals("profiles")) {
            add("iBank.odb", Profile.class);
            add("client.odb", Profile.class);
            server = new SinkerServer();
            SinkerServer.mountClientDb("client", null);
            XmlElement profile = new XmlElement().parse("<profile><filter ARCH_DAYS=\"5\"/><view W=\"1\"/></profile>");
            ask("STORE_PROFILE", profile, "PID", "ACME");
            System.out.println("LOADED " + ask("LOAD_PROFILE", null, "PID", "ACME"));
            System.out.println("OFFLINE " + ask("LOAD_OFFLINE_PROFILE", null, "PID", "ACME"));
            ask("STORE_OFFLINE_PROFILE", profile, "PID", "ACME");
            System.out.println("OWN " + ask("LOAD_OFFLINE_PROFILE", null, "PID", "ACME"));
        } else if (group.equals("attachments")) {
            ClientInfo client = new ClientInfo();
            client.content = "<client><attr name=\"DOCUMENTS.ATTACHMENTS.CLIENT.MAX_SIZE\" val=\"8\"/></client>";
            add("client.odb", client, Attachment.class, document("doc/payment", DocumentStatus.NEW_LOCAL, null));
            server = new SinkerServer();
            SinkerServer.mountClientDb("client", null);
            String doc = SinkerServer.getClientDb().query(new ObjectQuery(PersistentDocument.class, null)).getKey(0).toString();
            File file = new File("a.txt");
            Files.write(file.toPath(), "hello".getBytes());
            Long id = (Long) ask("SAVE_ATTACH", file, "Content-Type", "doc/attach", "NAME", "a.txt",
                    "DOC_TYPE", "doc/payment", "SIZE", "5", "DOC_ID", doc);
            System.out.println("READ " + new String((byte[]) ask("GET_ATTACH", null, "DOC_TYPE", "doc/payment", "ID", id.toString())));
            try {
                ask("SAVE_ATTACH", file, "Content-Type", "doc/attach", "NAME", "b.txt", "DOC_TYPE", "doc/payment",
                        "SIZE", "5", "DOC_ID", doc);
            } catch (ServiceException e) {
                System.out.println("REFUSED " + e.getMessage());
            }
            ask("DEL_ATTACH", null, "DOC_TYPE", "doc/payment", "DOC_ID", doc, "ID", id.toString());
            System.out.println("REMOVED [" + ((PersistentDocument) SinkerServer.getClientDb().load(Long.valueOf(doc))).getAttribule("A")
                    + "] " + SinkerServer.getClientDb().query(new ObjectQuery(Attachment.class, null)).size());
        } else if (group.equals("numbers")) {
            ClientInfo client = new ClientInfo();
            client.content = "<client><attr name=\"" + DocumentNumberGenerator.UNIQUE_NUMBER_SETTING.toUpperCase()
                    + "\" val=\"true\"/><attr name=\"DOCUMENTS.INVESTMENT_OPEN.NUM_DOC.LENGTH\" val=\"1\"/></client>";
            add("client.odb", client);
            for (long n : new long[] {1, 2, 3, 5, 6, 7, 8, 9}) {
                add("client.odb", deposit("GA-1", n));
            }
            add("client.odb", deposit("GA-2", 4));
            server = new SinkerServer();
            SinkerServer.mountClientDb("client", null);
            System.out.println("NUMBERS " + ask("GET_INVESTMENT_OPEN_NUMBER_WITHIN_AGREEMENT", null,
                    "AGREEMENT_NUMBER", "GA-1", "AGREEMENT_DATE", "01.01.2020") + " " + ask(
                    "GET_INVESTMENT_OPEN_NUMBER_WITHIN_AGREEMENT", null, "AGREEMENT_NUMBER", "GA-2", "AGREEMENT_DATE", "01.01.2020"));
        } else if (group.equals("paymentNumbers")) {
            XmlElement transports = new XmlElement();
            transports.load(new StringReader("<transports><Handler name=\"" + Bank.class.getName() + "\"/></transports>"));
            TransportEngine.initialize(transports);
            ClientInfo client = new ClientInfo();
            client.content = "<client/>";
            add("iBank.odb", property("documents.payment.num_doc.length", "1"));
            SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
            Date today = day.parse(day.format(new Date()));
            Date otherDay = new Date(today.getTime() + (today.getMonth() == 0 && today.getDate() == 1 ? 1 : -1) * 86400000L);
            add("client.odb", client, payment(otherDay, 9), payment(today, 1), payment(today, 2));
            server = new SinkerServer();
            SinkerServer.mountClientDb("client", null);
            KeyValueContent created = (KeyValueContent) ask("CREATE_DOCUMENT", null, "Content-Type", "doc/payment");
            System.out.println("NUMBERED " + created.getString("N"));
        } else if (group.equals("payments")) {
            XmlElement transports = new XmlElement();
            transports.load(new StringReader("<transports><Handler name=\"" + Bank.class.getName() + "\"/></transports>"));
            TransportEngine.initialize(transports);
            ClientInfo client = new ClientInfo();
            client.content = "<client><attr name=\"NAME\" val=\"ACME\"/></client>";
            add("client.odb", client, DocLinks.class, DocumentSign.class, ReplicationStatus.class, PersistentDocument.class);
            server = new SinkerServer();
            SinkerServer.mountClientDb("client", null);
            DatabaseSession db = SinkerServer.getClientDb();
            SortableObjectSet syncs = db.query(new ObjectQuery(ClientSyncInfo.class, null));
            ClientSyncInfo sync = (ClientSyncInfo) syncs.getObject(0); // a synchronised client has its id
            sync.clientId = "5";
            db.update(syncs.getKey(0), sync);
            KeyValueContent head = new KeyValueContent("");
            head.putField("CT", "doc/payment");
            KeyValueContent fields = new KeyValueContent("");
            fields.putField("0", new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
            fields.putField("1", "17");
            fields.putField("2", "ACME");
            Vector saved = (Vector) ask("SAVE_DOC", new Vector(List.of(new Vector(List.of(head, fields)))));
            Vector again = (Vector) ask("SAVE_DOC", new Vector(List.of(new Vector(List.of(head, fields)))));
            String id = ((KeyValueContent) saved.get(1)).getString("ID");
            System.out.println("SAVED " + ((KeyValueContent) saved.get(0)).getString("code") + " "
                    + ((KeyValueContent) saved.get(1)).getString("ST") + " " + ((KeyValueContent) again.get(0)).getString("msg"));
            Vector listed = ((BudgetOperationBundle) ask("DOC_LIST", null, "DT", "doc/payment", "FIELDS", "1", "MAP", "NUM")).operations;
            KeyValueContent row = (KeyValueContent) listed.get(0);
            System.out.println("LISTED " + listed.size() + " " + row.getString("NUM") + " " + id.equals(row.getString("ID")));
            KeyValueContent loaded = (KeyValueContent) ask("LOAD_DOC", null, "Content-Type", "doc/payment", "IDL", id);
            System.out.println("LOADED " + loaded.getString("1") + " " + loaded.getString("2") + " " + loaded.getString("ST")
                    + " " + loaded.getString("RS"));
            KeyValueContent target = new KeyValueContent("");
            target.putField("CT", "doc/payment");
            target.putField("ID", id);
            Vector removed = (Vector) ask("DEL_DOC", target);
            System.out.println("DELETED " + ((KeyValueContent) removed.get(0)).getString("code") + " "
                    + db.query(new ObjectQuery(PersistentDocument.class, null)).size());
            fields.putField("1", "18");
            saved = (Vector) ask("SAVE_DOC", new Vector(List.of(new Vector(List.of(head, fields)))));
            id = ((KeyValueContent) saved.get(1)).getString("ID");
            KeyValueContent changed = (KeyValueContent) ask("CHANGE_DOC_STATE", null, "Content-Type", "doc/payment", "IDD", id,
                    "STATE", Integer.toString(DocumentStatus.EXECUTED.getCode()));
            ReplicationStatus mark = (ReplicationStatus) db.query(new ObjectQuery(ReplicationStatus.class,
                    "doc_id=={0}").setParameter(0, Long.valueOf(id))).getObject(0);
            System.out.println("CHANGED " + changed.getString("ST") + " " + mark.status);
            ask("SAVE_DOC_RCPT", null, "Content-Type", "doc/payment", "IDD", id, "RECIPIENTS", "ACME;Initech");
            PersistentDocument recipients = (PersistentDocument) db.load(Long.valueOf(id));
            System.out.println("RECIPIENTS " + recipients.getAttribule("RCPT") + " " + recipients.getAttribule("RCPT_CH"));
        } else if (group.equals("documents")) {
            ClientInfo client = new ClientInfo();
            client.content = "<client><attr name=\"NAME\" val=\"ACME\"/></client>";
            add("client.odb", client, CertificateInfo.class, document("doc/payment", DocumentStatus.ON_SIGN_LOCAL, null),
                    document("doc/statement", DocumentStatus.DELIVERED_TO_CLIENT, null),
                    document("doc/statement", DocumentStatus.DELIVERED_TO_CLIENT, "1"));
            DatabaseSession db = ObjectDatabase.createDatabase("client.odb");
            db.open();
            Long signed = db.query(new ObjectQuery(PersistentDocument.class, null)).getKey(0);
            String delivered = db.query(new ObjectQuery(PersistentDocument.class, null)).getKey(1).toString();
            db.insert(new ReplicationStatus(signed, "insert.sign"));
            db.close();
            server = new SinkerServer();
            SinkerServer.mountClientDb("client", null);
            db = SinkerServer.getClientDb();
            Properties p = new Properties();
            p.put("$client_db", db);
            Response info = server.dispatch(new ServiceRequest(null, "CLIENT_INFO", p, null));
            System.out.println("CLIENT " + ((XmlElement) info.data).getTagName() + " " + info.warnMsg);
            KeyValueContent counts = (KeyValueContent) ask("STATE_MONITOR", null, "DOC_TYPES", "doc/statement");
            ask("SET_DOC_READED", null, "Content-Type", "doc/statement", "ID", delivered, "READED", "true");
            KeyValueContent left = (KeyValueContent) ask("STATE_MONITOR", null, "DOC_TYPES", "doc/statement");
            System.out.println("COUNTED " + counts.getString("doc/statement") + " " + left.getString("doc/statement"));
            ask("STORE_CLIENT_COMMENT", null, "Content-Type", "doc/payment", "ID", signed.toString(), "C", "call me");
            PersistentDocument doc = (PersistentDocument) db.load(signed);
            ReplicationStatus mark = (ReplicationStatus) db.query(new ObjectQuery(ReplicationStatus.class,
                    "doc_id=={0}").setParameter(0, signed)).getObject(0);
            System.out.println("COMMENTED " + doc.getAttribule("CC") + " " + doc.getStatus() + " " + mark.status
                    + " " + (doc.getAttribule("H") != null));
            ask("DEL_CLIENT_COMMENT", null, "Content-Type", "doc/payment", "ID", signed.toString());
            System.out.println("UNCOMMENTED " + ((PersistentDocument) db.load(signed)).getAttribule("CC"));
            try {
                ask("STORE_CLIENT_COMMENT", null, "Content-Type", "doc/statement", "ID", delivered, "C", "x");
            } catch (ServiceException e) {
                System.out.println("REFUSED " + e.getMessage());
            }
        } else {
            ClientInfo client = new ClientInfo();
            client.content = "<client><attr name=\"NAME\" val=\"ACME\"/>"
                    + "<attr name=\"DOCUMENTS.CHECK_INN_LENGTH\" val=\"true\"/></client>";
            RcptInfo initech = new RcptInfo();
            initech.content = new Object[] {"7707083893", "Initech"};
            RcptInfo globex = new RcptInfo();
            globex.content = new Object[] {"7728168971", "Globex"};
            add("client.odb", client, DefBankInfo.class, initech, globex);
            DatabaseSession db;
            server = new SinkerServer();
            SinkerServer.mountClientDb("client", null);
            DefaultContent bank = new DefaultContent("");
            bank.set("0", "044525225");
            bank.set("1", "Sber");
            String first = (String) ask("SAVE_TOPIC", bank, "SID", "default_banks");
            bank.set("2", "Moscow");
            String again = (String) ask("SAVE_TOPIC", bank, "SID", "default_banks");
            db = SinkerServer.getClientDb();
            DefBankInfo saved = (DefBankInfo) db.load(Long.valueOf(first.substring(3)));
            System.out.println("SAVED " + first.equals(again) + " " + saved.content[2] + " "
                    + db.query(new ObjectQuery(ReplicationStatus.class, null)).size());
            ask("DEL_TOPIC", null, "SID", "default_banks", "IDD", first.substring(3));
            System.out.println("DELETED " + db.query(new ObjectQuery(DefBankInfo.class, null)).size() + " "
                    + db.query(new ObjectQuery(ReplicationStatus.class, null)).size());
            DefaultContent rcpt = new DefaultContent("");
            rcpt.set("0", "1234567");
            try {
                ask("SAVE_TOPIC", rcpt, "SID", "recipients");
            } catch (ServiceException e) {
                System.out.println("REFUSED " + e.getMessage());
            }
            RecordSet book = (RecordSet) ask("GET_THESAURUS", null, "SID", "2.recipients");
            System.out.println("RECIPIENTS " + book.size() + " " + book.findRecord("RCPT_NAME", "Globex").getValue("RCPT_INN"));
        }
    }

    @Test
    void bankBooksAreReadFromTheBankDatabase() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerRequestsTest.class, "books");
        assertTrue(out.contains("LATEST 05.01.2020 1 Dollar 62.5"), out);
        assertTrue(out.contains("CLOSEST 01.01.2020 61.9"), out);
        assertTrue(out.contains("BANKS 1 044525225"), out);
        assertTrue(out.contains("TOPIC USD Dollar"), out);
        assertTrue(out.contains("WORKDAYS false 4"), out);
        assertTrue(out.contains("PROPERTIES <xml><banks><bank bic=\"044525225\" name=\"Sber\" branch_id=\"1\"/></banks>"
                + "<properties><property name=\"documents.check_inn_length\" value=\"true\"/></properties></xml>"), out);
        assertTrue(out.contains("TEMPLATE thoth"), out);
    }

    @Test
    void budgetsAreListedAndReportedBySection() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerRequestsTest.class, "budgets");
        assertTrue(out.contains("BUDGETS 1 Main 01.01.2020 31.12.2020 1"), out);
        assertTrue(out.contains("REPORT Main 1 101 Expenses 50.00 50.00"), out);
        assertTrue(out.contains("SECTIONS 1 Expenses"), out);
    }

    @Test
    void contractsAreFilteredByNumberAndStatus() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerRequestsTest.class, "contracts");
        assertTrue(out.contains("CONTRACTS 1 K-2 250.00 01.12.2019"), out);
    }

    @Test
    void turnoverReportSumsTheAccountsDailyBalances() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerRequestsTest.class, "turnover");
        assertTrue(out.contains("TURNOVER 0 2 100.00 30.00 10.01.2020 0.00"), out);
    }

    @Test
    void profilesAreStoredAndLoadedOnlineAndOffline() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerRequestsTest.class, "profiles");
        assertTrue(out.contains("LOADED <profile><filter ARCH_DAYS=\"5\"/><view W=\"1\"/></profile>"), out);
        assertTrue(out.contains("OFFLINE <profile><view W=\"1\"/><filter ARCH_DAYS=\"\" DELETED_DAYS=\"\"/></profile>"), out);
        assertTrue(out.contains("OWN <profile><filter ARCH_DAYS=\"5\" DELETED_DAYS=\"\"/><view W=\"1\"/></profile>"), out);
    }

    @Test
    void attachmentsAreSavedReadBackAndKeptWithinTheClientsLimit() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerRequestsTest.class, "attachments");
        assertTrue(out.contains("READ hello"), out);
        assertTrue(out.contains("REFUSED AttachBadSize"), out);
        assertTrue(out.contains("REMOVED [] 0"), out);
    }

    @Test
    void depositNumbersFillTheFirstGapOnceTheDigitsRunOut() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerRequestsTest.class, "numbers");
        assertTrue(out.contains("NUMBERS 4 5"), out);
    }

    @Test
    void paymentNumbersGoOnAfterTodaysRunOnceTheDigitsRunOut() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerRequestsTest.class, "paymentNumbers");
        assertTrue(out.contains("NUMBERED 3"), out); // 9 was used on another day, 1 and 2 today
    }

    @Test
    void paymentsAreSavedCheckedListedLoadedDeletedRestatedAndAddressed() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerRequestsTest.class, "payments");
        assertTrue(out.contains("SAVED 0 9000 DocumentAlreadyExists"), out);
        assertTrue(out.contains("LISTED 1 17 true"), out);
        assertTrue(out.contains("CHANGED 9005 insert.change_status"), out);
        assertTrue(out.contains("RECIPIENTS ACME;Initech 1"), out);
        assertTrue(out.contains("LOADED 17 ACME 9000 0"), out);
        assertTrue(out.contains("DELETED 0 0"), out);
    }

    @Test
    void documentsAreCountedAndCommentedByTheirState() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerRequestsTest.class, "documents");
        assertTrue(out.contains("CLIENT client NeedToSynchronize"), out);
        assertTrue(out.contains("COUNTED 1 0"), out);
        assertTrue(out.contains("COMMENTED call me 9000 insert true"), out);
        assertTrue(out.contains("UNCOMMENTED null"), out);
        assertTrue(out.contains("REFUSED CanNotSaveComment"), out);
    }

    @Test
    void clientTopicsAreSavedUpdatedAndDeletedWithTheirReplicationMarks() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerRequestsTest.class, "topics");
        assertTrue(out.contains("SAVED true Moscow 1"), out);
        assertTrue(out.contains("DELETED 0 0"), out);
        assertTrue(out.contains("REFUSED IncorrectInnLength"), out);
        assertTrue(out.contains("RECIPIENTS 2 7728168971"), out); // the recipients book by the recipient type's names
    }
}
