/*
 * Exposes two read-only GET endpoints for currency rates: one for general rates with an optional
 * date filter, and one for the cross rates of a bank or branch. Each call builds a fresh
 * RatesServiceHelper over the injected ibank DAO and delegates the lookup to it. It writes the
 * request parameters and a result summary through the injected ServiceLogger. The arguments to
 * logger.params and logger.result fill the {0}, {1} placeholders of the method's ServiceMessage in
 * order, so reordering them changes the log text.
 */
package com.melrinia.sinker.services.impl.rates;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.rates.model.BankCurrencyRateResponse;
import com.melrinia.sinker.services.impl.rates.model.CurrencyRateResponse;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.PathParam;
import com.melrinia.sinker.services.rest.QueryParam;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;

@Path("/")
public class RateService implements IService {

    @GET
    @Path("currencyRates")
    @ServiceMessage(message = "Получение курсов валют", params = "[Дата={0}]", result = "[Количество записей={0}]")
    public CurrencyRateResponse getCurrencyRates(@Context("ibank_dao") IJeevesDao ibankDao,
                                                 @Context ServiceLogger logger,
                                                 @QueryParam("date") String date) throws SinkerException {
        // date may be null or empty; the helper then sends the lookup without a date filter.
        logger.params(date);
        CurrencyRateResponse response = new RatesServiceHelper(ibankDao).getCurrencyRates(date);
        logger.result(response.getRates().size());
        return response;
    }

    @GET
    @Path("bankRates/{branchId}")
    @ServiceMessage(message = "Получение банковских курсов валют",
            params = "[Идентификатор банка/филиала={0}, дата={1}]",
            result = "[Дата={0}, количество записей={1}]")
    public BankCurrencyRateResponse getBankCurrencyRates(@Context("ibank_dao") IJeevesDao ibankDao,
                                                         @Context("client_dao") IJeevesDao clientDao,
                                                         @Context ServiceLogger logger,
                                                         @PathParam("branchId") String branchId,
                                                         @QueryParam("date") String date) throws SinkerException {
        logger.params(branchId, date);
        BankCurrencyRateResponse response =
                new RatesServiceHelper(ibankDao).getBankCurrencyRates(clientDao, branchId, date);
        // The logged date is the one the helper chose. It can differ from the requested date when
        // rows were found, because it is then taken from the first row.
        logger.result(response.getDate(), response.getRates().size());
        return response;
    }
}
