package com.melrinia.sinker;

import static com.melrinia.sinker.SinkerServerRequestsTest.add;
import static com.melrinia.sinker.SinkerServerRequestsTest.ask;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.service.ObjectContent;
import com.melrinia.service.Response;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.SentMessageInfo;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.EncodedText;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.XmlElement;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A payment put under a contract (IMPORT_CONTRACT_PAYMENT), a contract's report of its payments
 * (GET_CONTRACT_REPORT), a budget's cash flow report (GET_CASH_FLOW_REPORT) and the sent notifications
 * report in the order asked for (GET_SMS_REPORT), through SinkerServer on the entity definitions the bank
 * gives through a test transport.
 */
class SinkerServerContractsAndReportsTest {
    @TempDir
    Path dir;

    /** The bank's answer to GET_RESOURCE: a payment with its contract fields where the report looks, the expense list. */
    public static class Bank extends SinkerServerRequestsTest.Bank {
        protected Response executeTask(ServiceRequest req) throws Exception {
            StringBuilder payment = new StringBuilder("<document type=\"doc/payment\"><field id=\"0\" name=\"DATE_DOC\" formater=\"date\"/>"
                    + "<field id=\"1\" name=\"NUM_DOC\"/><field id=\"2\" name=\"PAYER_NAME\"/><field id=\"3\" name=\"AMOUNT\" formater=\"amount\"/>");
            for (int i = 4; i < 33; i++) {
                payment.append("<field id=\"").append(i).append("\" name=\"F").append(i).append("\"/>");
            }
            payment.append("<field id=\"33\" name=\"CONTRACT_NUM\"/><field id=\"34\" name=\"CONTRACT_CONCLUDE_DATE\" formater=\"date\"/>"
                    + "<field id=\"35\" name=\"CONTRACT_ID\" formater=\"number\" formater-rule=\"%d;19\"/></document>");
            ObjectContent entities = new ObjectContent();
            entities.put("doc/payment", new XmlElement().parse(payment.toString()));
            entities.put("doc/budget_expense_list", new XmlElement().parse(
                    "<document type=\"doc/budget_expense_list\"><field id=\"0\" name=\"DATE_DOC\" formater=\"date\"/></document>"));
            return new Response(req.queryName, entities, "object");
        }
    }

    private static PersistentDocument payment(DocumentStatus status, Long contractId) throws Exception {
        PersistentDocument d = new PersistentDocument();
        d.type = "doc/payment";
        d.status = status.getCode();
        d.content = new Object[36];
        d.content[0] = new SimpleDateFormat("dd.MM.yyyy").parse("10.01.2020");
        d.content[1] = "17";
        d.content[2] = "ACME";
        d.content[3] = new BigDecimal("12.50");
        d.content[35] = contractId;
        return d;
    }

    private static SentMessageInfo message(long id, String address) throws Exception {
        SentMessageInfo m = new SentMessageInfo();
        m.messageId = id;
        m.addressType = "1";
        m.address = address;
        m.statusTime = new SimpleDateFormat("dd.MM.yyyy").parse("10.01.2020");
        return m;
    }

    /** Runs in the working folder: adds the group's records, starts the server and prints its answers. */
    public static void main(String[] args) {
        SinkerServerTest.child(() -> answer(args[0]));
    }

    private static void answer(String group) throws Exception {
        SinkerServerTest.startClient(Bank.class);
        SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy");
        if (group.equals("sms")) {
            add("client.odb", message(3, "+7999"), message(4, "+7998"));
            SinkerServerRequestsTest.server = new SinkerServer();
            SinkerServer.mountClientDb("client", null);
            BudgetOperationBundle report = (BudgetOperationBundle) ask("GET_SMS_REPORT", null, "BDate", "01.01.2020",
                    "EDate", "31.01.2020", "ADDRESS_TYPE", "1", "SORTING_ORDER", "address", "TYPE", "sms_detailed_report");
            System.out.println("SENT " + ((KeyValueContent) report.operations.get(0)).getString("ADDRESS") + " "
                    + ((KeyValueContent) report.operations.get(1)).getString("ADDRESS"));
            return;
        }
        if (group.equals("cashflow")) {
            BudgetInfo budget = new BudgetInfo();
            budget.externalId = 6;
            budget.content = new Object[] {date.parse("01.01.2020"), date.parse("31.12.2020"), 1L, "Main"};
            BudgetCodeSectionInfo section = new BudgetCodeSectionInfo();
            section.externalId = 3;
            section.content = new Object[] {"Expenses", 0L, 0L};
            BudgetItemInfo item = new BudgetItemInfo();
            item.content = new Object[17];
            item.content[0] = 6L;
            item.content[1] = "101";
            item.content[2] = "Rent";
            item.content[3] = new BigDecimal("100");
            item.content[11] = 1L;
            item.content[12] = 1L;
            item.content[13] = 2L;
            item.content[14] = 3L;
            add("client.odb", budget, section, item, PersistentDocument.class);
            SinkerServerRequestsTest.server = new SinkerServer();
            SinkerServer.mountClientDb("client", null);
            BudgetOperationBundle report = (BudgetOperationBundle) ask("GET_CASH_FLOW_REPORT", null, "BUDGET_ID", "6",
                    "SECTION_IDS", "3", "INCLUDE_NON_BUDGET", "0", "TYPE", "budget");
            EncodedText rent = (EncodedText) report.operations.get(0);
            System.out.println("CASHFLOW " + report.parameters.getString("BUDGET_NAME") + " " + report.operations.size() + " "
                    + rent.getString("CODE") + " " + rent.getString("SUM_LIMIT") + " " + rent.getString("SUM_FACT"));
            return;
        }
        Contract contract = new Contract();
        contract.id = 41;
        contract.contractNum = "K-41";
        contract.contractConcludeDate = date.parse("01.12.2019");
        contract.contractSum = new BigDecimal("100");
        contract.startingExecutedSum = new BigDecimal("10");
        contract.executed = new BigDecimal("20");
        contract.onProcessing = BigDecimal.ZERO;
        add("client.odb", contract, payment(DocumentStatus.EXECUTED, 41L), payment(DocumentStatus.NEW_LOCAL, null));
        SinkerServerRequestsTest.server = new SinkerServer();
        SinkerServer.mountClientDb("client", null);
        if (group.equals("report")) {
            BudgetOperationBundle report = (BudgetOperationBundle) ask("GET_CONTRACT_REPORT", null, "CONTRACT_ID", "41",
                    "TYPE", "contract_report");
            KeyValueContent row = (KeyValueContent) report.operations.get(0);
            System.out.println("REPORT " + report.operations.size() + " " + row.getString("NUM_DOC") + " " + row.getString("DATE_DOC")
                    + " " + row.getString("PAYER_NAME") + " " + row.getString("AMOUNT") + " " + report.parameters.getString("REMAINDER_SUM"));
        } else {
            Long draft = SinkerServer.getClientDb().query(new ObjectQuery(PersistentDocument.class, "status=={0}")
                    .setParameter(0, Integer.valueOf(DocumentStatus.NEW_LOCAL.getCode()))).getKey(0);
            ask("IMPORT_CONTRACT_PAYMENT", null, "DOC_ID", draft.toString(), "CONTRACT_ID", "41");
            Object[] content = ((PersistentDocument) SinkerServer.getClientDb().load(draft)).content;
            System.out.println("IMPORTED " + content[1] + " " + content[33] + " " + date.format(content[34]) + " " + content[35]);
        }
    }

    @Test
    void paymentImportedIntoAContractCarriesItsNumberDateAndId() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerContractsAndReportsTest.class, "import");
        assertTrue(out.contains("IMPORTED 17 K-41 01.12.2019 41"), out);
    }

    @Test
    void contractReportListsThePaymentsMadeUnderIt() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerContractsAndReportsTest.class, "report");
        assertTrue(out.contains("REPORT 1 17 10.01.2020 ACME 12.50 80.00"), out);
    }

    @Test
    void cashFlowReportGivesTheBudgetsItemsBySection() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerContractsAndReportsTest.class, "cashflow");
        assertTrue(out.contains("CASHFLOW Main 1 101 100.00 0.00"), out);
    }

    @Test
    void notificationsReportIsSortedAscendingByTheFieldAsked() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerContractsAndReportsTest.class, "sms");
        assertTrue(out.contains("SENT +7998 +7999"), out);
    }
}
