/*
 * Answers statement requests by finding an account, querying its operations for a date range with
 * optional filters, and turning the result into a parameter row of balances and totals plus a
 * sorted list of formatted operation rows. handle takes one of two paths. It either loops over a
 * vector of per-account filter rows from the request context, or it reads one account and one
 * filter set from the request properties. Both paths end in buildStatement, which builds the query
 * text with buildOperationQuery and binds placeholders {0} to {3}. It then takes turnover and
 * balances either from stored saldo records or from the matched operations. The per-instance
 * dateFormat is shared by query building, date checking and output formatting.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ChainedException;
import com.melrinia.util.ObjectQuery;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.ComparatorFactory;
import com.melrinia.ui.ClosedOperDateLookup;
import com.melrinia.ui.DateUtils;
import com.melrinia.service.Response;
import com.melrinia.ui.StringUtils;
import com.melrinia.ui.EncodedText;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.ExtendedFieldsResolver;
import com.melrinia.ui.RecordGroup;
import com.melrinia.ui.Messages;
import com.melrinia.util.XmlElement;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ExtAccountOperation;
import com.melrinia.sinker.core.ExtAccountSaldo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.SystemProperty;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Implements RequestHandler. Apart from dateFormat it holds no instance state, so each call to
 * handle works only from its own request.
 */
public class ExtractLoader implements RequestHandler
{
	public static final String DOC_EXTRACT_PATH  = "doc/extract";
	
	/**
	 * Read from the request properties. Together with the account currency, these two values
	 * select the comparator that orders the operation rows.
	 */
	public static final String SORTING_ORDER_KEY = "SORTING_ORDER";
	public static final String FORMAT_KEY        = "FORMAT";
	
	/**
	 * These filter keys are read both from request properties and from context filter rows. Those
	 * listed in FILTER_KEYS are also echoed into the result parameters.
	 */
	public static final String OPER_TYPE_KEY     = "OPER_TYPE";
	public static final String CORR_BANK_BIC_KEY = "CORR_BANK_BIC";
	public static final String CORR_ACC_KEY      = "CORR_ACC";
	public static final String OPER_CODE_KEY     = "OPER_CODE";
	public static final String PAY_DOC_CIPHER_KEY= "PAY_DOC_CIPHER";
	public static final String PAY_DOC_NUM_KEY   = "PAY_DOC_NUM";
	public static final String PAY_DOC_DATE_KEY  = "PAY_DOC_DATE";
	public static final String IS_EXT_ACCOUNT_KEY= "IS_EXT_ACCOUNT";
	
	/**
	 * bic and accs identify the account in the single-account path, and ACCOUNT_ID replaces both
	 * when present. TYPE is required there and ends up in the result as CT.
	 */
	public static final String BIC_KEY  = "bic";
	public static final String ACCS_KEY  = "accs";
	public static final String TYPE_KEY  = "TYPE";
	public static final String IS_OPERS_WITH_EDS_KEY  = "IS_OPERS_WITH_EDS";
	public static final String ACCOUNT_ID_KEY  = "ACCOUNT_ID";
	
	/**
	 * The lower-case date keys are used only by the single-account path; the vector path reads
	 * BDATE and EDATE instead. OPER_HASH carries a comma-separated list that is bound as query
	 * parameter {3}.
	 */
	public static final String BDATE_KEY  = "bDate";
	public static final String EDATE_KEY  = "eDate";
	public static final String OPER_HASH_KEY  = "OPER_HASH";
	
	private static final String AMOUNT_FROM_KEY  = "AMOUNT_FROM";
	private static final String AMOUNT_TO_KEY    = "AMOUNT_TO";
	private static final String CORR_NAME_KEY    = "CORR_NAME";
	private static final String CORR_INN_KEY     = "CORR_INN";
	private static final String DOC_NUM_KEY      = "DOC_NUM";
	private static final String CHARGE_KBK_KEY   = "CHARGE_KBK";
	private static final String OPER_DETAILS_KEY = "OPER_DETAILS";
	private static final String FREE_BALANCE_KEY = "FREE_BALANCE";
	private static final String FREE_BALANCE_DATE_KEY = "FREE_BALANCE_DATE";
	
	private static final String EF_NAME_KEY   = "EF_NAME";
	private static final String EF_VALUE_KEY  = "EF_VALUE";
	private static final String EF_OPERAND_KEY= "EF_OPERAND";

	/**
	 * If any of these keys has text, hasAmountFilter returns true, and these keys are copied back
	 * into the result parameters. OPER_CODE, the payment document keys, EF_VALUE, EF_OPERAND and
	 * OPER_HASH are not listed. Filtering by those alone therefore still takes totals from saldo
	 * records.
	 */
	private static final String[] FILTER_KEYS = new String[] { 
		OPER_TYPE_KEY, AMOUNT_FROM_KEY, AMOUNT_TO_KEY, 
		CORR_NAME_KEY, CORR_BANK_BIC_KEY, CORR_ACC_KEY, 
		CORR_INN_KEY, DOC_NUM_KEY, CHARGE_KBK_KEY, 
		OPER_DETAILS_KEY, EF_NAME_KEY 
	};

	/**
	 * Static and shared by all instances. It turns the extended-field name, operand and escaped
	 * value into a fragment that is appended to the operation query, or returns null to add
	 * nothing.
	 */
	private static final ExtendedFieldsResolver efFilterBuilder = new ExtendedFieldsResolver();
	/**
	 * Used for date literals in the query text, for checking PAY_DOC_DATE, and for BD, ED and LOD
	 * in the result.
	 */
	private              SimpleDateFormat        dateFormat     = DateUtils.getDateFormat();
	 
	/**
	 * Returns true; handle relies on a client database session being present under the $client_db
	 * property.
	 */
	public boolean usesClientDb()
	{
		return true;
	}
	
	/**
	 * The mode depends on request.context. A non-null context must be a Vector of filter rows and
	 * yields an "object" response. Otherwise one statement is built from the properties and
	 * returned as a "list" response.
	 */
	public Response handle( ServiceRequest request )
		throws ServiceException
	{
		Properties properties = request.parameters;
        // Account, operation and saldo queries go through this session. System properties and
        // rates come from SinkerServer.getIbankDb() instead.
        DatabaseSession       db            = (DatabaseSession)properties.get("$client_db");
        String sortingOrder = properties.getProperty(SORTING_ORDER_KEY); 
        String format       = properties.getProperty(FORMAT_KEY); 
        // parseBoolean gives false for a missing or non-"true" value, so the signed-statement path
        // runs only on an explicit true.
        boolean isOpersWithEds = Boolean.parseBoolean(properties.getProperty(IS_OPERS_WITH_EDS_KEY));

        if(request.context != null)
        {
        	Vector resultVector = new Vector(); 
        	if(request.context instanceof Vector)
        	{
	        	Vector        filterVector  = (Vector)request.context;
	        	Enumeration   filterList    = filterVector.elements();
	        	BudgetOperationBundle result;
	        	Date          beginDate;        	
	        	Date          endDate;
	        	AccountInfo   accountInfo;
	        	
        		// Both dates are shared by every filter row. Blank values become null, and
        		// buildStatement then falls back to the account start date and the current date.
        		beginDate = parseDateParam(properties, "BDATE");
        		endDate   = parseDateParam(properties, "EDATE");
        		
	        	// Each filter row adds a code row followed, on success, by its RecordGroup. A
	        	// failed row adds only the code row, so readers must check the code before
	        	// expecting a group.
	        	while(filterList.hasMoreElements()) 
	        	{
	        		// Created before the try so the catch block can still fill it in and append
	        		// it.
	        		KeyValueContent errorRow = new KeyValueContent(""); 
        			try
    				{
        				KeyValueContent operatorFilter = (KeyValueContent)filterList.nextElement();
        				// ACC_ID must be a numeric string. A non-number or missing value fails in
        				// findAccountById and is reported as code 4 for this row only; later rows
        				// still run.
        				String accIdStr = (String)operatorFilter.getFieldValue("ACC_ID");
        				accountInfo = findAccountById(db, accIdStr);
        				
            			// This path always looks up an internal account by id, passes an empty
            			// statement type and never calls hasReportPermission. The whole filter
            			// row, including ACC_ID, is passed as the operation filter.
            			result = buildStatement(db, beginDate, endDate, "", accountInfo, operatorFilter, 
            					ComparatorFactory.create(sortingOrder, format, accountInfo.currency), isOpersWithEds);

            			RecordGroup rg = new RecordGroup(result.parameters, result.operations);
            			
            			// "0" marks success, while the catch branch writes "4" together with the
            			// exception message.
            			errorRow.putField("code", "0");
            			resultVector.addElement(errorRow);
            			resultVector.addElement(rg);	        			
    				}
	        		catch(Exception exc)
	        		{
	        			SinkerServer.logError("ExtractLoader: "+Messages.getMessage("CanNotGetOpers"), exc);
            			errorRow.putField("code", "4");
            			errorRow.putField("msg", exc.getMessage());
            			resultVector.addElement(errorRow);
	        		}
	        	}        		
	            return new Response(request.queryName, resultVector, "object");
        	}
        	else throw new ServiceException(4, "Request data is not an instance of java.util.Vector");
        }
        
        // Single-account path: when ACCOUNT_ID is set, accs and bic are not needed; without it,
        // both must be present.
        String accNumber = properties.getProperty(ACCS_KEY);
        String bic       = properties.getProperty(BIC_KEY);
        String accountId = properties.getProperty(ACCOUNT_ID_KEY);
        
        if(accountId == null)
        {
            if ( accNumber == null )
                throw new ServiceException(4, Messages.getMessage("ParamNotFound", ACCS_KEY));

            if ( bic == null )
            	throw new ServiceException(4, Messages.getMessage("ParamNotFound", BIC_KEY));            	
        }
        
        // An empty currency is treated as absent, so the account lookup matches on account number
        // and BIC only.
        String currency = properties.getProperty( "cur" );
        if (currency != null && currency.length() == 0 )
        	currency = null;

        String type = properties.getProperty(TYPE_KEY);
        if ( type == null )
        	throw new ServiceException(4, Messages.getMessage("ParamNotFound", TYPE_KEY));
        
        // Boolean.valueOf gives false for a missing value, so the account is internal unless
        // IS_EXT_ACCOUNT is "true" in any letter case.
        boolean isExtAccount = Boolean.valueOf(properties.getProperty(IS_EXT_ACCOUNT_KEY));
        Object  accountInfo = null;
        
        // Lookup failures are logged and surfaced as CanNotGetOpers with the original exception as
        // cause. This includes the RuntimeException thrown when zero or several accounts match.
        try
        {
            if (isExtAccount)
            {
                accountInfo = (accountId == null) ? findExtAccount(db, bic, accNumber, currency) 
                                                  : findExtAccountById(db, accountId);
            }
            else
            {
                accountInfo = (accountId == null) ? findAccount(db, bic, accNumber, currency) 
                                                  : findAccountById(db, accountId);
            }
        }
        catch(Exception exc)
		{
			SinkerServer.logError("ExtractLoader: "+Messages.getMessage("CanNotGetOpers"), exc);
			throw new ServiceException(4, 
					Messages.getMessage("CanNotGetOpers"), exc);
		}
        
        // External accounts keep their currency in content slot 3, the same slot findExtAccount
        // matches on.
        String cur = 
            isExtAccount 
                ? ((ExtAccountsInfo)accountInfo).content[3].toString()
                : ((AccountInfo)accountInfo).currency;
        
        // Checked before any operation query; without the right for this currency the request
        // fails.
        if(!hasReportPermission(db, cur))
    		throw new ServiceException(4, Messages.getMessage("HasNoReportPermissions"));        	
        
        // The properties become a filter row, or null when no filter has text; with null,
        // buildOperationQuery adds only the date bounds.
        BudgetOperationBundle result = buildStatement(db, parseDateParam(properties, BDATE_KEY), parseDateParam(properties, EDATE_KEY), 
        		type, accountInfo, collectOperationFilters(properties), ComparatorFactory.create(sortingOrder, format, cur), isOpersWithEds);
        
        return new Response( request.queryName, result, "list" );
	}
	
	/**
	 * Reads the first ClientInfo record, parses its content as XML and finds the module element
	 * with NAME=opers under ClientRights. Rouble statements need its USERUR attribute and any
	 * other currency needs USECUR. Only the exact value "true" grants access. A missing module
	 * returns false, and a missing ClientInfo throws.
	 */
	public static boolean hasReportPermission( DatabaseSession db, String cur )
		throws ServiceException
	{
		SortableObjectSet   clientInfoList;
		ClientInfo  clientInfo;
		
    	try
		{
    		// A null condition is passed, so all ClientInfo records come back and only the first
    		// one is used.
    		clientInfoList = db.query(new ObjectQuery(ClientInfo.class, null));
		}
    	catch(ChainedException exc)
		{
    		SinkerServer.logError("При получении ClientInfo", exc);
            throw new ServiceException(4, Messages.getMessage("ClientInfoNotFound"), exc);
		}
    	
        if(clientInfoList.size() == 0)
        	throw new ServiceException(4, Messages.getMessage("ClientInfoNotFound"));
        
        clientInfo = (ClientInfo)clientInfoList.getObject(0);
        
        XmlElement root = new XmlElement();
        root.setContent(clientInfo.content);
        
        XmlElement opers = root.select("ClientRights").select("module[@NAME=opers]");
        
        if(opers == null)
        	return false;
        
        // Only the code "RUR" selects the rouble attribute; a null currency falls into the USECUR
        // branch.
        if("RUR".equals(cur))
        	return "true".equals(opers.getAttribute("USERUR"));
        else	
        	return "true".equals(opers.getAttribute("USECUR"));
	}
	
	
	// -- Выборка фильтра --
	
	private static KeyValueContent collectOperationFilters(Properties parameters)
	{
		String oneFilterValue;
		// Each listed property with text is copied into the filter row under the same key, and
		// blank or missing ones are skipped.
		String[] paramNames = {AMOUNT_FROM_KEY, AMOUNT_TO_KEY, CORR_ACC_KEY, 
				CORR_BANK_BIC_KEY, CORR_INN_KEY, CORR_NAME_KEY, OPER_TYPE_KEY, 
				DOC_NUM_KEY, CHARGE_KBK_KEY, OPER_DETAILS_KEY,
				OPER_CODE_KEY, PAY_DOC_CIPHER_KEY, PAY_DOC_NUM_KEY, PAY_DOC_DATE_KEY,
				EF_NAME_KEY, EF_VALUE_KEY, EF_OPERAND_KEY, 
				OPER_HASH_KEY };
		EncodedText operatorFilter = new EncodedText();
		for ( String n : paramNames )
			if ( StringUtils.hasText(oneFilterValue = parameters.getProperty(n)) )
				if(EF_NAME_KEY.equals(n)) 
				{
					// An EF_NAME containing EMPTY is dropped, so no extended-field condition is
					// built even when EF_VALUE and EF_OPERAND were copied.
					if(!oneFilterValue.contains("EMPTY"))
						operatorFilter.setField(n, oneFilterValue);
				}
				else 
					operatorFilter.setField(n, oneFilterValue);
		// Returning null instead of an empty row lets buildOperationQuery stop after the date
		// bounds, and it makes hasAmountFilter false.
		return operatorFilter.isEmpty() ? null : operatorFilter;		
	}
	
	// -- Формирование условия выборки операций --
	
	private String buildOperationQuery(Date beginDate, Date endDate, KeyValueContent operatorFilter)
	{
		// {0} takes the account id and {1} the MaxDateQueryFilter bound in buildStatement. Every
		// later part is joined with &&, so each filter only narrows the result.
		String queryText = "accountId=={0} && date match{1}";
		
		// The lower bound is inclusive and is added only when a begin date exists; buildStatement
		// always passes one.
		if(beginDate != null)
			queryText += " && date>='" + dateFormat.format(beginDate) + "'";
		// Чтобы получить все операции (с временем и за день включая день окончания)
		// нужно искать с последующим днем
		queryText += " && date<'" + dateFormat.format(DateUtils.addDays(endDate, 1)) + "'";
		
		// Without a filter row, the query holds only the account, {1} and the date bounds.
		if(operatorFilter == null)
			return queryText;
			
		String operType;
		String amountFrom;
		String amountTo;
		String corrAcc;
		String corrName;
		String corrBankBic;
		String corrInn;
		String docNum;
        String chargeKbk;
		String operDetails;
		String operCode;
		String payDocCipher;
		String payDocNum;
		String payDocDate;
		String efName;
		String efValue;
		String efOperand;
		String efCondition;
		
		
		// "-1" keeps operations with a positive debit. Any other value, such as "1", keeps those
		// with a positive credit.
		if((operType = (String)operatorFilter.getFieldValue(OPER_TYPE_KEY)) != null)
		{
			if(operType.equals("-1")) // Списание
				queryText += " && debit>0.00";
			else
				queryText += " && credit>0.00";
		}

		// Amounts pass through BigDecimal, so only a numeric literal reaches the query text. Each
		// bound matches when either credit or debit meets it. For example, AMOUNT_FROM "1e3"
		// becomes 1000 and keeps an operation with a debit of 1500.
		if((amountFrom = (String)operatorFilter.getFieldValue(AMOUNT_FROM_KEY)) != null)
		{
			amountFrom = toAmountLiteral(amountFrom);
			queryText += " && (credit>=" + amountFrom + " || debit>=" + amountFrom + ")"; 
		}
				
		// The upper bound is also tested against credit or debit, so an operation passes when
		// either side is at most the limit.
		if((amountTo = (String)operatorFilter.getFieldValue(AMOUNT_TO_KEY)) != null)
		{
			amountTo = toAmountLiteral(amountTo);
			queryText += " && (credit<=" + amountTo + "|| debit<=" + amountTo + ")"; 
		}
		
		// Text values go between double quotes after escapeQuotes, so a quote or backslash inside
		// the value stays part of the literal. The name and, further down, KBK and payment purpose
		// use the has operator, while BIC, INN and account use ==.
		if((corrName = (String)operatorFilter.getFieldValue(CORR_NAME_KEY)) != null)
		{
			corrName = escapeQuotes(corrName);
			queryText += " && corrName has \"" + corrName + "\"";
		}
		
		if((corrBankBic = (String)operatorFilter.getFieldValue(CORR_BANK_BIC_KEY)) != null)
			queryText += " && corrBankBic==\"" + escapeQuotes(corrBankBic) + "\"";

		if((corrInn = (String)operatorFilter.getFieldValue(CORR_INN_KEY)) != null)
			queryText += " && corrInn==\"" + escapeQuotes(corrInn) + "\"";
		
		// An empty CORR_ACC adds nothing. collectOperationFilters never stores blank values, but
		// filter rows from the request context may carry one.
		if((corrAcc = (String)operatorFilter.getFieldValue(CORR_ACC_KEY)) != null)
		{
			if(corrAcc.length() > 0)
				queryText += " && corrAcc==\"" + escapeQuotes(corrAcc) + "\"";			
		}

		if((docNum = (String)operatorFilter.getFieldValue(DOC_NUM_KEY)) != null) 
			queryText += " && documentNumber==\"" + escapeQuotes(docNum) + "\""; 

        if((chargeKbk = (String)operatorFilter.getFieldValue(CHARGE_KBK_KEY)) != null) 
            queryText += " && chargeKbk has \"" + escapeQuotes(chargeKbk) + "\"";
		
		if((operDetails = (String)operatorFilter.getFieldValue(OPER_DETAILS_KEY)) != null) 
		{
			operDetails = escapeQuotes(operDetails);
			queryText += " && paymentPurpose has \"" + operDetails + "\"";
		}
		
		// Operation code, payment document number and date are compared with == against the
		// escaped or re-formatted value.
		if((operCode = (String)operatorFilter.getFieldValue(OPER_CODE_KEY)) != null)
			queryText += " && operationCode==\"" + escapeQuotes(operCode) + "\"";
		
		if((payDocCipher = (String)operatorFilter.getFieldValue(PAY_DOC_CIPHER_KEY)) != null)
		{
			String cipher = escapeQuotes(payDocCipher);
			// A one-character cipher also matches the same code with a leading zero, so "5"
			// matches a stored "5" or "05". The length test uses the raw value, so an escaped
			// quote still counts as one character.
			if(payDocCipher.length() == 1)
				queryText += " && (zzzzzzPayDocCipher==\"" + cipher + "\" || zzzzzzPayDocCipher==\"0" + cipher + "\")";				
			else 
				queryText += " && zzzzzzPayDocCipher==\"" + cipher + "\"";
		}
		
		if((payDocNum = (String)operatorFilter.getFieldValue(PAY_DOC_NUM_KEY)) != null)
			queryText += " && zzzzzzPayDocNum==\"" + escapeQuotes(payDocNum) + "\"";
		
		// toDateLiteral parses and re-formats the date, so only a value that fully parses with
		// dateFormat is written between the single quotes; anything else throws.
		if((payDocDate = (String)operatorFilter.getFieldValue(PAY_DOC_DATE_KEY)) != null)
			queryText += " && zzzzzzPayDocDate=='" + toDateLiteral(payDocDate) + "'";
		
		// Only the placeholder {3} is written here. buildStatement binds the comma-split hash list
		// when it finds {3} in the text.
		if((operatorFilter.getFieldValue(OPER_HASH_KEY)) != null)
			queryText += " && zzzzzzzzzoperHash IN {3}";
		
		// The extended-field condition is built only when EF_NAME is present. The value may be
		// null and is escaped when present, and a null condition from the builder adds nothing.
		if((efName = (String)operatorFilter.getFieldValue(EF_NAME_KEY)) != null)
		{
			if((efValue = (String)operatorFilter.getFieldValue(EF_VALUE_KEY)) != null)
				efValue = escapeQuotes(efValue);
				
			efOperand = (String)operatorFilter.getFieldValue(EF_OPERAND_KEY);							
			if((efCondition = efFilterBuilder.buildCondition(efName, efOperand, efValue)) != null)
				queryText += efCondition;
		}		
		return queryText;
	}
	
	/**
	 * Takes account number, BIC, currency, type and start date from either account kind, then
	 * clamps and checks the period and queries the operations. It chooses where turnover and
	 * balances come from and fills result.parameters and result.operations. The ct argument
	 * becomes both the parameter row name and the CT field.
	 */
	private BudgetOperationBundle buildStatement(
    		DatabaseSession          db, 
    		Date                 startDate,
    		Date                 endDate, 
    		String               ct, 
    		Object               accountInfo, 
    		KeyValueContent      operatorFilter,
    		Comparator comparator,
    		boolean isOpersWithEds) 
		throws ServiceException
    {
		// Free balance and its date stay null for external accounts and are then written as empty
		// strings.
		BigDecimal freeBalance = null;
		Date freeBalanceDate = null;
		
		BudgetOperationBundle result = new BudgetOperationBundle();
		boolean               isExtAccount;
		int                   accountId;
		String                bic;
		String                account;
		String                cur;
		Date                  beginDate;
		int                   catType;
		try
		{
			if(accountInfo instanceof AccountInfo)
			{
				AccountInfo acc = (AccountInfo)accountInfo;
				isExtAccount     = false;
				accountId        = acc.id;
				bic              = acc.bic;
				cur              = acc.currency;
				account          = acc.account;
				catType          = acc.type;
				freeBalance		 = acc.zfreeBalance;
				freeBalanceDate  = acc.zzfreeBalanceDate; // real accounts only				
				beginDate        = acc.openDate; 
			}
			else if(accountInfo instanceof ExtAccountsInfo)
			{
				// External account fields come from fixed content slots: 0 is the account number,
				// 1 the type, 2 the BIC and 3 the currency.
				ExtAccountsInfo acc = (ExtAccountsInfo)accountInfo;
				isExtAccount     = true;
				accountId        = (int)acc.externalId;
				bic              = acc.content[2].toString();
				cur              = acc.content[3].toString();
				account          = acc.content[0].toString();
				// Integer.valueOf throws on a non-numeric type, which ends in the CanNotGetOpers
				// error below.
				catType          = Integer.valueOf(acc.content[1].toString());

				// External accounts have no open date here, so the statement may start the day
				// after the saldo returned by findExtSaldo. An external account with no saldo
				// cannot produce a statement.
				ExtAccountSaldo saldo = findExtSaldo(db, accountId);
				if(saldo == null)
					throw new ServiceException(4, Messages.getMessage("NoOperationsForAccount"));
				
				beginDate = DateUtils.addDays(saldo.date, 1);				
			}
			else
				throw new ServiceException(4, "\"accountInfo\" is not a valid instance");
			
            // An explicit end date before the account start date is rejected. A null end date is
            // checked later against today.
            if ( endDate != null )
                DateUtils.checkNotAfter(beginDate, endDate, Messages.getMessage("ReportEndDateBeforeAccountOpenDate"));
			
			// Example: the account starts on day D+3 and the request starts on D. An external
			// account, or any account when the creation-date warning property is off, is moved to
			// start on D+3. Otherwise the request fails with ReportBeginDateBeforeAccountOpenDate.
			if(startDate == null)
				startDate = beginDate;
			else if(beginDate.after(startDate))
			{
                if(isExtAccount || !isAccountCreationWarningEnabled())
					startDate = beginDate;
                else
                	throw new ServiceException(4, Messages.getMessage("ReportBeginDateBeforeAccountOpenDate"));
			}
	        
			// Money is shown with exactly two decimals, a dot separator and no grouping, so 1234.5
			// becomes "1234.50".
			DecimalFormatSymbols decimalsFormatSymbols = new DecimalFormatSymbols();
			decimalsFormatSymbols.setDecimalSeparator('.');
			DecimalFormat decimalsFormat = new DecimalFormat();
			decimalsFormat.setMinimumFractionDigits(2);
			decimalsFormat.setMaximumFractionDigits(2);
			decimalsFormat.setDecimalFormatSymbols(decimalsFormatSymbols);
			decimalsFormat.setGroupingUsed(false);
			
			// Rates use four decimals with the same symbols, so 75.5 becomes "75.5000".
			DecimalFormat ratesFormat = new DecimalFormat();
			ratesFormat.setMinimumFractionDigits(4);
			ratesFormat.setMaximumFractionDigits(4);
			ratesFormat.setDecimalFormatSymbols(decimalsFormatSymbols);
			ratesFormat.setGroupingUsed(false);
						
	        String msg;
	        // A missing end date means now. The message key then says the start lies after the
	        // current date, not after the end date.
	        if (endDate == null) 
	        {
	            endDate = new Date();
	            msg = "ReportBeginDateAfterCurrentDate";
	        }
	        else
	            msg = "ReportEndDateBeforeReportBeginDate";

	        DateUtils.checkNotAfter(startDate, endDate, Messages.getMessage(msg));
	        
	        //Получаем список операций и входящий/исходящий остаток
	        String queryText = buildOperationQuery(startDate, endDate, operatorFilter);
	        ObjectQuery      query = (isExtAccount)
	        				  ? new ObjectQuery(ExtAccountOperation.class, queryText, true)
	        				  : new ObjectQuery(AccountOperation.class, queryText, true);
	        MaxDateQueryFilter maxDateFilter = new MaxDateQueryFilter(startDate);
	        query.setParameter(0, accountId)
	        .setParameter(1, maxDateFilter);
	        // Bound only when the assembled text contains {2}. The bound value is the raw
	        // EF_VALUE, not the escaped one used in the text.
	        if(queryText.contains("{2}"))
	        	query.setParameter(2, new SubstringFilter((String)operatorFilter.getFieldValue(EF_VALUE_KEY)));																		  
	        // Bound only when {3} appears, which buildOperationQuery writes when OPER_HASH is set.
	        // A value of "a,b" becomes the array {"a","b"} for the IN test.
	        if(queryText.contains("{3}"))
	        	query.setParameter(3, ((String)operatorFilter.getFieldValue(OPER_HASH_KEY)).split(","));																		  

	        final SortableObjectSet all = db.query(query);
	        
	        // Turnover totals start at zero and are summed from matched operations only when a
	        // filter is active. Without a filter, saldo sums replace them below.
	        BigDecimal credit = BigDecimal.ZERO;
	        BigDecimal creditN = BigDecimal.ZERO;
	        BigDecimal debit = BigDecimal.ZERO;
	        BigDecimal debitN = BigDecimal.ZERO;
	        
	    	AccountOperation      accountOperations;	    	
	    	List<AccountOperation> accountOperationsList = new ArrayList();
	    	boolean hasAmountFilter = hasAmountFilter(operatorFilter);
	    	
	        for (int i = 0; i < all.size(); i++) 
	        {
	        	accountOperations = (AccountOperation)all.getObject(i);
	        	accountOperationsList.add(accountOperations);
	        	
	            if(hasAmountFilter)
	            {
		            if (accountOperations.debit != null && !"I".equals(accountOperations.operationCode))
		            { //NPE Fix 
	                    debit = debit.add(accountOperations.debit);
	                    
	                    if(accountOperations.rurOperAmount != null && accountOperations.rurOperAmount.length() > 0)
	                    	debitN = debitN.add(new BigDecimal(accountOperations.rurOperAmount));
	            	}
		            if (accountOperations.credit != null && !"I".equals(accountOperations.operationCode)) 
		            {	//NPE Fix
						credit = credit.add(accountOperations.credit);
	                    
	                    if(accountOperations.rurOperAmount != null && accountOperations.rurOperAmount.length() > 0)
	                    	creditN = creditN.add(new BigDecimal(accountOperations.rurOperAmount));
	            	}
	            }
	        }
    		// Sorting happens after totalling, so the order affects only the row list and the ID
    		// numbers below.
    		Collections.sort(accountOperationsList, comparator);
    		
            //Входящий\исходящий остатки
    		BigDecimal outSaldo;
    		BigDecimal outSaldoN;
			BigDecimal incomeBalance;
			BigDecimal incomeBalanceN;
			AccountSaldo lastOperDateSaldo;
			
			// A signed statement needs equal start and end dates. It takes totals and both
			// balances from that day's stored saldo, overwriting any totals summed above, and a
			// missing saldo fails.
			if (isOpersWithEds)
			{
				if (!startDate.equals(endDate))
				{
					throw new ServiceException(4, "Получение выписки с ЭП "
							+ "должно производиться за один день, а не за указанный период");
				}
				AccountSaldo saldoRecord = requireSignedSaldo(db, accountId, startDate);
	    		credit = saldoRecord.sCredit;
	    		creditN = saldoRecord.sCreditN;
	    		debit = saldoRecord.sDebit;
	    		debitN = saldoRecord.sDebitN;
	    		outSaldo = saldoRecord.outSaldo;
	    		outSaldoN = saldoRecord.outSaldoN;
	            incomeBalance = saldoRecord.inSaldo;
	            incomeBalanceN = saldoRecord.saldoInN;

	            // Here LOD comes from the latest saldo before startDate, without clearing a date
	            // that lies before the account start.
	            lastOperDateSaldo = findLatestSaldo(db, accountId, beginDate, startDate);
			}
			else
			{
	    		// Without a filter, totals are the sums of daily saldos from startDate to endDate
	    		// inclusive. With a filter, they stay as the sums of the matched operations.
	    		if(!hasAmountFilter)
	    		{
	    			AccountSaldo summarySaldo = sumSaldos(db, accountId, startDate, endDate, isExtAccount);
					credit = summarySaldo.sCredit;
		    		creditN = summarySaldo.sCreditN;
		    		debit = summarySaldo.sDebit;
		    		debitN = summarySaldo.sDebitN;
	    		}
	    		
	            // The incoming balance is the outgoing balance of the latest saldo before
	            // startDate, or zero when there is none.
	            lastOperDateSaldo = findClosestSaldo(db, accountId, beginDate, startDate, isExtAccount);
	            
	            incomeBalance  = (lastOperDateSaldo != null && lastOperDateSaldo.outSaldo != null)  
	            			? lastOperDateSaldo.outSaldo
		            		: BigDecimal.ZERO;
	            
				incomeBalanceN = (lastOperDateSaldo != null && lastOperDateSaldo.outSaldoN != null)
						? lastOperDateSaldo.outSaldoN
						: BigDecimal.ZERO;
				
	            // Example: incoming 100, debit 30 and credit 50 give 80 for type 1 and 120 for any
	            // other type. The N balance is computed the same way from its own totals.
	            outSaldo = calculateOutSaldo(incomeBalance, debit, credit, catType);					            
	            outSaldoN = calculateOutSaldo(incomeBalanceN, debitN, creditN, catType);					            
			}
    		
            Vector content = new Vector(accountOperationsList.size());
    		
            // Rows are numbered 0, 1, 2 in sorted order. ID is a position in this result, not a
            // database key.
            int idSeq = 0;
            for(AccountOperation oper: accountOperationsList)
            {
            	KeyValueContent model = oper.toDefaultContent(
            			account,
                        oper.date, 
                        decimalsFormat, 
                        ratesFormat, 
                        true
                        );
                        
            	model.putField("CUR", cur);
                model.putField("ID", Integer.toString(idSeq++));
                content.addElement(model);
            }
            
            // The parameter row carries the statement header: account, type, account type, the
            // period, balances and totals. Keys ending in N hold the N amounts.
            result.parameters = new KeyValueContent(ct);
            result.parameters.putField("AC", account);
            result.parameters.putField("CT", ct);
            result.parameters.putField("CAT", String.valueOf(catType));
            result.parameters.putField("BD", dateFormat.format(startDate));
            result.parameters.putField("ED", dateFormat.format(endDate));
            result.parameters.putField("IB", decimalsFormat.format(incomeBalance));
            // With a filter the outgoing balances are left empty, because the totals then cover
            // only the matched operations.
            result.parameters.putField("OB", hasAmountFilter ? "" : decimalsFormat.format(outSaldo));
            result.parameters.putField("CV", (credit == null) ?  "" : decimalsFormat.format(credit));
            result.parameters.putField("DV", (debit == null) ?  "" : decimalsFormat.format(debit));
            result.parameters.putField("IBN", (incomeBalanceN == null) ?  "" : decimalsFormat.format(incomeBalanceN));
            result.parameters.putField("OBN", (hasAmountFilter || outSaldoN == null) ?  "" : decimalsFormat.format(outSaldoN));
            result.parameters.putField("CVN", (creditN == null) ?  "" : decimalsFormat.format(creditN));
            result.parameters.putField("DVN", (debitN == null) ?  "" : decimalsFormat.format(debitN));
            // LOD is empty when findClosestSaldo cleared the date because the saldo lay before the
            // account start.
            result.parameters.putField("LOD", (lastOperDateSaldo != null && lastOperDateSaldo.date != null) ? dateFormat.format(lastOperDateSaldo.date) : "");
            result.parameters.putField("BIC", bic);
            result.parameters.putField("CURRENCY", cur);
            result.parameters.putField(FREE_BALANCE_KEY, // real accounts only
            		(freeBalance == null) ?  "" : decimalsFormat.format(freeBalance));
            result.parameters.putField(FREE_BALANCE_DATE_KEY, // real accounts only
            		(freeBalanceDate == null) ?  "" : DateUtils.getDateTimeFormat().format(freeBalanceDate));
            
            // Non-blank FILTER_KEYS values are echoed, so the output shows which filters produced
            // it.
            if (operatorFilter != null)
            {
                for ( String key : FILTER_KEYS )
                {
                    String value;
                    if (StringUtils.hasText(value = operatorFilter.getString(key)))
                        result.parameters.putField(key, value);
                }
            }
            
            // Signature data is attached only when start and end dates are equal. It also requires
            // the timestamp, signature and key id all to be set on that day's saldo.
            if (startDate.equals(endDate))
            {	
				//ЭП выписки
	            AccountSaldo lastOperDateOutSaldo = findSaldoOnDate(db, accountId, endDate, isExtAccount);
				if ( lastOperDateOutSaldo != null )
				{
					String sTS  = lastOperDateOutSaldo.zSignTs;
					String sSig = lastOperDateOutSaldo.zSign;
					BigDecimal sKeyId = lastOperDateOutSaldo.zKeyId;
					if ( sTS != null && sSig != null && sKeyId != null )
					{
						result.parameters.putField("SIGN_TS", sTS);
						result.parameters.putField("SIGN", sSig);
						result.parameters.putField("KEY_ID", sKeyId.toString());
						result.parameters.putField("OWNER_KEY_INF", lastOperDateOutSaldo.zzOwnerKeyInf);
					}
				}
            }
            
            // Если не RUR, то передаем курс ЦБ на эту дату
            if(!"RUR".equals(cur) && startDate.equals(endDate))
            {
                SortableObjectSet rateEnabledSet = SinkerServer.getIbankDb()
                		.query(new ObjectQuery(SystemProperty.class, "name==\"statement.print_form_exchange_rate\""));
                if(rateEnabledSet.size() != 0)
                {
            		SystemProperty rateEnabledProp = (SystemProperty)rateEnabledSet.getObject(0);
            		if("true".equals(rateEnabledProp.value))
            		{
		                Rate rate = findRate(SinkerServer.getIbankDb(), cur, endDate);
		                if(rate != null && rate.cbr != null)
		                {
		                	result.parameters.putField("CBR_RATE", ratesFormat.format(rate.cbr));
		                	result.parameters.putField("NOMINAL", String.valueOf(rate.nominal));
		                }
            		}
                }
            }

            // TS is added when statement.print_timestamp is exactly "true" and the synchronizer
            // reports a last sync time.
            SortableObjectSet timestampEnabledSet = SinkerServer.getIbankDb()
            		.query(new ObjectQuery(SystemProperty.class, "name==\"statement.print_timestamp\""));
            if(timestampEnabledSet.size() != 0)
            {
        		SystemProperty timestampEnabledProp = (SystemProperty)timestampEnabledSet.getObject(0);
        		if("true".equals(timestampEnabledProp.value))
        		{
        			Date updateTimestamp = Synchronizer.getLastSyncTime();
        			
        			if(updateTimestamp != null)
			        result.parameters.putField("TS", 
			        		DateUtils.formatWithTimeZone(updateTimestamp));
        		}
            }
            
            // For internal accounts, F=1 marks a statement whose end lies after the last closed
            // operating day. An unknown closed day adds no mark, and the lookup result is logged
            // either way.
            if (!isExtAccount)
            {
				// Передаем дату последнего закрытого операционного дня
				Date lastClosedOperDate = ClosedOperDateLookup.getLastClosedOperDate(account, bic);
				// Отмечаем выписку, если конец периода позже последнего закрытого операционного дня
				if (lastClosedOperDate != null && endDate.after(lastClosedOperDate))
					result.parameters.putField("F", "1");
				SinkerServer.logMessage("Дата последнего закрытого операционного дня для счёта " + account + " в банке с БИК " + bic + ": " + (lastClosedOperDate == null ? "не установлена" : dateFormat.format(lastClosedOperDate))); 
            }
            
            result.operations = content;
    		return result;
		}
		catch(Exception exc)
		{
			// Every exception, including the ServiceExceptions thrown above in this method, is
			// rewrapped. Callers therefore see CanNotGetOpers and must read the cause for the
			// specific reason.
			SinkerServer.logError("ExtractLoader: "+Messages.getMessage("CanNotGetOpers"), exc);
			throw new ServiceException(4, Messages.getMessage("CanNotGetOpers"), exc);
		}		
    }	

    /**
     * Looks for saldos from the day before openDate up to but not including startDate and returns
     * the one with the latest date, or null. Example: with an open date D, a start D+5 and saldos
     * on D-1 and D+2, it returns D+2. If only D-1 exists, its balance is used but its date is set
     * to null on the fetched object, so LOD stays empty.
     */
    private AccountSaldo findClosestSaldo(DatabaseSession db, int accNo, Date openDate, Date startDate, boolean ext) throws ChainedException
    {
        AccountSaldo closestSaldo;
        
    	//сальдо до даты начала отчёта, начиная с дня перед открытием счёта
        Calendar cal = Calendar.getInstance();
        // Calendar arithmetic steps back one calendar day in the default time zone.
        cal.setTime(new Date(openDate.getTime()));
        cal.add(Calendar.DATE, -1);
        Date prevDay = new Date(cal.getTime().getTime());
        SortableObjectSet all = db.query(new ObjectQuery(ext? ExtAccountSaldo.class : AccountSaldo.class,
        		"accountId=={0} && date >= {1} && date < {2}",
        		accNo,
        		prevDay,
        		startDate));
        
        int size = all.size();
        if(size == 0)
            return null;
        closestSaldo = (AccountSaldo)all.getObject(0);
        
        // Rows are scanned for the latest date instead of relying on query order; on equal dates
        // the earlier row wins.
        for (int j=1; j < all.size(); j++)
        {
        	AccountSaldo forFind = (AccountSaldo)all.getObject(j);
        	if(forFind.date.after(closestSaldo.date))
        		closestSaldo = forFind;
        }
        
        // Дату сальдо раньше даты открытия счёта не передаем
        if(openDate.after(closestSaldo.date))
        	closestSaldo.date = null; 
        
        return closestSaldo;
    }

    /**
     * Uses the same range and latest-date pick as findClosestSaldo, but always on AccountSaldo and
     * without clearing an early date. The endDate argument is the exclusive upper bound.
     */
    private AccountSaldo findLatestSaldo(DatabaseSession db, int accNo, Date openDate, Date endDate) throws ChainedException
    {
        AccountSaldo result = null;
        
    	//сальдо до указанной даты, начиная с дня перед открытием счёта
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(openDate.getTime()));
        cal.add(Calendar.DATE, -1);
        Date prevDay = new Date(cal.getTime().getTime());
        SortableObjectSet all = db.query(new ObjectQuery(AccountSaldo.class,
        		"accountId=={0} && date >= {1} && date < {2}",
        		accNo,
        		prevDay,
        		endDate));
        
        int size = all.size();
        if(size == 0)
            return null;
        
        result = (AccountSaldo)all.getObject(0);
        
        for (int j=1; j < all.size(); j++)
        {
        	AccountSaldo forFind = (AccountSaldo)all.getObject(j);
        	if(forFind.date.after(result.date))
        		result = forFind;
        }
                
        return result;
    }

    /**
     * Sums the four turnover fields over saldos dated from openDate to endDate, both inclusive,
     * skipping null fields. For example, two saldos with credit 10 and null give a credit of 10.
     * Only these four fields are set on the returned object.
     */
    private AccountSaldo sumSaldos(DatabaseSession db, int accNo, Date openDate, Date endDate, boolean ext) throws ChainedException
    {
    	AccountSaldo saldo;
        SortableObjectSet all = db.query(new ObjectQuery(ext? ExtAccountSaldo.class : AccountSaldo.class,
        		"accountId=={0} && date>={1} && date<={2}",
        		accNo,
        		openDate,
        		endDate));
        
        BigDecimal credit, creditN, debit, debitN;
        credit = creditN = debit = debitN = BigDecimal.ZERO;
        
        for (int j=0; j < all.size(); j++)
        {
        	// Both branches assign to an AccountSaldo variable, which compiles only because
        	// ExtAccountSaldo is a subtype of AccountSaldo.
        	if(ext)
	        	saldo = (ExtAccountSaldo)all.getObject(j);
        	else
        		saldo = (AccountSaldo)all.getObject(j);
        	if(saldo.sCredit != null)
        		credit = credit.add(saldo.sCredit);
        	if(saldo.sCreditN != null)
        		creditN = creditN.add(saldo.sCreditN);
        	if(saldo.sDebit != null)
        		debit = debit.add(saldo.sDebit);
        	if(saldo.sDebitN != null)
        		debitN = debitN.add(saldo.sDebitN);
        }
        
        saldo = new AccountSaldo();
        saldo.sCredit = credit;
        saldo.sCreditN = creditN;
        saldo.sDebit = debit;
        saldo.sDebitN = debitN;
        
        return saldo;
    }
    
    /**
     * Needs a saldo dated exactly startDate; if several match, the first one returned is used.
     */
    private AccountSaldo requireSignedSaldo(DatabaseSession db, int accNo, Date startDate) throws ChainedException, ServiceException
    {
        SortableObjectSet all = db.query(new ObjectQuery(AccountSaldo.class,
        		"accountId=={0} && date=={1}",
        		accNo,
        		startDate));

        if (all.size() == 0)
            throw new ServiceException(4, 
                    "Отсутствует подписанная с помощью ЭП выписка по счету id=" + accNo 
                    + " за " + startDate);
        
        return (AccountSaldo)all.getObject(0);
    }
    
	/**
	 * For type 1 the balance grows with debit and shrinks with credit, and for every other type
	 * the reverse. All three amounts must be non-null.
	 */
	private BigDecimal calculateOutSaldo(final BigDecimal incomeSaldo, final BigDecimal debitSum, 
			final BigDecimal creditSum, final int catType)
    {
        if (catType == 1)
            return incomeSaldo.subtract(creditSum).add(debitSum);
        else
            return incomeSaldo.add(creditSum).subtract(debitSum);
    }
	
	/**
	 * Matches currency code and date exactly and returns the first row, or null.
	 */
	private Rate findRate(DatabaseSession db, String isoCode, Date endDate) throws ChainedException
	{
        ObjectQuery query = new ObjectQuery(Rate.class, "isoCode=={0} && date=={1}");
        query.setParameter(0, isoCode);
        query.setParameter(1, endDate);
        SortableObjectSet all = db.query(query);
        
        if (all.size() == 0)
            return null;
        return (Rate)all.getObject(0);
	}
	
	/**
	 * Returns the saldo dated exactly on the given day from the class that matches the account
	 * kind, or null.
	 */
	private AccountSaldo findSaldoOnDate(DatabaseSession db, int accNo, Date endDate, boolean ext) throws ChainedException
	{
		ObjectQuery query = new ObjectQuery(ext? ExtAccountSaldo.class : AccountSaldo.class, "accountId=={0} && date=={1}");
        query.setParameter(0, accNo).setParameter(1, endDate);
        SortableObjectSet all = db.query(query);
        if ( all.size() == 0 )
        	return null;
        return (AccountSaldo)all.getObject(0);
	}

    /**
     * Exactly one match is required; none or several throw a RuntimeException, which handle turns
     * into CanNotGetOpers. Without a currency, an account number held in several currencies at one
     * BIC matches several rows and fails.
     */
    private AccountInfo findAccount(DatabaseSession db, String bic, String acc, String cur)
         throws ChainedException
    {
    	SortableObjectSet    accountSet;
    	
    	if(cur != null)
    		accountSet = db.query(new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1} && currency=={2}", acc, bic, cur));
    	else	
        	accountSet = db.query(new ObjectQuery(AccountInfo.class, "account=={0} && bic=={1}", acc, bic));
        if ( accountSet.size() != 1 )
            throw new RuntimeException("Account not found");
        return (AccountInfo)accountSet.getObject(0);
    }

    /**
     * External accounts match on content slots 0 and 2, plus slot 3 when a currency is given, with
     * the same one-match rule.
     */
    private ExtAccountsInfo findExtAccount(DatabaseSession db, String bic, String acc, String cur)
         throws ChainedException
    {
    	SortableObjectSet    accountSet;
    	
    	if(cur != null)
    		accountSet = db.query(new ObjectQuery(ExtAccountsInfo.class, "content.0=={0} && content.2=={1} && content.3=={2}", acc, bic, cur));
    	else	
        accountSet = db.query(new ObjectQuery(ExtAccountsInfo.class, "content.0=={0} && content.2=={1}", acc, bic));
        if ( accountSet.size() != 1 )
            throw new RuntimeException("External account not found");
        return (ExtAccountsInfo)accountSet.getObject(0);
    }

    /**
     * Long.valueOf throws NumberFormatException for a null or non-numeric id. A missing account
     * throws a RuntimeException that includes the id.
     */
    private AccountInfo findAccountById(DatabaseSession db, String accountId)
         throws ChainedException
    {
        SortableObjectSet    accountSet = db.query(new ObjectQuery(AccountInfo.class, "id=={0}", Long.valueOf(accountId)));
        if ( accountSet.size() != 1 )
            throw new RuntimeException("Счет с идентификатором " + accountId + " не найден");
        return (AccountInfo)accountSet.getObject(0);
    }

    /**
     * Matches on externalId, the same value buildStatement later uses as the account id.
     */
    private ExtAccountsInfo findExtAccountById(DatabaseSession db, String accountId)
         throws ChainedException
    {
        SortableObjectSet    accountSet = db.query(new ObjectQuery(ExtAccountsInfo.class, "externalId=={0}", Long.valueOf(accountId)));
        if ( accountSet.size() != 1 )
            throw new RuntimeException("Внешний счет с идентификатором " + accountId + " не найден");
        return (ExtAccountsInfo)accountSet.getObject(0);
    }

	/**
	 * Example: "1e3" gives "1000" and "12.50" stays "12.50"; non-numeric input throws
	 * NumberFormatException.
	 */
	private String toAmountLiteral(String amount)
	{
		return new BigDecimal(amount).toPlainString();
	}

	/**
	 * dateFormat must consume the whole string. Trailing text or an unparsable value throws
	 * IllegalArgumentException, and a valid value is written back in dateFormat's own form.
	 */
	private String toDateLiteral(String date)
	{
		ParsePosition pos = new ParsePosition(0);
		Date parsed = dateFormat.parse(date, pos);
		if (parsed == null || pos.getIndex() != date.length())
			throw new IllegalArgumentException("Invalid date: " + date);
		return dateFormat.format(parsed);
	}

	/**
	 * Puts a backslash before each double quote and backslash, so a"b\c becomes a\"b\\c and the
	 * value stays inside its quoted literal.
	 */
	private String escapeQuotes(String str)
	{
		StringBuilder sb = new StringBuilder(str.length());
		char [] charr = str.toCharArray();
		for (int i = 0; i < str.length(); i++)
		{
			if (charr[i] == '"' || charr[i] == '\\')
				sb.append('\\');
			sb.append(charr[i]);
		}
		return sb.toString();
	}

	/**
	 * Returns true when any FILTER_KEYS entry has text, and false for a null filter. The flag
	 * decides whether totals come from operations and whether OB and OBN are left empty.
	 */
	private boolean hasAmountFilter(KeyValueContent filterVector) 
    {
    	if(filterVector == null)
    		return false;

		for ( String key : FILTER_KEYS )
		    if (StringUtils.hasText(filterVector.getString(key)))
		        return true;
		return false;
	}
	
	/**
	 * Blank or missing values give null; other values are parsed by DateUtils.parseDate.
	 */
	private Date parseDateParam(Properties parameters, String paramName) 
	{
		return StringUtils.isBlank(parameters.getProperty(paramName)) ? null
				: DateUtils.parseDate(parameters.getProperty(paramName));
	}    

	/**
	 * Returns the first saldo that the DateMatcher query yields for the external account, or null
	 * when there is none.
	 */
	private ExtAccountSaldo findExtSaldo(DatabaseSession db, int ext_account_id) throws Exception
	{
		ObjectQuery query = new ObjectQuery(ExtAccountSaldo.class, "accountId=={0} && date match{1}");
		query.setParameter(0, ext_account_id)
		.setParameter(1, new DateMatcher(null));

		SortableObjectSet saldos = db.query(query);

		if(saldos.size() > 0)
		{
			ExtAccountSaldo saldo = (ExtAccountSaldo) saldos.getObject(0);
		
			return saldo;
		}
		
		return null;
	}

	/**
	 * A missing property counts as enabled. Otherwise Boolean.valueOf applies, so only "true" in
	 * any letter case enables the check.
	 */
	private boolean isAccountCreationWarningEnabled() throws ChainedException
	{
		SortableObjectSet props = SinkerServer.getIbankDb().query(new ObjectQuery(
				SystemProperty.class, "name=={0}", "operations.accountCreationDateWarning"));
		
		if (props.size() == 0)
		{
			// По дефолту выдаем warning
			return true;
		}
		
		return Boolean.valueOf(((SystemProperty)props.getObject(0)).value);
	}

}
