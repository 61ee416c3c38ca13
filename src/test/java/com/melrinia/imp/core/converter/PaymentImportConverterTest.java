package com.melrinia.imp.core.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.objects.ImportDictionary;
import com.melrinia.imp.core.objects.ImportFileItem;
import com.melrinia.imp.core.objects.ImportFlow;
import com.melrinia.imp.core.objects.ImportFormat;
import com.melrinia.imp.core.objects.ImportSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A payment order in a 1C exchange file, in a CSV or DBF file with its dictionary, and in a UFEBS ED101 file goes through the import
 * flow's converter into the program's document form, field by field.
 */
class PaymentImportConverterTest {

    @TempDir
    Path dir;

    @Test
    void paymentFrom1CExchangeFile() throws Exception {
        String exchange = String.join("\r\n",
                "1CClientBankExchange",
                "ВерсияФормата=1.03",
                "Кодировка=Windows",
                "ДатаСоздания=01.03.2024",
                "СекцияДокумент=Платежное поручение",
                "Номер=15",
                "Дата=01.03.2024",
                "Сумма=1500.50",
                "ПлательщикСчет=40702810900000000001",
                "ПлательщикИНН=7702000000",
                "Плательщик1=ООО Клиент",
                "ПлательщикБИК=044525000",
                "ПолучательСчет=40702810100000000002",
                "ПолучательИНН=7701000000",
                "Получатель=ООО Контрагент",
                "ПолучательБИК=044525001",
                "НазначениеПлатежа=Оплата по счету 7",
                "Очередность=5",
                "КонецДокумента",
                "КонецФайла", "");
        Files.write(dir.resolve("upload1.txt"), exchange.getBytes(Charset.forName("Cp1251")));

        ImportFlow flow = new ImportFlow(dir.toString());
        flow.addFileName("payments.txt", "upload1.txt");
        flow.setImportFormat(ImportFormat._1C);
        ImportSession session = flow.nextImportSession();
        session.setClientDocType("doc/payment");
        IConverter converter = new ConverterFactory().createConverter(ImportFormat._1C, session);

        File out = dir.resolve("converted.txt").toFile();
        converter.convert(new ConverterContext("doc/payment", session.getImportFileItem().getImportFile(), out, null), session);

        try (IBankDocumentReader reader = new IBankDocumentReader(out)) {
            assertTrue(reader.hasDocument());
            ImportDocument doc = reader.nextDocument();
            assertEquals("doc/payment", reader.getDocType());
            assertEquals("15", doc.get("NUM_DOC"));
            assertEquals("01.03.2024", doc.get("DATE_DOC"));
            assertEquals("1500.50", doc.get("AMOUNT"));
            assertEquals("40702810900000000001", doc.get("PAYER_ACCOUNT"));
            assertEquals("40702810100000000002", doc.get("RCPT_ACCOUNT"));
            assertEquals("044525001", doc.get("RCPT_BANK_BIC"));
            assertEquals("5", doc.get("QUEUE"));
            assertFalse(reader.hasDocument());
        }
    }

    @Test
    void paymentFromCsvWithDictionary() throws Exception {
        Charset cp1251 = Charset.forName("Cp1251");
        Files.write(dir.resolve("upload2.csv"),
                "16;02.03.2024;250.00;40702810100000000002;Оплата услуг\r\n".getBytes(cp1251));
        Files.write(dir.resolve("payment.dct"), String.join("\r\n",
                "Content-Type=doc/payment",
                "Data-Type=DCT",
                "Import-Format=CSV",
                "First-String-Read=true",
                "",
                "NUM_DOC=${0}",
                "DATE_DOC=${1}",
                "AMOUNT=${2}",
                "RCPT_ACCOUNT=${3}",
                "PAYMENT_DETAILS=${4}", "").getBytes(cp1251));

        ImportFlow flow = new ImportFlow(dir.toString());
        flow.addFileName("payments.csv", "upload2.csv");
        flow.setImportFormat(ImportFormat.CSV);
        flow.setDctImportDictionaryMap(Collections.singletonMap(ImportFormat.CSV, new ImportDictionary(
                Collections.singletonMap("doc/payment", new ImportFileItem("payment.dct", dir.resolve("payment.dct").toFile())))));
        ImportSession session = flow.nextImportSession();
        session.setDocType("doc/payment");
        session.addAttribute("CSV_SEPARATOR", ";");
        IConverter converter = new ConverterFactory().createConverter(ImportFormat.CSV, session);

        File out = dir.resolve("converted.txt").toFile();
        converter.convert(new ConverterContext("doc/payment", session.getImportFileItem().getImportFile(), out, null), session);

        try (IBankDocumentReader reader = new IBankDocumentReader(out)) {
            assertTrue(reader.hasDocument());
            ImportDocument doc = reader.nextDocument();
            assertEquals("doc/payment", reader.getDocType());
            assertEquals("16", doc.get("NUM_DOC"));
            assertEquals("250.00", doc.get("AMOUNT"));
            assertEquals("40702810100000000002", doc.get("RCPT_ACCOUNT"));
            assertEquals("Оплата услуг", doc.get("PAYMENT_DETAILS"));
            assertFalse(reader.hasDocument());
        }
    }

    /** A line whose last value is quoted ends at its line break: the next line is the next payment. */
    @Test
    void paymentsFromCsvWithQuotedLastValue() throws Exception {
        Charset cp1251 = Charset.forName("Cp1251");
        Files.write(dir.resolve("upload6.csv"), ("16;02.03.2024;250.00;40702810100000000002;\"Оплата; услуг\"\r\n"
                + "17;03.03.2024;300.00;40702810100000000003;Аренда\r\n").getBytes(cp1251));
        Files.write(dir.resolve("payment.dct"), String.join("\r\n",
                "Content-Type=doc/payment", "Data-Type=DCT", "Import-Format=CSV", "First-String-Read=true", "",
                "NUM_DOC=${0}", "AMOUNT=${2}", "PAYMENT_DETAILS=${4}", "").getBytes(cp1251));

        ImportFlow flow = new ImportFlow(dir.toString());
        flow.addFileName("payments.csv", "upload6.csv");
        flow.setImportFormat(ImportFormat.CSV);
        flow.setDctImportDictionaryMap(Collections.singletonMap(ImportFormat.CSV, new ImportDictionary(
                Collections.singletonMap("doc/payment", new ImportFileItem("payment.dct", dir.resolve("payment.dct").toFile())))));
        ImportSession session = flow.nextImportSession();
        session.setDocType("doc/payment");
        session.addAttribute("CSV_SEPARATOR", ";");

        File out = dir.resolve("converted.txt").toFile();
        new ConverterFactory().createConverter(ImportFormat.CSV, session)
                .convert(new ConverterContext("doc/payment", session.getImportFileItem().getImportFile(), out, null), session);

        try (IBankDocumentReader reader = new IBankDocumentReader(out)) {
            ImportDocument doc = reader.nextDocument();
            assertEquals("16", doc.get("NUM_DOC"));
            assertEquals("Оплата; услуг", doc.get("PAYMENT_DETAILS"));
            doc = reader.nextDocument();
            assertEquals("17", doc.get("NUM_DOC"));
            assertEquals("300.00", doc.get("AMOUNT"));
            assertEquals("Аренда", doc.get("PAYMENT_DETAILS"));
            assertFalse(reader.hasDocument());
        }
    }

    /** A 1C salary registry (XML): each employee keeps its own list index, and text with escaped characters is kept whole. */
    @Test
    void salaryRegistryFrom1CXml() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\r\n"
                + "<СчетаПК ДатаФормирования=\"2024-03-06\" БИК=\"044525000\" РасчетныйСчетОрганизации=\"40702810900000000001\">"
                + "<ЗачислениеЗарплаты>"
                + "<Сотрудник Нпп=\"1\"><Фамилия>Иванов</Фамилия><Имя>Иван</Имя><ЛицевойСчет>40817810000000000001</ЛицевойСчет><Сумма>1000.00</Сумма></Сотрудник>"
                + "<Сотрудник Нпп=\"2\"><Фамилия>Петров&amp;Сидоров</Фамилия><Имя>Петр</Имя><ЛицевойСчет>40817810000000000002</ЛицевойСчет><Сумма>2000.00</Сумма></Сотрудник>"
                + "</ЗачислениеЗарплаты></СчетаПК>";
        Files.write(dir.resolve("upload5.xml"), xml.getBytes(Charset.forName("Cp1251")));

        ImportFlow flow = new ImportFlow(dir.toString());
        flow.addFileName("salary.xml", "upload5.xml");
        flow.setImportFormat(ImportFormat._1C);
        ImportSession session = flow.nextImportSession();

        File out = dir.resolve("converted.txt").toFile();
        new ConverterFactory().createConverter(ImportFormat._1C, session)
                .convert(new ConverterContext("doc/salary_registry", session.getImportFileItem().getImportFile(), out, null), session);

        try (IBankDocumentReader reader = new IBankDocumentReader(out)) {
            ImportDocument doc = reader.nextDocument();
            assertEquals("Иванов", doc.get("EMPLOYEES.0.LAST_NAME"));
            assertEquals("Иван", doc.get("EMPLOYEES.0.FIRST_NAME"));
            assertEquals("1000.00", doc.get("EMPLOYEES.0.AMOUNT"));
            assertEquals("Петров&Сидоров", doc.get("EMPLOYEES.1.LAST_NAME"));
            assertEquals("40817810000000000002", doc.get("EMPLOYEES.1.ACCOUNT"));
            assertEquals("2000.00", doc.get("EMPLOYEES.1.AMOUNT"));
            assertFalse(reader.hasDocument());
        }
    }

    /** A DBF file (cp866, one deleted record, then the live one) is read by its field names through the dictionary. */
    @Test
    void paymentFromDbfWithDictionary() throws Exception {
        String[][] fields = {{"NUM", "C", "6", "0"}, {"DATE", "D", "8", "0"}, {"SUM", "N", "10", "2"}, {"PURPOSE", "C", "20", "0"}};
        ByteArrayOutputStream dbf = new ByteArrayOutputStream();
        int headerLength = 32 + 32 * fields.length + 1, recordLength = 1 + 6 + 8 + 10 + 20;
        byte[] header = new byte[32];
        header[0] = 3;
        header[4] = 2;
        header[8] = (byte) headerLength;
        header[9] = (byte) (headerLength >> 8);
        header[10] = (byte) recordLength;
        dbf.write(header);
        for (String[] f : fields) {
            byte[] d = new byte[32];
            System.arraycopy(f[0].getBytes("cp866"), 0, d, 0, f[0].length());
            d[11] = (byte) f[1].charAt(0);
            d[16] = (byte) Integer.parseInt(f[2]);
            d[17] = (byte) Integer.parseInt(f[3]);
            dbf.write(d);
        }
        dbf.write(0x0D);
        dbf.write(String.format("*%-6s%-8s%10s%-20s", "1", "20240301", "9.99", "Удалена").getBytes("cp866"));
        dbf.write(String.format(" %-6s%-8s%10s%-20s", "17", "20240304", "1250.00", "Оплата аренды").getBytes("cp866"));
        dbf.write(0x1A);
        Files.write(dir.resolve("upload3.dbf"), dbf.toByteArray());
        Files.write(dir.resolve("payment.dct"), String.join("\r\n",
                "Content-Type=doc/payment", "Data-Type=DCT", "Import-Format=DBF", "",
                "NUM_DOC=${NUM}", "DATE_DOC=${DATE}", "AMOUNT=${SUM}", "PAYMENT_DETAILS=${PURPOSE}", "").getBytes("Cp1251"));

        ImportFlow flow = new ImportFlow(dir.toString());
        flow.addFileName("payments.dbf", "upload3.dbf");
        flow.setImportFormat(ImportFormat.DBF);
        flow.setDctImportDictionaryMap(Collections.singletonMap(ImportFormat.DBF, new ImportDictionary(
                Collections.singletonMap("doc/payment", new ImportFileItem("payment.dct", dir.resolve("payment.dct").toFile())))));
        ImportSession session = flow.nextImportSession();
        session.setDocType("doc/payment");

        File out = dir.resolve("converted.txt").toFile();
        new ConverterFactory().createConverter(ImportFormat.DBF, session)
                .convert(new ConverterContext("doc/payment", session.getImportFileItem().getImportFile(), out, null), session);

        try (IBankDocumentReader reader = new IBankDocumentReader(out)) {
            assertTrue(reader.hasDocument());
            ImportDocument doc = reader.nextDocument();
            assertEquals("doc/payment", reader.getDocType());
            assertEquals("17", doc.get("NUM_DOC"));
            assertEquals("04.03.2024", doc.get("DATE_DOC"));
            assertEquals("1250.00", doc.get("AMOUNT"));
            assertEquals("Оплата аренды", doc.get("PAYMENT_DETAILS"));
            assertFalse(reader.hasDocument());
        }
    }

    /** A UFEBS ED101 (attributes and nested elements by path, the sum in kopecks, ISO dates), plain or in a signed envelope, becomes a payment. */
    @Test
    void paymentFromUfebsFile() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\r\n"
                + "<ED101 xmlns=\"urn:cbr-ru:ed:v2.0\" EDNo=\"5\" EDDate=\"2024-03-05\" Sum=\"150075\" Priority=\"5\" TransKind=\"01\">"
                + "<AccDoc AccDocNo=\"18\" AccDocDate=\"2024-03-05\"/>"
                + "<Payer PersonalAcc=\"40702810900000000001\" INN=\"7702000000\"><Name>ООО Клиент</Name>"
                + "<Bank BIC=\"044525000\" CorrespAcc=\"30101810400000000225\"/></Payer>"
                + "<Payee PersonalAcc=\"40702810100000000002\"><Name>ООО Контрагент</Name><Bank BIC=\"044525001\"/></Payee>"
                + "<Purpose>Оплата по договору 3</Purpose></ED101>";
        assertUfebsPayment(xml.getBytes(Charset.forName("Cp1251")));
        // the same, signed: the ED101 travels Base64-encoded in the envelope's Object element
        assertUfebsPayment(("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\r\n<sen:SigEnvelope xmlns:sen=\"urn:cbr-ru:dsig:env:v1.1\">"
                + "<sen:SigValue>AA==</sen:SigValue><sen:Object>" + java.util.Base64.getMimeEncoder().encodeToString(xml.getBytes(Charset.forName("Cp1251")))
                + "</sen:Object></sen:SigEnvelope>").getBytes(Charset.forName("Cp1251")));
    }

    private void assertUfebsPayment(byte[] file) throws Exception {
        Files.write(dir.resolve("upload4.xml"), file);

        ImportFlow flow = new ImportFlow(dir.toString());
        flow.addFileName("payment.xml", "upload4.xml");
        flow.setImportFormat(ImportFormat.UFEBS);
        ImportSession session = flow.nextImportSession();

        File out = dir.resolve("converted.txt").toFile();
        new ConverterFactory().createConverter(ImportFormat.UFEBS, session)
                .convert(new ConverterContext("doc/payment", session.getImportFileItem().getImportFile(), out, null), session);

        try (IBankDocumentReader reader = new IBankDocumentReader(out)) {
            assertTrue(reader.hasDocument());
            Map<String, String> doc = reader.nextDocument();
            assertEquals("18", doc.get("NUM_DOC"));
            assertEquals("05.03.2024", doc.get("DATE_DOC"));
            assertEquals("1500.75", doc.get("AMOUNT"));
            assertEquals("ООО Клиент", doc.get("PAYER_NAME"));
            assertEquals("30101810400000000225", doc.get("PAYER_BANK_ACC"));
            assertEquals("044525001", doc.get("RCPT_BANK_BIC"));
            assertEquals("Оплата по договору 3", doc.get("PAYMENT_DETAILS"));
            assertEquals("0", doc.get("IS_CHARGE"));
            assertFalse(reader.hasDocument());
        }
    }
}
