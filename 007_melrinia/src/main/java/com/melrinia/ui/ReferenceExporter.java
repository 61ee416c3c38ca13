/*
 * Writes records as a Cp1251 text export: a Content-Type line naming the thesaurus type, a blank
 * line, then one code=value line per field for each record, with blank lines between records.
 * buildTypeMap picks the field list from the type, and write walks that list in the same fixed
 * order for every record.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.machine.counteragents.BeneficiariesRefField;
import com.melrinia.ibank.export.machine.counteragents.ThesaurusType;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReferenceExporter
{
    private OutputStream output;
    private ThesaurusType type;

    public ReferenceExporter(OutputStream output, ThesaurusType type)
    {
        this.output = output;
        this.type = type;
    }

    public void write(Iterator records) throws IOException
    {
        // The writer is flushed but never closed, so the caller keeps ownership of the output
        // stream.
        Writer writer = new OutputStreamWriter(output, "Cp1251");
        StringBuilder contentTypeBuilder = new StringBuilder();
        contentTypeBuilder.append("Content-Type=").append(type.getExportName()).append("\r\n");
        // Запись Header
        writer.write(contentTypeBuilder.append("\r\n").toString());
        // Создаем map: ключ - поле записи, значение - имя поля в выгрузке
        Map headerMap = buildTypeMap();
        // Запись данных
        while (records.hasNext())
        {
        	Map record = (Map)records.next();
            for (Object key : headerMap.keySet())
            {
            	String field = (String)key;
            	String code = (String)headerMap.get(field);
            	String value = (String)record.get(field);
            	// A field absent from the record prints as code=null; a non-String value fails the
            	// cast above.
            	writer.write(code + "=" + value + "\r\n");
            }

        	// No separator follows the last record, so two records give exactly one blank line
        	// between them.
        	if (records.hasNext())
        	{
        		writer.write("\r\n");
        	}
        }

        writer.flush();
    }

    /**
     * Возвращает LinkedHashMap (для сохранения порядка добавления)<BR>
     * нужно для более простого формирования набора полей для записи в поток
     */
    private Map buildTypeMap()
    {
    	// Insertion order keeps enum declaration order in the output; keys are field ids, values
    	// the constant names written as codes. Any other type throws.
    	Map headerMap = new LinkedHashMap();
    	switch (type)
        {
        case BENEFICIARIES:
        case MBENEFICIARIES:
        	for (BeneficiariesRefField beneficiaryType : BeneficiariesRefField.values())
        	{
        		headerMap.put(beneficiaryType.getFieldId(), beneficiaryType.name());
        	}

            break;
        case RECIPIENTS:
        case MRECIPIENTS:
            for (PaymentField paymentField : PaymentField.values())
            {
            	headerMap.put(paymentField.getCode(), paymentField.name());
            }

            break;

        default:
            throw new RuntimeException(
                "Неизвестный тип экспортируемого справочника " + type);
        }

        return headerMap;
    }

}
