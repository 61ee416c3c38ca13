/*
 * Serves a read-only cash-flow report for one budget: invoke checks the request parameters and
 * hands them to makeReport, which returns a header Content and one detail Content per budget item,
 * packed into a list response. The header carries the budget's name and dates, the requested
 * period clamped to the budget's period, and opening and closing balances summed over the budget's
 * accounts. Each balance is read from the account's saldo record nearest to a period bound. Detail
 * rows come from loadItems, which sorts the items and totals the matching amounts in executed
 * expense documents inside the period. It then rolls totals up through nested-set keys and works
 * out each item's deviation from its limit. The Matcher helpers drive DAO scans of saldo dates,
 * and the BIC list that tells external accounts from the client's own is cached on the instance
 * after its first load.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.budget.BudgetUtils;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetCodesRefInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.ExtAccountSaldo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.report.CashFlowResourceContainer;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.NumberUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;
import com.jeeves.IMatcher;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Keeps state across calls on one instance: the shared date format and the cached BIC list.
 */
public class CashFlowReportLoader implements RequestHandler {

	public static final String CASH_FLOW = "cash_flow";

	/**
	 * Names of the request parameters read by invoke; SECTION_IDS holds section ids separated by
	 * semicolons, and both dates use the dd.MM.yyyy pattern of sdf.
	 */
	public static final String BUDGET_ID = "BUDGET_ID";
	public static final String SECTION_IDS = "SECTION_IDS";
	public static final String INCLUDE_NON_BUDGET = "INCLUDE_NON_BUDGET";
	public static final String BEGIN_DATE = "BDATE";
	public static final String END_DATE = "EDATE";
	/**
	 * Its value is copied unchanged into the header under the key CT.
	 */
	public static final String TYPE = "TYPE";

	/**
	 * Header keys; H_BDATE and H_EDATE hold the clamped report period, while H_BUDGET_BEGIN_DATE
	 * and H_BUDGET_END_DATE hold the budget's own bounds.
	 */
	public static final String H_BUDGET_NAME = "BUDGET_NAME";
	public static final String H_BDATE = "BDATE";
	public static final String H_EDATE = "EDATE";
	public static final String H_IN_SALDO = "IN_SALDO";
	public static final String H_OUT_SALDO = "OUT_SALDO";
	public static final String H_BUDGET_CODES_REF_NAME = "BUDGET_CODES_REF_NAME";
	public static final String H_BUDGET_BEGIN_DATE = "BUDGET_BEGIN_DATE";
	public static final String H_BUDGET_END_DATE = "BUDGET_END_DATE";

	/**
	 * Column keys of each detail row built in loadItems; amount columns are formatted with
	 * NumberUtils.getFormat.
	 */
	public static final String ID = "ID";
	public static final String CODE = "CODE";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String PARENT_ID = "PARENT_ID";
	public static final String PARENT_CODE = "PARENT_CODE";
	public static final String LEFT_KEY = "LEFT_KEY";
	public static final String RIGHT_KEY = "RIGHT_KEY";
	public static final String NESTING_LEVEL = "NESTING_LEVEL";
	public static final String SECTION_ID = "SECTION_ID";
	public static final String SECTION_NAME = "SECTION_NAME";
	public static final String SECTION_TYPE = "SECTION_TYPE";
	public static final String IS_SECTION_DEFAULT = "IS_SECTION_DEFAULT";
	public static final String SUM_FACT = "SUM_FACT";
	public static final String SUM_LIMIT = "SUM_LIMIT";
	public static final String SUM_DEVIATION = "SUM_DEVIATION";

	/**
	 * One formatter both parses request dates and formats header dates for every call on this
	 * instance.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Trimmed BIC codes of the client's banks, filled on the first isExternalBic call and reused
	 * afterwards.
	 */
	private Vector<String> banksBics;

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public Response invoke(final Request req) throws SinkerException {

		// Both DAOs arrive as objects in the request parameters; ibankDao is only passed on to
		// getLimitAmount, and every other lookup goes through clientDao.
		RequestParam param = req.param;
		IJeevesDao clientDao = (IJeevesDao) param.get("$client_dao");
		IJeevesDao ibankDao = (IJeevesDao) param.get("$ibank_dao");

		// get BUDGET_ID
		String s;
		// A missing, blank or non-numeric BUDGET_ID fails with error code 4, as does every
		// validation failure in this method.
		if ((s = param.getProperty(BUDGET_ID)) == null || s.trim().length() == 0) {
			throw new SinkerException(4, Messages.get("ParamNotFound", BUDGET_ID));
		}

		Long budgetId;
		try {
			budgetId = new Long(s);
		} catch (NumberFormatException ne) {
			throw new SinkerException(4, Messages.get("InvalidParam", BUDGET_ID, s));
		}

		// get SECTION_IDS
		if ((s = param.getProperty(SECTION_IDS)) == null || s.trim().length() == 0) {
			throw new SinkerException(4, Messages.get("ParamNotFound", SECTION_IDS));
		}

		// Only checked for presence here; its value is interpreted in loadItems.
		String includeNonBudget;
		// get INCLUDE_NON_BUDGET
		if ((includeNonBudget = param.getProperty(INCLUDE_NON_BUDGET)) == null
				|| includeNonBudget.trim().length() == 0) {
			throw new SinkerException(4, Messages.get("ParamNotFound", INCLUDE_NON_BUDGET));
		}

		// try parse section ids
		StringTokenizer tokenizer = new StringTokenizer(s, ";");
		Long[] sectionIds = new Long[tokenizer.countTokens()];
		for (int i = 0; i < sectionIds.length; i++) {
			try {
				sectionIds[i] = new Long(tokenizer.nextToken());
			} catch (NumberFormatException ne) {
				throw new SinkerException(4, Messages.get("InvalidParam", SECTION_IDS, s));
			}
		}

		// try parse begin date and end date
		Date beginDate = null;
		// Both dates are optional; when absent they stay null and makeReport substitutes the
		// budget's own bounds.
		String beginDateStr = param.getProperty(BEGIN_DATE);
		if (beginDateStr != null && beginDateStr.trim().length() != 0) {
			try {
				beginDate = sdf.parse(beginDateStr);
			} catch (ParseException ex) {
				throw new SinkerException(4, Messages.get("InvalidParam", BEGIN_DATE));
			}
		}

		Date endDate = null;
		String endDateStr = param.getProperty(END_DATE);
		if (endDateStr != null && endDateStr.trim().length() != 0) {
			try {
				endDate = sdf.parse(endDateStr);
			} catch (ParseException ex) {
				throw new SinkerException(4, Messages.get("InvalidParam", END_DATE));
			}
		}

		// Any failure while building the report, checked or unchecked, is logged and rethrown as a
		// SinkerException with code 4 that keeps the cause.
		try {
			CashFlowResourceContainer container = makeReport(param.getProperty(TYPE), clientDao, ibankDao, budgetId,
					includeNonBudget, sectionIds, beginDate, endDate);
			ListResponse<Content> list = new ListResponse<Content>();
			list.setResponseType(ResponseType.list);
			list.setHeader(container.getHeader());
			list.setContent(container.getDetails());

			return new Response(req.uid, list, "list");

		} catch (Exception ex) {
			Handler.writeLog("CashFlowReportLoader: " + Messages.get("CanNotGetCashFlowReport"), ex);
			throw new SinkerException(4, Messages.get("CanNotGetCashFlowReport"), ex);
		}
	}

	@SuppressWarnings("unchecked")
	public CashFlowResourceContainer makeReport(final String type, final IJeevesDao clientDao, final IJeevesDao ibankDao,
			final Long budgetId, final String includeNonBudget, final Long[] sectionIds, Date beginDate, Date endDate)
			throws SinkerException, CountersException {
		// CT echoes the TYPE parameter as given, which may be null.
		Content cont = new Content();

		cont.put("CT", type);

		BudgetInfo budgetInfo = BudgetUtils.findBudgetInfo(clientDao, budgetId);
		Date budgetBeginDate = (Date) budgetInfo.getValue("BEGIN_DATE");
		Date budgetEndDate = (Date) budgetInfo.getValue("END_DATE");

		// A missing begin date, or one before the budget's begin, becomes the budget's begin; the
		// end is likewise capped at the budget's end.
		if (beginDate == null || beginDate.before(budgetBeginDate)) {
			beginDate = budgetBeginDate;
		}

		if (endDate == null || endDate.after(budgetEndDate)) {
			endDate = budgetEndDate;
		}

		cont.put(H_BUDGET_BEGIN_DATE, sdf.format(budgetBeginDate));
		cont.put(H_BUDGET_END_DATE, sdf.format(budgetEndDate));
		cont.put(H_BDATE, sdf.format(beginDate));
		cont.put(H_EDATE, sdf.format(endDate));
		cont.put(H_BUDGET_NAME, budgetInfo.getStringValue("BUDGET_NAME"));

		// The codes reference name goes into the header only when the budget links to a reference;
		// a reference that cannot be loaded yields an empty name.
		Long refId = (Long) budgetInfo.getValue("REF_ID");
		if (refId != null) {
			String budgetCodesRefName = getBudgetCodesRefNameByRefId(clientDao, refId);
			cont.put(H_BUDGET_CODES_REF_NAME, budgetCodesRefName);
		}

		// Running totals over all budget accounts, starting at zero with scale 2.
		BigDecimal inSaldo = new BigDecimal("0.00");
		BigDecimal outSaldo = new BigDecimal("0.00");
		boolean isExtAccount;
		Date stDate, enDate;
		BigDecimal inSaldoTmp, outSaldoTmp;
		// Each row's content[2] is treated as the bank BIC and content[3] as the account key used
		// for the lookups below.
		List<BudgetAccountsInfo> listBai = clientDao.listBudgetAccountsInfo(budgetId, null);
		for (BudgetAccountsInfo bai : listBai) {
			int accountId;
			BigDecimal openSaldo;
			// The assignment inside the condition keeps isExternalBic's answer for the date
			// lookups below; an account whose record cannot be found is skipped and adds nothing
			// to either total.
			if (isExtAccount = isExternalBic(clientDao, (String) bai.content[2])) {
				ExtAccountsInfo eai = clientDao.findExtAccountsInfo(null, (String) bai.content[3], null);
				if (eai == null) {
					continue;
				}
				accountId = (int) eai.externalId;
				// For an external account the opening balance is the inSaldo of the first saldo
				// record the DAO lists, or zero when there is none.
				AccountSaldo saldo = getEarliestExtAccountSaldo(clientDao, accountId);
				openSaldo = saldo == null ? new BigDecimal(BigInteger.ZERO) : saldo.inSaldo;
			} else {
				AccountInfo ai = clientDao.findAccount((String) bai.content[3]);
				if (ai == null) {
					continue;
				}
				accountId = ai.id;
				// An own account carries its opening balance on the account record itself.
				openSaldo = ai.openSaldo;
			}

			// Either chosen date may come back null when the account has no suitable saldo
			// records.
			if (isExtAccount) {
				stDate = getExtStartEndDate(clientDao, accountId, beginDate, true);
				enDate = getExtStartEndDate(clientDao, accountId, endDate, false);
			} else {
				stDate = getStartDate(clientDao, accountId, beginDate);
				enDate = getEndDate(clientDao, accountId, endDate);
			}

			// With both dates the balances come from those records; with only an end date the
			// opening balance stands in for the start; with only a start date the end equals the
			// start; with neither, both use the opening balance.
			if (enDate != null && stDate != null) {
				inSaldoTmp = getStartSaldoValue(findAccountSaldoByDate(clientDao, accountId, stDate, isExtAccount),
						stDate, beginDate);
				outSaldoTmp = getEndSaldoValue(findAccountSaldoByDate(clientDao, accountId, enDate, isExtAccount),
						enDate, endDate);
			} else if (enDate != null) {
				inSaldoTmp = openSaldo;
				outSaldoTmp = getEndSaldoValue(findAccountSaldoByDate(clientDao, accountId, enDate, isExtAccount),
						enDate, endDate);
			} else if (stDate != null) {
				inSaldoTmp = getStartSaldoValue(findAccountSaldoByDate(clientDao, accountId, stDate, isExtAccount),
						stDate, beginDate);
				outSaldoTmp = inSaldoTmp;
			} else {
				inSaldoTmp = openSaldo;
				outSaldoTmp = openSaldo;
			}

			// A null amount on a saldo record is skipped rather than added.
			if (inSaldoTmp != null) {
				inSaldo = inSaldo.add(inSaldoTmp);
			}
			if (outSaldoTmp != null) {
				outSaldo = outSaldo.add(outSaldoTmp);
			}
		}

		cont.put(H_IN_SALDO, NumberUtils.format(inSaldo));
		cont.put(H_OUT_SALDO, NumberUtils.format(outSaldo));

		// Detail rows use the clamped period, not the one in the request.
		List<Content> listCnt = loadItems(ibankDao, clientDao, budgetId, sectionIds, beginDate, endDate,
				includeNonBudget);

		return new CashFlowResourceContainer(cont, listCnt);
	}

	/**
	 * Chooses the saldo date for the start of the period: an exact match on startDate, else the
	 * latest saldo date before it, else the earliest after it, else null.
	 */
	private Date getStartDate(final IJeevesDao clientDao, final int accountId, final Date startDate)
			throws CountersException {
		AccountSaldo startSaldo = findAccountSaldoByDate(clientDao, accountId, startDate, false);
		if (startSaldo != null) {
			return startSaldo.date;
		}
		Matcher m = new Matcher(startDate);
		scanAccountSaldo(clientDao, accountId, m, false);
		if (m.getBeforeDate() != null) {
			return m.getBeforeDate();
		}
		return m.getAfterDate();
	}

	/**
	 * Mirrors getStartDate but prefers the earliest saldo date after endDate over the latest one
	 * before it.
	 */
	private Date getEndDate(final IJeevesDao clientDao, final int accountId, final Date endDate)
			throws CountersException {
		AccountSaldo endSaldo = findAccountSaldoByDate(clientDao, accountId, endDate, false);
		if (endSaldo != null) {
			return endSaldo.date;
		}
		Matcher m = new Matcher(endDate);
		scanAccountSaldo(clientDao, accountId, m, false);
		if (m.getAfterDate() != null) {
			return m.getAfterDate();
		}
		return m.getBeforeDate();
	}

	/**
	 * Looks up a saldo stamped exactly at date by asking the DAO for the one-millisecond range
	 * starting at date, in the external or own saldo class; returns the first hit or null.
	 */
	private AccountSaldo findAccountSaldoByDate(final IJeevesDao clientDao, final int accountId, final Date date,
			boolean external) throws CountersException {
		Class clazz = external ? ExtAccountSaldo.class : AccountSaldo.class;
		AccountSaldo[] saldos;
		if ((saldos = clientDao.listAccountSaldo(accountId, date, new Date(date.getTime() + 1), clazz)).length == 0) {
			return null;
		}
		return saldos[0];
	}

	/**
	 * The listed records are discarded; callers only read the dates collected in the matcher.
	 */
	private void scanAccountSaldo(final IJeevesDao clientDao, final int accountId, final IMatcher m, boolean external)
			throws CountersException {
		clientDao.listAccountSaldo(accountId, m, external ? ExtAccountSaldo.class : AccountSaldo.class);
	}

	/**
	 * Balance at the period start: a record dated before startDate supplies its closing outSaldo,
	 * a record on or after it its opening inSaldo. E.g. with a start on the 10th, a record on the
	 * 7th gives its outSaldo and a record on the 12th its inSaldo.
	 */
	private BigDecimal getStartSaldoValue(final AccountSaldo saldo, final Date saldoDate, final Date startDate) {
		if (saldoDate.getTime() < startDate.getTime()) {
			return saldo.outSaldo;
		}
		return saldo.inSaldo;
	}

	/**
	 * Balance at the period end: a record dated after endDate supplies its opening inSaldo, a
	 * record on or before it its closing outSaldo.
	 */
	private BigDecimal getEndSaldoValue(final AccountSaldo saldo, final Date saldoDate, final Date endDate) {
		if (saldoDate.getTime() > endDate.getTime()) {
			return saldo.inSaldo;
		}
		return saldo.outSaldo;
	}

	/**
	 * Sections are loaded first to map section id to type and name; the items are then listed,
	 * sorted, given limit and executed amounts, rolled up through nested-set keys and formatted
	 * into rows.
	 */
	@SuppressWarnings("unchecked")
	private List<Content> loadItems(final IJeevesDao iBankDao, final IJeevesDao clientDao, final Long budgetId,
			final Long[] sectionIds, final Date beginDate, final Date endDate, final String includeNonBudget)
			throws CountersException {
		Long id;
		Long sectionDefault;
		Long sectionType;
		List<BudgetCodeSectionInfo> listSection = clientDao.listBudgetCodeSectionInfo(sectionIds);
		Map<Long, Long> sectionTypesMap = new HashMap<Long, Long>();
		Map<Long, String> sectionNamesMap = new HashMap<Long, String>();
		// The default section is the first listed section with type 0 and default flag 1; its
		// items also claim document rows that carry no section id.
		Long defaultSectionId = null;
		for (BudgetCodeSectionInfo bcsi : listSection) {
			id = bcsi.getExternalId();
			// content[0] holds the section name, content[1] the default flag and content[2] the
			// section type.
			sectionDefault = (Long) bcsi.content[1];
			sectionType = (Long) bcsi.content[2];

			sectionTypesMap.put(id, sectionType);
			sectionNamesMap.put(id, (String) bcsi.content[0]);

			if (defaultSectionId == null) {
				if (sectionType == 0L && sectionDefault == 1L) {
					defaultSectionId = id;
				}
			}
		}

		// load budget items
		List<BudgetItemInfo> listBudgetItemInfo = clientDao.listBudgetItemInfo(budgetId, sectionIds,
				"1".equals(includeNonBudget) ? null : "1");
		// Items sort by section type descending, so type 1 comes before type 0, and within one
		// type by BudgetItemInfo's own ordering; content[14] is the item's section id, looked up
		// in the type map.
		listBudgetItemInfo.sort((b1, b2) -> {
			int res;
			if ((res = sectionTypesMap.get(b2.content[14]).compareTo(sectionTypesMap.get(b1.content[14])))
					== 0) {
				return b1.compareTo(b2);
			}
			return res;
		});

		Vector<ItemInfo> items = new Vector<ItemInfo>();
		for (BudgetItemInfo bii : listBudgetItemInfo) {
			ItemInfo item = new ItemInfo();

			item.id = bii.externalId;
			item.code = bii.getStringValue("CODE");
			item.description = bii.getStringValue("DESCRIPTION");
			item.parentId = null;
			item.parentCode = "";
			item.leftKey = (Long) bii.getValue("LEFT_KEY");
			item.rightKey = (Long) bii.getValue("RIGHT_KEY");
			item.nestingLevel = (Long) bii.getValue("NESTING_LEVEL");
			item.sectionId = (Long) bii.getValue("SECTION_ID");
			item.sectionName = sectionNamesMap.get(item.sectionId);
			item.sectionType = sectionTypesMap.get(item.sectionId);
			// Every item's section must be among those loaded for sectionIds, otherwise the report
			// fails.
			if (item.sectionType == null) {
				throw new IllegalStateException("Budget code section not found");
			}
			// Parent fields stay empty and the default flag is always 0 in these rows.
			item.isSectionDefault = 0;
			item.limit = getLimitAmount(iBankDao, bii, beginDate, endDate);
			// Passed to getExecutedAmount so that document rows without a section id count toward
			// this item.
			boolean isDefaultSection = defaultSectionId != null && item.sectionType == 0L
					&& defaultSectionId.equals(item.sectionId);
			item.executed = getExecutedAmount(clientDao, budgetId, item.code, item.sectionId, isDefaultSection,
					beginDate, endDate);

			items.addElement(item);
		}

		// Compute AMOUNTS
		List<Content> result = new ArrayList<Content>();
		NumberFormat format = NumberUtils.getFormat();
		// getChildCount gives right key minus left key minus one; the item adds the executed
		// amount, as it stands at that moment, of each item whose keys lie inside its own. It
		// stops once that many have been added or the list ends. E.g. keys 1 and 6 give 4, and
		// items with keys 2–3 and 4–5 both qualify.
		for (ItemInfo item : items) {
			long numChildren;
			if ((numChildren = item.getChildCount()) != 0) {
				int numProcessed = 0;
				for (ItemInfo child : items) {
					if (item.isParentOf(child)) {
						item.executed = item.executed.add(child.executed);
						numProcessed++;
						if (numProcessed == numChildren) {
							break;
						}
					}
				}
			}

			// Deviation is limit minus executed for type 0 sections and executed minus limit for
			// any other type: limit 100 with executed 30 gives 70 or -70.
			BigDecimal deviation = item.limit.subtract(item.executed);
			if (item.sectionType != 0L) {
				deviation = deviation.multiply(new BigDecimal("-1"));
			}

			Content cont = new Content();

			cont.put(ID, item.id.toString());
			cont.put(CODE, item.code);
			cont.put(DESCRIPTION, item.description);
			cont.put(PARENT_ID, item.parentId != null ? item.parentId.toString() : "");
			cont.put(PARENT_CODE, item.parentCode);
			cont.put(LEFT_KEY, item.leftKey.toString());
			cont.put(RIGHT_KEY, item.rightKey.toString());
			cont.put(NESTING_LEVEL, item.nestingLevel.toString());
			cont.put(SECTION_ID, item.sectionId.toString());
			cont.put(SECTION_NAME, item.sectionName);
			cont.put(SECTION_TYPE, item.sectionType.toString());
			cont.put(IS_SECTION_DEFAULT, item.isSectionDefault.toString());
			cont.put(SUM_FACT, format.format(item.executed));
			cont.put(SUM_LIMIT, format.format(item.limit));
			cont.put(SUM_DEVIATION, format.format(deviation));

			result.add(cont);

		}

		return result;
	}

	/**
	 * Sums, over every executed budget expense document dated in the period, the amount of the
	 * first row in that document that matches the item; the document list is queried afresh for
	 * each item.
	 */
	@SuppressWarnings("unchecked")
	private BigDecimal getExecutedAmount(final IJeevesDao clientDao, final Long budgetId, final String itemCode,
			final Long sectionId, final boolean isDefaultSection, final Date beginDate, final Date endDate)
			throws CountersException {
		BigDecimal executed = new BigDecimal("0.00");
		BigDecimal value;
		List<PersistentDocument> listDoc = clientDao.listPersistentDocument("doc/budget_expense_list",
				new Integer[] { Integer.valueOf(Status.EXECUTED.intValue()) }, beginDate, endDate);
		for (PersistentDocument pd : listDoc) {
			if ((value = findItemAmount(pd.getContent(), budgetId, itemCode, sectionId, isDefaultSection)) != null) {
				executed = executed.add(value);
			}
		}

		return executed;
	}

	/**
	 * Takes the limit from content[3] of the item record; being protected, the method may be
	 * overridden in a subclass.
	 */
	protected BigDecimal getLimitAmount(final IJeevesDao iBankDao, final BudgetItemInfo bii, final Date beginDate,
			final Date endDate) throws CountersException {
		return (BigDecimal) bii.content[3];
	}

	/**
	 * Treats each array entry of the document content as a table of rows. A row matches when
	 * row[3] equals the budget id and row[0] the item code, and either row[6] equals the section
	 * id or row[6] is null and the item is in the default section. Returns row[1] of the first
	 * match, or null.
	 */
	private BigDecimal findItemAmount(final Object[] content, final Long budgetId, final String itemCode,
			final Long sectionId, final boolean isDefaultSection) {
		for (Object obj : content) {
			if (obj instanceof Object[]) {
				for (Object obj2 : (Object[]) obj) {
					Object[] row = (Object[]) obj2;
					String code = (String) row[0];
					Long bId = (Long) row[3];
					Long sId = (Long) row[6];
					if (budgetId.equals(bId) && itemCode.equals(code) && (isDefaultSection && sId == null || sectionId.equals(sId))) {
						return (BigDecimal) row[1];
					}
				}
			}
		}
		return null;
	}

	/**
	 * An account counts as external when its BIC is not among the client's bank BICs; the list is
	 * loaded and trimmed once per instance, while the passed bic is compared exactly as given.
	 */
	private boolean isExternalBic(final IJeevesDao clientDao, final String bic) throws SinkerException {
		if (banksBics == null) {
			banksBics = new Vector<String>();
			ClientInfoData clientInfoData = clientDao.loadClientInfoData();
			for (Map<String, Object> curr : clientInfoData.getBanks()) {
				String bicCode = ((String) curr.get("BIC_CODE")).trim();
				banksBics.add(bicCode);
			}
		}

		return banksBics.indexOf(bic) == -1;
	}

	/**
	 * Returns the first saldo record the DAO lists for the external account when scanned with an
	 * EarliestDateMatcher, or null when there is none.
	 */
	private AccountSaldo getEarliestExtAccountSaldo(final IJeevesDao clientDao, final int accountId)
			throws CountersException {
		EarliestDateMatcher matcher = new EarliestDateMatcher();
		AccountSaldo[] saldos;
		if ((saldos = clientDao.listAccountSaldo(accountId, matcher, ExtAccountSaldo.class)).length == 0) {
			return null;
		}
		return saldos[0];
	}

	/**
	 * Picks the saldo date for a period bound of an external account, never earlier than its
	 * creation date. The bound is first raised to that date, and an exact saldo on it is returned
	 * at once. Otherwise a start bound prefers the latest saldo date before it that is not before
	 * creation, then the earliest after. An end bound prefers the earliest after, then such an
	 * earlier one, else null.
	 */
	private Date getExtStartEndDate(final IJeevesDao clientDao, final int accountId, final Date date,
			final boolean isStart) throws CountersException {
		Date creationDate = getExtAccountCreationDate(clientDao, accountId);
		if (creationDate == null) {
			return null;
		}

		Date tempDate;
		tempDate = date.before(creationDate) ? creationDate : date;
		AccountSaldo saldo;
		if ((saldo = findAccountSaldoByDate(clientDao, accountId, tempDate, true)) != null) {
			return tempDate;
		} else {
			Matcher m = new Matcher(tempDate);
			clientDao.listAccountSaldo(accountId, m, ExtAccountSaldo.class);
			if (isStart) {
				if (m.getBeforeDate() != null && !m.getBeforeDate().before(creationDate)) {
					return m.getBeforeDate();
				}

				return m.getAfterDate();
			} else {
				if (m.getAfterDate() != null) {
					return m.getAfterDate();
				}
				if (m.getBeforeDate() != null && !m.getBeforeDate().before(creationDate)) {
					return m.getBeforeDate();
				}
				return null;
			}
		}
	}

	/**
	 * Treats the day after the first listed saldo's date as the account's creation date; returns
	 * null when the account has no saldo records.
	 */
	private Date getExtAccountCreationDate(final IJeevesDao clientDao, final int accountId) throws CountersException {
		AccountSaldo saldo;
		if ((saldo = getEarliestExtAccountSaldo(clientDao, accountId)) == null) {
			return null;
		}

		// Return one day later
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(saldo.date);
		calendar.add(Calendar.DAY_OF_MONTH, 1);

		return calendar.getTime();
	}

	private String getBudgetCodesRefNameByRefId(final IJeevesDao clientDao, final Long refId) throws CountersException {
		BudgetCodesRefInfo bcri = clientDao.loadContentRef(refId, BudgetCodesRefInfo.class);
		if (bcri != null) {
			return bcri.getStringValue("NAME");
		}

		return "";
	}

	/**
	 * Its match returns true for every date, so it rejects none of the records it is fed.
	 */
	static class EarliestDateMatcher implements IMatcher {
		private Date earliestDate;

		private EarliestDateMatcher() {
		}

		@Override
		public boolean match(final Object obj) {
			Date date = (Date) obj;
			if (earliestDate == null || earliestDate.before(date)) {
				earliestDate = date;
			}
			return true;
		}
	}

	/**
	 * Working record for one budget item; leftKey and rightKey are nested-set keys that decide
	 * which items lie inside another.
	 */
	static class ItemInfo {
		Long id;
		String code;
		String description;
		Long parentId;
		String parentCode;
		Long leftKey;
		Long rightKey;
		Long nestingLevel;
		Long sectionId;
		String sectionName;
		Long sectionType;
		Integer isSectionDefault;
		BigDecimal limit;
		BigDecimal executed;

		private ItemInfo() {
		}

		/**
		 * True when the other item's key range lies strictly inside this one, which covers every
		 * nested level, not just direct children; an item is never its own parent.
		 */
		boolean isParentOf(final ItemInfo i) {
			if (this == i)
				return false;

			if (leftKey < i.leftKey && rightKey > i.rightKey) {
				return true;
			}
			return false;
		}

		long getChildCount() {
			return rightKey - leftKey - 1;
		}
	}

	/**
	 * Collects the latest saldo date strictly before the target and the earliest strictly after it
	 * while accepting every date; a date equal to the target is ignored. E.g. target 10 with dates
	 * 3, 8, 10, 12 and 15 leaves before at 8 and after at 12.
	 */
	static class Matcher implements IMatcher {
		private Date date;
		private Date beforeDate;
		private Date afterDate;

		public Matcher(final Date date) {
			this.date = date;
		}

		public Date getBeforeDate() {
			return beforeDate;
		}

		public Date getAfterDate() {
			return afterDate;
		}

		@Override
		public boolean match(final Object obj) {
			Date tempDate = (Date) obj;

			if (tempDate.before(date)) {
				if (beforeDate == null || beforeDate.before(tempDate)) {
					beforeDate = tempDate;
				}
			} else if (tempDate.after(date)) {
				if (afterDate == null || afterDate.after(tempDate)) {
					afterDate = tempDate;
				}
			}
			return true;
		}
	}
}
