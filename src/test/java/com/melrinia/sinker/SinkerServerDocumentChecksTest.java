package com.melrinia.sinker;

import static com.melrinia.sinker.SinkerServerRequestsTest.ask;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.service.ObjectContent;
import com.melrinia.service.Response;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.core.AcceptLimitsInfo;
import com.melrinia.sinker.core.AcceptRuleClausesInfo;
import com.melrinia.sinker.core.AcceptRuleInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.CalendarInfo;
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
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.ui.EncodedText;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A document's number and date made by CREATE_DOCUMENT, and the checks a document passes before it is
 * stored: SAVE_DOC's own (required fields, the allowed dates) and the accept criteria the client asks for
 * before saving and signing (CHECK_ACCEPT_BEFORE_SAVE / _SIGN: accept rules, bank lists, payment limits,
 * contract terms, budget items) and reads back (GET_DOC_ACCEPT_CRITERIA), with the entity definitions the
 * bank gives through a test transport.
 */
class SinkerServerDocumentChecksTest {
    @TempDir
    Path dir;

    /** The bank's answer to GET_RESOURCE: the entity definitions of the test's records (test data). */
    public static class Bank extends SinkerServerRequestsTest.Bank {
        /** Type name, then its fields: "NAME", "NAME:formater", a trailing "?" for an optional one. */
        private static final String[][] TYPES = {
            {"doc/payment", "DATE_DOC:date", "NUM_DOC:number", "RCPT_NAME", "AMOUNT:amount", "RCPT_BANK_BIC?", "PAYER_ACCOUNT?",
                "CONTRACT_NUM?", "CONTRACT_ID?", "PAYER_BIC?", "RCPT_INN?", "RCPT_KPP?", "RCPT_BANK_NAME?", "IS_CHARGE?", "SIGNED_AT:datetime?"},
            {"accept_rule", "doc_type", "rule_name", "client_message"},
            {"accept_rule_clauses", "rule_id:number", "doc_field_id", "doc_field_type", "clause_type", "clause_value",
                "date_mode", "days_count"},
            {"rcpt_control_list", "WHITE:number", "NAME", "C2", "C3", "C4", "STATE:number", "OF_BANKS:number"},
            {"rcpt_control_list_banks", "LIST_ID", "BIC"},
            {"rcpt_control_list_recipients", "LIST_ID", "RCPT_NAME", "INN", "ACCOUNT", "BANK_BIC"},
            {"accept_criteria", "DOC_ID:number", "TYPE:number", "STATUS:number", "EXCESS_AMOUNT:amount", "LIMIT_TYPE:number",
                "LIMIT_DOC_TYPE", "ACCEPTED_COUNT:number", "ACCEPTORS_COUNT:number", "BUDGET_ITEM_CODE", "BUDGET_ITEM_DESCRIPTION",
                "CONTRACT_NUM", "CONTRACT_STATE:number", "BEGIN_DATE:date", "END_DATE:date", "RCPT_BANK_BIC", "RCPT_BANK_NAME",
                "RCPT_NAME", "BLACK_LIST_NAME", "RULE_NAME", "RULE_MSG"},
            {"accept_limits", "ACCEPTORS_COUNT", "SINGLE_PAY_LIMIT", "DAY_LIMIT", "MONTH_LIMIT", "QUARTER_LIMIT", "HALFYEAR_LIMIT",
                "YEAR_LIMIT", "NAME", "DOC_TYPE"},
            {"doc/budget_expense_list", "DATE_DOC:date", "NUM_DOC", "ITEMS:list"},
            {"list", "ITEM_CODE", "ITEM_BUDGET_ID", "ITEM_SECTION_ID", "ITEM_AMOUNT:amount"}};

        private static String fields(String[] type) {
            StringBuilder b = new StringBuilder();
            for (int i = 1; i < type.length; i++) {
                String[] f = type[i].replace("?", "").split(":");
                b.append("<field id=\"").append(i - 1).append("\" name=\"").append(f[0]).append('"')
                        .append(f.length > 1 ? " formater=\"" + f[1] + '"' : "").append(type[i].endsWith("?") ? " required=\"0\"" : "")
                        .append(f[0].equals("ITEMS") ? ">" + fields(TYPES[TYPES.length - 1]) + "</field>" : "/>");
            }
            return b.toString();
        }

        protected Response executeTask(ServiceRequest req) throws Exception {
            ObjectContent entities = new ObjectContent();
            for (String[] type : TYPES) {
                entities.put(type[0], new XmlElement().parse("<document type=\"" + type[0] + "\">" + fields(type) + "</document>"));
            }
            entities.put("doc/meta", new XmlElement().parse("<meta><rcpt_name>${RCPT_NAME}</rcpt_name><date>${DATE_DOC}</date>"
                    + "<amount>${AMOUNT}</amount><currency>RUR</currency><limit_check_date>${DATE_DOC}</limit_check_date>"
                    + "<limit_check_amount>${AMOUNT}</limit_check_amount></meta>"));
            return new Response(req.queryName, entities, "object");
        }
    }

    /**
     * SAVE_DOC of one payment to ACME (its head's other fields in pairs), its fields from the date on;
     * prints the answer's code and message, returns the new id or null.
     */
    private static String save(String label, List<String> heads, String date, String number, String amount, String... more)
            throws Exception {
        KeyValueContent head = new KeyValueContent("");
        head.putField("CT", "doc/payment");
        for (int i = 0; i < heads.size(); i += 2) {
            head.putField(heads.get(i), heads.get(i + 1));
        }
        KeyValueContent fields = new KeyValueContent("");
        fields.putField("0", date);
        fields.putField("1", number);
        fields.putField("2", "ACME");
        fields.putField("3", amount);
        for (int i = 0; i < more.length; i++) {
            fields.putField(Integer.toString(i + 4), more[i]);
        }
        Vector answer = (Vector) ask("SAVE_DOC", new Vector(List.of(new Vector(List.of(head, fields)))));
        KeyValueContent code = (KeyValueContent) answer.get(0);
        System.out.println(label + " " + code.getString("code") + " " + code.getString("msg"));
        return answer.size() > 1 ? ((KeyValueContent) answer.get(1)).getString("ID") : null;
    }

    private static String number(String bic, String account) throws Exception {
        return ((KeyValueContent) ask("CREATE_DOCUMENT", null, "Content-Type", "doc/payment", "bic", bic, "acc", account))
                .getString("N");
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("dd.MM.yyyy").format(c.getTime());
    }

    /** Runs in the working folder: starts the server on the client's database and prints its answers. */
    public static void main(String[] args) {
        SinkerServerTest.child(() -> start(args[0]));
    }

    private static void start(String group) throws Exception {
        SinkerServerTest.startClient(Bank.class);
        String perAccount = "<attr name=\"DOCUMENTS.PAYMENT.NUM_DOC.ACC_DEPENDENT\" val=\"true\"/>";
        ClientInfo client = new ClientInfo(); // the client's settings for the group
        client.content = "<client><attr name=\"NAME\" val=\"ACME\"/>" + Map.of("save", perAccount, "numbers", perAccount,
                "accept", "<Multiclients/>", "limits", "<Multiclients/><attr name=\"DOCUMENTS.PAYMENT.BUDGETING.FORCE_ACCEPT\""
                + " val=\"true\"/>").getOrDefault(group, "") + "</client>";
        SinkerServerRequestsTest.add("client.odb", client, DocLinks.class, DocumentSign.class, PersistentDocument.class, AcceptRuleInfo.class,
                AcceptRuleClausesInfo.class, AcceptLimitsInfo.class, AcceptCriteriaInfo.class, Contract.class,
                RcptControlListInfo.class, RcptControlListBanksInfo.class, RcptControlListRecipientsInfo.class);
        SinkerServerRequestsTest.add("iBank.odb", CalendarInfo.class); // the bank's working-day calendar, no exceptions
        if (group.equals("numbers")) {
            SystemProperty length = new SystemProperty();
            length.name = "documents.payment.num_doc.length";
            length.value = "2";
            SinkerServerRequestsTest.add("iBank.odb", length);
        }
        SinkerServerRequestsTest.server = new SinkerServer();
        SinkerServer.mountClientDb("client", null);
        DatabaseSession db = SinkerServer.getClientDb();
        SortableObjectSet syncs = db.query(new ObjectQuery(ClientSyncInfo.class, null));
        ClientSyncInfo sync = (ClientSyncInfo) syncs.getObject(0); // a synchronised client has its id
        sync.clientId = "5";
        db.update(syncs.getKey(0), sync);
        answer(group, SinkerServer.getClientDb());
    }

    private static void answer(String group, DatabaseSession db) throws Exception {
        if (group.equals("create")) {
            save("SAVED", List.of(), day(0), "17", "10.00");
            KeyValueContent created = (KeyValueContent) ask("CREATE_DOCUMENT", null, "Content-Type", "doc/payment");
            System.out.println("CREATED " + created.getString("N") + " " + day(0).equals(created.getString("D"))
                    + " " + created.getString("T"));
        } else if (group.equals("datetime")) {
            String id = save("STAMPED", List.of(), day(0), "5", "10.00", "", "", "", "", "", "", "", "", "", "05.03.2024 14:30");
            System.out.println("LOADED " + ((KeyValueContent) ask("LOAD_DOC", null, "Content-Type", "doc/payment", "IDL", id)).getString("13"));
        } else if (group.equals("numbers")) {
            String a = "40702810000000000001";
            save("SAVED", List.of(), day(0), "17", "10.00", "", a, "", "", "044525225");
            System.out.println("PER_ACCOUNT " + number("044525225", a) + " " + number("044525225", "40702810000000000002"));
            for (String n : new String[] {"1", "2", "99"}) {
                save("SAVED", List.of(), day(0), n, "10.00", "", a, "", "", "044525225");
            }
            System.out.println("WRAPPED " + number("044525225", a)); // two digits: after 99 the first free one today
        } else if (group.equals("save")) {
            save("EARLY", List.of(), day(-1), "1", "10.00");
            save("LATE", List.of(), day(5), "2", "10.00");
            save("UNNUMBERED", List.of(), day(0), "", "10.00");
            String id = save("PATTERN", List.of("PATTERN", "1"), day(0), "", "10.00");
            System.out.println("STORED " + db.query(new ObjectQuery(PersistentDocument.class, null)).size() + " "
                    + ((PersistentDocument) db.load(Long.valueOf(id))).getStatus());
            // numbers are unique per payer account: the client's setting
            save("ACCOUNT_A", List.of(), day(0), "7", "10.00", "", "40702810000000000001", "", "", "044525225");
            save("ACCOUNT_B", List.of(), day(0), "7", "10.00", "", "40702810000000000002", "", "", "044525225");
            save("ACCOUNT_A_AGAIN", List.of(), day(0), "7", "10.00", "", "40702810000000000001", "", "", "044525225");
            // a document takes two links at most
            List<String> link = List.of("LINK_DOC_ID", id, "LINK_DOC_TYPE", "doc/payment");
            save("LINKED", link, day(0), "8", "10.00");
            save("LINKED", link, day(0), "9", "10.00");
            save("THIRD_LINK", link, day(0), "10", "10.00");
            System.out.println("LINKS " + db.query(new ObjectQuery(DocLinks.class, null)).size() + " "
                    + db.query(new ObjectQuery(ReplicationStatus.class, "status==\"add\"")).size());
        } else if (group.equals("limits")) {
            SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy");
            AcceptLimitsInfo limit = new AcceptLimitsInfo();
            limit.content = new Object[] {"1", "100", "200", null, null, null, "330", "Main", "doc/payment"};
            PersistentDocument paid = new PersistentDocument();
            paid.type = "doc/payment";
            paid.status = 2;
            paid.content = new Object[] {date.parse("15.06.2095"), 1L, "ACME", new BigDecimal("120.00")};
            PersistentDocument january = new PersistentDocument();
            january.type = "doc/payment";
            january.status = 2;
            january.content = new Object[] {date.parse("10.01.2095"), 3L, "ACME", new BigDecimal("100.00")};
            Contract contract = new Contract();
            contract.id = 4;
            contract.contractNum = "K-4";
            contract.status = Contract.BLOCKED;
            contract.contractEndDate = date.parse("31.12.2094");
            contract.contractSum = new BigDecimal("100");
            contract.isSumControl = "1";
            contract.executed = BigDecimal.ZERO;
            contract.onProcessing = BigDecimal.ZERO;
            contract.counteragentInn = "7700000001";
            BudgetItemInfo item = new BudgetItemInfo(); // planned 100, 50 spent or on the way, in use
            item.content = new Object[18];
            item.content[0] = 5L;
            item.content[1] = "101";
            item.content[2] = "Rent";
            item.content[3] = new BigDecimal("100");
            item.content[4] = new BigDecimal("20");
            item.content[5] = new BigDecimal("30");
            item.content[6] = 1L;
            item.content[12] = 1L;
            item.content[13] = 2L;
            item.content[14] = 3L;
            item.content[17] = "1";
            SinkerServerRequestsTest.add(db, limit, paid, january, contract, item);
            EncodedText head = new EncodedText("");
            head.putField("CT", "doc/payment");
            EncodedText doc = new EncodedText("");
            String[] values = {"15.06.2095", "2", "ACME", "150.00", "", "", "K-4", "4", "", "7700000002"};
            for (int i = 0; i < values.length; i++) {
                doc.putField(Integer.toString(i), values[i]); // dated a working day after today: the limits' day
            }
            System.out.println("CHECKED " + ask("CHECK_ACCEPT_BEFORE_SAVE", new Vector(List.of(head, doc))));
            head.putField("CT", "doc/budget_expense_list");
            EncodedText list = new EncodedText("");
            list.putField("0", "15.06.2095");
            list.putField("1", "3");
            values = new String[] {"101", "5", "3", "60.00"};
            for (int i = 0; i < values.length; i++) {
                list.putField("2.0." + i, values[i]);
            }
            System.out.println("BUDGET " + ask("CHECK_ACCEPT_BEFORE_SAVE", new Vector(List.of(head, list))));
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
            RcptControlListInfo stopped = new RcptControlListInfo();
            stopped.externalId = 10;
            stopped.content = new Object[] {0L, "Stop rcpts", null, null, null, 2L, 0L};
            RcptControlListRecipientsInfo acme = new RcptControlListRecipientsInfo();
            acme.content = new Object[] {"10", "acme", null, null, null};
            RcptControlListInfo known = new RcptControlListInfo();
            known.externalId = 11;
            known.content = new Object[] {1L, "Our rcpts", null, null, null, 2L, 0L};
            RcptControlListRecipientsInfo initech = new RcptControlListRecipientsInfo();
            initech.content = new Object[] {"11", "initech", null, null, null};
            SinkerServerRequestsTest.add(db, rule, over, toAcme, black, listed, white, allowed, stopped, acme, known, initech);
            String id = save("SAVED", List.of(), day(0), "1", "150.00");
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
            try {
                ask("GET_DOC_ACCEPT_CRITERIA", null, "DOC_ID", id);
            } catch (ServiceException e) {
                System.out.println("UNSENT " + e.getMessage()); // the bank has not numbered it yet
            }
            PersistentDocument doc = (PersistentDocument) db.load(Long.valueOf(id));
            doc.setExternalID("77");
            db.update(Long.valueOf(id), doc);
            AcceptCriteriaInfo limit = new AcceptCriteriaInfo();
            limit.content = new Object[] {77L, 11L, 1L, new BigDecimal("70.00"), 2L, "doc/payment", 1L, 2L};
            AcceptCriteriaInfo other = new AcceptCriteriaInfo();
            other.content = new Object[] {78L, 12L, 0L};
            SinkerServerRequestsTest.add(db, limit, other);
            System.out.println("CRITERIA " + ask("GET_DOC_ACCEPT_CRITERIA", null, "DOC_ID", id));
        }
    }

    @Test
    void newDocumentGetsTheNextNumberOfTheYear() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerDocumentChecksTest.class, "create");
        assertTrue(out.contains("SAVED 0 null"), out);
        assertTrue(out.contains("CREATED 18 true doc/payment"), out);
    }

    @Test
    void aDateTimeFieldIsSavedAndLoadedWithItsTime() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerDocumentChecksTest.class, "datetime");
        assertTrue(out.contains("STAMPED 0 null"), out);
        assertTrue(out.contains("LOADED 05.03.2024 14:30"), out);
    }

    @Test
    void numbersFollowThePayersAccountAndFillTheFirstGapOnceTheDigitsRunOut() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerDocumentChecksTest.class, "numbers");
        assertTrue(out.contains("PER_ACCOUNT 18 1"), out);
        assertTrue(out.contains("WRAPPED 3"), out);
    }

    @Test
    void saveRefusesBadDatesMissingFieldsTheAccountsTakenNumberAndAThirdLink() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerDocumentChecksTest.class, "save");
        assertTrue(out.contains("EARLY 4 DocumentDateLessCurrent"), out);
        assertTrue(out.contains("LATE 4 DocumentDateMoreCurrent"), out);
        assertTrue(out.contains("UNNUMBERED 4 RequiredFieldNotFound"), out);
        assertTrue(out.contains("PATTERN 0 null"), out);
        assertTrue(out.contains("STORED 1 9003"), out);
        assertTrue(out.contains("ACCOUNT_B 0 null"), out);
        assertTrue(out.contains("ACCOUNT_A_AGAIN 4 DocumentAlreadyExists"), out);
        assertTrue(out.contains("THIRD_LINK 4 CanNotLink2Document"), out);
        assertTrue(out.contains("LINKS 2 2"), out);
    }

    @Test
    void acceptRulesAndBankListsGiveTheirCriteriaBeforeSavingAndSigningAndTheBanksAreReadBack() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerDocumentChecksTest.class, "accept");
        String blackListed = "<CRITERION TYPE=\"8\" RCPT_BANK_BIC=\"044525225\" BLACK_LIST_NAME=\"Stop banks\"";
        String notWhiteListed = "<CRITERION TYPE=\"7\" RCPT_BANK_BIC=\"044525225\"";
        String rule = "<CRITERION TYPE=\"12\" RULE_NAME=\"big\" RULE_MSG=\"Sum over 100\"";
        String stopped = "<CRITERION TYPE=\"10\" RCPT_NAME=\"ACME\" BLACK_LIST_NAME=\"Stop rcpts\"";
        String unknown = "<CRITERION TYPE=\"9\" RCPT_NAME=\"ACME\"";
        String big = out.substring(out.indexOf("CHECKED 150.00"), out.indexOf("CHECKED 50.00"));
        String small = out.substring(out.indexOf("CHECKED 50.00"), out.indexOf("BEFORE_SIGN"));
        assertTrue(big.contains(blackListed) && big.contains(notWhiteListed) && big.contains(rule), out);
        assertTrue(big.contains(stopped) && big.contains(unknown), out);
        assertTrue(small.contains(blackListed) && small.contains(notWhiteListed) && !small.contains(rule), out);
        String signing = out.substring(out.indexOf("BEFORE_SIGN"));
        assertTrue(signing.contains(rule) && !signing.contains(blackListed), out);
        assertTrue(out.contains("UNSENT InvalidParam"), out);
        assertTrue(out.contains("CRITERIA <DOC><CRITERION TYPE=\"11\" EXCESS_AMOUNT=\"70.00\" LIMIT_TYPE=\"2\" LIMIT_DOC_TYPE=\"doc/payment\""
                + " STATE=\"1\" ACCEPTED_COUNT=\"1\" ACCEPTORS_COUNT=\"2\"/></DOC>"), out);
    }

    @Test
    void limitsContractsAndBudgetItemsGiveTheirCriteria() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerDocumentChecksTest.class, "limits");
        assertTrue(out.contains("<CRITERION TYPE=\"11\" EXCESS_AMOUNT=\"50.00\" LIMIT_TYPE=\"1\""), out); // single payment
        assertTrue(out.contains("<CRITERION TYPE=\"11\" EXCESS_AMOUNT=\"70.00\" LIMIT_TYPE=\"2\""), out); // with the day's 120
        assertTrue(out.contains("<CRITERION TYPE=\"11\" EXCESS_AMOUNT=\"40.00\" LIMIT_TYPE=\"6\""), out); // and January's 100
        assertTrue(out.contains("<CRITERION TYPE=\"3\" CONTRACT_NUM=\"K-4\" CONTRACT_STATE=\"2\""), out);
        assertTrue(out.contains("<CRITERION TYPE=\"4\" CONTRACT_NUM=\"K-4\""), out);
        assertTrue(out.contains("<CRITERION TYPE=\"5\" CONTRACT_NUM=\"K-4\" END_DATE=\"31.12.2094\""), out);
        assertTrue(out.contains("<CRITERION TYPE=\"6\" EXCESS_AMOUNT=\"50.00\" CONTRACT_NUM=\"K-4\""), out);
        assertTrue(out.contains("<CRITERION TYPE=\"1\" BUDGET_ITEM_CODE=\"101\" BUDGET_ITEM_DESCRIPTION=\"Rent\" EXCESS_AMOUNT=\"10.00\""), out);
        assertTrue(out.contains("<CRITERION TYPE=\"13\" BUDGET_ITEM_CODE=\"101\""), out);
        assertTrue(out.contains("<CRITERION TYPE=\"0\""), out); // the client's forced acceptance of payments
    }
}
