package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.service.ObjectContent;
import com.melrinia.service.Response;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.PrintFormsSettings;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.core.XLSTemplate;
import com.melrinia.sinker.export.content.BankNameContentPreparer;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.ParameterMap;
import com.melrinia.ui.RecordSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.TermPair;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;
import com.melrinia.xls.ExportXls;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exports through the local server's request names, in the working folder SinkerServerTest builds:
 * a saved payment printed by EXPORT_DOC on its print form, with the bank name a preparer the bank
 * names reads from the type's meta (more documents than the bank allows refused), and the contracts list filled into a spreadsheet template that GET_XLS_TEMPLATE reads
 * from the bank's database (a column named to hide hidden).
 */
class SinkerServerExportTest {
    @TempDir
    Path dir;

    static SinkerServer server;

    /** The bank's answer to GET_RESOURCE: the payment's entity definition and print form, its print forms table (test data). */
    public static class Bank extends SinkerServerRequestsTest.Bank {
        protected Response executeTask(ServiceRequest req) throws Exception {
            ObjectContent entities = new ObjectContent();
            if ("entity/sys_res".equals(req.parameters.getProperty("RID"))) {
                KeyValueContent form = new KeyValueContent("");
                form.putField("ID", "doc/payment");
                form.putField("BANK-PREPARERS", BankNameContentPreparer.class.getName()); // read as ref/jasper_preparers too
                RecordSet forms = new RecordSet("ref/jasper_docs");
                forms.addRecord(new ParameterMap("1", form));
                entities.put("ref/jasper_docs", forms);
                entities.put("ref/jasper_preparers", forms);
                return new Response(req.queryName, entities, "object");
            }
            XmlElement type = new XmlElement();
            type.load(new StringReader("<document type=\"doc/payment\"><field id=\"0\" name=\"DATE_DOC\" formater=\"date\"/>"
                    + "<field id=\"1\" name=\"NUM_DOC\"/><field id=\"2\" name=\"RCPT\"/><field id=\"3\" name=\"ACCOUNT\"/></document>"));
            entities.put("doc/payment", type);
            entities.put("doc/meta", new XmlElement().parse("<meta><sign_category>payment</sign_category><account>${ACCOUNT}</account>"
                    + "<bankname>Test Bank</bankname></meta>"));
            entities.put("jr_payment", ("<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\""
                    + " name=\"jr_payment\" pageWidth=\"595\" pageHeight=\"842\" columnWidth=\"555\" leftMargin=\"20\""
                    + " rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\"><field name=\"user-data\" class=\"java.util.Map\"/>"
                    + "<field name=\"bank-data\" class=\"java.util.Map\"/>"
                    + "<detail><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"555\" height=\"20\"/>"
                    + "<textFieldExpression><![CDATA[\"Payment \" + $F{user-data}.get(\"NUM_DOC\") + \" to \""
                    + " + $F{user-data}.get(\"RCPT\") + \" at \" + $F{bank-data}.get(\"BANK_FULL_NAME\") + ($F{bank-data}.get(\"KEY_1\") == null ? \"\" : \" signed by \""
                    + " + $F{bank-data}.get(\"SIGNER_NAME_1\") + \" \" + $F{bank-data}.get(\"KEY_1\"))]]></textFieldExpression></textField></band></detail></jasperReport>")
                    .getBytes("UTF-8"));
            return new Response(req.queryName, entities, "object");
        }
    }

    static Object ask(String name, Object context, String... params) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < params.length; i += 2) {
            p.setProperty(params[i], params[i + 1]);
        }
        p.put("$client_db", SinkerServer.getClientDb());
        ServiceRequest request = new ServiceRequest(null, name, p, null);
        request.context = context;
        Response answer = server.dispatch(request);
        return ContentConverter.convert(answer.contentType, answer.data); // as SinkerRequestHandler hands it on
    }

    /** Prints the document as EXPORT_DOC exports it on its print form (the client profile stored first). */
    static void export(String id) throws Exception {
        ask("STORE_OFFLINE_PROFILE", new XmlElement().parse("<profile><print/></profile>"), "PID", "ACME");
        ByteArrayInputStream exported = (ByteArrayInputStream) ask("EXPORT_DOC", null, "EXPORT_DATA",
                "{\"exportDataArray\":[{\"id\":" + id + ",\"docType\":\"doc/payment\",\"isRecall\":false}]}");
        System.out.println("EXPORTED " + new String(exported.readAllBytes(), Charset.forName("Cp1251")));
    }


    /** A spreadsheet template in the jxls form the client's reports are made in (test data). */
    private static byte[] contractsTemplate() throws Exception {
        HSSFWorkbook book = new HSSFWorkbook();
        HSSFSheet sheet = book.createSheet("contracts");
        sheet.createRow(0).createCell(0).setCellValue("${header.TITLE}");
        sheet.createRow(1).createCell(0).setCellValue("<jx:forEach items=\"${list}\" var=\"c\">");
        HSSFRow row = sheet.createRow(2);
        row.createCell(0).setCellValue("${c.index}");
        row.createCell(1).setCellValue("${c.getString('CONTRACT_NUM')}");
        row.createCell(2).setCellValue("${c.getString('CONTRACT_SUM')}");
        sheet.createRow(3).createCell(0).setCellValue("</jx:forEach>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        return out.toByteArray();
    }

    /** Runs in the working folder: adds the group's records, starts the server and prints what it exported. */
    public static void main(String[] args) {
        SinkerServerTest.child(() -> answer(args[0]));
    }

    private static void answer(String group) throws Exception {
        SinkerServerTest.startClient(Bank.class);
        if (group.equals("documents")) {
            SystemProperty limit = new SystemProperty();
            limit.name = "documents.max_export_documents_count";
            limit.value = "1";
            SinkerServerRequestsTest.add("iBank.odb", PrintFormsSettings.class, limit);
            ClientInfo client = new ClientInfo();
            client.content = "<client><attr name=\"NAME\" val=\"ACME\"/></client>";
            SinkerServerRequestsTest.add("client.odb", client, DocLinks.class, DocumentSign.class, ReplicationStatus.class, PersistentDocument.class,
                    Profile.class);
            server = new SinkerServer();
            SinkerServer.mountClientDb("client", null);
            DatabaseSession db = SinkerServer.getClientDb();
            SortableObjectSet syncs = db.query(new ObjectQuery(ClientSyncInfo.class, null));
            ClientSyncInfo sync = (ClientSyncInfo) syncs.getObject(0);
            sync.clientId = "5";
            db.update(syncs.getKey(0), sync);
            KeyValueContent head = new KeyValueContent("");
            head.putField("CT", "doc/payment");
            KeyValueContent fields = new KeyValueContent("");
            fields.putField("0", new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
            fields.putField("1", "17");
            fields.putField("2", "Initech");
            fields.putField("3", "40702810000000000001");
            Vector saved = (Vector) ask("SAVE_DOC", new Vector(List.of(new Vector(List.of(head, fields)))));
            String id = ((KeyValueContent) saved.get(1)).getString("ID");
            export(id);
            try {
                ask("EXPORT_DOC", null, "EXPORT_DATA", "{\"exportDataArray\":[{\"id\":" + id + ",\"docType\":\"doc/payment\","
                        + "\"isRecall\":false},{\"id\":" + id + ",\"docType\":\"doc/payment\",\"isRecall\":false}]}");
            } catch (ServiceException e) {
                System.out.println("REFUSED " + e.getMessage());
            }
        } else {
            XLSTemplate template = new XLSTemplate();
            template.name = "contracts";
            template.appName = "Thoth";
            template.content = contractsTemplate();
            SinkerServerRequestsTest.add("iBank.odb", template);
            Contract contract = new Contract();
            contract.contractNum = "K-7";
            contract.status = Contract.ACTIVE;
            contract.contractSum = new BigDecimal("1250");
            contract.contractConcludeDate = new SimpleDateFormat("dd.MM.yyyy").parse("01.12.2019");
            SinkerServerRequestsTest.add("client.odb", contract);
            server = new SinkerServer();
            SinkerServer.mountClientDb("client", null);
            byte[] xls = (byte[]) ask("GET_XLS_TEMPLATE", null, "NAME", "contracts");
            TermPair contracts = (TermPair) ask("GET_CONTRACTS", null, "C_NUM", "K");
            Map header = new HashMap();
            header.put("title", "Contracts");
            for (String hidden : new String[] {null, "CONTRACT_SUM"}) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ExportXls.export("report", contracts, new ByteArrayInputStream(xls), out, hidden, header);
                HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
                HSSFRow row = sheet.getRow(1);
                System.out.println("SHEET " + sheet.getRow(0).getCell(0).getStringCellValue() + " | "
                        + row.getCell(0) + " " + row.getCell(1) + " " + row.getCell(2) + " " + (sheet.getColumnWidth(2) > 0 ? "shown" : "hidden"));
                contracts = (TermPair) ask("GET_CONTRACTS", null, "C_NUM", "K");
            }
        }
    }

    @Test
    void savedPaymentIsExportedOnItsPrintForm() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerExportTest.class, "documents");
        assertTrue(out.contains("EXPORTED (module \"jasper\""), out);
        assertTrue(out.contains("\"Payment 17 to Initech at Test Bank\" 0 true)"), out); // the bank name from the type's meta
        assertTrue(out.contains("REFUSED DocCountLimitExceeded"), out); // more documents than the bank allows
    }

    @Test
    void contractsReportIsFilledIntoTheBanksSpreadsheetTemplate() throws Exception {
        String out = SinkerServerTest.run(dir, SinkerServerExportTest.class, "contracts");
        assertTrue(out.contains("SHEET Contracts | 1.0 K-7 1250.00 shown"), out);
        assertTrue(out.contains("SHEET Contracts | 1.0 K-7 1250.00 hidden"), out); // the column named to hide
    }
}
