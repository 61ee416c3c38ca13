package com.melrinia.sinker.services.impl.statement;

import serial.CountersException;

import com.melrinia.pc_banking.engine.ExtractLoader;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.services.impl.statement.model.InitDatesExtractResponse;
import com.melrinia.sinker.services.impl.statement.model.OperationRequest;
import com.melrinia.sinker.services.impl.statement.model.StatementRequest;
import com.melrinia.sinker.services.impl.statement.model.StatementResponse;
import com.melrinia.sinker.services.impl.statement.model.StatementResponseHeader;
import com.melrinia.sinker.services.impl.statement.model.StatementResponseOperation;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.AccountUtils;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.HolidaysCalendar;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Вспомогательный класс.
 */
class StatementServiceHelper {

    /**
     * Возвращает ДБО последний закрытый операционный день.
     *
     * @param bic          БИК банка
     * @param accountCode  Номер счета
     * @return ДБО последний закрытый операционный день
     */
    Date getLastClosedOperDate(String bic, String accountCode) {
        return AccountUtils.getLastClosedOperDate(accountCode, bic);
    }

    /**
     * Возвручает первоначальный период выписки.
     *
     * @param curDate      Текущая дата на стороне клиента
     * @return дата начала и дата окончания
     * @throws CountersException При ошибке получения параметров
     */
    InitDatesExtractResponse getInitDatesForExtract(Date curDate) throws CountersException {
        // The begin date is the work day before the client date, as returned by HolidaysCalendar,
        // so the initial period reaches back over weekends and holidays.
        Date beginDate = HolidaysCalendar.getPreviousWorkDay(curDate);
        Date endDate = curDate;
        // When the property is absent, "incurday" is the default, and the period then ends on the
        // client date itself.
        String defaultPeriod = SystemProperties.load(
                "statement.account.default_period", "incurday");
        if (!"incurday".equals(defaultPeriod)) {
            // For any other property value the period ends the calendar day before the client
            // date. For example, a client date of 15.03.2024 gives an end date of 14.03.2024,
            // while the begin date still comes from the holiday calendar, so the two dates may
            // coincide.
            endDate = DateUtils.addDays(curDate, -1);
        }
        return new InitDatesExtractResponse(beginDate, endDate);
    }

    /**
     * Возвращает выписку по заданному параметрам.
     *
     * @param logger        Регистр сообщений
     * @param dao           Доступ к хранилищу
     * @param bic           Идентификатор банка
     * @param accountCode   Код счета
     * @param request       Параметры получения выписки
     * @return выписка по счету
     * @throws SinkerException При ошибке получения выписки
     */
    StatementResponse getStatement(ServiceLogger logger,
            IJeevesDao dao,
            String bic,
            String accountCode,
            StatementRequest request) throws SinkerException {
        ExtractLoader loader = new ExtractLoader();
        // The loader receives the account code before the BIK, which is the reverse of this
        // method's own parameter order. Keep that order when changing the call.
        ListResponse<Content> extractResponse = loader.createContentListResponse(logger, dao, accountCode, bic, request);
        StatementResponseHeader header = new StatementResponseHeader(extractResponse.getHeader());
        // Each loaded content entry becomes one response operation, in the same order. An empty
        // content list gives an empty statement rather than an error.
        List<StatementResponseOperation> responseOperation = extractResponse.getContent().stream()
                .map(StatementResponseOperation::new)
                .collect(Collectors.toList());
        return new StatementResponse(header, responseOperation);
    }

    /**
     * Возвращает выписку по заданному документу.
     *
     * @param logger        Регистратор сообщений
     * @param dao           Доступ к хранилищу
     * @param bic           Идентификатор банка
     * @param accountCode   Код счета
     * @param request       Параметры получения операции
     * @return выписка по счету, содержащая одну проводку
     * @throws SinkerException При ошибке получения выписки
     */
    StatementResponseOperation getStatementOperation(ServiceLogger logger,
                                                     IJeevesDao dao,
                                                     String bic,
                                                     String accountCode,
                                                     OperationRequest request) throws SinkerException {
        // A fresh request is built with only the operation hash and the external-account flag, so
        // no date range is set here. The operation uid, id and date from the incoming request do
        // not affect the lookup.
        StatementRequest statementRequest = new StatementRequest();
        statementRequest.setOperationHash(request.getOperHash());
        statementRequest.setExternalAccount(request.isExternal());
        ExtractLoader loader = new ExtractLoader();
        ListResponse statementResponse = loader.createContentListResponse(logger, dao, accountCode, bic, statementRequest);
        List<Content> statementResponseContent = statementResponse.getContent();
        // Both a null and an empty content list are reported as "operation not found" with code 4.
        if (statementResponseContent == null || statementResponseContent.isEmpty() ) {
            throw new SinkerException(4, "Операция не найдена");
        }
        // If several postings match the hash, only the first is returned.
        return new StatementResponseOperation(statementResponseContent.get(0));
    }

}
