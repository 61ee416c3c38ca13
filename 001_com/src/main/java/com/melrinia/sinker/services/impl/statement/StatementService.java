package com.melrinia.sinker.services.impl.statement;

import serial.CountersException;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.statement.model.InitDatesExtractResponse;
import com.melrinia.sinker.services.impl.statement.model.OperationRequest;
import com.melrinia.sinker.services.impl.statement.model.StatementRequest;
import com.melrinia.sinker.services.impl.statement.model.StatementResponse;
import com.melrinia.sinker.services.impl.statement.model.StatementResponseOperation;
import com.melrinia.sinker.services.rest.BeanParam;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.PathParam;
import com.melrinia.sinker.services.rest.QueryParam;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.services.rest.validation.NotNull;
import com.melrinia.sinker.services.rest.validation.Pattern;
import com.melrinia.sinker.services.rest.validation.Valid;
import com.melrinia.sinker.util.DateUtils;

import java.util.Date;

/**
 * Сервис получения выписки.
 */
@Path(value = "/statement")
public class StatementService implements IService {

    /**
     * Возвращает ДБО последний закрытый операционный день.
     *
     * @param bic          БИК банка
     * @param accountCode  Номер счета
     * @param logger       Регестратор сообщений
     * @return ДБО последний закрытый операционный день
     */
    @GET
    @Path(value = "/{bic}/{account}/lastOperDate")
    @ServiceMessage(message = "Получение последнего закрытого операционного дня",
        params = "[БИК банка={0}, номер счета={1}]")
    public Date getLastClosedOperDate(@Context ServiceLogger logger,
            @Pattern(regexp = "\\d{9}|0",
                message = "БИК банка должен состоять из 9 цифр, либо быть равным '0'")
            @PathParam(value = "bic")
            String bic,
            @Pattern(regexp = "[0-9A-Z]{1,20}",
                message = "Номер счета должен состоять не более чем из 20 цифровых и буквенных символов")
            @PathParam(value = "account")
            String accountCode) {
        // The bic and account path segments are checked against their patterns before this body
        // runs, so the helper gets either a nine-digit BIK or "0", and one to twenty uppercase
        // letters or digits.
        logger.params(bic, accountCode);
        return new StatementServiceHelper().getLastClosedOperDate(bic, accountCode);
    }

    /**
     * Возвручает первоначальный период выписки.
     *
     * @param clientDate Текущая дата на стороне клиента в формате dd.MM.yyyy
     * @param logger     Регестратор сообщений
     * @return дата начала и дата окончания
     * @throws CountersException При ошибке получения параметров
     */
    @GET
    @Path(value = "/initialDates")
    @ServiceMessage(message = "Получение первоначального периода выписки",
            params = "[текущая_дата={0}]",
            result = "[дата_начала={0,date,dd.MM.yyyy}, дата_окончания={1,date,dd.MM.yyyy}]")
    public InitDatesExtractResponse getInitDatesForExtract(@Context ServiceLogger logger,
            @QueryParam("clientDate") @Pattern(regexp = "\\d{2}\\.\\d{2}\\.\\d{4}",
                    message = "Текущая дата на стороне клиента должна быть "
                            + "в формате ДД.ММ.ГГГГ") @NotNull(
                                    message = "Отсутствует обязательный параметр 'clientDate'") String clientDate)
            throws CountersException {
        // The pattern only checks the dd.MM.yyyy shape, so a value such as 99.99.2020 passes
        // validation. How it is then treated depends on DateUtils.parseDate.
        logger.params(clientDate);
        InitDatesExtractResponse response = new StatementServiceHelper()
                .getInitDatesForExtract(DateUtils.parseDate(clientDate));
        // The two dates fill the placeholders {0} and {1} of the result pattern in this order, so
        // the begin date must come first.
        logger.result(response.getBeginDate(), response.getEndDate());
        return response;
    }

    /**
     * Возвращает выписку с фильтром по заданным параметрам.
     *
     * @param dao         Доступ к хранилищу
     * @param logger      Регистратор сообщений
     * @param bic         Идентификатор банка
     * @param accountCode Идентификатор счета
     * @param request     Параметры получения выписки
     * @return выписка по счету
     * @throws SinkerException При ошибке получения выписки
     */
    @POST
    @Path(value = "/{bic}/{account}/filter")
    @ServiceMessage(message = "Получение выписки с фильтром",
            params = "[БИК={0}, счет={1}, дата_начала={2,date,dd.MM.yyyy}, дата_окончания={3,date,dd.MM.yyyy}]",
            result = "[количество проводок={0}]")
    public StatementResponse getStatementWithFilter(@Context("client_dao") IJeevesDao dao,
                                                    @Context ServiceLogger logger,
                                                    @Pattern(regexp = "\\d{9}|0",
                                                            message = "БИК банка должен состоять из 9 цифр, либо быть равным '0'")
                                                    @PathParam(value = "bic")
                                                    String bic,
                                                    @Pattern(regexp = "[0-9A-Z]{1,20}",
                                                            message = "Номер счета должен состоять не более чем из 20 цифровых и буквенных символов")
                                                    @PathParam(value = "account")
                                                    String accountCode,
                                                    @NotNull(message = "Отсутствуют параметры запроса")
                                                    @Valid StatementRequest request)
            throws SinkerException {
        // The argument order must follow the params pattern: BIK, account, then begin and end
        // dates, which the pattern formats as dd.MM.yyyy.
        logger.params(bic, accountCode, request.getBeginDate(), request.getEndDate());
        StatementResponse response = new StatementServiceHelper()
                .getStatement(logger, dao, bic, accountCode, request);
        // The logged result is the number of postings in the response, matching the single
        // placeholder of the result pattern.
        logger.result(response.content.size());
        return response;
    }

    /**
     * Возвращает выписку по заданному документу.
     *
     * @param dao         Доступ к хранилищу
     * @param logger      Регистратор сообщений
     * @param bic         Идентификатор банка
     * @param accountCode Код счета
     * @param request     Параметры получения операции
     * @return выписка по счету, содержащая одну проводку
     * @throws SinkerException При ошибке получения выписки
     */
    @GET
    @Path(value = "/{bic}/{account}/filter")
    @ServiceMessage(message = "Получение информации об операции",
            params = "[бик={0}, номер счета={1}, уникальный идентификатор операции={2}, "
                    + "идентификатор операции={3}, хэш операции={4}, "
                    + "дата операции={5}, признак операции по внешнему счету={6}]")
    public StatementResponseOperation getOperation(@Context("client_dao") IJeevesDao dao,
                                                   @Context ServiceLogger logger,
                                                   @PathParam(value = "bic")
                                                   @Pattern(regexp = "\\d{9}|0",
                                                            message = "БИК банка должен состоять из 9 цифр, либо быть равным '0'")
                                                   String bic,
                                                   @PathParam(value = "account")
                                                   @Pattern(regexp = "[0-9A-Z]{1,20}",
                                                            message = "Номер счета должен состоять не более чем из 20 цифровых и буквенных символов")
                                                   String accountCode,
                                                   @Valid @BeanParam OperationRequest request)
            throws SinkerException {
        // All seven values are logged to match the pattern, but the helper looks the operation up
        // only by its hash and the external-account flag.
        logger.params(bic, accountCode,
                request.getOperUid(), request.getOperId(), request.getOperHash(),
                request.getOperDate(), request.isExternal());
        // Nothing is logged as a result, because the message defines no result pattern.
        return new StatementServiceHelper().getStatementOperation(logger, dao, bic, accountCode, request);
    }

    /**
    * Возвращает выписку с фильтром по внешнему счету.
    *
    * @param dao         Доступ к хранилищу
    * @param logger      Регистратор сообщений
    * @param request     Параметры получения выписки
    * @return выписка по внешнему счету
    * @throws SinkerException При ошибке получения выписки
    */
    @POST
    @Path(value = "/external/{bic}/filter")
    @ServiceMessage(message = "Получение выписки с фильтром по внешнему счету типа \"Касса\"",
            params = "[БИК={0}, счет={1}, дата_начала={2,date,dd.MM.yyyy}, дата_окончания={3,date,dd.MM.yyyy}]",
            result = "[количество проводок={0}]")
    public StatementResponse getExtAccStatementWithFilter(@Context("client_dao") IJeevesDao dao,
            @Context ServiceLogger logger,
            @Pattern(regexp = "0",
                    message = "БИК банка должен быть равным '0'")
            @PathParam(value = "bic") String bic,
            @NotNull(message = "Отсутствуют параметры запроса")
            @Valid StatementRequest request)
    throws SinkerException {
        String accountCode;
        try {
            // The cash-type external account is addressed by its numeric identifier from the
            // request, not by a path segment. The account code is taken as the string form of the
            // first element of the lookup result, and all later steps use that code as if it had
            // arrived in the path.
            accountCode = dao.findExtAccountsInfo(Long.parseLong(request.getAccountId()))
                    .content[0].toString();
        } catch (CountersException e) {
            // Only CountersException from the lookup is wrapped, as error code 4, with the
            // requested identifier in the message. A non-numeric account identifier makes
            // Long.parseLong throw NumberFormatException, which passes through unwrapped.
            throw new SinkerException(4,
                "Ошибка получения информации по внешнему счету с идентификатором "
                        +request.getAccountId(), e);
        }
        // Parameters are logged only after the account code is resolved, so the log line shows the
        // real code. Keep this call after the lookup, or the second placeholder of the message
        // pattern has no value to fill.
        logger.params(bic, accountCode, request.getBeginDate(), request.getEndDate());
        StatementResponse response = new StatementServiceHelper()
                .getStatement(logger, dao, bic, accountCode, request);
        logger.result(response.content.size());
        return response;
    }

    /**
    * Операция по внешнему счету не поддерживается: всегда выбрасывает исключение.
    *
    * @param dao         Доступ к хранилищу
    * @param logger      Регистратор сообщений
    * @param request     Параметры получения операции
    * @return не возвращает значения
    * @throws SinkerException Всегда, так как операция не поддерживается
    */
   @GET
   @Path(value = "/external/{bic}/filter")
   @ServiceMessage(message = "Получение информации об операции по внешнему счету типа \"Касса\"",
           params = "[бик={0}, номер счета={1}, уникальный идентификатор операции={2}, "
                   + "идентификатор операции={3}, хэш операции={4}, "
                   + "дата операции={5}, признак операции по внешнему счету={6}]")
   public StatementResponseOperation getExternalAccOperation(@Context("client_dao") IJeevesDao dao,
           @Context ServiceLogger logger,
           @Pattern(regexp = "0",
           message = "БИК банка должен быть равным '0'")
           @PathParam(value = "bic") String bic,
           @Valid @BeanParam OperationRequest request)
   throws SinkerException {
       // Every request to this endpoint fails with code 4 after bean validation has run, so a
       // malformed request gets a validation error instead of this message. The injected
       // parameters are never read.
       throw new SinkerException(4,
               "Запрошенная операция не поддерживается");
   }
}
