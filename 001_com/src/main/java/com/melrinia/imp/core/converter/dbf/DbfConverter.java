/*
 * Converts a DBF file into the result text file for one import session. Settings and the required
 * dictionary come from session attributes, and the dictionary is parsed into a pattern. Each
 * active DBF record is then mapped through that pattern by field name. The output starts with a
 * Content-Type line carrying the dictionary's document type, and each record's lines follow a
 * blank line.
 */
package com.melrinia.imp.core.converter.dbf;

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

public class DbfConverter implements IConverter {

	@Override
	public void convert(ConverterContext context, ImportSession session) throws Exception {
		DbfSettings settings = makeDbfSettings(session);

		ImportFileItem dctFileItem = settings.getDctFileItem();
		DictionaryParser dictionaryParser = new DictionaryParser(dctFileItem.getOriginalFileName());
		// The dictionary is always read as Cp1251, independent of the DBF data encoding.
		Dictionary dictionary = dictionaryParser.parse(dctFileItem.getImportFile(), "Cp1251");
		DictionaryPattern dictionaryPattern = new DictionaryPattern(dictionary.getContent());

		// The reader opens the file lazily on the first hasRecords call. Header errors are
		// therefore thrown inside this block, and both resources are still closed.
		try (DbfReader dbfReader = new DbfReader(context.getInputFile(), settings);
			 PrintWriter pw = new PrintWriter(context.getOutputFile(), "Cp1251")) {
			pw.print("Content-Type=");
			pw.println(dictionary.getDocType());

			while (dbfReader.hasRecords()) {
				pw.println();
				List<String> records = dbfReader.nextRecords();
				// Values arrive in field header order, and the name-to-index map lets the pattern
				// look them up by column name.
				Iterator<String> it = dictionaryPattern.applyByNames(records, dbfReader.getFieldNames());
				while (it.hasNext()) {
					pw.println(it.next());
				}
			}
		}
	}

	private DbfSettings makeDbfSettings(ImportSession session) {
		DbfSettings settings = new DbfSettings();

		//проверить есть ли настройка для формата даты
		Object dateFormatter = session.getAttribute("DBF_DATE_FORMATTER");
		// A missing or non-string attribute leaves the DbfSettings default in place.
		if (dateFormatter instanceof String) {
			settings.setDateFormat(dateFormatter.toString());
		}

		//проверить есть ли настройка для кодовой страницы
		Object dbfEncoding = session.getAttribute("DBF_DATA_ENCODING");
		if (dbfEncoding instanceof String) {
			settings.setDataEncoding(dbfEncoding.toString());
		}

		Object dictConfiguration = getAttrDictionary(session);
		if (dictConfiguration instanceof ImportDictionary) {
			ImportDictionary importDictionary = (ImportDictionary) dictConfiguration;
			ImportFileItem dctFile = importDictionary.getDictionary(session.getDocType());
			if (dctFile == null)
				throw new ImportException("Не найден словарь для типа " + session.getDocType());

			settings.setDctFileItem(dctFile);
		} else {
			throw new ImportException("Необходимо установить словари для импорта в формате DBF");
		}

		return settings;
	}

	private Object getAttrDictionary(ImportSession session) {
		Object dictionaryFileItem = session.getAttribute("IMPORT_DICTIONARY");
		// Returns null unless the attribute is a Map holding an entry for the DBF format;
		// makeDbfSettings turns that null into an import error.
		if(dictionaryFileItem instanceof Map)
			return ((Map) dictionaryFileItem).get(ImportFormat.DBF);

		return null;
	}
}
