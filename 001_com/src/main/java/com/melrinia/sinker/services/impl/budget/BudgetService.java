package com.melrinia.sinker.services.impl.budget;

import serial.CountersException;

import com.melrinia.pc_banking.engine.BudgetCodesSectionsLoader;
import com.melrinia.pc_banking.engine.BudgetExpenseListLoader;
import com.melrinia.pc_banking.engine.BudgetListLoader;
import com.melrinia.pc_banking.engine.BudgetReportLoader;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.budget.model.BudgetCodesSectionsResponse;
import com.melrinia.sinker.services.impl.budget.model.BudgetExpenseRequest;
import com.melrinia.sinker.services.impl.budget.model.BudgetExpenseResponse;
import com.melrinia.sinker.services.impl.budget.model.BudgetReportRequest;
import com.melrinia.sinker.services.impl.budget.model.BudgetReportResponse;
import com.melrinia.sinker.services.impl.budget.model.BudgetResponse;
import com.melrinia.sinker.services.impl.budget.model.GetBudgetsRequest;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.PathParam;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.services.rest.validation.NotNull;
import com.melrinia.sinker.services.rest.validation.Valid;

import java.util.List;

/**
 * Сервис связанный с расходованием средств бюджета
 */
@Path("/budget")
public class BudgetService implements IService {

	/**
	 * Метод для получения списка расходования средств бюджета
	 *
	 * @param dao jeeves dao
	 * @param logger logger controller выполнения запроса
	 * @param request контейнер параметров запроса
	 *
	 * @return список расходования средств бюджета
	 */
	@POST
	@Path("/expense_items/load")
	@ServiceMessage(message = "Получение списка бюджетных списаний", params = "[ID_бюджета={0}, код_статьи={1}, статусы={2}, счет={3}, БИК={4}, дата_начала={5,date,dd.MM.yyyy}, дата_окончания={6,date,dd.MM.yyyy}, ID_разреза={7}, тип_операции={8}]", result = "[количество записей={0}]")
	public BudgetExpenseResponse getBudgetExpenseItems(
		@Context("client_dao") IJeevesDao dao,
		@Context ServiceLogger logger,
		@Valid @NotNull(message = /*Отсутствуют параметры запроса*/"Отсутствуют параметры запроса") BudgetExpenseRequest request
	) throws SinkerException {
		// Parameters are logged in the same order as the placeholders in the ServiceMessage params
		// template, {0} to {8}. Reordering either side mislabels the logged values, and indexes 5
		// and 6 are formatted as dd.MM.yyyy dates.
		logger.params(request.getBudgetId(), request.getCode(), request.getStatuses(), request.getFilterAccounts(), request.getFilterBics(), request.getReportBeginDate(), request.getReportEndDate(), request.getSectionId(), request.getBudgetExpenseType());
		// The loader returns a raw container of Content rows. The response constructor converts
		// each row into a typed item, so a malformed row fails here, before anything is logged as
		// a result.
		BudgetExpenseResponse response = new BudgetExpenseResponse(new BudgetExpenseListLoader().getBudgetExpenseData(dao, logger, request));
		// The result count is the number of converted items, matching the single {0} placeholder
		// in the result template.
		logger.result(response.getItems().size());
		return response;
	}

	/**
	 * Метод для получения списка бюджетов.
	 *
	 * @param dao jeeves dao
	 * @param logger logger controller выполнения запроса
	 * @param request контейнер параметров запроса
	 *
	 * @return список бюджетов
	 *
	 * @throws SinkerException
	 */
	@POST
	@Path("/list")
	@ServiceMessage(message = "Получение списка бюджетов", params = "[БИК={0}, счет={1}, дата_начала={2}, дата_окончания={3}]", result = "[количество записей={0}]")
	public List<BudgetResponse> getBudgets(
		@Context("client_dao") IJeevesDao dao,
		@Context ServiceLogger logger,
		@Valid @NotNull(message = /*Отсутствуют параметры запроса*/"Отсутствуют параметры запроса") GetBudgetsRequest request
	) throws SinkerException, CountersException {
		// Four values map to БИК, счет, дата_начала and дата_окончания in that order. Unlike the
		// expense endpoint, the dates are logged without a date format.
		logger.params(request.getBic(), request.getAccount(), request.getBdate(), request.getEdate());
		// The loader gets the same logger, so it can log further details for this request.
		List<BudgetResponse> result = new BudgetListLoader().getBudgetList(dao, logger, request);
		logger.result(result.size());
		return result;
	}

	/**
	 * Метод получения справочника аналитических разрезов.
	 *
	 * @param dao jeeves dao
	 * @param logger logger controller выполнения запроса
	 * @param id id бюджета
	 *
	 * @return возвращает справочник аналитических разрезов
	 */
	@POST
	@Path("/{id}/codes_sections")
	@ServiceMessage(message = "Получение справочника аналитических разрезов", params = "[ID_бюджета={0}]", result = "[Количество записей={0}]")
	public List<BudgetCodesSectionsResponse> getBudgetCodesSections(
		@Context("client_dao") IJeevesDao dao,
		@Context ServiceLogger logger,
		@PathParam("id") Long id
	) throws CountersException {
		// The id comes from the path and is not checked against null here. It is passed to the
		// loader as is.
		logger.params(id);
		// Unlike the other loaders, this one takes only dao and id, not the logger.
		List<BudgetCodesSectionsResponse> result = new BudgetCodesSectionsLoader().loadBudgetCodesSections(dao, id);
		logger.result(result.size());
		return result;
	}

	/**
	 * Получение данных по статьям бюджета.
	 *
	 * @param dao jeeves dao
	 * @param logger logger controller выполнения запроса
	 * @param request запрос различных параметров для получения данных по статьям бюджета
	 *
	 * @return список статей бюджета
	 */
	@POST
	@Path("/report")
	@ServiceMessage(message = "Получение отчета по бюджету", params = "[ID_бюджета={0}, ID_разрезов={1}, включать_внебюджетные={2}]", result = "[количество записей={0}]")
	public BudgetReportResponse getBudgetReport(
			@Context("client_dao") IJeevesDao dao,
			@Context ServiceLogger logger,
			@Valid @NotNull(message = /*Отсутствуют параметры запроса*/"Отсутствуют параметры запроса") BudgetReportRequest request
	) throws CountersException {
		// The three values match ID_бюджета, ID_разрезов and включать_внебюджетные in the params
		// template.
		logger.params(request.getBudgetId(), request.getSectionIds(), request.isIncludeNonBudget());
		BudgetReportResponse response = new BudgetReportLoader().loadBudgetReport(dao, request);
		// The logged count is the number of detail rows, so header data is not counted.
		logger.result(response.getDetails().size());
		return response;
	}
}
