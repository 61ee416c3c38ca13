/*
 * Builds a budget report for one budget and a chosen set of its code sections. handle validates
 * BUDGET_ID, the semicolon-separated SECTION_IDS and INCLUDE_NON_BUDGET, then looks up the budget
 * and copies its dates and name into the bundle parameters. loadBudgetSections loads the sections
 * into type and name maps and queries the budget items. It sorts the items with
 * BudgetItemComparator2 and computes processing, remainder and percent sums per item, emitting one
 * EncodedText row each. Any failure after parameter parsing is logged and rethrown as a single
 * CanNotGetBudgetReport error.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.EncodedText;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.BudgetLookup;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.core.BudgetItemInfo;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/** Обработчик для загрузки отчета по бюджету.
 */
public class BudgetReportLoader
	implements
		RequestHandler {

	public static final String TYPE_BUDGET	 		  	   = "budget";
	public static final String BUDGET_ID_KEY			   = "BUDGET_ID";
	public static final String SECTION_IDS_KEY		 	   = "SECTION_IDS";
	public static final String INCLUDE_NON_BUDGET_KEY	   = "INCLUDE_NON_BUDGET";
	public static final String TYPE_KEY				  	   = "TYPE";
	private static final String BDATE_KEY				   = "BDATE";
	private static final String EDATE_KEY				   = "EDATE";
	private static final String BUDGET_NAME_KEY            = "BUDGET_NAME";
	private static final String SECTION_NAME_KEY		   = "SECTION_NAME";
	private static final String CODE_KEY				   = "CODE";
	private static final String DESCRIPTION_KEY 		   = "DESCRIPTION";
	private static final String LEFT_KEY_FIELD 			   = "LEFT_KEY";
	private static final String RIGHT_KEY_FIELD			   = "RIGHT_KEY";
	private static final String NESTING_LEVEL_FIELD		   = "NESTING_LEVEL";
	private static final String SECTION_ID_FIELD		   = "SECTION_ID";
	private static final String SECTION_TYPE_FIELD 		   = "SECTION_TYPE";
	private static final String SUM_REMAINDER_FIELD		   = "SUM_REMAINDER";
	private static final String SUM_PROCESSING_FIELD	   = "SUM_PROCESSING";
	private static final String SUM_FACT_FIELD			   = "SUM_FACT";
	private static final String SUM_LIMIT_FIELD			   = "SUM_LIMIT";
	private static final String PERCENT_FIELD			   = "PERCENT";	
	private static final String SUM_ON_ACCEPT_FIELD        = "SUM_ON_ACCEPT";
	private static final String SUM_REMAINDER_WITH_ACCEPT_FIELD = "SUM_REMAINDER_WITH_ACCEPT";
	private static final String PERCENT_WITH_ACCEPT_FIELD       = "PERCENT_WITH_ACCEPT";

	/**
	 * Formats every money value with exactly two decimals, a '.' separator, no grouping and at
	 * least one integer digit. For example, 1234.5 becomes "1234.50" and 0.5 becomes "0.50".
	 */
	private DecimalFormat moneyFormat;

	/** Конструктор по умолчанию.
	 */
	public BudgetReportLoader() {
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setDecimalSeparator('.');
		moneyFormat = new DecimalFormat();
		moneyFormat.setDecimalFormatSymbols(decimalFormatSymbols);
		moneyFormat.setMinimumFractionDigits(2);
		moneyFormat.setMaximumFractionDigits(2);
		moneyFormat.setMinimumIntegerDigits(1);
		moneyFormat.setGroupingUsed(false);
	}

	public boolean usesClientDb( ) {
		return true;
	}

	/** Обработчик для запроса.
	 *
	 * @param req транспортная упаковка запроса
	 * @exception ServiceException ошибка выполнения, например, загрузка
	 * ссылочного объекта
	 *
	 * @return результат
	 */
	public Response handle( ServiceRequest req )
		throws ServiceException {

		// Параметры запроса
		Properties 	params 		= req.parameters;

		// Клиентская база
		DatabaseSession	clientDb 	= (DatabaseSession)params.get("$client_db");

		// ID бюджета
		String budgetIdStr = params.getProperty(BUDGET_ID_KEY);

		// Проверить на пустоту
		if (budgetIdStr == null || budgetIdStr.trim().length() == 0) {
			throw new ServiceException( 4,
				Messages.getMessage("ParamNotFound", BUDGET_ID_KEY) );
		}

		Long budgetId;

		// Проверить на корректность формата
		try {
			budgetId= new Long(budgetIdStr);
		}
		catch (NumberFormatException e) {
			throw new ServiceException(4,
				Messages.getMessage("InvalidParam", BUDGET_ID_KEY, budgetIdStr));
		}

		// ID разделов бюджета
		String sectionIdsListStr = params.getProperty(SECTION_IDS_KEY);
		// Only emptiness is checked here; the individual ids are validated when the list is
		// tokenized below.
		if (sectionIdsListStr == null || sectionIdsListStr.trim().length() == 0) {
			throw new ServiceException( 4,
				Messages.getMessage("ParamNotFound", SECTION_IDS_KEY) );
		}

		// Указание на необходимость включать или не включать
		// в отчет внебюджетные позиции
		String includeNonBudgetStr = params.getProperty(INCLUDE_NON_BUDGET_KEY);
		if (includeNonBudgetStr == null || includeNonBudgetStr.trim().length() == 0) {
			throw new ServiceException( 4,
				Messages.getMessage("ParamNotFound", INCLUDE_NON_BUDGET_KEY) );
		}

		StringTokenizer sectionIdsTokenizer = new StringTokenizer(sectionIdsListStr, ";");
		// The array is sized by countTokens, and StringTokenizer skips empty tokens, so "1;;3"
		// yields two ids. Tokens are not trimmed, so "1; 2" fails with InvalidParam on " 2".
		Long[] sectionIds  = new Long[sectionIdsTokenizer.countTokens()];
		for (int i=0; i< sectionIds.length; i++) {
			try {
				sectionIds[i] = new Long(sectionIdsTokenizer.nextToken());
			}
			catch (NumberFormatException e) {
				throw new ServiceException(4,
					Messages.getMessage("InvalidParam", SECTION_IDS_KEY, sectionIdsListStr));
			}
		}
		
		// Everything from here on is wrapped so that lookup or query failures, including a missing
		// section, surface as one logged CanNotGetBudgetReport error.
		try {

			// Операции по бюджету: список
			Vector budgetOperations;

			BudgetOperationBundle budgetOperationBundle = new BudgetOperationBundle();
			String type = params.getProperty(TYPE_KEY);
			budgetOperationBundle.parameters		 	= new KeyValueContent(type);
			budgetOperationBundle.parameters.putField("CT", type);
			BudgetInfo budget = BudgetLookup.findByExternalId(clientDb, budgetId);
			DefaultContent budgetKV = budget.toDefaultContentWithNames();
			budgetOperationBundle.parameters.putField(BDATE_KEY, budgetKV.getValue("BEGIN_DATE"));
			budgetOperationBundle.parameters.putField(EDATE_KEY, budgetKV.getValue("END_DATE"));
			budgetOperationBundle.parameters.putField(BUDGET_NAME_KEY, budgetKV.getValue("BUDGET_NAME"));
			// The include flag is passed as the raw string; only the exact value "1" includes
			// non-budget items.
			budgetOperations 			= loadBudgetSections(clientDb, budgetId, sectionIds, includeNonBudgetStr);

			budgetOperationBundle.operations = budgetOperations;

			return new Response(req.queryName, budgetOperationBundle, "list" );
		}
		catch (Exception e) {
			SinkerServer.logError("BudgetReportLoader: " + Messages.getMessage("CanNotGetBudgetReport"), e);
			throw new ServiceException(4, Messages.getMessage("CanNotGetBudgetReport"), e);
		}
	}

	/**
	 * Section type comes from content[2] and name from content[0] of each BudgetCodeSectionInfo,
	 * keyed by external id. Items are matched on content[0] (budget id) and content[14] (section
	 * id), and content[15] marks non-budget items.
	 */
	private Vector loadBudgetSections(DatabaseSession session, Long budgetId, Long[] sectionIds, String includeNonBudgetStr) throws Exception {

		ObjectQuery query = new ObjectQuery(BudgetCodeSectionInfo.class,
				"externalId IN {0}");
		query.bindParameter(0,sectionIds);
		SortableObjectSet sections = session.query(query);
		Map sectionsTypeMap = new HashMap();
		Map sectionsNameMap = new HashMap();
		BudgetCodeSectionInfo sectionInfo;
		for (Enumeration secEnu = sections.enumerate(); secEnu.hasMoreElements();) {
			sectionInfo = (BudgetCodeSectionInfo)(secEnu.nextElement());
			Long sectionId    = sectionInfo.getExternalId();
			sectionsTypeMap.put(sectionId, (java.lang.Long)sectionInfo.content[2]);
			sectionsNameMap.put(sectionId, (String)sectionInfo.content[0]);
		}

		// Формируем условие:
		// 0) если включение внебюджетных позиций установлено
		//    значением "1", то данное условие пропускается
		// 1) соответствие бюджету
		// 2) разделы бюджета указанные в запросе
		String cond;
		if ("1".equals(includeNonBudgetStr)) {
			cond = "";
		}
		else {
			cond = " && content.15 != \"1\"";
		}
		// Without the flag the condition reads "content.0=={0} && content.14 IN {1} && content.15
		// != \"1\"". With the flag set to "1", items of every non-budget marking are kept.
		cond = "content.0=={0} && content.14 IN {1}" +
					cond;
		
		query = new ObjectQuery(BudgetItemInfo.class, cond);

		query.bindParameter(0,budgetId);
		query.bindParameter(1,sectionIds);
		SortableObjectSet budgets = session.query(query);
		List budgetItemInfos = new ArrayList();
		for (Enumeration e = budgets.enumerate(); e.hasMoreElements();) {
			budgetItemInfos.add((BudgetItemInfo)e.nextElement());
		}
		
		
		// The output rows follow this order; the comparator receives the section type map, so
		// ordering can depend on each item's section type.
		Collections.sort(budgetItemInfos, new BudgetItemComparator2(this, sectionsTypeMap) );
		
		Vector budgetItems = new Vector();
		
		for (Iterator it= budgetItemInfos.iterator(); it.hasNext();) {
			BudgetItemInfo budgetItem = (BudgetItemInfo)it.next();

			BigDecimal limit                  = (BigDecimal)budgetItem.content[3];
			// A null limit is treated as zero for the sums and printed as "0.00", but it still
			// suppresses the percent fields below.
			BigDecimal limitValue             = (limit != null)? limit: new BigDecimal(0);
			BigDecimal fact                   = (BigDecimal)budgetItem.content[5];
			BigDecimal sumOnAccept            = (budgetItem.content[16] != null)?
									                       (BigDecimal)budgetItem.content[16]:
									               new BigDecimal(0);
			Long sectionId                    = (Long)budgetItem.content[14];
			Long sectionType                  = (Long)sectionsTypeMap.get(sectionId);

			BigDecimal processing, remainder, remainderWithAccept;
			
			// The item matched a requested section id, but no section record with that external id
			// was loaded; handle turns this into CanNotGetBudgetReport.
			if (sectionType == null) {
				throw new Exception( "Budget code section not found");
			}
			else if (sectionType.intValue() == 0) {
				processing = (BigDecimal)budgetItem.content[4];
				remainder  = limitValue.subtract(processing).subtract(fact);
				remainderWithAccept  = remainder.subtract(sumOnAccept);
			}
			else {
				// For other types, processing is zero and the remainder is the overrun fact -
				// limit. With limit 1000, fact 1200 and on-accept 100, remainder is 200 and
				// remainder with accept is -(1000 - 1200 - 100) = 300.
				processing = new BigDecimal("0.00");
				remainder  = (limitValue.subtract(fact).negate());
				remainderWithAccept  = limitValue.subtract(fact).subtract(sumOnAccept).negate();
			}

			BigDecimal percent = null;
			BigDecimal percentWithAccept = null;
			// Percent is computed only for a non-null, non-zero limit, which avoids dividing by
			// zero. The share is rounded up to 4 decimals before scaling, so 1/3 becomes 0.3334
			// and prints as "33.34". Fact 300 plus processing 200 over limit 1000 gives "50.00",
			// and "60.00" once an on-accept of 100 is added.
			if (limit != null && limit.compareTo(new BigDecimal(0)) != 0) {
				BigDecimal sum = fact.add(processing);
				BigDecimal share = sum.divide(limit, 4, BigDecimal.ROUND_UP);
				BigDecimal shareWithAccept = sum.add(sumOnAccept).divide(limit, 4, BigDecimal.ROUND_UP);
				BigDecimal koeff = new BigDecimal("100.00");
				percent = share.multiply(koeff);
				percentWithAccept = shareWithAccept.multiply(koeff);
			}

			EncodedText budget = new EncodedText();

			budget.setField(CODE_KEY,            budgetItem.content[1].toString());
			budget.setField(DESCRIPTION_KEY,     budgetItem.content[2].toString());
			budget.setField(LEFT_KEY_FIELD,      budgetItem.content[12].toString());
			budget.setField(RIGHT_KEY_FIELD,     budgetItem.content[13].toString());
			budget.setField(NESTING_LEVEL_FIELD, budgetItem.content[11].toString());
			budget.setField(SECTION_ID_FIELD,    sectionId.toString());
			budget.setField(SECTION_TYPE_FIELD,  sectionType.toString());
			budget.setField(SUM_REMAINDER_FIELD, moneyFormat.format(remainder));
			budget.setField(SUM_PROCESSING_FIELD, moneyFormat.format(processing));
			budget.setField(SUM_FACT_FIELD, moneyFormat.format(fact));
			budget.setField(SUM_LIMIT_FIELD, moneyFormat.format(limitValue));
			// An uncomputed percent is sent as an empty string rather than "0.00".
			budget.setField(PERCENT_FIELD, (percent == null)?"":moneyFormat.format(percent));
			budget.setField(SUM_ON_ACCEPT_FIELD, moneyFormat.format(sumOnAccept));
			budget.setField(SUM_REMAINDER_WITH_ACCEPT_FIELD, moneyFormat.format(remainderWithAccept));
			budget.setField(PERCENT_WITH_ACCEPT_FIELD, (percentWithAccept == null)?"":moneyFormat.format(percentWithAccept));

			// The section name is looked up from the same map that supplied the type, so it is
			// present whenever the type check above passed.
			budget.setField(SECTION_NAME_KEY, (String)sectionsNameMap.get(sectionId));
			
			budgetItems.addElement(budget);
		}

		return budgetItems;
	}

}
