/*
 * Builds acquiring-operation statements for a batch of queries. load runs loadOperations for each
 * element of the request data. loadOperations has buildOperationQuery assemble a filter string
 * with numbered placeholders, binds those placeholders and runs the query on the client database.
 * It then totals the amounts and returns a header with the totals plus one row per sorted
 * operation. Amounts are formatted by amountFormat and dates by the shared dateFormat.
 */
package com.melrinia.sinker;

import com.melrinia.util.ContentGroup;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.EquaringOperation;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Создание выписки по экваирингу
 */
public class EquaringLoader implements DataLoader {

	/**	формат даты	*/
	protected final static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	/**
	 * Configured in the constructor to exactly two decimals, '.' as separator and no grouping, so
	 * 1234.5 formats as "1234.50".
	 */
	protected DecimalFormat amountFormat;

	public EquaringLoader() {
		amountFormat = new DecimalFormat();
		amountFormat.setMinimumFractionDigits(2);
		amountFormat.setMaximumFractionDigits(2);
		amountFormat.setGroupingUsed(false);
		DecimalFormatSymbols separat = new DecimalFormatSymbols();
		separat.setDecimalSeparator('.');
		amountFormat.setDecimalFormatSymbols(separat);
	}

	@Override
	public boolean isReusable() {
		return true;
	}

	@Override
	public ServiceResponse load( ServiceRequest3 request) {
		DatabaseConnection connection = (DatabaseConnection)request.params.get("$client_db");
		Vector result = new Vector();
		Enumeration iter = ((Vector)request.data).elements();
		DefaultContent query;
		ContentResult res;
		ContentGroup content;
		// Each query adds a code element. On success it is "0" followed by its ContentGroup; on
		// failure it is "4" with the exception message and no group. One failed query therefore
		// does not stop the rest.
		while( iter.hasMoreElements()) {
			query = new DefaultContent("");
			try {
				res = loadOperations( connection, (DefaultContent)iter.nextElement());
				content = new ContentGroup( res.header, res.rows);
				query.add( "code", "0");
				result.addElement( query);
				result.addElement( content);
			} catch( Exception e) {
				Handler.writeLog("EquaringLoader: " + Messages.getMessage("CanNotGetEquOpers"), e);
				query.add( "code", "4");
				query.add( "msg", e.getMessage());
				result.addElement( query);
			}
		}
		return new ServiceResponse( request.uid, result, "object");
	}

	/**
	 * Создает выписку по операциям эквайринга
	 * за период от BDATE до EDATE
	 * Если заданы MIN_AMOUNT и MAX_AMOUNT, то ограничивает сумму операций
	 */
	protected ContentResult loadOperations( DatabaseConnection connection, DefaultContent request) throws SinkerException {
		ContentResult result = new ContentResult();
		try {
			String binCode = (String)request.getFieldValue( "BIN_CODE");
			String cardNumber = (String)request.getFieldValue( "CARD_NUMBER");
			String cycleCode = (String)request.getFieldValue( "CYCLE_CODE");

			String query = buildOperationQuery(request, binCode, cardNumber, cycleCode);
			// Placeholder indices are fixed. Indices 0 to 2 are the wildcard filters, bound only
			// when buildOperationQuery added the matching clause. Indices 3 and 4 are shop and
			// terminal, always bound, even as null. Index 5 onward holds the operation ids.
			ObjectQuery dbQuery = new ObjectQuery( EquaringOperation.class, query);
			if( binCode != null)
				dbQuery = dbQuery.setParameter( 0, new WildcardNameFilter( this, binCode));
			if( cardNumber != null)
				dbQuery = dbQuery.setParameter( 1, new WildcardNameFilter( this, cardNumber));
			if( cycleCode != null)
				dbQuery = dbQuery.setParameter( 2, new WildcardNameFilter( this, cycleCode));
			dbQuery = dbQuery.setParameter( 3, (String)request.getFieldValue( "SHOP_ID"));
			dbQuery = dbQuery.setParameter( 4, (String)request.getFieldValue( "TERMINAL_ID"));
			String operationIds = (String)request.getFieldValue( "OPERATION_ID");
			if( operationIds != null) {
				// Tokens are taken in the same order buildOperationQuery numbered them, so "12,15"
				// binds "12" to {5} and "15" to {6}.
				StringTokenizer idValues = new StringTokenizer( operationIds, ",");
				int paramIndex = 5;
				while( idValues.hasMoreTokens())
					dbQuery = dbQuery.setParameter( paramIndex++, idValues.nextToken());
			}

			SortableObjectSet dbResult = connection.query( dbQuery);

			Vector operations = new Vector( dbResult.size());
			EquaringOperation operation;
			BigDecimal totalAmount = new BigDecimal( 0);
			BigDecimal feeAmount = new BigDecimal( 0);
			BigDecimal compensAmount = new BigDecimal( 0);
			// One pass sums amount, fee and compensation over all operations before sorting, so
			// the totals do not depend on order.
			int operationCount = dbResult.size();
			ArrayList sortedOpers = new ArrayList( operationCount);
			for( int i = 0; i < operationCount; ++i) {
				operation = (EquaringOperation)dbResult.getObject( i);
				totalAmount = totalAmount.add( operation.amount);
				feeAmount = feeAmount.add( operation.feeAmount);
				compensAmount = compensAmount.add( operation.compensAmount);
				sortedOpers.add( operation);
			}
			// Sorts by the operations' natural ordering, which fixes row order and so the IDs
			// assigned below.
			Collections.sort( sortedOpers);

			// сформируем заголовок отчета
			result.header = new DefaultContent("");
			result.header.add( "AM", amountFormat.format( totalAmount));
			result.header.add( "COM", amountFormat.format(feeAmount));
			result.header.add( "R_AM", amountFormat.format(compensAmount));
			// OC is the number of operations returned, equal to the number of rows.
			result.header.add( "OC", String.valueOf(operationCount));
			Iterator iter = sortedOpers.iterator();
			DefaultContent content;
			// counter gives each row its own ID, starting at "0".
			int counter = 0;
			while(iter.hasNext()) {
				operation = (EquaringOperation)iter.next();
				// тут сгенерим контент операции
				content = operation.toDefaultContent( amountFormat);
				content.add( "ID", Integer.toString(counter++));
				operations.addElement( content);
			}
			result.rows = operations;
			return result;
		} catch( Exception e) {
			Handler.writeLog( "ExtractLoader: " + Messages.getMessage("CanNotGetOpers"), e);
			throw new SinkerException( 4, Messages.getMessage("CanNotGetOpers"), e);
		}
	}

	/**
	 * BDATE and EDATE are required, since parsing a null string throws; the other fields add
	 * clauses only when present. Amounts pass through BigDecimal after trimming, so " 100.5 "
	 * becomes amount>=100.5.
	 */
	private String buildOperationQuery(DefaultContent request, String binCode, String cardNumber, String cycleCode) throws ParseException {

		// читаем код РПТ
		String shopId = (String)request.getFieldValue( "SHOP_ID");
		// читаем код ТСО
		String terminalId = (String)request.getFieldValue( "TERMINAL_ID");

		// читаем период
		Date bdate = dateFormat.parse( (String)request.getFieldValue("BDATE"));
		Date edate = dateFormat.parse((String)request.getFieldValue("EDATE"));

		// сформируем запрос на выборку операций
		String query = "shopId=={3} && terminalId=={4}";

		query += " && operDate>='" +
				dateFormat.format(bdate) +
				'\'';
		// The end day is moved forward one day and compared with a strict <, so operations at any
		// time on the EDATE day are included. Date.setDate rolls past the month end into the next
		// month.
		edate.setDate(edate.getDate() + 1);
		query += " && operDate<'" +
				dateFormat.format(edate) +
				'\'';
		String compensDate = (String)request.getFieldValue("BCOMPENS_DATE");
		if(compensDate != null) {
			Date cdate = dateFormat.parse(compensDate);
			query += " && compensDate>='" +
					dateFormat.format(cdate) +
					'\'';
		}
		compensDate = (String)request.getFieldValue("ECOMPENS_DATE");
		if(compensDate != null) {
			Date cdate = dateFormat.parse(compensDate);
			// Same one-day shift as for EDATE, which makes ECOMPENS_DATE inclusive.
			cdate.setDate(cdate.getDate() + 1);
			query += " && compensDate<'" +
					dateFormat.format(cdate) +
					'\'';
		}

		if( binCode != null)
			query += " && binCode match {0}";
		if( cardNumber != null)
			query += " && cardNumber match {1}";
		if( cycleCode != null)
			query += " && cycleCode match {2}";

		String param = (String)request.getFieldValue( "MIN_AMOUNT");
		if( param != null)
			query += " && amount>=" + new BigDecimal( param.trim()).toPlainString();
		param = (String)request.getFieldValue( "MAX_AMOUNT");
		if( param != null)
			query += " && amount<=" + new BigDecimal( param.trim()).toPlainString();

		param = (String)request.getFieldValue( "OPERATION_ID");
		if( param != null) {
			query += " && (";
			StringTokenizer values = new StringTokenizer( param, ",");
			int paramIndex = 5;
			// Each token appends "operationId=={n} || ", then the trailing " || " (four
			// characters) is cut and the group closed. For example, "12,15" yields " &&
			// (operationId=={5} || operationId=={6})".
			do {
				values.nextToken();
				query += ("operationId=={" + paramIndex++ + "}" + " || ");
			} while( values.hasMoreTokens());
			query = query.substring( 0, query.length() - 4) + ")";
		}
		return query;
	}
}
