package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.AcceptLimitsInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.ServiceException;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Обслуживает операции по работе с лимитами.
 */
public class LimitCalculator {

	/**
	 * Maps each LimitPeriod to the name of the content field that holds its limit amount;
	 * read-only after class initialisation.
	 */
	private static final Map limitNames;

	static {
		Map m = new HashMap();
		m.put(LimitPeriod.SINGLE_PAY, "SINGLE_PAY_LIMIT");
		m.put(LimitPeriod.DAY, "DAY_LIMIT");
		m.put(LimitPeriod.MONTH, "MONTH_LIMIT");
		m.put(LimitPeriod.QUARTER, "QUARTER_LIMIT");
		m.put(LimitPeriod.HALFYEAR, "HALFYEAR_LIMIT");
		m.put(LimitPeriod.YEAR, "YEAR_LIMIT");
		limitNames = Collections.unmodifiableMap(m);
	}

	/**
	 * Хранилище данных, на содержимое которого опираются операции данной
	 * реализации
	 */
	private final DatabaseSession repository;
	/**
	 * Форматировщик для преобразования текстового представления даты
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd.MM.yyyy");

	/**
	 * Создает новый экземпляр класса LimitCalculator для работы с переданным
	 * хранилищем данных
	 * 
	 * @param repository
	 *            хранилище данных
	 */
	public LimitCalculator(DatabaseSession repository) {
		this.repository = repository;
	}

	/**
	 * Возвращает пределы освобождения в каждом разрезе "период - количество
	 * управляющих" по типу платежа
	 * 
	 * @param exportKind
	 *            тип платежа
	 * @return пределы освобождения в каждом разрезе "период - количество
	 *         управляющих"
	 * @throws ChainedException
	 *             необрабатываемые ошибки хранилища данных
	 */
	public Map getAcceptorLimits(DocumentKind exportKind)
			throws ChainedException {
		ObjectQuery q;
		SortableObjectSet results;
		DocumentContent content;
		AcceptLimitsInfo limits;
		BigDecimal bd;
		Map limitsByPeriod = new HashMap();
		Map limitsByCount;
		int cnt;

		// Selects limit records whose content field 8 equals the payment type code.
		q = new ObjectQuery(AcceptLimitsInfo.class, "content.8 == {0}")
				.setParameter(0, exportKind.getCode());

		results = repository.query(q);
		if (results.size() == 0)
			return limitsByPeriod;

		for (int i = 0; i < results.size(); i++) {
			limits = (AcceptLimitsInfo) results.getObject(i);
			content = RecordConverter.buildRecord("accept_limits", limits.content);
			// A missing or non-numeric ACCEPTORS_COUNT throws NumberFormatException and aborts the
			// whole lookup.
			cnt = Integer.parseInt(content.getValueByName("ACCEPTORS_COUNT"));
			for (LimitPeriod purpose : LimitPeriod.values()) {
				String bdText = content.getValueByName((String) limitNames.get(purpose));
				// Blank or absent limit fields are skipped, so a period appears in the result only
				// if some record sets it.
				if (bdText == null || bdText.trim().length() <= 0)
					continue;

				bd = new BigDecimal(bdText);
				limitsByCount = (Map) limitsByPeriod.get(purpose);
				if (limitsByCount == null) {
					limitsByCount = new HashMap();
					limitsByPeriod.put(purpose, limitsByCount);
				}
				// Result shape is period -> (acceptor count -> limit); a later record with the
				// same count overwrites an earlier one.
				limitsByCount.put(cnt, bd);
			}
		}

		return limitsByPeriod;
	}

	/**
	 * Возвращает суммы документов, учтенные в каждом из заданных периодов
	 * лимитов, для заданного типа платежа
	 * 
	 * @param exportKind
	 *            тип платежа; <code>DocumentKind.COMMON</code> = сумма по всем
	 *            типам платежей
	 * @param valueDate
	 *            дата, от которой отсчитываются периоды
	 * @param acceptorsSet
	 *            набор периодов лимитов
	 * @return фактические суммы в разрезе периодов
	 * @throws ChainedException
	 *             необрабатываемые ошибки хранилища данных
	 * @throws ParseException
	 *             значение поля даты проверки лимита документа не
	 *             соответствует формату дат
	 */
	public Map computeLimits(DocumentKind exportKind, Date valueDate,
			Collection acceptorsSet) throws ChainedException, ParseException {
		// Only COMMON is expanded into a sum over every other document kind.
		if (exportKind != DocumentKind.COMMON)
			return computeTypeLimits(exportKind.getCode(), valueDate,
					acceptorsSet);

		// вариант "все типы документов" заменяется на список всех известных
		// типов с последующим суммированием
		Map result = null, perTypeLimits;
		for (DocumentKind kind : DocumentKind.values()) {
			if (kind == DocumentKind.COMMON)
				continue;
			if (result == null) {
				result = computeTypeLimits(kind.getCode(), valueDate,
						acceptorsSet);
			} else {
				perTypeLimits = computeTypeLimits(kind.getCode(),
						valueDate, acceptorsSet);
				for (Iterator j = perTypeLimits.keySet().iterator(); j
						.hasNext();) {
					LimitPeriod purpose = (LimitPeriod) j.next();
					// Assumes every per-type map has the same keys, since all are built from the
					// same acceptorsSet; a missing key would throw NullPointerException.
					result.put(purpose,
							((BigDecimal) result.get(purpose))
									.add((BigDecimal) perTypeLimits
											.get(purpose)));
				}
			}
		}
		// Stays null if DocumentKind has no value other than COMMON.
		return result;
	}

	private Map computeTypeLimits(String documentType, Date valueDate,
			Collection acceptorsSet) throws ChainedException, ParseException {
		Map result = new HashMap();

		// лимит разового платежа не накапливается
		Set purposes = new HashSet(acceptorsSet);
		if (purposes.contains(LimitPeriod.SINGLE_PAY)) {
			result.put(LimitPeriod.SINGLE_PAY, BigDecimal.ZERO);
			purposes.remove(LimitPeriod.SINGLE_PAY);
		}
		if (purposes.size() == 0)
			return result;

		Map rawLimits = buildPeriods(purposes, valueDate);
		// The query fetches the documents of the longest window, which holds the others.
		LimitWindow maxPeriod = selectPeriod(rawLimits.values());

		// шаблон содержимого документов заданного типа
		DocumentContent fields = RecordConverter.getTemplate(documentType);

		String checkDateField = MetaResources.lookupValue(documentType,
				"limit_check_date");
		// Strips the first two characters and the last one from the template field reference and
		// maps the remainder to a content field index.
		checkDateField = fields.getIdxByFieldName(checkDateField.substring(2,
				checkDateField.length() - 1));

		ObjectQuery q = new ObjectQuery(PersistentDocument.class,
				"type == {0} && content."
						+ checkDateField
						+ " >= {1} && content."
						+ checkDateField
						+ " < {2}"
						+ " && status IN {3}");
		q.setParameter(0, documentType);
		// Start is inclusive and end exclusive, matching addUsedAmount.
		q.setParameter(1, maxPeriod.start);
		q.setParameter(2, maxPeriod.end);
		// статусы документов, учитываемых в лимитах
		q.bindParameter(3,
				Arrays.asList(new Integer[] { 2, 3, 4, 5, 12 }).toArray());
		SortableObjectSet documents = repository.query(q);

		for (int i = 0; i < documents.size(); i++) {
			PersistentDocument document = (PersistentDocument) documents.getObject(i);
			DocumentContent content = RecordConverter.buildRecord(documentType,
					document.content);
			// A document adds its amount to every window whose dates contain it, so one payment
			// counts toward the day, month and year alike.
			for (Iterator p = rawLimits.values().iterator(); p.hasNext();) {
				addUsedAmount(content, (LimitWindow) p.next());
			}
		}

		for (Iterator i = rawLimits.keySet().iterator(); i.hasNext();) {
			Object period = i.next();
			result.put(period, ((LimitWindow) rawLimits.get(period)).amount);
		}

		return result;
	}

	private Map buildPeriods(Set purposes, Date valueDate) {
		Map result = new HashMap();
		for (Iterator i = purposes.iterator(); i.hasNext();) {
			LimitPeriod purpose = (LimitPeriod) i.next();
			result.put(purpose, createPeriod(purpose, valueDate));
		}
		return result;
	}

	private LimitWindow createPeriod(LimitPeriod purpose, Date baseDate) {
		if (purpose == LimitPeriod.SINGLE_PAY)
			throw new IllegalArgumentException("Inadmissible limit type: "
					+ purpose.name());

		Calendar period = DateUtils.startOfDay(baseDate);

		int dimension = purpose.getDurationUnits();
		int size = purpose.getStartOffset();

		// начало периода выравнивается на кратное его размеру значение
		period.set(dimension, period.get(dimension) / size * size);

		switch (dimension) {
		// Falls through on purpose so the start of a year also sets the first day of the month.
		case Calendar.YEAR: // начало года
			period.set(Calendar.MONTH, Calendar.JANUARY);
		case Calendar.MONTH: // начало месяца
			period.set(Calendar.DATE, 1);
			break;
		default:
			break;
		}

		Date start = new Date(period.getTimeInMillis());
		// End is start plus size units, an exclusive bound; Calendar rolls past the year end, e.g.
		// month 9 + 3 becomes January of the next year.
		period.set(dimension, period.get(dimension) + size);
		Date end = new Date(period.getTimeInMillis());

		return new LimitWindow(start, end);
	}

	private LimitWindow selectPeriod(Collection purposes) {
		LimitWindow res = null;
		for (Iterator i = purposes.iterator(); i.hasNext();) {
			LimitWindow purpose = (LimitWindow) i.next();
			// The longest window: all hold the value date, so one query over it covers the others;
			// with no windows the result is null.
			if (res != null && purpose.end.getTime() - purpose.start.getTime() <= res.end.getTime() - res.start.getTime())
				continue;
			res = purpose;
		}
		return res;
	}

	private void addUsedAmount(DocumentContent record, LimitWindow window)
			throws ParseException {
		Date oldDate = dateFormat.parse(MetaResources.getText(record,
				"limit_check_date"));
		// Keeps only dates in [start, end); a date equal to end is excluded.
		if (window.start.after(oldDate) || !window.end.after(oldDate))
			return;
		String amount = MetaResources
				.getText(record, "limit_check_amount");
		// Documents with an empty amount are counted for nothing instead of failing.
		if (amount == null || amount.length() <= 0)
			return;
		window.amount = window.amount.add(new BigDecimal(amount));
	}

	/**
	 * Возвращает сумму документа в рублях (для не рублевых платежей - по
	 * курсу Банка России на дату валютирования)
	 * 
	 * @param valueDate
	 *            дата валютирования
	 * @param record
	 *            реквизиты документа
	 * @return сумма документа в рублях
	 * @throws ChainedException
	 *             необрабатываемые ошибки хранилища данных
	 * @throws ServiceException
	 *             отсутствуют данные о курсе валют на требуемую дату
	 */
	public BigDecimal convertToRubles(Date valueDate, DocumentContent record)
			throws ChainedException, ServiceException {
		BigDecimal amount = new BigDecimal(MetaResources.getText(
				record, "amount"));
		String currency = MetaResources.getText(record, "currency");
		BigDecimal rate;
		// Both the old and the current ruble code are returned unconverted.
		if ("RUR".equals(currency) || "RUB".equals(currency))
			return amount;

		ObjectQuery q = new ObjectQuery(Rate.class, "isoCode=={0} && date=={1}");
		q.setParameter(0, currency);
		q.setParameter(1, valueDate);

		SortableObjectSet rates = SinkerServer.getIbankDb().query(q);
		if (rates.size() == 0)
			throw new ServiceException(4, com.melrinia.ui.Messages.getMessage(
					"CurRateNotFound", currency, valueDate));

		Rate rateRecord = (Rate) rates.getObject(0);
		// The rate is per one unit of currency: cbr 50.00 with nominal 100 gives 0.500000, to six
		// places.
		rate = rateRecord.cbr.divide(new BigDecimal((float) rateRecord.nominal),
				6, BigDecimal.ROUND_HALF_UP);
		// The ruble amount is rounded half-up to kopecks.
		return rate == null ? null : amount.multiply(rate).setScale(
				2, BigDecimal.ROUND_HALF_UP);
	}
}
