/*
 * Exposes contract lookups over REST: a POST to /contracts/filter returns the contracts matching a
 * filter request, and a GET to /contracts/{contractId} returns one contract. Each method logs its
 * parameters, builds a fresh ContractServiceHelper from the two injected DAOs and delegates to it.
 * Contract rows come from the client DAO and payer lists from the ibank DAO. No state is kept
 * between calls.
 */
package com.melrinia.sinker.services.impl.contract;

import serial.CountersException;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.contract.model.ContractListRequest;
import com.melrinia.sinker.services.impl.contract.model.ContractResponse;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.PathParam;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.services.rest.validation.NotNull;
import com.melrinia.sinker.services.rest.validation.Valid;

import java.util.List;

@Path("/contracts")
public class ContractService implements IService
{
    @POST
    @Path("/filter")
    @ServiceMessage(message = "Получение списка договоров", result = "[количество договоров={0}]",
            params = "[дата_начала={0,date,dd.MM.yyyy}, дата_окончания={1,date,dd.MM.yyyy}]")
    public List<ContractResponse> getContracts(@Context("ibank_dao") final IJeevesDao iBankDao,
            @Context("client_dao") final IJeevesDao clientDao,
            @Context final ServiceLogger logger,
            @NotNull(message = "Отсутствуют параметры запроса")
            @Valid final ContractListRequest request) throws SinkerException, CountersException
    {
        // Arguments go in the order of the {0} and {1} placeholders of the params pattern above,
        // so reordering either side mislabels the logged dates.
        logger.params(request.getBeginDate(), request.getEndDate());

        // The helper holds only the two DAO references, so building one per call carries nothing
        // over between requests.
        final ContractServiceHelper helper = new ContractServiceHelper(iBankDao, clientDao);

        final List<ContractResponse> result = helper.getContracts(request);

        // The list size fills the {0} placeholder of the result pattern; an empty match logs 0.
        logger.result(result.size());

        return result;
    }

    @GET
    @Path("/{contractId}")
    @ServiceMessage(message = "Получение договора", params = "[идентификатор_договора={0}]")
    public ContractResponse getContract(@Context("ibank_dao") final IJeevesDao iBankDao,
            @Context("client_dao") final IJeevesDao clientDao,
            @Context final ServiceLogger logger,
            @PathParam("contractId") final long contractId) throws CountersException
    {
        logger.params(contractId);

        final ContractServiceHelper helper = new ContractServiceHelper(iBankDao, clientDao);
        return helper.getContract(contractId);
    }
}
