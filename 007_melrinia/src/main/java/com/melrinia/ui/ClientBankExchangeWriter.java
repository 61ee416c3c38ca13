/*
 * Writes a bank statement as a plain-text exchange file of "name=value" lines, each ending in CR
 * LF and encoded as Cp1251. writeExchangeFile emits the file header and one balance section per
 * account. writeDocuments emits one section per document. writeFooter emits the end marker. All
 * three share the output stream and the ReportFormatter. Nothing here enforces the call order, so
 * the file is only well formed when the three are called in that order on the same stream. Every
 * failure surfaces as a RuntimeException carrying the same message, possibly after part of the
 * output has been written.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

import com.melrinia.ibank.export.ExportTextUtils;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class ClientBankExchangeWriter {
    /**
     * Key under which buildPayerFields stores credentials.getPrimary(). writeDocument passes it to
     * formatLabel and compares it with "RUR" to decide whether the tax block is written.
     */
    private static final String OPERATION_CUR_KEY = "OPERATION_CUR";
    private static final String formatVersion = "1.02";
    /**
     * Written as the declared encoding in the header, while the bytes themselves are always
     * produced with Cp1251 in writeLine and writeField.
     */
    private static final String encodingName = "Windows";
    private static final String exportErrorText = "Ошибка при экспорте выписки";

    /**
     * Never flushed or closed here; the caller owns the stream.
     */
    private OutputStream out;
    private ReportFormatter dataSource;

    public ClientBankExchangeWriter(ReportFormatter dataSource, OutputStream out) {
        this.dataSource = dataSource;
        this.out = out;
    }

    /**
     * Each element must be a Map whose values for BD, ED, AC, IB, CV, DV and OB are Strings,
     * otherwise the cast fails. An empty collection makes iterator().next() throw
     * NoSuchElementException, which is then rethrown wrapped.
     */
    public void writeExchangeFile(Collection accounts) {
        try {
            writeLine("1CClientBankExchange");
            writeField("ВерсияФормата", formatVersion);
            writeField("Кодировка", encodingName);
            // Header dates come from the first account only; other accounts' BD/ED appear only
            // inside their own sections.
            Map first = (Map) accounts.iterator().next();
            writeField("ДатаНачала", (String) first.get("BD"));
            writeField("ДатаКонца", (String) first.get("ED"));
            // Lists every account number in the header before any section, so the collection is
            // iterated twice and must yield the same order both times.
            for (Iterator i = accounts.iterator(); i.hasNext(); ) {
                Map account = (Map) i.next();
                writeField("РасчСчет", (String) account.get("AC"));
            }
            for (Iterator i = accounts.iterator(); i.hasNext(); ) {
                Map account = (Map) i.next();
                writeLine("СекцияРасчСчет");
                writeField("ДатаНачала", (String) account.get("BD"));
                writeField("ДатаКонца", (String) account.get("ED"));
                writeField("РасчСчет", (String) account.get("AC"));
                writeField("НачальныйОстаток", (String) account.get("IB"));
                writeField("ВсегоПоступило", (String) account.get("CV"));
                writeField("ВсегоСписано", (String) account.get("DV"));
                writeField("КонечныйОстаток", (String) account.get("OB"));
                writeLine("КонецРасчСчет");
            }
        } catch (Exception e) {
            throw new RuntimeException(exportErrorText, e);
        }
    }

    /**
     * Payer fallback fields are built once per call and shared by every document. The iterator is
     * consumed fully.
     */
    public void writeDocuments(OpersExportInfo request, Iterator documents) {
        try {
            Map additionalFields = buildPayerFields(request);
            while (documents.hasNext()) {
                Map document = (Map) documents.next();
                writeDocument(document, additionalFields);
            }
        } catch (Exception e) {
            throw new RuntimeException(exportErrorText, e);
        }
    }

    public void writeFooter() {
        try {
            writeLine("КонецФайла");
        } catch (IOException e) {
            throw new RuntimeException(exportErrorText, e);
        }
    }

    /**
     * Picks the amount from "C" or else "D". When "C" is blank, the user-side fields (U*) are
     * written as payer and the counterparty fields (C*) as receiver; otherwise the roles swap. The
     * OD date goes to ДатаСписано or ДатаПоступило accordingly.
     */
    private void writeDocument(Map document, Map additionalFields) throws IOException {
        String OCMapped = (String) document.get("OC");
        // The raw OC value is used here, before the blank-to-"01" default applied further down.
        writeField("СекцияДокумент", dataSource.formatLabel(OCMapped, (String) additionalFields.get(OPERATION_CUR_KEY)));
        writeField("Номер", (String) document.get("ND"));
        String DDMapped = (String) document.get("DD");
        writeField("Дата", DDMapped);
        String sum = (String) document.get("C");
        // no credit amount means the document is a debit
        boolean incoming = ExportTextUtils.isBlank(sum);
        // Example: C="" and D="100.00" sets incoming to true, and Сумма is written as 100.00.
        if (incoming) sum = (String) document.get("D");
        writeField("Сумма", sum);
        String UNMapped = (String) document.get("UN");
        String UIMapped;
        String UKPPMapped;
        // UN, UI and UKPP travel as a group. If the document's UN is blank, all three come from
        // additionalFields, even when the document has its own UI.
        if (ExportTextUtils.isNotBlank(UNMapped)) {
            UIMapped = (String) document.get("UI");
            UKPPMapped = (String) document.get("UKPP");
        } else {
            UNMapped = (String) additionalFields.get("UN");
            UIMapped = (String) additionalFields.get("UI");
            UKPPMapped = (String) additionalFields.get("UKPP");
        }
        String UBBMapped = (String) document.get("UBB");
        String UBNMapped;
        String UBAMapped;
        // The bank details form a second group keyed on UBB, with the same all-or-nothing
        // fallback.
        if (ExportTextUtils.isNotBlank(UBBMapped)) {
            UBNMapped = (String) document.get("UBN");
            UBAMapped = (String) document.get("UBA");
        } else {
            UBBMapped = (String) additionalFields.get("UBB");
            UBNMapped = (String) additionalFields.get("UBN");
            UBAMapped = (String) additionalFields.get("UBA");
        }
        String UAMapped = (String) document.get("UA");
        if (ExportTextUtils.isBlank(UAMapped))
            UAMapped = (String) document.get("AC");
        String ODMapped = (String) document.get("OD");
        String CNMapped = ExportTextUtils.removeLineBreaks((String) document.get("CN"));
        String CBNMapped = ExportTextUtils.removeLineBreaks((String) document.get("CBN"));
        // Stripping happens after the fallback, so fallback names are also kept on one line.
        UNMapped = ExportTextUtils.removeLineBreaks(UNMapped);
        UBNMapped = ExportTextUtils.removeLineBreaks(UBNMapped);
        if (incoming) {
            writeField("ПлательщикСчет", UAMapped);
            writeField("ПлательщикИНН", UIMapped);
            // Joins the tax number and the name with a space. For example, UI "123" and UN "ABC"
            // give "123 ABC".
            writeField("Плательщик", ExportTextUtils.trimToEmpty(UIMapped) + " " +
                    ExportTextUtils.trimToEmpty(UNMapped));
            writeField("Плательщик1", UNMapped);
            writeField("ПлательщикБИК", UBBMapped);
            writeField("ПлательщикКоррсчет", UBAMapped);
            writeField("ПлательщикБанк1", UBNMapped);
            writeField("ПлательщикРасчСчет", UAMapped);
            writeField("ПлательщикКПП", UKPPMapped);
            writeField("ПолучательСчет", (String) document.get("CA"));
            writeField("ДатаСписано", ODMapped);
            writeField("Получатель", CNMapped);
            writeField("Получатель1", CNMapped);
            writeField("ПолучательИНН", (String) document.get("CI"));
            writeField("ПолучательРасчСчет", (String) document.get("CA"));
            writeField("ПолучательБанк1", CBNMapped);
            writeField("ПолучательБИК", (String) document.get("CBB"));
            writeField("ПолучательКоррсчет", (String) document.get("CBA"));
            writeField("ПолучательКПП", (String) document.get("CKPP"));
        } else {
            writeField("ПлательщикСчет", (String) document.get("CA"));
            writeField("ПлательщикИНН", (String) document.get("CI"));
            writeField("Плательщик", ExportTextUtils.trimToEmpty((String) document.get("CI")) + " " +
                    ExportTextUtils.trimToEmpty(CNMapped));
            writeField("Плательщик1", CNMapped);
            writeField("ПлательщикБИК", (String) document.get("CBB"));
            writeField("ПлательщикКоррсчет", (String) document.get("CBA"));
            writeField("ПлательщикБанк1", CBNMapped);
            writeField("ПлательщикРасчСчет", (String) document.get("CA"));
            writeField("ПлательщикКПП", (String) document.get("CKPP"));
            writeField("ПолучательСчет", UAMapped);
            writeField("ДатаПоступило", ODMapped);
            writeField("Получатель", UNMapped);
            writeField("Получатель1", UNMapped);
            writeField("ПолучательИНН", UIMapped);
            writeField("ПолучательРасчСчет", UAMapped);
            writeField("ПолучательБанк1", UBNMapped);
            writeField("ПолучательБИК", UBBMapped);
            writeField("ПолучательКоррсчет", UBAMapped);
            writeField("ПолучательКПП", UKPPMapped);
        }
        writeField("ВидПлатежа", (String) document.get("PT"));
        // A blank code becomes "01" and a single character is left-padded, so "1" becomes "01"
        // while "12" is unchanged.
        if (ExportTextUtils.isBlank(OCMapped)) OCMapped = "01";
        writeField("ВидОплаты", OCMapped.length() == 1 ? "0" + OCMapped : OCMapped);
        writeField("СрокПлатежа", ODMapped);
        writeField("Очередность", (String) document.get("QUEUE"));
        // The eight tax fields are written only for "RUR" and only when at least one is non-blank;
        // they are then written together, including the blank ones.
        if ("RUR".equals(additionalFields.get(OPERATION_CUR_KEY))) {
            String CC = (String) document.get("CC");
            String CKMapped = (String) document.get("CK");
            String COMapped = (String) document.get("CO");
            String CBMapped = (String) document.get("CB");
            String CPMapped = (String) document.get("CP");
            String CND = (String) document.get("CND");
            String CDD = (String) document.get("CDD");
            String CT = (String) document.get("CT");
            if (hasAnyValue(CC, CKMapped, COMapped, CBMapped, CPMapped, CND, CDD, CT)) {
                writeField("СтатусСоставителя", CC);
                writeField("ПоказательКБК", CKMapped);
                writeField("ОКАТО", COMapped);
                writeField("ПоказательОснования", CBMapped);
                writeField("ПоказательПериода", CPMapped);
                writeField("ПоказательНомера", CND);
                writeField("ПоказательДаты", CDD);
                writeField("ПоказательТипа", CT);
            }
        }
        writeField("Код", (String) document.get("CODE"));
        String NPMapped = ExportTextUtils.trimToEmpty((String) document.get("NP"));
        // CR and LF are delimiter characters and empty tokens are skipped. For example, "a\r\nb"
        // yields two tokens, giving НазначениеПлатежа1=a and НазначениеПлатежа2=b, while a single
        // line uses the unnumbered key.
        StringTokenizer st = new StringTokenizer(NPMapped, "\r\n");
        if (st.countTokens() > 1) {
            int i = 1;
            while (st.hasMoreTokens()) {
                writeField("НазначениеПлатежа" + i, st.nextToken());
                i++;
            }
        } else {
            writeField("НазначениеПлатежа", NPMapped);
        }
        writeLine("КонецДокумента");
    }

    /**
     * The organization id feeds three formatter calls for UN, UI and UKPP. describe() supplies the
     * currency and the bank fields. A SQLException propagates to writeDocuments, which wraps it.
     */
    private Map buildPayerFields(OpersExportInfo request) throws SQLException {
        Map additionalFields = new HashMap();

        long extractNo = request.getOrganizationId();
        additionalFields.put("UN", dataSource.formatAmount(extractNo));
        additionalFields.put("UI", dataSource.formatCount(extractNo));
        additionalFields.put("UKPP", dataSource.formatNumber(extractNo));

        Credentials credentials = dataSource.describe(request);
        additionalFields.put(OPERATION_CUR_KEY, credentials.getPrimary());
        additionalFields.put("UBN", credentials.getSecondary());
        additionalFields.put("UBB", credentials.getTertiary());
        additionalFields.put("UBA", credentials.getQuaternary());

        return additionalFields;
    }

    /**
     * Returns true at the first non-blank value; with no arguments it returns false.
     */
    private boolean hasAnyValue(String... values) {
        for (String value : values) {
            if (ExportTextUtils.isNotBlank(value)) return true;
        }
        return false;
    }

    private void writeLine(String value) throws IOException {
        // An unknown charset name would raise UnsupportedEncodingException, which is an
        // IOException. Characters Cp1251 cannot map are replaced by the charset's default
        // replacement bytes.
        out.write((value + "\r\n").getBytes("Cp1251"));
    }

    private void writeField(String name, String value) throws IOException {
        // The value is written after trimming only, with no escaping. A value containing a line
        // break would therefore split the record, which is why names are passed through
        // removeLineBreaks and the purpose text is split into numbered keys.
        String line = name + "=" + ExportTextUtils.trimToEmpty(value) + "\r\n";
        out.write(line.getBytes("Cp1251"));
    }
}
