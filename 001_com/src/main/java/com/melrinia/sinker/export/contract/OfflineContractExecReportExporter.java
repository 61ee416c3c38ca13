/*
 * Builds the data model for the printed contract execution report. parseRequest reads the contract
 * id from the request parameters and keeps it in a field, which getAdditionalFields and
 * getProperties then use. getAdditionalFields loads the contract through the client DAO and its
 * payers through the ibank DAO, and flattens them into a map with upper-case keys. The superclass
 * receives the request name, the template name and a ContractReportLoader. parseRequest must run
 * first, because until then contractId stays 0.
 */
package com.melrinia.sinker.export.contract;

import com.melrinia.pc_banking.engine.ContractReportLoader;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.ContractPayer;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.print.report.AbstractOfflineReportPrintDataProvider;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Класс-адаптер для генерации печатной формы по отчету
 * об исполнении договора
 *
 */
public class OfflineContractExecReportExporter extends
        AbstractOfflineReportPrintDataProvider {

    private static final String CONTRACT_ID = "contractId";

    /**
     * Set only by parseRequest and read by getAdditionalFields and getProperties, so one exporter
     * instance serves one contract at a time.
     */
    private long contractId;

    public OfflineContractExecReportExporter(IJeevesDao clientDao,
                                             IJeevesDao ibankDao) {
        super("GET_CONTRACT_REPORT", "contract_exec_report",
                new ContractReportLoader(), clientDao, ibankDao);
    }

    @Override
    public void parseRequest(Map<String, String> params) {
        // A missing "contractId" parameter fails here with a message. A non-numeric value fails in
        // Long.parseLong with NumberFormatException.
        if (params.get(CONTRACT_ID) == null) {
            throw new RuntimeException("Отсутствует идентификатор договора");
        }
        contractId = Long.parseLong(params.get(CONTRACT_ID));
    }

    @Override
    public Map<String, Object> getAdditionalFields(ListResponse<Content> largeFilteredData) {
        Map<String, Object> model = new HashMap<>();
        Contract contract;
        List<ContractPayer> contractPayers;
        // A failure in either DAO call is logged together with its cause. It is then rethrown as a
        // RuntimeException that carries only the message, so neither a partial contract nor a
        // partial payer list reaches the model.
        try {
            contract = clientDao.loadContract(contractId);
            contractPayers = ibankDao.listContractPayer(contractId);
        } catch (Exception e) {
            Handler.writeLog(
                    "Ошибка получения информации о договоре", e);
            throw new RuntimeException(
                    "Ошибка получения информации о договоре");
        }
        model.put("REMAINDER_SUM", contract.getRemainderSum());
        model.put("CONTRACT_NUM", contract.contractNum);
        model.put("CONTRACT_BEGIN_DATE", contract.contractBeginDate);
        model.put("CONTRACT_END_DATE", contract.contractEndDate);
        model.put("COUNTERAGENT", contract.counteragent);
        model.put("COUNTERAGENT_INN", contract.counteragentInn);
        model.put("COUNTERAGENT_KPP", contract.counteragentKpp);
        model.put("CONTRACT_SUM", contract.contractSum);
        model.put("CONTRACT_CONCLUDE_DATE", contract.contractConcludeDate);
        // Gives the template a lookup from the status code, as a string, to its description, so it
        // can print raw status codes as text.
        model.put("DOC_STATUS_MAP", getDocumentStatusMap());
        List<Map<String, Object>> contractPayersList = new ArrayList<>();

        // Each payer becomes a one-key map {"PAYER": payer}. With no payers, PAYERS is an empty
        // list rather than absent.
        for (ContractPayer contractPayer : contractPayers) {
            Map<String, Object> contractPayerMap	= new HashMap<>();
            contractPayerMap.put("PAYER", contractPayer.payer);
            contractPayersList.add(contractPayerMap);
        }

        model.put("PAYERS", contractPayersList);
        return model;
    }

    @Override
    public Properties getProperties() {
        Properties properties = new Properties();
        // The property key "CONTRACT_ID" differs from the request parameter name "contractId". The
        // value is the id as parsed, for example "42" for the input "42".
        properties.put("CONTRACT_ID", String.valueOf(contractId));
        return properties;
    }

    /**
     * Keys are String.valueOf(intValue()), so a status whose intValue is 3 is stored under "3". If
     * two statuses share a code, the one that comes later in values() wins.
     */
    private Map<String, String> getDocumentStatusMap() {
        Map<String, String> documentStatus	= new HashMap<>();
        for (Status st : Status.values()) {
            documentStatus.put(String.valueOf(st.intValue()),
                    st.getDescription());
        }
        return documentStatus;
    }
}
