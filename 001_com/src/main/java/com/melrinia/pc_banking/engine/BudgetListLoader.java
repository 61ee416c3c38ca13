/*
 * Lists budgets for an optional BIC and account, either as a protocol ListResponse through invoke
 * or as BudgetResponse objects through getBudgetList. Both paths first call getBudgetIds, which
 * looks up budget accounts and collects their budget ids. Both treat a null id array as having no
 * budgets and return an empty list. invoke also parses semicolon-separated status ids and passes
 * optional date texts to getBudgets, which turns each BudgetInfo into Content carrying ST and V.
 * DAO failures are logged and rethrown as SinkerException code 4.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.budget.model.BudgetResponse;
import com.melrinia.sinker.services.impl.budget.model.GetBudgetsRequest;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

public class BudgetListLoader implements RequestHandler {

	@Override
	public Response invoke(Request request) throws SinkerException {
		RequestParam param = request.param;
		IJeevesDao dao = (IJeevesDao) param.get("$client_dao");

		String bic = param.getProperty("BIC");
		// Only an exactly empty string becomes null; a whitespace-only value is passed on as a
		// filter.
		if (bic != null && bic.length() == 0) bic = null;

		String account = param.getProperty("ACCOUNT");
		if (account != null && account.length() == 0) account = null;

		// A null logger means lookup failures go to Handler.writeLog.
		Long[] budgetIds = getBudgetIds(dao, bic, account, null);
		Long[] labels = null;
		String label = param.getProperty("STATUS");

		// if label is not set ignore the check filter
		if (label != null) {
			StringTokenizer labelTokens = new StringTokenizer(label, ";");
			int labelCount = labelTokens.countTokens();
			labels = new Long[labelCount];
			for (int i = 0; i < labelCount; i++) {
				labels[i] = new Long(labelTokens.nextToken());
			}
		}

		// The header always carries CT "doc/budget" and echoes the Filter property back unchanged.
		String ts = "doc/budget";
		String filterStr = param.getProperty("Filter");

		Content hcont = new Content();
		hcont.put("Filter", filterStr);
		hcont.put("CT", ts);

		// The date properties go through as text and are parsed inside getBudgets.
		List dlist = getBudgets(dao, budgetIds, labels, param.getProperty("BDate"), param.getProperty("EDate"),
				param.getProperty("DATE_DOC"));

		ListResponse lst = new ListResponse(ResponseType.list, hcont, dlist);
		Response response = new Response(request.uid, lst, "object");

		return response;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	/**
	 * Возвращает информацию по бюджетам
	 *
	 * @param logger сервис логгер
	 * @param request запрос на получение информации бюджета
	 * @return информация по бюджетам
	 */
	public List<BudgetResponse> getBudgetList(IJeevesDao dao, ServiceLogger logger, GetBudgetsRequest request)
			throws SinkerException, CountersException {
		// Statuses and dates from the request go to the DAO without parsing, and each BudgetInfo
		// is wrapped by the BudgetResponse constructor.
		Long[] budgetIds = getBudgetIds(dao, request.getBic(), request.getAccount(), logger);
		if (budgetIds == null) {
			return new ArrayList<>();
		}

		List<BudgetInfo> statuses = dao.listBudgetInfo(budgetIds, request.getStatuses(),
				request.getBdate(), request.getEdate(), request.getDocDate());

		return statuses.stream().map(BudgetResponse::new).collect(Collectors.toList());
	}

	/**
	 * Получить список идентификаторов бюджетов
	 * @param dao работа с данными
	 * @param bic бик организации
	 * @param account расчетный счет организации
	 * @return массив идентификаторов бюджетов
	 * @throws SinkerException возвращает код ошибки внутри исключения
	 */
	private Long[] getBudgetIds(IJeevesDao dao, String bic, String account, ServiceLogger logger) throws SinkerException {
		try {
			Integer bal = null;
			// bal is set to 2 only when a BIC or an account is given; otherwise the DAO receives
			// null.
			if (bic != null || account != null) {
				bal = 2;
			}

			List<BudgetAccountsInfo> bai = dao.listBudgetAccountsInfo(bic, account, bal);
			int baiLength = bai.size();

			// The array is created inside the loop, so an empty account list returns null rather
			// than an empty array; callers rely on null to mean no budgets. Ids come from content
			// position 0, and duplicates are kept.
			Long[] budgetIds = null;
			for (int i = 0; i < baiLength; ++i) {
				if (budgetIds == null) {
					budgetIds = new Long[baiLength];
				}
				budgetIds[i] = (Long) bai.get(i).content[0];
			}
			return budgetIds;
		} catch (CountersException e) {
			if (logger == null) {
				Handler.writeLog("BudgetListLoader: Невозможно загрузить бюджетные счета", e);
			} else {
				logger.error("Невозможно загрузить бюджетные счета", e);
			}
			throw new SinkerException(4, "Невозможно загрузить бюджетные счета", e);
		}
	}

	/**
	 * Возвращает информацию по бюджетам
	 *
	 * @param dao dao
	 * @param budgetIds идентификатор бюджета
	 * @param statuses статусы бюджета
	 * @param beginDateText дата начала действия бюджета
	 * @param endDateText дата окончания действия бюджета
	 * @return бюджеты
	 * @throws SinkerException возвращает код ошибки внутри исключения
	 */
	private List<Content> getBudgets(IJeevesDao dao, Long[] budgetIds, Long[] statuses, String beginDateText,
									 String endDateText, String docDateText) throws SinkerException {
		List<Content> clist = new ArrayList<>();
		// Null ids return an empty list without calling the DAO.
		if (budgetIds == null) {
			return clist;
		}
		try {
			// Each date text is parsed only when non-empty, so an empty one means no bound; a
			// parse failure lands in the catch below.
			List<BudgetInfo> blist = dao.listBudgetInfo(budgetIds, statuses,
					StringUtils.isNotEmpty(beginDateText) ? DateUtils.parseDate(beginDateText) : null,
					StringUtils.isNotEmpty(endDateText) ? DateUtils.parseDate(endDateText) : null,
					StringUtils.isNotEmpty(docDateText) ? DateUtils.parseDate(docDateText) : null);
			for (BudgetInfo budgetInfo : blist) {
				// Every budget gets its reference content plus ST, the STATE text, and V, its
				// version number.
				Content m = RefInformator.REF_INFORMATOR.toContent(true, budgetInfo);
				m.put("ST", budgetInfo.getStringValue("STATE"));
				m.put("V", String.valueOf(budgetInfo.version));
				clist.add(m);
			}
			return clist;
		} catch (Exception e) {
			// Any exception, including a date parse failure, is logged with the
			// CanNotLoadBudgetRef message and rethrown as code 4.
			Handler.writeLog("ReferenceContentsLoader: " + Messages.get("CanNotLoadBudgetRef"), e);
			throw new SinkerException(4, Messages.get("CanNotLoadBudgetRef"), e);
		}
	}
}
