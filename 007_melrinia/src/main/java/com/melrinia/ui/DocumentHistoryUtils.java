package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.BanksDetailsHistory;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.PrintFormsSettings;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.export.content.History;
import com.melrinia.sinker.export.content.HistoryRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Вспомогательные методы работы с объектом Документ.
 */
public class DocumentHistoryUtils {
	/**
	 * Payment statuses treated as basic. The extended list below adds the three SCHEDULED states
	 * and ARCHIVED. Both lists are fixed-size lists from Arrays.asList.
	 */
	private static final List PAYMENT_STATUSES_BASIC =
		Arrays.asList(new DocumentStatus[]{
				DocumentStatus.DELIVERED_TO_CLIENT,
				DocumentStatus.SUSPECT,
				DocumentStatus.EXECUTED,
				DocumentStatus.READY,
				DocumentStatus.ON_EXECUTE,
				DocumentStatus.ACCEPTED,
				DocumentStatus.REJECTED,
				DocumentStatus.IN_CATALOG,
				DocumentStatus.STATUS_1001,
				DocumentStatus.STATUS_1002});

	private static final List PAYMENT_STATUSES_EXTENDED =
		Arrays.asList(new DocumentStatus[]{
				DocumentStatus.DELIVERED_TO_CLIENT,
				DocumentStatus.SUSPECT,
				DocumentStatus.EXECUTED,
				DocumentStatus.READY,
				DocumentStatus.ON_EXECUTE,
				DocumentStatus.ACCEPTED,
				DocumentStatus.REJECTED,
				DocumentStatus.IN_CATALOG,
				DocumentStatus.SCHEDULED,
				DocumentStatus.SCHEDULED_CANCELED,
				DocumentStatus.SCHEDULED_EXECUTED,
				DocumentStatus.STATUS_1001,
				DocumentStatus.STATUS_1002,
				DocumentStatus.ARCHIVED});

	/**
	 * Поиск в истории записи о переходе в заданное состояние. Поиск идет с конца истории: из последней
	 * непрерывной серии записей с этим статусом возвращается самая ранняя.
	 * 
	 * @param history описание хода обработки документа в виде моделей (результирующая)
	 * @param status нужный нам статус
	 * @return запись или null, если переход такого в истории документа не найден
	 */
	public static HistoryRecord findStatusRecord(History history, DocumentStatus status) {
		// Holds the earliest record of the newest unbroken run with the wanted status. For codes
		// A,B,B,C searching B: index 3 (C) is skipped, indices 2 and 1 match, and index 0 (A) ends
		// the run, so index 1 is returned.
		HistoryRecord carcass = null;
		HistoryRecord current = null;
		List list = history.getRecords();
		for (int i=list.size()-1; i>=0; i--) {
			current = (HistoryRecord) list.get(i);
			if (current.getStateCode() == status.getCode()) {
				carcass = current;
			} else if (carcass != null) {
				// The first non-matching record after a match closes the run. Older runs with the
				// same status are never reached.
				return carcass;
			}
		}
		return carcass;
	}

	/**
	 * Получение даты исполнения документа. Для перевода это поле "EXECUTE_DATE" или дата в конце
	 * описания записи в истории в формате строки "Дата отгрузки: 21.12.2010".
	 */
	public static Date getExecuteDate(History history, PersistentDocument doc) {
		// The record is built for every document type, though only payments use EXECUTE_DATE.
		Map record = RecordConverter.buildRecord(doc.getType(), doc.getContent());
		if ("doc/payment".equalsIgnoreCase(doc.getType()) && record.containsKey("EXECUTE_DATE")
						&& StringUtils.isNotEmpty((String) record.get("EXECUTE_DATE"))) {
			try {
				// A new formatter on each call, because SimpleDateFormat keeps mutable state and
				// is not thread-safe.
				SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy");
				return fmt.parse((String) record.get("EXECUTE_DATE"));
			} catch (ParseException e) {
				//так бывает, продолжаем
			}
		}
		
		// Used when the field is absent, empty or unparsable. A missing EXECUTED record is an
		// error here, not a null result.
		HistoryRecord executedRecord = findStatusRecord(history, DocumentStatus.EXECUTED);
		if (executedRecord == null) {
			throw new RuntimeException("Не удалось найти в истории запись о переводе документа с id"
					+ doc.getExternalID());
		}
		String desc = executedRecord.getMotive();
		// "dd.MM.yyyy" needs 10 characters. A shorter or missing motive falls back to the record's
		// action time.
		if (desc == null || desc.length() <= 9) {
			return executedRecord.getActionTime();
		}
		// Takes the last 10 characters, e.g. "Дата отгрузки: 21.12.2010" gives "21.12.2010". Any
		// parse failure falls back to the action time.
		String date = desc.substring(desc.length() - 10);

		try {
			SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy");
			return fmt.parse(date);
		} catch (ParseException e) {
			return executedRecord.getActionTime();
		}
	}

	public static Date getAcceptanceDate(History history) {
		return findReadyOrAcceptedDate(history, true);
	}

	public static Date getReadyDate(History history) {
		return findReadyOrAcceptedDate(history, false);
	}

	/**
	 * Fallback order is the target status, then DELIVERED_TO_CLIENT, then SUSPECT. Null only if
	 * none of them is in the history.
	 */
	private static Date findReadyOrAcceptedDate(History history, boolean accepted) {
		HistoryRecord record =
			findStatusRecord(history, accepted ? getReceiptDateStatus() : DocumentStatus.READY);
		if (record == null) {
			record = findStatusRecord(history, DocumentStatus.DELIVERED_TO_CLIENT);
		}
		if (record == null) {
			record = findStatusRecord(history, DocumentStatus.SUSPECT);
		}
		return (record != null) ? record.getActionTime() : null;
	}

	public static Date getCreationDate(History history) {
		HistoryRecord current = null;
		List list = history.getRecords();
		// Scanning from the end returns the latest NEW or ON_PREPARATION record, not the first
		// one.
		for (int i=list.size()-1; i>=0; i--) {
			current = (HistoryRecord) list.get(i);
			if (Arrays.asList(new DocumentStatus[]{
					DocumentStatus.NEW, DocumentStatus.ON_PREPARATION
					}).contains(DocumentStatus.valueOf(current.getStateCode()))) {
				return current.getActionTime();
			}
		}
		return null;
	}

	/**
	 * Поиск в БД справочника состояния реквизитов банка, действующего на заданную дату
	 * 
	 * @param id ID банка
	 * @param date нужная дата
	 * @return реквизиты банка или null, если реквизиты не обнаружены
	 */
	public static DocumentContent findBankDetailsValidAt(Long id, Date date) {
		List list = getBankDetailsHistory(id);
		if (list != null) {
			for (Iterator it = list.iterator(); it.hasNext();) {
				DocumentContent bankDetails = (DocumentContent) it.next();
				// The list is ordered by DATE_TILL, so the first entry whose DATE_TILL is strictly
				// after the date wins. A date equal to DATE_TILL does not match that entry.
				Date till = DateUtils.parseDate(bankDetails.getValueByName("DATE_TILL"));
				if (till != null && till.after(date)) {
					return bankDetails;
				}
			}
		}
		return null;
	}

	/**
	 * Поиск в БД состояний реквизитов банка с ранних дат к поздним
	 * 
	 * @param id ID банка
	 * @return список найденных документов или null
	 */
	public static List getBankDetailsHistory(Long id) {
		try {
			ObjectQuery query = new ObjectQuery(BanksDetailsHistory.class, "content.0 == {0}", id);
			SortableObjectSet historySet = SinkerServer.getIbankDb().query(query);
			int size = historySet.size();
			// No rows gives null, not an empty list. Callers must check for null.
			if (size == 0) {
				return null;
			}
			List history = new ArrayList();
			for (int i = 0; i < size; i++) {
				history.add(RecordConverter.buildRecord("banks_details_history", ((BanksDetailsHistory) historySet.getObject(i)).content));
			}
			Collections.sort(history, new DateTillComparator());
			return history;
		} catch (ChainedException e) {
			throw new RuntimeException("Ошибка при получении истории изменений реквизитов банка: ", e);
		}
	}

	/**
	 * Создание информации для печатной формы. Формы зависят от типа документа.
	 * 
	 * @param type тип документа
	 * @param records печатные формы
	 * @return информация для шаблона
	 */
	public static JasperDocumentInfo createPrintFormInfo(String type, RecordSet records) {
		// Drops the first 4 characters of the type, e.g. "doc/payment" gives "payment". A type
		// shorter than 4 characters throws.
		String typeKey = type.substring(4);

		String entity;
		String form;
		
		if (isCustomPrintForm(typeKey)) {
			// кастомная форма
			entity = "custom_" + typeKey;
			form = "jr_" + typeKey;
		} else {
			// Explicit ENTITY and FORM settings apply only to non-custom forms. Each falls back to
			// a name derived from the type key.
			entity = (String) records.findValue("ENTITY", "ID", type);

			if (entity == null) {
				//если специально не указано, используем id формы
				entity = typeKey;
			}

			form = (String) records.findValue("FORM", "ID", type);
			if (form == null) {
				form = "jr_" + typeKey;
			}
		}		
		// The recall form is looked up for custom forms too and may be null.
		String recallForm = (String) records.findValue("RECALL-FORM", "ID", type);

		return new JasperDocumentInfo(type, entity, form, recallForm);
	}

	/**
	 * Дата перехода в первое из заданных состояний, которое найдено в истории
	 */
	public static Date getFirstDateOf(History history, DocumentStatus... statuses) {
		// Argument order is priority order: the first status found in the history wins, not the
		// earliest date.
		for (DocumentStatus status : statuses) {
			HistoryRecord record = findStatusRecord(history, status);
			if (record != null) {
				return record.getActionTime();
			}
		}
		return null;
	}

	/**
	 * Defaults to READY. Only a first matching property equal to "ACCEPTED", in any case, switches
	 * to ACCEPTED.
	 */
	private static DocumentStatus getReceiptDateStatus() {
		DocumentStatus status = DocumentStatus.READY;
		try {
			SortableObjectSet os = SinkerServer.getIbankDb().query(
					new ObjectQuery(SystemProperty.class, "name=={0}")
					.setParameter(0,
							"documents.payment.print_form."
									+ "receipt_date_status"));
			if (os.size() != 0) {
				if ("ACCEPTED".equalsIgnoreCase(((SystemProperty) os.getObject(0)).value)) {
					status = DocumentStatus.ACCEPTED;
				}
			}
			return status;
		} catch (ChainedException e) {
			throw new RuntimeException(
				"Ошибка при загрузке системного свойства 'documents.payment.print_form.receipt_date_status'");
		}
	}

	public static boolean isBasicStatus(DocumentStatus status) {
		return PAYMENT_STATUSES_BASIC.contains(status);
	}

	public static boolean isExtendedStatus(DocumentStatus status) {
		return PAYMENT_STATUSES_EXTENDED.contains(status);
	}

	public static String getSystemProperty(String propName) {
		try {
			return SinkerServer.readClientAttribute(SinkerServer.getClientDb(), propName);
		} catch (ChainedException e) {
			throw new RuntimeException("Ошибка при загрузке свойства " + propName, e);
		}
	}

	public static String getSystemPropertyOrDefault(String propName, String def) {
		String value = getSystemProperty(propName);
		return value == null ? def : value;
	}

	public static boolean getBooleanSystemProperty(String propName, boolean def) {
		String value = getSystemProperty(propName);
		// Any other value, including null, gives the default.
		if ("true".equalsIgnoreCase(value)) {
			return true;
		}
		if ("false".equalsIgnoreCase(value)) {
			return false;
		}
		return def;
	}

	/**
	 * Преобразование значения поля к типу результата. Поля с типом fixed-text с форматом 1;!01
	 * соответсвуют полям со значением boolean, списочные поля преобразуются в список строк-словарей,
	 * остальные значения возвращаются как есть.
	 */
	public static Object convertFieldValue(DocumentContent fields, final String field, Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof String && "fixed-text".equalsIgnoreCase(fields.getFieldFormaterByName(field))) {
			// Only the "1;!01" format becomes a Boolean. Other fixed-text values fall through and
			// are returned unchanged.
			if ("1;!01".equals(fields.getFieldFormaterRuleByName(field))) { //проверочки
				return "1".equals(value);
			}
		} else if (value instanceof Object[] && "list".equalsIgnoreCase(fields.getFieldFormaterByName(field))){
			Object[] objects = (Object[]) value;
			List list = new ArrayList();
			Object[] row;

			for (Object object : objects) {
				Map rowMap = new HashMap();
				row = (Object[]) object;
				for (int j = 0; j < row.length; j++) {
					// Column names come from the first row of the list field's description.
					// Inserting that row changes the passed description.
					DocumentContent subField = getOrCreateFirstRow(fields, field);
					String subFieldName = subField.getFieldNameByIdx(String.valueOf(j));
					rowMap.put(subFieldName,
							DocumentHistoryUtils.convertFieldValue(subField, subFieldName, row[j]));
				}
				list.add(rowMap);
			}
			return list;
		}
		return value;
	}

	/**
	 * Получение списка значений списочного поля
	 * 
	 * @param doc документ
	 * @param fields описание состава полей
	 * @param name наименование списочного поля
	 * @return список значений или исключение, если поле не найдено
	 */
	public static List getListField(final PersistentDocument doc, DocumentContent fields, final String name) {
		final Object[] objects = doc.getContent();
		// Content values match field descriptions by position: index i has the field named by
		// String.valueOf(i).
		for (int i=0; i<objects.length; i++) {
			String fieldName = fields.getFieldNameByIdx(String.valueOf(i));
			if (name.equals(fieldName)) {
				return (List) convertFieldValue(fields, fieldName, objects[i]);
			}
		}
		throw new IllegalArgumentException("Поле " + name+ " типа List не найдено");
	}

	/**
	 * Возвращение первой строки таблицы в списке. Если строк не было, создается пустая строка
	 * с минимальным количеством полей. Возвращается первая строка.
	 */
	private static DocumentContent getOrCreateFirstRow(DocumentContent fields, String fieldName) {
		// Adds an empty row to the description when it has none, so later calls find the row.
		if (fields.getFieldRecordCount(fieldName) == 0) {
			fields.setFieldValueByIdx(fields.getIdxByFieldName(fieldName), 0, "0", "");
		}
		return fields.getFieldRecord(fieldName, 0);
	}

	/**
	 * Является ли форма с заданным ID персональной
	 * 
	 * @param key ID формы
	 * @return true, если форма персональная
	 */
	private static boolean isCustomPrintForm(String key) {
		try {
			ObjectQuery query = new ObjectQuery(PrintFormsSettings.class,
					"content.0 == {0} && content.1 == 1", key);
			SortableObjectSet resFormSet = SinkerServer.getIbankDb().query(query);
			return resFormSet.size() > 0;
		} catch (ChainedException e) {
			// A query error is printed and treated as "not custom".
			e.printStackTrace();
		}
		return false;
	}
}
