package com.melrinia.sinker.export.content;

import com.melrinia.ui.DocumentOperationType;
import com.melrinia.ui.DocumentStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * История (набор атрибутов документа)<br/>
 * 
 * Предоставляет доступ к записям и метод для сериализации. Кроме того, содержит 
 * метод {@link History#getLastRecord()}, возвращающий последнюю добавленную
 * запись.<br/> 
 * 
 * Базово имеет коструктор, принимающий историю в виде строки и парсящий её 
 * в набор структурированных записей ({@link HistoryRecord}).
 */
public class History {

	/**
	 * A limit of 2 splits only at the first '=', so a value containing '=' stays whole: "5=a=b"
	 * gives ["5", "a=b"].
	 */
	private final static int SPLIT_LIMIT = 2;
	/**
	 * Shared by all parseField calls of this instance. SimpleDateFormat keeps state while parsing.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd.MM.yyyy HH:mm");
	private final List records;

	/**
	 * Конструктор
	 * 
	 * @param history
	 *            - история в кодированой строчной форме
	 */
	public History(String history) {
		records = new ArrayList();
		// Each line is one record, and each tab-separated "num=value" pair within it is one field.
		String[] recordArray = history.split("\\n");
		for (String record : recordArray) {
			record = record.trim();
			HistoryRecord rec = new HistoryRecord();
			final String[] params = record.split("\\t");
			for (String param : params) {
				param = param.trim();
				final String[] pair = param.split("=", SPLIT_LIMIT);
				// Pairs with an empty value are skipped, so that field keeps its default of null
				// or 0.
				if(pair.length == SPLIT_LIMIT && !pair[1].isEmpty())
					parseField(rec, pair);
			}
			// Records keep line order, so the last line is what getLastRecord returns.
			records.add(rec);
		}
	}

	/**
	 * The list is stored as passed, not copied, so later changes by the caller show through.
	 */
	public History(List records) {
		this.records = records;
	}

	/**
	 * Получить последнюю запись истории
	 * 
	 * @return последняя запись или null, если записей нет
	 */
	public HistoryRecord getLastRecord() {
		final int size = records.size();
		return (size == 0) ? null : (HistoryRecord) records.get(size - 1);
	}

	/**
	 * Метод получения записей истории
	 * 
	 * @return Список записей
	 */
	public List getRecords() {
		return records;
	}

	/**
	 * Записи подписания и подтверждения, сделанные после последнего перевода
	 * документа в статус "Новый"
	 * 
	 * @return Список записей
	 */
	public List getSigningRecords()
	{
		List<HistoryRecord> lastSigningRecords=new ArrayList<HistoryRecord>();
		
		// Walks records from oldest to newest. A NEW or NEW_LOCAL state drops the signatures
		// collected so far, so SIGN, NEW, CONFIRM yields [CONFIRM].
		for(HistoryRecord rec:(List<HistoryRecord>)records){
			DocumentOperationType operationType=DocumentOperationType.valueOf(rec.getActionCode());
			
			switch(operationType){
			case SIGN:
			case EXECUTE_AND_SIGN:
			case EXPORT_AND_SIGN:
			case OTP_CONFIRM:
			case MTP_CONFIRM:
			case TAN_CONFIRM:
			case MAC_CONFIRM:
			case AGSES_CONFIRM:
			case CONFIRM:
			case SMS_CONFIRM:
			case SIGN_WITH_VISUALIZATION:
				lastSigningRecords.add(rec);
				break;
			default:
				// Only non-signing operations are checked for a reset state.
				DocumentStatus docStatus=DocumentStatus.valueOf(rec.getStateCode());
				if(docStatus==DocumentStatus.NEW || docStatus==DocumentStatus.NEW_LOCAL){
					lastSigningRecords.clear();
				}
				break;
			}
		}
		
		return lastSigningRecords;
	}

	/**
	 * Разбирает поле записи истории по его номеру
	 * 
	 * @param rec
	 *            - заполняемая запись
	 * @param pair
	 *            - номер поля и его значение
	 */
	private void parseField(HistoryRecord rec, String[] pair) {
		// A non-numeric field number throws NumberFormatException. Numbers outside 0..8 are
		// ignored.
		final int fieldNum = Integer.parseInt(pair[0].trim());
		final String fValue = pair[1].trim();
		switch (fieldNum) {
		case 0:
			rec.setKeyId(fValue);
			break;
		case 1:
			rec.setActor(fValue);
			// Field 1 is kept raw as actor and also parsed as "dd.MM.yyyy HH:mm" after dropping a
			// leading '@'. On a parse failure actionTime stays null.
			String v = fValue.startsWith("@") ? fValue.substring(1) : fValue;
			try {
				rec.setActionTime(dateFormat.parse(v));
			} catch (ParseException e) {
			}
			break;
		case 2:
			rec.setSignGroup(Integer.parseInt(fValue));
			break;
		case 3:
			rec.setKeyOwner(fValue);
			break;
		case 4:
			rec.setStateCode(Integer.parseInt(fValue));
			break;
		case 5:
			rec.setMotive(fValue);
			break;
		case 6:
			rec.setActionCode(Integer.parseInt(fValue));
			break;
		case 7:
			rec.setSubjectType(Integer.parseInt(fValue));
			break;
		case 8:
			rec.setSubjectPosition(fValue);
			break;
		}
	}

	/**
	 * Преобразует список сущностей в строку
	 * 
	 * @return Строчное представление истории
	 */
	@Override
	public String toString() {
		// Records are joined by '\n' with no trailing newline, matching the split in the
		// constructor.
		final StringBuilder result = new StringBuilder();
		for (int i = 0; i < records.size(); i++) {
			if (i != 0) {
				result.append('\n');
			}
			final HistoryRecord rec = (HistoryRecord) records.get(i);
			rec.appendTo(result);
		}
		return result.toString();
	}

}
