/*
 * Converts a CSV file into the Content-Type text format, using the dictionary file registered for
 * the session's document type in the session's IMPORT_DICTIONARY map under the CSV format key.
 * Settings are built first. The dictionary is then parsed and its first-line flag copied into the
 * settings before the reader is created, since the reader checks that flag to decide whether to
 * skip a header line. Each CSV record becomes a blank line followed by the lines the dictionary
 * pattern produces from the values by position.
 */
package com.melrinia.imp.core.converter.csv;

import com.melrinia.imp.core.converter.ConverterContext;
import com.melrinia.imp.core.converter.IConverter;
import com.melrinia.imp.core.converter.dictionary.Dictionary;
import com.melrinia.imp.core.converter.dictionary.DictionaryParser;
import com.melrinia.imp.core.converter.dictionary.DictionaryPattern;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.objects.ImportDictionary;
import com.melrinia.imp.core.objects.ImportFileItem;
import com.melrinia.imp.core.objects.ImportFormat;
import com.melrinia.imp.core.objects.ImportSession;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CsvConverter implements IConverter {

    @Override
    public void convert(ConverterContext ctx, ImportSession session) throws Exception{

        CsvSettings set = makeCsvSettings(session);

        ImportFileItem dctFileItem = set.getDctFileItem();

        DictionaryParser dictionaryParser = new DictionaryParser(dctFileItem.getOriginalFileName());

        Dictionary dict = dictionaryParser.parse(dctFileItem.getImportFile(), "Cp1251");

        set.setFirstStringRead(dict.isFirstStringRead());

        DictionaryPattern dictionaryPattern = new DictionaryPattern(dict.getContent());

        try (CsvReader reader = new CsvReader(ctx.getInputFile(),"Cp1251",set);
             PrintWriter pw = new PrintWriter(ctx.getOutputFile(), "Cp1251")){
            pw.print("Content-Type=");
            // The header is written once, so every record is emitted under the dictionary's single
            // document type.
            pw.println(dict.getDocType());
            List<String> records;
            while (reader.hasRecords()) {
                records = reader.nextRecords();
                pw.println();
                Iterator<String> it = dictionaryPattern.applyByIndex(records);
                while (it.hasNext()) {
                    pw.println(it.next());
                }
            }
        }
    }

    /**
     * The separator comes from CSV_SEPARATOR: a Character is used directly, a String contributes
     * its first character, and anything else leaves the default. If no dictionaries are set, or
     * none exists for the document type, the import ends with ImportException.
     */
    private  CsvSettings makeCsvSettings(ImportSession session){

        CsvSettings set = new CsvSettings();
        Object attr;
        if ((attr = session.getAttribute("CSV_SEPARATOR")) instanceof Character) {
            set.setSeparator((char) attr);
        } else if (attr instanceof String) {
            set.setSeparator(attr.toString().charAt(0));
        }
        Object dict;
        if (!((dict = getAttrDictionary(session)) instanceof ImportDictionary)) {
            throw new ImportException("Необходимо установить словари для импорта в формате CSV");
        }
        ImportDictionary impDict = (ImportDictionary) dict;

        ImportFileItem dictFileItem;
        if ((dictFileItem = impDict.getDictionary(session.getDocType())) == null) {
            throw new ImportException("Не найден словарь для типа " + session.getDocType());
        }
        set.setDctFileItem(dictFileItem);
        return set;
    }

    /**
     * Returns null unless the attribute is a Map; otherwise returns whatever the map holds under
     * ImportFormat.CSV.
     */
    private Object getAttrDictionary(ImportSession session) {
        Object dict;
        if ((dict = session.getAttribute("IMPORT_DICTIONARY")) instanceof Map) {
            return ((Map)dict).get(ImportFormat.CSV);
        }
        return null;
    }
}
