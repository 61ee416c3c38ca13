/*
 * Writes a 1C account-opening result file (namespace edi_stnd/109) for a stream of employee
 * records, encoded as windows-1251. writeEntries drives the whole run. The first record fixes the
 * primary document id and triggers the header, buildEmployee and buildIdentityDocument turn each
 * record into a Сотрудник element, and the control totals and footer close the document. Header
 * values come from the map given to the constructor, while employee values are read from each
 * record by FieldCode codes. The two date formatters are fields shared by every call on one
 * exporter.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import com.melrinia.ibank.export.ExportTextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Создание XML-файла со списком счетов для сотрудников.
 */
public class AccountsXmlExporter implements EntryWriter {

    /**
     * Maps a DocumentType to the label written into ВидДокумента. Several types share one label,
     * so the label alone does not identify the type, which is why КодВидаДокумента carries the
     * type's own code.
     */
    private static final Map PASSPORT_TYPE_NAMES = new HashMap();

    static {
        PASSPORT_TYPE_NAMES.put(DocumentType.PASSPORT_RF, "Паспорт России");
        PASSPORT_TYPE_NAMES.put(DocumentType.FOREIGN_PASSPORT_RF, "Инпаспорт");
        PASSPORT_TYPE_NAMES.put(DocumentType.SEAMAN_PASSPORT, "Паспорт");
        PASSPORT_TYPE_NAMES.put(DocumentType.OFFICER, "Прочее");
        PASSPORT_TYPE_NAMES.put(DocumentType.MILITARY, "Военный билет");
        PASSPORT_TYPE_NAMES.put(DocumentType.TEMPORARY_IDENTITY_CARD_OF_RUSSIAN_FEDERATION,
                "Прочее");
        PASSPORT_TYPE_NAMES.put(DocumentType.OTHER, "Прочее");
        PASSPORT_TYPE_NAMES.put(DocumentType.FOREIGN_PASSPORT, "Инпаспорт");
        PASSPORT_TYPE_NAMES.put(DocumentType.RESIDENCE, "Вид на жительство");
        PASSPORT_TYPE_NAMES.put(DocumentType.TEMPORARY_RESIDENCE,
                "Разрешение на временное проживание в Российской Федерации");
    }

    /**
     * MessageFormat pattern whose placeholders {0} to {5} are filled in writeEntries, in order,
     * with forming date, agreement number, agreement date, escaped organisation name, INN and the
     * primary document id.
     */
    private static final String ACCOUNT_HEADER_FORMAT =
            "<СчетаПК xmlns=\"http://v8.1c.ru/edi/edi_stnd/109\" ДатаФормирования=\"{0}\" НомерДоговора=\"{1}\" ДатаДоговора=\"{2}\" " +
            "НаименованиеОрганизации=\"{3}\" ИНН=\"{4}\" ИдПервичногоДокумента=\"{5}\">";

    private static final String ACCOUNT_FOOTER = "</СчетаПК>";

    /**
     * Header values keyed FORMING_DATE, AGREEMENT_NUM, AGREEMENT_DATE, NAME and INN; only NAME is
     * passed through StringEscaper before it is placed in the header attributes.
     */
    private final Map data;
    /**
     * Input pattern for identity-document issue dates; isoDateFormat is the output pattern for
     * both issue dates and card expiry dates.
     */
    private SimpleDateFormat dotDateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public AccountsXmlExporter(Map data) {
        this.data = data;
    }

    /**
     * Создание XML файла со списком счетов для сотрудников.
     */
    public void writeEntries(Iterator records, OutputStream out) {
        try {
            // The writer's charset must match the encoding declared in the prolog written next, or
            // a reader decodes the Cyrillic element names wrongly.
            Writer writer = new OutputStreamWriter(out, "Cp1251");
            writer.write("<?xml version=\"1.0\" encoding=\"windows-1251\" ?>\r\n");
            boolean first = true;
            String primaryDocId = null;
            int nRows = 0;
            while (records.hasNext()) {
                Map record = (Map) records.next();
                // The header needs the primary document id, which only the records carry, so it is
                // written when the first record arrives rather than before the loop.
                if (first) {
                    first = false;
                    primaryDocId = ExportTextUtils.nullToEmpty((String) record.get(FieldCode.PRIMARY_DOC_ID.getCode()));
                    writer.write(MessageFormat.format(ACCOUNT_HEADER_FORMAT, new Object[] {
                                    data.get("FORMING_DATE"),
                                    data.get("AGREEMENT_NUM"),
                                    data.get("AGREEMENT_DATE"),
                                    new StringEscaper().escape((String) data.get("NAME")),
                                    data.get("INN"),
                                    primaryDocId
                            })
                    );
                    writer.write("<РезультатОткрытияСчетов>");
                }

                // Incremented before building, so the first employee gets Нпп 1 and after the loop
                // nRows equals the number of Сотрудник elements written, which the totals report.
                nRows++;
                XmlElement entry = buildEmployee(record, nRows, primaryDocId);
                entry.writeTo(writer);
            }

            writer.write("</РезультатОткрытияСчетов>");

            XmlElement totalsElm = buildControlTotals(nRows);
            totalsElm.writeTo(writer);

            writer.write(ACCOUNT_FOOTER);
            // Only flushed, not closed, so the caller keeps ownership of out. RuntimeExceptions
            // from a record (mismatched id, unparsable date or number) are not caught here and end
            // the export.
            writer.flush();
        } catch (IOException e) {
            throw new RuntimeException("Ошибка при экспорте справочника сотрудников в формат 1C", e);
        }
    }

    private XmlElement buildEmployee(Map record, int indexInList, String primaryDocId) {
        // номера первичных документов всех сотрудников должны быть одинаковыми
        String thePrimaryDocId = ExportTextUtils.nullToEmpty((String) record.get(FieldCode.PRIMARY_DOC_ID.getCode()));
        // Both ids are null-normalised to empty, so a record without an id matches a first record
        // without one; any other difference aborts the export.
        if (!thePrimaryDocId.equals(primaryDocId)) {
            throw new RuntimeException("Номера первичных документов 1С у всех экспортируемых сотрудников должны совпадать: '" +
                    primaryDocId + "' не равно '" + thePrimaryDocId + "'");
        }
        XmlElement accountsElm = new XmlElement("Сотрудник");
        accountsElm.setAttribute("Нпп", indexInList);
        accountsElm.addChild(buildField("Фамилия", (String) record.get(FieldCode.LAST_NAME.getCode())));
        accountsElm.addChild(buildField("Имя", (String) record.get(FieldCode.FIRST_NAME.getCode())));
        accountsElm.addChild(buildField("Отчество", ExportTextUtils.nullToEmpty((String) record.get(FieldCode.PATRONYMIC.getCode()))));

        String depCode = ExportTextUtils.nullToEmpty((String) record.get(FieldCode.DEPARTMENT_CODE.getCode()));
        // The department code is emitted only when it is non-blank and at most four characters
        // long: "0123" is written, while "01234" is left out without an error.
        if (ExportTextUtils.isNotBlank(depCode) && (depCode.length() <= 4)) {
            accountsElm.addChild(buildField("ОтделениеБанка", depCode));
        }
        accountsElm.addChild(buildField("ЛицевойСчет", (String) record.get(FieldCode.ACCOUNT.getCode())));
        // The amount is fixed at zero here, matching the zero СуммаИтого in the control totals.
        accountsElm.addChild(buildField("Сумма", "0"));
        accountsElm.addChild(buildIdentityDocument(record));
        String mm = (String) record.get(FieldCode.CARD_EXPIRE_MONTH.getCode());
        String yy = (String) record.get(FieldCode.CARD_EXPIRE_YEAR.getCode());
        // Expiry is emitted only when both parts are present. Each part must parse as an integer
        // or NumberFormatException propagates, and yy is taken as a two-digit offset from 2000.
        if (ExportTextUtils.isNotBlank(mm) && ExportTextUtils.isNotBlank(yy)) {
            Calendar expireDate = Calendar.getInstance();
            // день сбрасывается, чтобы смена месяца не переносила дату в следующий месяц
            expireDate.set(Calendar.DAY_OF_MONTH, 1);
            // месяцы в Calendar считаются с нуля
            expireDate.set(Calendar.MONTH, Integer.parseInt(mm) - 1);
            expireDate.set(Calendar.YEAR, 2000 + Integer.parseInt(yy));
            // Moves to the last day of the chosen month: mm "07" with yy "25" gives 2025-07-31,
            // and mm "02" with yy "24" gives 2024-02-29.
            expireDate.set(Calendar.DAY_OF_MONTH, expireDate.getActualMaximum(Calendar.DAY_OF_MONTH));
            accountsElm.addChild(buildField("ДействительноДо",
                    isoDateFormat.format(expireDate.getTime())));
        }
        accountsElm.addChild(buildField("Результат", "счетОткрыт"));
        String cardNum = ExportTextUtils.nullToEmpty((String) record.get(FieldCode.CARD_NUMBER.getCode()));
        // Only the last four characters are kept, so "4276123412345678" becomes "5678". Shorter
        // values pass through unchanged, and a missing number is written as empty text.
        if (cardNum.length() > 4) {
            cardNum = cardNum.substring(cardNum.length() - 4);
        }
        accountsElm.addChild(buildField("НомерКарты", cardNum));

        return accountsElm;
    }

    private XmlElement buildIdentityDocument(Map record) {
        XmlElement documentElm = new XmlElement("УдостоверениеЛичности");
        String dtypeStr = (String) record.get(FieldCode.IDCARD_TYPE.getCode());
        // fromTitle resolves the free-text type. When it yields null, the raw text is written as
        // ВидДокумента and КодВидаДокумента stays empty; otherwise the mapped label and the type's
        // code are used.
        DocumentType docType = DocumentType.fromTitle(dtypeStr);
        documentElm.addChild(buildField("ВидДокумента", (docType == null) ? dtypeStr : (String) PASSPORT_TYPE_NAMES.get(docType)));
        documentElm.addChild(buildField("Серия", (String) record.get(FieldCode.IDCARD_SERIAL.getCode())));
        documentElm.addChild(buildField("Номер", (String) record.get(FieldCode.IDCARD_NUMBER.getCode())));
        documentElm.addChild(buildField("ДатаВыдачи",
                formatDate((String) record.get(FieldCode.IDCARD_ISSUE_DATE.getCode()))));
        documentElm.addChild(buildField("КемВыдан", (String) record.get(FieldCode.IDCARD_ISSUER.getCode())));
        documentElm.addChild(buildField("КодВидаДокумента", (docType == null) ? "" : docType.getCode()));

        return documentElm;
    }

    /**
     * Totals mirror the body: КоличествоЗаписей is the count of employees, and СуммаИтого is zero
     * like every per-employee Сумма.
     */
    private XmlElement buildControlTotals(int nRows) {
        XmlElement ct = new XmlElement("КонтрольныеСуммы");
        ct.addChild(buildField("КоличествоЗаписей", String.valueOf(nRows)));
        ct.addChild(buildField("СуммаИтого", "0"));
        return ct;
    }

    /**
     * Every employee and document value goes through here, so each becomes element text rather
     * than an attribute.
     */
    private XmlElement buildField(String name, String value) {
        XmlElement elm = new XmlElement(name);
        elm.setText(value);
        return elm;
    }

    private String formatDate(String str) {
        try {
            // Converts dd.MM.yyyy to yyyy-MM-dd, so "05.03.2010" becomes "2010-03-05". Text that
            // does not parse is rethrown as a RuntimeException that names the input.
            return isoDateFormat.format(dotDateFormat.parse(str));
        } catch (ParseException e) {
            throw new RuntimeException("Неверный формат даты: '" + str + "'");
        }
    }
}
