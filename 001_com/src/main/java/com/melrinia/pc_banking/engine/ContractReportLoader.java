package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.NumberUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Подгрузчик для отчета по контракту.
 */
public class ContractReportLoader implements RequestHandler {

    public static final String CONTRACT = "contract";

    /** Идентификатор контракта. */
    public static final String F_CONTRACT_ID = "CONTRACT_ID";
    public static final String H_PROCESSING_AMOUNT = "PROCESSING_AMOUNT";
    public static final String H_STARTED_SUM = "STARTED_SUM";
    public static final String H_EXECUTED_AMOUNT = "EXECUTED_AMOUNT";
    public static final String H_REMAINDER_SUM = "REMAINDER_SUM";
    public static final String OWNER_ID_FIELD = "OWNER_ID";
    public static final String DOC_ID_FIELD = "ID";
    public static final String NUM_DOC_FIELD = "NUM_DOC";
    public static final String DATE_DOC_FIELD = "DATE_DOC";
    public static final String PAYER_NAME_FIELD = "PAYER_NAME";
    public static final String AMOUNT_FIELD = "AMOUNT";
    public static final String STATUS_FIELD = "ST";
    public static final String VERSION_FIELD = "V";

    /**
     * Only payments in these statuses are included in the contract report.
     */
    private static final Integer[] STATUS_FILTER = new Integer[] {
            Status.READY.intValue(),
            Status.ACCEPTED.intValue(),
            Status.ON_EXECUTE.intValue(),
            Status.EXECUTED.intValue(),
            Status.SUSPECT.intValue(),
            Status.IN_CATALOG.intValue(),
            Status.STATUS_1001.intValue(),
            Status.STATUS_1002.intValue()
    };

    @Override
    public Response invoke(Request req) throws SinkerException {
        RequestParam param = req.param;
        IJeevesDao dao = (IJeevesDao) param.get("$client_dao");

        String contractIdString = param.getProperty(ContractReportLoader.F_CONTRACT_ID);
        if (contractIdString == null || contractIdString.trim().length() == 0) {
            throw new SinkerException(4,
                    Messages.get("ParamNotFound", ContractReportLoader.F_CONTRACT_ID));
        }

        Long contractId;
        try {
            contractId = new Long(contractIdString);
        } catch (NumberFormatException e) {
            throw new SinkerException(
                    4,
                    Messages.get("InvalidParam", ContractReportLoader.F_CONTRACT_ID, contractIdString));
        }

        String contentType = param.getProperty("TYPE");
        // Any failure while building the report, including a missing contract, is logged and
        // reported as code 4.
        try {
            return new Response(req.uid, createResponseList(dao, contractId, contentType), "list");
        } catch (Exception ex) {
            Handler.writeLog("ContractReportLoader: " + Messages.get("CanNotGetContractReport"), ex);
            throw new SinkerException(4, Messages.get("CanNotGetContractReport"), ex);
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public ListResponse<Content> createResponseList(
            IJeevesDao dao, Long contractId, String contentType) throws CountersException
    {
        // получаем список платежных требований по контракту
        final String platReq = "doc/payment";
        List payments = dao.listPayment(platReq, STATUS_FILTER, contractId);

        ListResponse<Content> response = new ListResponse<Content>();
        List<Content> dataList = new ArrayList<Content>();

        for (Object item : payments) {
            PersistentDocument pdoc = (PersistentDocument) item;
            Content content = new Content();
            content.put(OWNER_ID_FIELD, Long.toString(pdoc.getOwnerId()));
            content.put(DOC_ID_FIELD, pdoc.oid.toString());
            content.put(NUM_DOC_FIELD, pdoc.getStringValue("NUM_DOC"));
            content.put(DATE_DOC_FIELD, pdoc.getStringValue("DATE_DOC"));
            content.put(PAYER_NAME_FIELD, pdoc.getStringValue("PAYER_NAME"));
            content.put(AMOUNT_FIELD, pdoc.getStringValue("AMOUNT"));
            content.put(STATUS_FIELD, String.valueOf(pdoc.status));
            content.put(VERSION_FIELD, String.valueOf(pdoc.version));
            dataList.add(content);
        }

        // загружаем контракт
        Contract contract = dao.loadContract(contractId);

        // формируем хедер
        Map<String, String> header = new HashMap<String, String>();
        header.put("CT", contentType);

        NumberFormat format = NumberUtils.getFormat();

        header.put(H_STARTED_SUM, format.format(contract.startingExecutedSum));
        header.put(H_EXECUTED_AMOUNT, format.format(contract.executed));
        header.put(H_PROCESSING_AMOUNT, format.format(contract.onProcessing));

        BigDecimal remainderSum = contract.getRemainderSum();
        // The remainder is written to the header only when the contract computes one; clients must
        // handle its absence.
        if (remainderSum != null) {
            header.put(H_REMAINDER_SUM, format.format(remainderSum));
        }

        response.setResponseType(ResponseType.list);
        response.setHeader(header);
        response.setContent(dataList);

        return response;
    }
}
