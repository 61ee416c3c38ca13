/*
 * Answers a contract list request by reading optional filter parameters and building a query
 * condition string over Contract fields. It runs that query on the client database session and
 * turns each contract found into a flat key-value record. Text filters are escaped and embedded as
 * quoted literals, while dates and the status list become numbered placeholders that are bound
 * afterwards in the same order they were added. Dates use dd.MM.yyyy and amounts use two fixed
 * decimals, both through shared static formatters. The records go back in a BudgetOperationBundle
 * together with the content type and the caller's Filter parameter.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ChainedException;
import com.melrinia.util.ObjectQuery;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.Messages;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.sinker.core.Contract;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ContractListLoader implements RequestHandler
{
	/**
	 * Shared by the parsing of the C_DATE, BDate and EDate filters and by the formatting of every
	 * date field in the output: day, month and four-digit year, with leading zeros.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	private static DecimalFormat amountFormat;
	/**
	 * Sets up amounts with a dot separator, no grouping, at least one integer digit and exactly
	 * two fraction digits, so 1234.5 prints as 1234.50 and 0.5 as 0.50. Extra digits are rounded
	 * by DecimalFormat's default half-even mode.
	 */
	static
	{
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		amountFormat = new DecimalFormat();
		amountFormat.setDecimalFormatSymbols(dfs);
		amountFormat.setMinimumFractionDigits(2);
		amountFormat.setMaximumFractionDigits(2);
		amountFormat.setMinimumIntegerDigits(1);
		amountFormat.setGroupingUsed(false);
	}

	/**
	 * Content type tag written as CT into every record and into the bundle parameters.
	 */
	private static final String CONTRACT_TYPE = "doc/contract";

	public ContractListLoader()
	{
	}

	/**
	 * The session is taken from the request's $client_db property and passed on unchecked, and the
	 * bundle is returned with response kind list.
	 */
	public Response handle(ServiceRequest request) throws ServiceException
	{
		Properties parameters = request.parameters;
		DatabaseSession session = (DatabaseSession)parameters.get("$client_db");
		BudgetOperationBundle contracts = loadContracts(session, parameters);
		return new Response(request.queryName, contracts, "list");
	}

	private BudgetOperationBundle loadContracts(DatabaseSession session, Properties parameters) throws ServiceException
	{
		// A clause is preceded by " && " only once the condition is non-empty, so any subset of
		// filters gives a well-formed condition, and with no filters it stays empty.
		StringBuffer queryCondition = new StringBuffer("");
		// filter collects the accepted values, but only its contractConcludeDate is read again, to
		// decide whether the first date placeholder gets bound.
		Contract filter = new Contract();
		// i numbers the placeholders in the order they are appended, and the binding block below
		// must bind them in that same order. Example: with only STATUS and EDate given, the
		// condition is status IN {0} && contractEndDate match {1}, and j binds the Integer array
		// at 0 and the EndDateValue at 1.
		int i = 0;
		String C_NUM = parameters.getProperty("C_NUM");
		if (C_NUM != null && C_NUM.length() > 0)
		{
			// Quotes and backslashes are escaped so the value stays inside the quoted has literal.
			String p_c_num = escapeQuotes(C_NUM);
			queryCondition = queryCondition.append("contractNum has \"").append(p_c_num).append("\"");
			filter.contractNum = p_c_num;
		}
		String C_DATE = parameters.getProperty("C_DATE");
		Date p_c_date;
		if (C_DATE != null && C_DATE.length() > 0)
		{
			try
			{
				p_c_date = dateFormat.parse(C_DATE);
				if (queryCondition.length() > 0)
					queryCondition = queryCondition.append(" && ");
				queryCondition = queryCondition.append("contractConcludeDate match {").append(i++).append("}");
				filter.contractConcludeDate = p_c_date;
			}
			catch (ParseException e)
			{
				// A C_DATE that does not match dd.MM.yyyy is reported as an invalid parameter with
				// code 4.
				throw new ServiceException(4,
						Messages.getMessage("InvalidParam", "C_DATE"));
			}
		}
		String CA_NAME = parameters.getProperty("CA_NAME");
		if (CA_NAME != null && CA_NAME.length() > 0)
		{
			String p_ca_name = escapeQuotes(CA_NAME);
			if (queryCondition.length() > 0)
				queryCondition = queryCondition.append(" && ");
			queryCondition = queryCondition.append("counteragent has \"").append(p_ca_name).append("\"");
			filter.counteragent = p_ca_name;
		}
		String CA_INN = parameters.getProperty("CA_INN");
		if (CA_INN != null && CA_INN.length() > 0)
		{
			String p_ca_inn = escapeQuotes(CA_INN);
			if (queryCondition.length() > 0)
				queryCondition = queryCondition.append(" && ");
			queryCondition = queryCondition.append("counteragentInn has \"").append(p_ca_inn).append("\"");
			filter.counteragentInn = p_ca_inn;
		}
		String CA_KPP = parameters.getProperty("CA_KPP");
		if (CA_KPP != null && CA_KPP.length() > 0)
		{
			String p_ca_kpp = escapeQuotes(CA_KPP);
			if (queryCondition.length() > 0)
				queryCondition = queryCondition.append(" && ");
			queryCondition = queryCondition.append("counteragentKpp has \"").append(p_ca_kpp).append("\"");
			filter.counteragentKpp = p_ca_kpp;
		}
		String STATUS = parameters.getProperty("STATUS");
		Integer[] p_status = null;
		if (STATUS != null)
		{
			// STATUS is a semicolon-separated list of integers bound to a single IN placeholder,
			// so 1;6;9 becomes the array {1, 6, 9}.
			StringTokenizer st = new StringTokenizer(STATUS, ";");
			p_status = new Integer[st.countTokens()];
			for (int j = 0; st.hasMoreTokens(); j++)
				p_status[j] = Integer.valueOf(st.nextToken());
			if (queryCondition.length() > 0)
				queryCondition = queryCondition.append(" && ");
			queryCondition = queryCondition.append("status IN {").append(i++).append("}");
		}

		Date p_BDate = null;
		String BDate = parameters.getProperty("BDate");
		if (BDate != null && BDate.trim().length() != 0)
		{
			// The ParsePosition overload of parse is used here, and any exception raised inside
			// this block is reported as an invalid BDate.
			ParsePosition pp = new ParsePosition(0);
			try
			{
				p_BDate = dateFormat.parse(BDate, pp);
				if (queryCondition.length() > 0)
					queryCondition = queryCondition.append(" && ");
				queryCondition = queryCondition.append("contractBeginDate match {").append(i++).append("}");
				filter.contractBeginDate = p_BDate;
			}
			catch (Exception e)
			{
				throw new ServiceException(4,
						Messages.getMessage("InvalidParam", "BDate"));
			}
		}
		Date p_EDate = null;
		String EDate = parameters.getProperty("EDate");
		if (EDate != null && EDate.trim().length() != 0)
		{
			ParsePosition pp = new ParsePosition(0);
			try
			{
				p_EDate = dateFormat.parse(EDate, pp);
				if (queryCondition.length() > 0)
					queryCondition = queryCondition.append(" && ");
				// EDate is the last placeholder, so i is not advanced after it.
				queryCondition = queryCondition.append("contractEndDate match {").append(i).append("}");
				filter.contractEndDate = p_EDate;
			}
			catch (Exception e)
			{
				throw new ServiceException(4,
						Messages.getMessage("InvalidParam", "EDate"));
			}
		}
		try
		{
			// Binding follows the same fixed sequence that numbered the placeholders: conclude
			// date, status, begin date, end date, each only if its filter was given.
			ObjectQuery query = new ObjectQuery(Contract.class, queryCondition.toString());
			int j = 0;
			if (filter.contractConcludeDate != null)
				query.bindParameter(j++, new ConcludeDateValue(filter.contractConcludeDate));
			if (p_status != null)
				query.bindParameter(j++, p_status);
			if (p_BDate != null)
				query.bindParameter(j++, new BeginDateValue(p_BDate));
			if (p_EDate != null)
				query.bindParameter(j, new EndDateValue(p_EDate));
			SortableObjectSet contracts = session.query(query);
			int count = contracts.size();

			Vector operations = new Vector();
			for (int k = 0; k < count; k++)
			{
				Contract contr = (Contract)contracts.getObject(k);
				// Each contract is flattened to string fields, and a missing begin date, end date
				// or amount becomes an empty string rather than being left out.
				KeyValueContent operation = new KeyValueContent("");
				operation.putField("CT", CONTRACT_TYPE);
				operation.putField("CONTRACT_CONCLUDE_DATE", dateFormat.format(contr.contractConcludeDate));
				operation.putField("CONTRACT_NUM", contr.contractNum);
				operation.putField("CONTRACT_BEGIN_DATE", contr.contractBeginDate == null ? "" : dateFormat
						.format(contr.contractBeginDate));
				operation.putField("CONTRACT_END_DATE", contr.contractEndDate == null ? "" : dateFormat
						.format(contr.contractEndDate));
				operation
						.putField("CONTRACT_SUM", contr.contractSum == null ? "" : amountFormat.format(contr.contractSum));
				operation.putField("IS_SUM_CONTROL", contr.isSumControl);
				operation.putField("COUNTERAGENT", contr.counteragent);
				operation.putField("COUNTERAGENT_INN", contr.counteragentInn);
				operation.putField("COUNTERAGENT_KPP", contr.counteragentKpp);
				operation.putField("DETAILS", contr.details);
				operation.putField("STARTING_EXECUTED_SUM",
						contr.startingExecutedSum == null ? "" : amountFormat.format(contr.startingExecutedSum));
				operation.putField("EXECUTED", contr.executed == null ? "" : amountFormat.format(contr.executed));
				operation.putField("ON_PROCESSING",
						contr.onProcessing == null ? "" : amountFormat.format(contr.onProcessing));
				// Status, id and version are written as decimal text.
				operation.putField("ST", Integer.toString(contr.status));
				operation.putField("ID", Long.toString(contr.id));
				operation.setField("V", Long.toString(contr.version));

				operations.addElement(operation);

			}
			BudgetOperationBundle result = new BudgetOperationBundle();
			result.operations = operations;
			// The bundle parameters echo the content type and the caller's Filter parameter back
			// in the response.
			result.parameters = new KeyValueContent(CONTRACT_TYPE);
			result.parameters.putField("CT", CONTRACT_TYPE);
			result.parameters.putField("Filter", parameters.getProperty("Filter"));
			return result;
		}
		catch (ChainedException e)
		{
			// Query failures are logged with their cause and rethrown as code 4 with the same
			// localized message.
			SinkerServer.logError("ReferenceContentsLoader: " + Messages.getMessage("CanNotLoadContractList"), e);
			throw new ServiceException(4, Messages.getMessage("CanNotLoadContractList"), e);
		}
	}

	/**
	 * Reports that this handler works on the client database, which handle reads from $client_db.
	 */
	public boolean usesClientDb()
	{
		return true;
	}

	/**
	 * Prefixes every double quote and backslash with a backslash, so the input a"b\c becomes
	 * a\"b\\c, leaving the result safe to place between the double quotes of a has clause.
	 */
	private String escapeQuotes(String rawString)
	{
		StringBuilder sb = new StringBuilder(rawString.length());
		char[] raw = rawString.toCharArray();
		for (int i = 0; i < rawString.length(); i++)
		{
			if (raw[i] == '"' || raw[i] == '\\')
				sb.append('\\');
			sb.append(raw[i]);
		}
		return sb.toString();
	}
}
