package com.melrinia.ibank.export.machine.opers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.ibank.export.machine.CsvSeparatorType;
import com.melrinia.ibank.export.machine.opers._1c._1COpersExporter;
import com.melrinia.ibank.export.machine.opers._1c._1COpersExporterHelper;
import com.melrinia.ibank.export.machine.opers.csv.CsvOpersExporter;
import com.melrinia.ibank.export.machine.opers.csv.CsvOpersExporterHelper;
import com.melrinia.ibank.export.machine.opers.ibank2.IBank2OpersExporter;
import com.melrinia.ibank.export.machine.opers.multicash.MultiCashOpersExporter;
import com.melrinia.ibank.export.machine.opers.stf.StfOpersExporter;
import com.melrinia.ibank.export.machine.opers.stf.StfOpersExporterHelper;
import com.melrinia.ibank.export.machine.opers.ufebs.IUfebsOpersExporterHelper;
import com.melrinia.ibank.export.machine.opers.ufebs.UfebsExporter;
import com.melrinia.ibank.export.ExtractOperationCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * A statement of two operations (one incoming, one outgoing) exported to each text format.
 */
class OpersExportersTest {
    private static final String ACCOUNT = "40702810900000000001";

    private static Map<String, String> header() {
        Map<String, String> h = new HashMap<>();
        h.put("AC", ACCOUNT);
        h.put("BD", "01.03.2024");
        h.put("ED", "31.03.2024");
        h.put("IB", "1000.00");
        h.put("OB", "1150.50");
        h.put("CV", "200.50");
        h.put("DV", "50.00");
        h.put("LOD", "29.02.2024");
        h.put("BIC", "044525000");
        h.put("VIP_NUM", "3");
        h.put("CURRENCY", "RUB");
        return h;
    }

    private static List<Map<String, String>> operations() {
        List<Map<String, String>> ops = new ArrayList<>();
        ops.add(operation("101", "05.03.2024", "200.50", null, "Оплата по счету 7"));
        ops.add(operation("102", "12.03.2024", null, "50.00", "Комиссия банка"));
        return ops;
    }

    private static Map<String, String> operation(String num, String date, String credit, String debit, String note) {
        Map<String, String> op = new HashMap<>();
        op.put("AC", ACCOUNT);
        op.put("OPERID", num + "0");
        op.put("OD", date);
        op.put("DD", date);
        op.put("OC", "01");
        op.put("ND", num);
        op.put("C", credit);
        op.put("D", debit);
        op.put("CI", "7701000000");
        op.put("CKPP", "770101001");
        op.put("CN", "ООО Контрагент");
        op.put("CA", "40702810100000000002");
        op.put("CBB", "044525001");
        op.put("CBA", "30101810400000000001");
        op.put("CBN", "Банк контрагента");
        op.put("NP", note);
        return op;
    }

    private static OpersExportInfo info() {
        OpersExportInfo info = new OpersExportInfo();
        info.setOrganizationId(1);
        info.setAccountId(2);
        return info;
    }

    private static void assertHolds(String out, String format) {
        for (String s : new String[] {"101", "102", "200", "50", "Комиссия банка"}) {
            assertTrue(out.contains(s), format + " export lacks '" + s + "':\n" + out);
        }
    }

    @Test
    void exportsTo1C() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        _1COpersExporter exporter = new _1COpersExporter(new _1COpersExporterHelper() {
            public String getOperationDescription(String trnType, String currency) {
                return "Платежное поручение";
            }

            public String getOrganizationName(long organizationId) {
                return "ООО Клиент";
            }

            public String getOrganizationInn(long organizationId) {
                return "7702000000";
            }

            public String getOrganizationKpp(long organizationId) {
                return "770201001";
            }

            public AccountInfo getAccountInfo(OpersExportInfo info) {
                return new AccountInfo("RUB", "Банк клиента", "044525000", "30101810400000000000");
            }
        }, out);
        exporter.exportBeginAndHeaders(Collections.singletonList(header()));
        exporter.exportTopics(info(), operations().iterator());
        exporter.exportEnd();
        String text = out.toString("Cp1251");
        assertTrue(text.startsWith("1CClientBankExchange\r\n"), text);
        assertTrue(text.contains("РасчСчет=" + ACCOUNT), text);
        assertTrue(text.endsWith("КонецФайла\r\n"), text);
        assertHolds(text, "1C");
    }

    @Test
    void exportsToCsv() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CsvOpersExporter(new CsvOpersExporterHelper() {
            public boolean isExportClientName() {
                return true;
            }

            public boolean isExportOperId() {
                return true;
            }

            public boolean isMulticlient() {
                return false;
            }

            public String getAccountCurrency(OpersExportInfo reportInfo) {
                return "RUB";
            }

            public String getOrganizationName(long orgId) {
                return "ООО Клиент";
            }
        }, CsvSeparatorType.values()[0], true, out).export(operations().iterator(), info());
        assertHolds(out.toString("Cp1251"), "CSV");
    }

    @Test
    void csvQuotesANameWithQuotes() throws Exception {
        List<Map<String, String>> ops = operations();
        ops.get(0).put("CN", "ООО \"Ромашка\"");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new CsvOpersExporter(new CsvOpersExporterHelper() {
            public boolean isExportClientName() {
                return false;
            }

            public boolean isExportOperId() {
                return false;
            }

            public boolean isMulticlient() {
                return false;
            }

            public String getAccountCurrency(OpersExportInfo reportInfo) {
                return "RUB";
            }

            public String getOrganizationName(long orgId) {
                return "ООО Клиент";
            }
        }, CsvSeparatorType.COMMA, true, out).export(ops.iterator(), info());
        String text = out.toString("Cp1251");
        assertTrue(text.contains("\"ООО \"\"Ромашка\"\"\""), text);
    }

    @Test
    void exportsToIBank2() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new IBank2OpersExporter(out).export(new OperationsReport(header(), operations().iterator()));
        String text = out.toString("Cp1251");
        assertTrue(text.startsWith("$OPERS_LIST"), text);
        assertTrue(text.contains("$OPERS_LIST_END"), text);
        assertHolds(text, "IBANK2");
    }

    @Test
    void exportsToStf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new StfOpersExporter(out, new StfOpersExporterHelper() {
            public String getOrganizationName(long organizationId) {
                return "ООО Клиент";
            }

            public String getOrganizationInn(long organizationId) {
                return "7702000000";
            }

            public String getOrganizationKpp(long organizationId) {
                return "770201001";
            }

            public AccountInfo getAccountInfo(OpersExportInfo exportInfo) {
                return new AccountInfo("RUB", "", true, false, "30101810400000000000");
            }
        }).export(new OperationsReport(header(), operations().iterator()), info());
        assertHolds(out.toString("Cp1251"), "STF");
    }

    @Test
    void exportsToMultiCash() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            new MultiCashOpersExporter(zip, 20).export(new OperationsReport(header(), operations().iterator()));
        }
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(in.readAllBytes(), "Cp1251"));
            }
        }
        assertHolds(entries.get("umsatz.txt"), "MultiCash umsatz");
        assertTrue(entries.containsKey("auszug.txt"), entries.keySet().toString());
    }

    @Test
    void exportsToUfebs() throws Exception {
        Map<IUfebsOpersExporterHelper.UfebsExportDataType, List<Map<String, String>>> stored =
                new EnumMap<>(IUfebsOpersExporterHelper.UfebsExportDataType.class);
        IUfebsOpersExporterHelper helper = new IUfebsOpersExporterHelper() {
            public List<Map<String, String>> getExportData(UfebsExportDataType type, String userInfo, long from, long cacheKey) {
                return stored.getOrDefault(type, new ArrayList<>());
            }

            public void storeExportData(UfebsExportDataType type, Map<String, String> operation, String userInfo, long from, long cacheKey) {
                stored.computeIfAbsent(type, t -> new ArrayList<>()).add(operation);
            }

            public void prepareHeader(Map<String, String> header) {
                header.put("EDReceiver", "4525000000");
            }

            public void prepareEpdPackageSum(Map<String, String> header, String userInfo, long from, long cacheKey) {
                header.put("QUANTITY", "1");
                header.put("SUM", "200.50");
            }

            public void prepareAdditionalContent(Map<String, String> operation, ExtractOperationCode operationCode, long from, long to) {
                operation.put("OPER_AMOUNT", operation.get("C") != null ? operation.get("C") : operation.get("D"));
                operation.put("OPER_TYPE", operation.get("C") != null ? "2" : "1");
                operation.put("UA", ACCOUNT);
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AtomicLong counter = new AtomicLong(7);
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            UfebsExporter exporter = new UfebsExporter(zip);
            exporter.export(new OperationsReport(header(), operations().iterator()), helper, "user", 0, 0, "login",
                    counter::getAndIncrement);
            assertTrue(!exporter.isEmptyExportData());
        }
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(in.readAllBytes(), "Cp1251"));
            }
        }
        String ed211 = entries.get("login_010324_ED211_" + ACCOUNT + ".xml");
        assertTrue(ed211 != null, entries.keySet().toString());
        assertTrue(ed211.contains("Acc=\"" + ACCOUNT + "\""), ed211);
        assertTrue(ed211.contains("CreditSum=\"20050\""), ed211);
        String epd = entries.get("login_010324_EPD_" + ACCOUNT + ".xml");
        assertTrue(epd != null && epd.contains("Sum=\"20050\""), entries.toString());
    }
}
