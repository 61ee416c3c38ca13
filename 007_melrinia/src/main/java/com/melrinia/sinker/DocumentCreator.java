/*
 * Handles a request for the fields of a new document: number N, today's date D and type T. The
 * number comes from two steps. A query uses DocumentDateFilter as a predicate that selects nothing
 * and only records the largest number this year among documents of the type, optionally matched on
 * account fields. nextDocNumber then wraps and increments that maximum. If wrapping lowered it,
 * today's documents are scanned for the first gap in their numbering. The static dateFormat is
 * shared, and every use locks on it.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.DateRangeFilter;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.Predicate;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.ServiceRequest;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Формирует реквизиты нового документа: номер, дату и тип
 */
class DocumentCreator implements RequestHandler
	{
	/**
	 * SimpleDateFormat is not thread-safe, so formatDate and DocumentDateFilter.matches both
	 * synchronize on this instance.
	 */
	static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	/**
	 * Maps a document type to Properties that link a request parameter name to a content field
	 * index; only doc/payment is present, with acc at index 5 and bic at index 8.
	 */
	private static final Map docTypeFields = new HashMap();

	static
		{
		Properties r = new Properties();
		r.put("acc", "5");
		r.put("bic", "8");
		docTypeFields.put("doc/payment", r);
		}

	public boolean usesClientDb()
		{
		return false;
		}

	public Response handle(ServiceRequest request) throws ServiceException
		{
		Properties parameters = request.parameters;
		DatabaseSession session = (DatabaseSession) parameters.get("$client_db");

		String contentType = parameters.getProperty("Content-Type");
		if (contentType == null)
			throw new ServiceException(4,
				Messages.getMessage("ParamNotFound", "ContentType"));

		if (SinkerServer.getEntityResource(contentType) == null)
			throw new ServiceException(4,
				Messages.getMessage("UnknownDocumentType", contentType));

		KeyValueContent record = new KeyValueContent(contentType);
		// N is null for letter and refusal types and for a non-numeric currency accreditiv, and is
		// "" when the template has no NUM_DOC index.
		record.putField("N", computeDocNumber(contentType, session, parameters));
		record.putField("D", formatDate(new Date()));
		record.putField("T", contentType);

		return new Response(request.queryName, record, "object");
		}

	private String computeDocNumber(String docType,
		DatabaseSession session, Properties parameters) throws ServiceException
		{
		try
			{
			if ("doc/client_letter".equals(docType) || "doc/refuse_accept".equals(docType))
				return null;

			DocumentContent template = RecordConverter.getTemplate(docType);
			if ("doc/currency_accreditiv".equals(docType) &&
				!"number".equals(template.getFieldFormaterByName("NUM_DOC")))
				return null;

			String num_doc = template.getIdxByFieldName("NUM_DOC");
			if (num_doc == null || num_doc.length() == 0)
				return "";

			// The NUM_DOC index is parsed as an int. A non-numeric value throws
			// NumberFormatException, which the ChainedException catch below does not handle.
			int lastNumberIndex = Integer.parseInt(num_doc);
			Date now;

			
				// now is read before the same Calendar is reset to 1 January and then 31 December
				// at 00:00:00 of the current year, so it holds the current instant.
				Calendar firstDateOfYear = Calendar.getInstance();
				now = firstDateOfYear.getTime();

				firstDateOfYear.set(firstDateOfYear.get(Calendar.YEAR), 0, 1, 0, 0, 0);
				Date from = new Date(firstDateOfYear.getTimeInMillis());

				firstDateOfYear.set(firstDateOfYear.get(Calendar.YEAR), 11, 31, 0, 0, 0);
				Date to = new Date(firstDateOfYear.getTimeInMillis());

				// Поиск максимального значения номера документа по данному виду
				// документа за период времени с начала текущего года до конца текущего
				// года
				ObjectQuery query = new ObjectQuery(PersistentDocument.class,
					"type=={0} && status!={1} && content match {2}");
				query.setParameter(0, docType);
				// Documents with DELETED_AFTER_REJECT status are left out, so their numbers do not
				// count toward the maximum.
				query.setParameter(1, Integer.valueOf(DocumentStatus.DELETED_AFTER_REJECT.getCode()));

				Properties props = new Properties();

				// substring(4) drops the "doc/" prefix, so doc/payment reads
				// documents.payment.num_doc.acc_dependent.
				String accDependent = SinkerServer.readClientAttribute(session,
					"documents." + docType.substring(4) + ".num_doc.acc_dependent");

				if ("true".equals(accDependent) && docTypeFields.containsKey(docType))
					{
					// Only "doc/payment" has a field map here; other types are not matched on
					// account fields.
					Properties docFields = (Properties) docTypeFields.get(docType);
					Enumeration e = docFields.keys();
					while (e.hasMoreElements())
						{
						String name = (String) e.nextElement();
						// Only parameters the request actually carries are added. For example
						// acc=40702 becomes the key "5" with the value "40702", so the filter then
						// requires content[5] to equal "40702".
						if (parameters.getProperty(name) != null)
							props.put(docFields.getProperty(name), parameters.getProperty(name));
						}
					}

				// The criterion is the query's third parameter; it collects the maximum while the
				// query runs.
				ContentMatcher criterion = new DocumentDateFilter(from, to, now, props, lastNumberIndex);
				query.setParameter(2, criterion);

				// The query's result is discarded because DocumentDateFilter.matches always
				// returns false; only the criterion's state matters.
				session.query(query);
				long maxNumber = criterion.getResult();

				long nextNumber = nextDocNumber(maxNumber, docType);
				// nextNumber falls below maxNumber only when nextDocNumber wrapped. For example,
				// with the default length 5 a maximum of 99999 becomes 0 and then 1.
				if (nextNumber < maxNumber)
					{
					// Внимание! на случай если в текущем дне будут существовать
					// номера, превышающие следующий допустимый, пришлось прощупать все
					// номера всех документов сегодня, посмотреть существует ли
					// нестыковка в номерах и взять первый после дыры
					DateRangeFilter dfilter = new DateRangeFilter(docType, "[0]=='" +
						formatDate(new Date()) + "'");
					query = new ObjectQuery(PersistentDocument.class, "type=={0} && status!={1} && " + dfilter.buildString());
					query.setParameter(0, docType);
					query.setParameter(1, Integer.valueOf(DocumentStatus.DELETED_AFTER_REJECT.getCode()));
					SortableObjectSet existedDocuments = session.query(query);

					Long[] existedDocNumbers = new Long[existedDocuments.size()];

					for (int i = 0; i < existedDocuments.size(); i++)
						{
						Object[] doc = ((PersistentDocument) existedDocuments.getObject(i)).getContent();
						// A document with no number field, or with a non-numeric one, counts as 0.
						// Zeros sort first and are passed over by the gap search, because
						// previousNumber stays 0 for them.
						existedDocNumbers[i] = lastNumberIndex >= doc.length ? 0 : Math.max(0, toLong(doc[lastNumberIndex]));
						}
					Arrays.sort(existedDocNumbers);
					long previousNumber = 0;
					boolean proceed = true;
					for (int i = 0; i < existedDocNumbers.length && proceed; i++)
						{
						long currentNumber = existedDocNumbers[i];
						// A gap is either a first number above 1 or a jump between neighbours,
						// e.g. 1,2,5 gives 3. With no gap the number after the last one is taken.
						if (currentNumber > 1 && previousNumber == 0
							|| previousNumber != 0 && currentNumber != previousNumber + 1)
							{
							maxNumber = previousNumber + 1;
							proceed = false;
							}
						else
							previousNumber = currentNumber;
						}
					// With no gap the number after the highest is taken; an empty day gives 1.
					if (proceed)
						maxNumber = previousNumber + 1;
					}
				else
					maxNumber = nextNumber;

				return String.valueOf(maxNumber);
			}
		catch (ChainedException e)
			{
			SinkerServer.logError("DocumentCreator: " + Messages.getMessage("CanNotCreateDocument"), e);
			throw new ServiceException(4,
					Messages.getMessage("CanNotCreateDocument"), e);
			}
		}

	/**
	 * Payment numbers are reduced to the configured length, and all other types are reduced modulo
	 * 99999, before the increment. For example, payment 1999 with length 5 becomes 2000, and with
	 * check_1000_factor on it becomes 2001.
	 */
	private long nextDocNumber(long docNumber, String docType) throws ServiceException
		{
		Map systemProps = loadSystemProperties();
		Object numLenProp = systemProps.get("documents.payment.num_doc.length");

		// Without the property the length defaults to 5; a non-numeric value throws
		// NumberFormatException.
		int number_length = numLenProp == null ? 5 : Integer.parseInt((String) numLenProp);
		long nextNumber = docNumber;
		boolean useFactor = false;
		if ("doc/payment".equals(docType))
			{
			useFactor = "true".equals(systemProps.get("documents.payment.num_doc.check_1000_factor"));
			nextNumber = reduceToLength(nextNumber, number_length);
			}
		else
			nextNumber %= 99999;

		nextNumber++;

		if (useFactor)
			nextNumber = (nextNumber % 1000 == 0) ? nextNumber + 1 : nextNumber;
		return nextNumber;
		}

	/**
	 * With len 5 the modulus is 99999, so 12345 stays 12345 and 99999 becomes 0.
	 */
	private long reduceToLength(long docNumber, int len)
		{
		// Остаток от деления на 10^len - 1, чтобы номер после увеличения на 1 уложился в len цифр
		return docNumber % (pow10(len) - 1);
		}

	/**
	 * Computes 10^exp by squaring. For exp 5 (binary 101): bit 1 gives b=10 and a=100; then a
	 * becomes 10^4; the last bit gives b=10^5. A negative exp skips the loop and returns 1, and
	 * results above 10^18 overflow.
	 */
	private long pow10(int exp)
		{
		long a = 10;
		if (exp == 0)
			return 1;

		long b = 1;

		while (exp > 0)
			{
			if ((exp & 1) == 1)
				b *= a;
			a *= a;
			exp >>= 1;
			}
		return b;
		}

	/**
	 * Reads three named system properties from the bank database into a name-to-value map; names
	 * with no stored row are simply absent.
	 */
	private Map loadSystemProperties() throws ServiceException
		{
		try
			{
			DatabaseSession session = SinkerServer.getIbankDb();
			ObjectQuery propsQuery = new ObjectQuery(SystemProperty.class, "name IN {0}");
			propsQuery.setParameter(0, new String[]{
					"documents.payment.num_doc.length",
					"documents.payment.num_doc.check_1000_factor",
					"documents.rur_ext_fund_transfer.num_doc.check_1000_factor"
				});
			SortableObjectSet records = session.query(propsQuery);
			Map result = new HashMap();
			for (int i = 0; i < records.size(); i++)
				{
				SystemProperty prop = (SystemProperty) records.getObject(i);
				result.put(prop.name, prop.value);
				}
			return result;
			}
		catch (ChainedException e)
			{
			SinkerServer.logError("DocumentCreator: loadSystemProperties", e);
			throw new ServiceException(4,
					Messages.getMessage("CanNotCreateDocument"), e);
			}
		}

	private static String formatDate(Date d)
		{
		synchronized (dateFormat)
			{
			return dateFormat.format(d);
			}
		}

	private static boolean isAllDigits(String s)
		{
		int len = s.length();
		for (int i = 0; i < len; i++)
			{
			if (!Character.isDigit(s.charAt(i)))
				return false;
			}
		return true;
		}

	/**
	 * Returns -1 for null, empty or non-numeric strings and other types.
	 */
	static long toLong(Object v)
		{
		return v instanceof Number ? ((Number) v).longValue() :
			(v instanceof String && ((String) v).length() > 0 && isAllDigits((String) v) ? Long.parseLong((String) v) : -1);
		}
	

	/**
	 * Условие запроса, собирающее результат по просмотренным записям
	 */
	interface ContentMatcher extends Predicate
		{
		/**
		 * Read after the query has run, once matches has seen every record.
		 */
		long getResult();
		}

	/**
	 * Находит максимальный номер среди документов, созданных с from по to (по дням включительно) и
	 * совпадающих с props (индекс поля - значение). Документ без даты считается созданным в now.
	 * Записи не отбираются: запрос выполняется только ради результата.
	 */
	static class DocumentDateFilter implements ContentMatcher
		{
		private final Date from;
		private final Date to;
		private final Date now;
		private final Properties props;
		private final int numberIndex;
		/**
		 * Starts at 0, so the result is 0 when no record matches; each instance serves one query.
		 */
		private long maxNumber = 0;

		DocumentDateFilter(Date from, Date to, Date now, Properties props, int numberIndex)
			{
			this.from = from;
			this.to = to;
			this.now = now;
			this.props = props;
			this.numberIndex = numberIndex;
			}

		public boolean matches(Object obj)
			{
			Object[] content = (Object[]) obj;
			// A non-null content[0] must be a Date, or the cast throws ClassCastException.
			Date date = content.length > 0 && content[0] != null ? (Date) content[0] : now;
			try
				{
				synchronized (dateFormat)
					{
					// Formatting and then parsing cuts a date to midnight in the default time
					// zone. from is cut the same way, while to is compared as is, so documents
					// dated 31 December still pass.
					Date day = dateFormat.parse(dateFormat.format(date));
					if (day.before(dateFormat.parse(dateFormat.format(from))) || day.after(to))
						return false;
					}
				}
			catch (java.text.ParseException e)
				{
				return false;
				}
			Enumeration e = props.keys();
			while (e.hasMoreElements())
				{
				String idx = (String) e.nextElement();
				int i = Integer.parseInt(idx);
				// Property values are Strings, so only String content values can match; a missing
				// index rejects the record.
				if (i >= content.length || !props.getProperty(idx).equals(content[i]))
					return false;
				}
			// A non-numeric number gives -1 from toLong and never raises the maximum.
			long number = numberIndex >= content.length ? 0 : toLong(content[numberIndex]);
			if (number > maxNumber)
				maxNumber = number;
			// Always false, so the query returns no records and only maxNumber changes.
			return false;
			}

		public long getResult()
			{
			return maxNumber;
			}
		}
	}
