/*
 * Builds the data for a contract report. prepareData takes the contract id from the user map.
 * getParameters then loads that contract and its payers and flattens them into report parameters.
 * getQueryProperties hands the same id to the report query. Both later methods read the contractId
 * field, which stays 0 until prepareData runs.
 */
package com.melrinia.ui;

import com.melrinia.sinker.ContractReportLoader;
import com.melrinia.sinker.DocumentLoader2;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.ContractPayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ContractExecReport extends AbstractJasperReport {
    private static final String CONTRACT_ID_KEY = "contractId";

    private long contractId;

    public ContractExecReport() {
        super(new ContractReportLoader(), "contract_exec_report");
    }


    @Override
    protected void prepareData(Map userData) {
        // A missing id fails at once. The value must be a String because it is cast before
        // parsing, and a non-numeric string throws NumberFormatException.
        if (userData.get(CONTRACT_ID_KEY) == null) {
            throw new RuntimeException("Отсутствует идентификатор договора");
        }

        contractId = Long.parseLong((String) userData.get(CONTRACT_ID_KEY));
    }

    @Override
    protected Map getParameters() {
        Map params = new HashMap();

        Contract contract;
        List contractPayers;

        // The contract comes from the client database and the payers from the ibank database.
        // Either failure is logged with its cause and rethrown as an unchecked exception without
        // it.
        try {
            contract = DocumentLoader2.loadContract(SinkerServer.getClientDb(), contractId);
            contractPayers = DocumentLoader2.loadContractPayers(SinkerServer.getIbankDb(), contractId);
        } catch (ServiceException e) {
            SinkerServer.logError("Ошибка получения информации о договоре", e);
            throw new RuntimeException("Ошибка получения информации о договоре");
        }

        // The remainder sum comes from a getter; the other values are read straight from the
        // contract's fields.
        params.put("REMAINDER_SUM", contract.getRemainderSum());
        params.put("CONTRACT_NUM", contract.contractNum);
        params.put("CONTRACT_BEGIN_DATE", contract.contractBeginDate);
        params.put("CONTRACT_END_DATE", contract.contractEndDate);
        params.put("COUNTERAGENT", contract.counteragent);
        params.put("COUNTERAGENT_INN", contract.counteragentInn);
        params.put("COUNTERAGENT_KPP", contract.counteragentKpp);
        params.put("CONTRACT_SUM", contract.contractSum);
        params.put("CONTRACT_CONCLUDE_DATE", contract.contractConcludeDate);
        params.put("DOC_STATUS_MAP", buildDocStatusMap());

        // Each payer becomes a map with the single key PAYER, so the report gets a list of rows;
        // no payers gives an empty list.
        List payers = new ArrayList();
        for (Object contractPayer1 : contractPayers) {
            ContractPayer contractPayer = (ContractPayer) contractPayer1;
            Map record = new HashMap();
            record.put("PAYER", contractPayer.payer);
            payers.add(record);
        }

        params.put("PAYERS", payers);

        return params;
    }

    @Override
    protected Properties getQueryProperties() {
        Properties props = new Properties();

        props.put("CONTRACT_ID", String.valueOf(contractId));
        return props;

    }

    /**
     * Status codes become string keys, so code 3 is stored under "3"; a repeated code would keep
     * the last description.
     */
    private Map buildDocStatusMap() {
        Map statusMap = new HashMap();
        for (DocumentStatus status : DocumentStatus.values()) {
            statusMap.put(String.valueOf(status.getCode()), status.getDescription());
        }
        return statusMap;
    }
}
