package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.SksOperation;
import com.melrinia.sinker.core.SksSaldo;
import com.melrinia.sinker.util.ArraySort;
import com.melrinia.util.ContentGroup;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SortableObjectSet;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * SKS DataLoader
 *
 */
public class SksLoader implements DataLoader {
	/**
	 * SimpleDateFormat is not thread-safe, so each load works on its own copy of this shared
	 * template.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	public SksLoader() {
	}

	@Override
	public ServiceResponse load(ServiceRequest3 request) {
		final Properties params = request.params;
		final DatabaseConnection db = (DatabaseConnection) params.get("$client_db");
		final Vector result = new Vector();
		// For every requested boundary the result gets a status content with "code" ("0" or "4",
		// plus "msg" on failure), followed by a ContentGroup only on success, so readers must
		// check each code before taking the next element.
		final Enumeration reqEnum = ((Vector) request.data).elements();

		while (reqEnum.hasMoreElements()) {
			final DefaultContent infoCode = new DefaultContent("");
			try {
				final ContentResult sksData = loadSksData(db, (DefaultContent) reqEnum.nextElement());
				final ContentGroup ce = new ContentGroup(sksData.header, sksData.rows);
				infoCode.add("code", "0");
				result.addElement(infoCode);
				result.addElement(ce);
			} catch (Exception ex) {
				Handler.writeLog("SksLoader: " + Messages.getMessage("CanNotGetSksOpers"), ex);
				infoCode.add("code", "4");
				infoCode.add("msg", ex.getMessage());
				result.addElement(infoCode);
			}
		}
		return new ServiceResponse(request.uid, result, "object");
	}

	/**
	 *
	 * @return true, всегда
	 */
	@Override
	public boolean isReusable() {
		return true;
	}

	/**
	 * Выбрать из базы системы данные по операциям счета
	 * @param db соединение с базой данных
	 * @param boundaryContent контент, указывающий идентификатор и даты
	 * @return ContentResul c шапкой и перечнем операций
	 * @exception DocSyncException в случае сбоя базы системы
	 * @exception ParseException в случае сбоя разбора параметров
	 */
	protected ContentResult loadSksData(DatabaseConnection db, DefaultContent boundaryContent) throws DocSyncException, ParseException {
		final ContentResult result = new ContentResult();
		// Amounts are written with exactly two decimals, '.' as separator and no grouping, e.g.
		// 1234.5 becomes "1234.50" regardless of locale.
		final DecimalFormat amountFormat = new DecimalFormat();
		amountFormat.setMinimumFractionDigits(2);
		amountFormat.setMaximumFractionDigits(2);
		amountFormat.setGroupingUsed(false);
		final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		amountFormat.setDecimalFormatSymbols(symbols);
		final String sksIdStr = boundaryContent.getValue("SKS_ID");
		final String from = boundaryContent.getValue("BDATE");
		final String to = boundaryContent.getValue("EDATE");

		// выборка операций счета
		final SimpleDateFormat localDateFormat = (SimpleDateFormat) dateFormat.clone();
		final DateBoundTracker tracker = new DateBoundTracker(this, localDateFormat.parse(from));
		// BDATE and EDATE are passed as strings while BDATE is also parsed as dd.MM.yyyy; a
		// malformed BDATE throws ParseException and a non-numeric SKS_ID throws
		// NumberFormatException before any query runs.
		final ObjectQuery query = new ObjectQuery(SksOperation.class, "sksId=={0} && " +
				"transDate match{1} && transDate>={2} && transDate<={3}",
				new Object[] {new Long(sksIdStr), tracker, from, to});
		final SortableObjectSet tmpOpers = db.query(query);
		final int operCount = tmpOpers.size();
		final SksOperation[] opers = new SksOperation[operCount];
		for (int i = 0; i < operCount; i++) {
			opers[i] = (SksOperation) tmpOpers.getObject(i);
		}
		ArraySort.sort(opers);

		// выборка остатков
		final String boundaryQuery = "sksId=={0} && " +
				"saldoDate>={1} && saldoDate<={2}";
		final ObjectQuery query2 = new ObjectQuery(SksSaldo.class, boundaryQuery,
				new Object[] {new Long(sksIdStr), from, to});
		final SortableObjectSet tmpSaldos = db.query(query2);
		final int saldoCount = tmpSaldos.size();
		// Scale 2 keeps totals as "0.00" when no saldo rows exist or all amounts are null.
		BigDecimal debet = BigDecimal.valueOf(0, 2);
		BigDecimal credit = BigDecimal.valueOf(0, 2);
		final SksSaldo[] saldos = new SksSaldo[saldoCount];
		for (int i = 0; i < saldoCount; i++) {
			final SksSaldo sksSaldo = (SksSaldo) tmpSaldos.getObject(i);
			if (sksSaldo.debetAmount != null) {
				debet = debet.add(sksSaldo.debetAmount);
			}
			if (sksSaldo.creditAmount != null) {
				credit = credit.add(sksSaldo.creditAmount);
			}
			saldos[i] = sksSaldo;
		}
		ArraySort.sort(saldos);
		// The closing balance is the remainder of the last saldo after sorting, so it depends on
		// sortArray ordering saldos by date; with no saldos it stays 0.00.
		BigDecimal closeBalans = BigDecimal.valueOf(0, 2);
		if (saldoCount > 0) {
			closeBalans = saldos[saldoCount - 1].remainder;
		}

		final Date lastOperDate = tracker.matchedDate;

		//=====================================================================
		// собираем полученные данные в контент-объекты
		//=====================================================================
		// подготовим шапку
		result.header = new DefaultContent("");
		result.header.add("DV", amountFormat.format(debet));
		result.header.add("CV", amountFormat.format(credit));
		result.header.add("CB", amountFormat.format(closeBalans));
		result.header.add("LOD", lastOperDate == null ? "" : localDateFormat.format(lastOperDate));

		// теперь переформатируем операции

		Vector rows = new Vector(saldoCount);

		for (int i = 0; i < opers.length; i++) {
			final DefaultContent cEntry = opers[i].toDefaultContent(amountFormat);
			// ID is the position in the sorted operation list, not a database identifier, so it is
			// stable only for one response.
			cEntry.add("ID", Integer.toString(i));
			rows.addElement(cEntry);
		}
		result.rows = rows;
		return result;
	}
}
