/*
 * Answers a currency-rates list request. The rates are loaded either for the DATE parameter or,
 * when it is absent, through a closest-date search with no date. Each rate whose ISO code the
 * currency lookup knows becomes a row with name, code, nominal and two rate values. The lastDate
 * field is shared state: handle sets it from the request, the loaders may overwrite it with the
 * date actually found, and the response reports it under DATE.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.Rate;
import com.melrinia.util.ChainedException;
import com.melrinia.ui.CurrencyLookup;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.ServiceRequest;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class RatesLoader implements RequestHandler {
	public static final String DATE_PARAM = "DATE";
	public static final String DATE_TAG = "DATE";
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Holds the request's date string until a closest-date search replaces it with the formatted
	 * date of the rates it found.
	 */
	String lastDate;

	public boolean usesClientDb() {
		return true;
	}

	public Response handle(ServiceRequest request) throws ServiceException {
		BudgetOperationBundle result = new BudgetOperationBundle();
		result.operations = new Vector();
		String rset = "doc/rates";
		lastDate = request.parameters.getProperty(DATE_PARAM);
		try {
			SortableObjectSet set;
			if (lastDate == null)
				set = loadLatestRates();
			else
				set = loadRatesForSavedDate();

			result.parameters = new KeyValueContent("");
			result.parameters.putField("CT", rset);
			// With no rates the response still carries CT and DATE, so the client sees which date
			// was tried.
			if (set.size() == 0) {
				result.parameters.putField(DATE_TAG, lastDate);
				return new Response(request.queryName, result, "list");
			}

			for (Enumeration en = set.enumerate(); en.hasMoreElements();) {
				Rate rate = (Rate) en.nextElement();

				CurrencyInfo info = CurrencyLookup.findByIsoCode(rate.isoCode);
				// A rate whose ISO code is not in the currency lookup is skipped without any
				// error.
				if (info == null)
					continue;
				KeyValueContent batch = new KeyValueContent("");
				batch.setField("N", info.name);
				batch.setField("C", rate.isoCode);
				batch.setField("Q", Integer.toString(rate.nominal));
				batch.setField("CBR", rate.cbr == null ? "" : rate.cbr
						.toString());
				// MICEXR is sent as an empty string when the rate is null or equals BigDecimal
				// "0.0".
				batch.setField(
						"MICEXR",
						rate.micexr == null
								|| rate.micexr.equals(new BigDecimal("0.0")) ? ""
								: rate.micexr.toString());

				result.operations.addElement(batch);
			}
			result.parameters.putField(DATE_TAG, lastDate);
			return new Response(request.queryName, result, "list");
		} catch (ChainedException e) {
			SinkerServer.logError("RatesLoader: " + Messages.getMessage("CurrencyRatesNotFound"), e); 
			throw new ServiceException(4, Messages.getMessage("CurrencyRatesNotFound"), e); 
		}
	}

	private SortableObjectSet loadLatestRates() throws ChainedException {
		return loadRatesForDate(null);
	}

	private SortableObjectSet loadRatesForDate(Date date) throws ChainedException {
		// Runs two queries: the match query lets the selector record the closest date, and the
		// second query fetches every rate with exactly that date. When no date is recorded, the
		// set from the first query is returned.
		ClosestDateSelector selector = new ClosestDateSelector(date);
		SortableObjectSet set = SinkerServer.getIbankDb().query(
				new ObjectQuery(Rate.class, "date match {0}")
						.setParameter(0, selector));
		if (selector.closest != null) {
			set = SinkerServer.getIbankDb().query(
					new ObjectQuery(Rate.class, "date=={0}")
							.setParameter(0, selector.closest));
			// The date found is written back as day.month.four-digit year, the same pattern that
			// loadRatesForSavedDate parses.
			lastDate = dateFormat.format(selector.closest);
		}
		return set;
	}

	private SortableObjectSet loadRatesForSavedDate() throws ChainedException {
		SortableObjectSet set = SinkerServer.getIbankDb().query(
				new ObjectQuery(Rate.class, "date match {0}")
						.setParameter(0, new DateStringFilter(this)));
		if (set.size() == 0) {
			try {
				// Nothing matched the string, so it is parsed and the nearest date is searched. If
				// parsing fails, the trace is printed, the empty set is returned and the response
				// reports the raw requested string.
				set = loadRatesForDate(dateFormat.parse(lastDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return set;
	}

}
