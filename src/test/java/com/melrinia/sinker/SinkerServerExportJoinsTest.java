package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.service.ObjectContent;
import com.melrinia.service.Response;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.PrintFormsSettings;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.XmlElement;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exports whose handlers hand their data on to another class, in SinkerServerTest's working folder:
 * the budget report file (MACHINE_EXPORT_BUDGET_REPORTS) from the budget report loader, the salary
 * registry (EXPORT_SALARY_REGISTRY) from the stored documents' fields, the recipients book
 * (MACHINE_EXPORT_COUNTERAGENTS) from the stored recipients, and a letter with its attachments' names
 * (MACHINE_EXPORT_LETTER).
 */
class SinkerServerExportJoinsTest {
    @TempDir
    Path dir;

    private static final String[] SALARY_FIELDS = {"NUM_DOC", "CLIENT_NAME", "CLIENT_BANK_NAME", "LAST_NAME", "FIRST_NAME",
        "PATRONYMIC", "IDCARD_SERIAL", "IDCARD_NUMBER", "IDCARD_ISSUER", "IDCARD_ISSUE_DATE", "CARD_TYPE", "CARD_CURRENCY",
        "BIRTHDATE", "MOBILE_PHONE", "FIRST_NAME_LATIN", "LAST_NAME_LATIN", "IS_RESIDENT", "FACT_POSTAL_INDEX", "FACT_COUNTRY", "FACT_REGION", "FACT_DISTRICT", "FACT_CITY", "FACT_SETTLEMENT",
        "FACT_STREET", "FACT_HOUSE_NUM", "FACT_BUILDING", "FACT_FLAT_NUM"};

    /** The bank's answer with the salary card order's entity definition and registry print form (test data). */
    public static class Bank extends SinkerServerExportTest.Bank {
        protected Response executeTask(ServiceRequest req) throws Exception {
            Response answer = super.executeTask(req);
            StringBuilder type = new StringBuilder("<document type=\"doc/salary_open_card\">");
            for (int i = 0; i < SALARY_FIELDS.length; i++) {
                type.append("<field id=\"" + i + "\" name=\"" + SALARY_FIELDS[i] + "\"/>");
            }
            ((ObjectContent) answer.data).put("doc/salary_open_card", new XmlElement().parse(type + "</document>"));
            ((ObjectContent) answer.data).put("doc/letter", new XmlElement().parse(
                    "<document type=\"doc/letter\"><field id=\"0\" name=\"NUM_DOC\"/><field id=\"1\" name=\"SUBJ_LETTER\"/></document>"));
            String row = "((java.util.Map)((java.util.List)$F{user-data}.get(\"TABLE\")).get(0))";
            ((ObjectContent) answer.data).put("jr_salary_registry", ("<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\""
                    + " name=\"jr_salary_registry\" pageWidth=\"595\" pageHeight=\"842\" columnWidth=\"555\" leftMargin=\"20\""
                    + " rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\"><field name=\"user-data\" class=\"java.util.Map\"/>"
                    + "<field name=\"bank-data\" class=\"java.util.Map\"/><detail><band height=\"20\"><textField>"
                    + "<reportElement x=\"0\" y=\"0\" width=\"555\" height=\"20\"/><textFieldExpression><![CDATA[\"Registry \""
                    + " + $F{bank-data}.get(\"CLIENT_NAME\") + \": \" + " + row + ".get(\"FIO\") + \" \" + " + row + ".get(\"NUM_DOC\")]]>"
                    + "</textFieldExpression></textField></band></detail></jasperReport>").getBytes("UTF-8"));
            return answer;
        }
    }

    /** Runs in the working folder: adds the group's records, starts the server and prints what it exported. */
    public static void main(String[] args) {
        SinkerServerTest.child(() -> answer(args[0]));
    }

    private static void answer(String group) throws Exception {
        SinkerServerTest.startClient(Bank.class);
        ClientInfo client = new ClientInfo();
        client.content = "<client><attr name=\"NAME\" val=\"ACME\"/></client>";
        SinkerServerRequestsTest.add("iBank.odb", PrintFormsSettings.class);
        SinkerServerRequestsTest.add("client.odb", client, Profile.class, PersistentDocument.class, RcptInfo.class);
        if (group.equals("budget")) {
            SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy");
            BudgetInfo budget = new BudgetInfo();
            budget.externalId = 5;
            budget.content = new Object[] {date.parse("01.01.2020"), date.parse("31.12.2020"), 1L, "Main"};
            BudgetCodeSectionInfo section = new BudgetCodeSectionInfo();
            section.externalId = 3;
            section.content = new Object[] {"Expenses", 0L, 0L};
            BudgetItemInfo item = new BudgetItemInfo(); // planned 100, 30 spent, 20 on the way
            item.content = new Object[17];
            item.content[0] = 5L;
            item.content[1] = "101";
            item.content[2] = "Rent";
            item.content[3] = new BigDecimal("100");
            item.content[4] = new BigDecimal("20");
            item.content[5] = new BigDecimal("30");
            item.content[11] = 1L;
            item.content[12] = 1L;
            item.content[13] = 3L;
            item.content[14] = 3L;
            SinkerServerRequestsTest.add("client.odb", budget, section, item);
        } else if (group.equals("salary")) {
            PersistentDocument order = new PersistentDocument();
            order.type = "doc/salary_open_card";
            order.content = new Object[SALARY_FIELDS.length];
            order.content[0] = "3";
            order.content[1] = "ACME";
            order.content[3] = "Ivanov";
            order.content[4] = "Ivan";
            SinkerServerRequestsTest.add("client.odb", order);
        } else if (group.equals("letter")) {
            PersistentDocument letter = new PersistentDocument();
            letter.type = "doc/letter";
            letter.content = new Object[] {"7", "Invoice"};
            letter.setAttribule("A", "ID=1\nNAME=a.pdf\n\n");
            SinkerServerRequestsTest.add("client.odb", letter);
        } else {
            RcptInfo recipient = new RcptInfo();
            recipient.content = new Object[] {"7707083893", "Initech"};
            SinkerServerRequestsTest.add("client.odb", recipient);
        }
        SinkerServerExportTest.server = new SinkerServer();
        SinkerServer.mountClientDb("client", null);
        SinkerServerExportTest.ask("STORE_OFFLINE_PROFILE", new XmlElement().parse("<profile><print/></profile>"), "PID", "ACME");
        if (group.equals("salary")) {
            ByteArrayInputStream exported = (ByteArrayInputStream) SinkerServerExportTest.ask("EXPORT_SALARY_REGISTRY", null,
                    "DT", "doc/salary_open_card");
            System.out.println("EXPORTED " + new String(exported.readAllBytes(), Charset.forName("Cp1251")));
            return;
        }
        if (group.equals("letter")) {
            Long id = SinkerServer.getClientDb().query(new ObjectQuery(PersistentDocument.class, null)).getKey(0);
            SinkerServerExportTest.ask("MACHINE_EXPORT_LETTER", null, "FILE", "letter.txt", "DOC_ID", id.toString());
            System.out.println("FILE " + Files.readString(Path.of("letter.txt"), Charset.forName("Cp1251")));
            return;
        }
        if (group.equals("budget")) {
            SinkerServerExportTest.ask("MACHINE_EXPORT_BUDGET_REPORTS", null, "FILE", "export.txt", "REPORT_TYPE", "budget",
                    "REQUEST_PARAMS", "{\"budgetId\":5,\"sectionIds\":[3],\"includeNonBudget\":false}");
        } else {
            SinkerServerExportTest.ask("MACHINE_EXPORT_COUNTERAGENTS", null, "FILE", "export.txt", "THESAURUS_NAME", "recipients");
        }
        System.out.println("FILE " + Files.readString(Path.of("export.txt"), Charset.forName("Cp1251")));
    }

    @Test
    void budgetReportIsWrittenFromTheBudgetReportLoader() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerExportJoinsTest.class, "budget");
        assertTrue(out.contains("101;Rent;100.00;30.00;20.00;50.00;50.00"), out); // section ids sent as JSON numbers
    }

    @Test
    void salaryRegistryRowsAreReadFromTheStoredOrders() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerExportJoinsTest.class, "salary");
        assertTrue(out.contains("\"Registry ACME: Ivanov Ivan 3\""), out);
    }

    @Test
    void recipientsBookIsWrittenByFieldName() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerExportJoinsTest.class, "recipients");
        assertTrue(out.contains("RCPT_INN=7707083893\r\nRCPT_NAME=Initech\r\n"), out);
    }

    @Test
    void letterSavedUnderAPlainFileNameListsItsAttachmentsInAFolderOfThatName() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerExportJoinsTest.class, "letter");
        assertTrue(out.contains("NUM_DOC=7\r\n") && out.contains("ATTACHMENTS.0=letter/a.pdf\r\n"), out);
    }
}
