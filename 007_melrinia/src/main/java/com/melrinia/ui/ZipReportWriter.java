package com.melrinia.ui;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Производит запись документов по заданной спецификации пробразований в zip-архив.
 * 
 */

public class ZipReportWriter {

	private final ZipOutputStream zipStream;
	private final XmlWriter entryWriter;
	private final ExchangeFormat documentType;
	private final DocumentFactory dataBuilder;
	
	/**
	 * One XmlWriter on the zip stream is shared by every entry written.
	 */
	ZipReportWriter(ZipOutputStream zipStream, ExchangeFormat documentType) {
		this.zipStream = zipStream;
		this.entryWriter = new XmlWriter(zipStream);
		this.documentType = documentType;
		this.dataBuilder = ExportPacketFactory.createPacket(documentType);
	}
	
	/**
	 * Записывает заголовочные данные документа в zip-архив.
	 * 
	 * @param record содержит поля заголовка.
	 * @param uid идентификатор документа.
	 * 
	 * @throws IOException
	 */

	public void writeReport(Map record, String eobId, long uid) throws IOException {
		// создаём новый файл, и пишем заголовок документа
		String docDate = (String) record.get("BD");
		// Turns the "BD" date from dd.MM.yyyy into ddMMyy, e.g. 05.03.2021 becomes 050321, for the
		// entry name.
		String eobDate = com.melrinia.ibank.export.DateUtils2.reformatDate(docDate, "dd.MM.yyyy", "ddMMyy");
		Object accountNum = record.get("AC");
		// Entry name is eobId_date_format_account.xml; an account of null shows as "null".
		String entryName = MessageFormat.format("{0}_{1}_{2}_{3}.xml", eobId, eobDate, documentType.name(), accountNum);
		ZipEntry nwEntry = new ZipEntry(entryName);
		// Opening a new entry closes the previous one, so finishEntry must run first or the
		// previous footer is lost.
		zipStream.putNextEntry(nwEntry);
		
		entryWriter.writeHeader(dataBuilder.createHeader(record, uid));
	}
	
	/**
	 * Записывает итоговые данные отчёта в zip-архив.
	 * 
	 * @param record содержит поля блока Summ.
	 * 
	 * @throws IOException
	 */

	public void writeSummary(Map record) throws IOException {
		entryWriter.writeElement(dataBuilder.createSummary(record));
	}

	/**
	 * Завершает запись очередного файла.
	 * 
	 * @throws IOException
	 */

	public void finishEntry() throws IOException {
		// закрываем файл
		entryWriter.writeFooter();
		// writeFooter has to come before closeEntry so the footer lands in the same file.
		zipStream.closeEntry();
	}
}
