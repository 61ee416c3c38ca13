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

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A payment order in a 1C exchange file, and one in a CSV file with its dictionary, go through the import flow's converter into the
 * program's document form, field by field.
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
}
