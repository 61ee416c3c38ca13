/*
 * Builds contract responses from two data sources: contract records from the client DAO, and payer
 * lists from the ibank DAO looked up by contract id. The client DAO filters contracts by the
 * request's fields and an optional date window. That window reaches the DAO as two matchers,
 * either of which is null when its bound is absent.
 */
package com.melrinia.sinker.services.impl.contract;

import serial.CountersException;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.ContractPayer;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.contract.model.ContractListRequest;
import com.melrinia.sinker.services.impl.contract.model.ContractResponse;
import com.jeeves.IMatcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ContractServiceHelper
{
    private final IJeevesDao iBankDao;
    private final IJeevesDao clientDao;

    ContractServiceHelper(
            final IJeevesDao iBankDao,
            final IJeevesDao clientDao)
    {
        this.iBankDao = iBankDao;
        this.clientDao = clientDao;
    }

    List<ContractResponse> getContracts(final ContractListRequest request)
            throws SinkerException, CountersException
    {
        final Date beginDate = request.getBeginDate();
        final Date endDate = request.getEndDate();
        // Only a reversed interval is rejected, with error code 4. Equal begin and end dates pass,
        // and if either date is null there is nothing to compare.
        if (beginDate != null && endDate != null && endDate.before(beginDate))
        {
            throw new SinkerException(4,
                    "Дата окончания интервала для получения списка договоров меньше даты начала интервала");
        }

        IMatcher beginDateValidator = null;
        if (beginDate != null)
        {
            // The comparison is inclusive, so a contract dated exactly on the begin date is kept;
            // the same holds for the end date below.
            beginDateValidator = value -> !((Date)value).before(beginDate);
        }

        IMatcher endDateValidator = null;
        if (endDate != null)
        {
            endDateValidator = value -> !((Date)value).after(endDate);
        }

        // The DAO takes states as an array, so the request's list is copied into an Integer array;
        // an empty list yields an empty array.
        final Integer[] contractStates = request.getContractStates().toArray(new Integer[0]);

        final List<Contract> contracts = clientDao.listContract(request.getContractNumber(),
                request.getContractDate(), request.getContragentName(), request.getContragentInn(),
                request.getContragentKpp(), contractStates, beginDateValidator, endDateValidator);

        final List<ContractResponse> result = new ArrayList<ContractResponse>();
        // Payers are fetched with one listContractPayer call per contract, and the responses keep
        // the order the DAO returned.
        for (final Contract contract : contracts)
        {
            final List<ContractPayer> contractPayers = iBankDao.listContractPayer(contract.id);
            result.add(new ContractResponse(contract, contractPayers));
        }

        return result;
    }

    ContractResponse getContract(long contractId)
            throws CountersException
    {
        final Contract contract = clientDao.loadContract(contractId);

        // Payers are looked up by the requested id directly rather than by the loaded contract's
        // id.
        final List<ContractPayer> contractPayers = iBankDao.listContractPayer(contractId);
        return new ContractResponse(contract, contractPayers);
    }
}
