package com.melrinia.sinker;

import com.melrinia.service.Response;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.Messages;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Properties;
import java.util.Vector;

/**
 * GET_CONTRACT_REPORT: the payments (doc/payment) made under contract CONTRACT_ID in the statuses
 * the report counts, with the contract's started, executed, processing and remainder sums as
 * the list's parameters.
 */
public class ContractReportLoader implements RequestHandler {

    public static final String F_CONTRACT_ID = "CONTRACT_ID";

    /** Only payments in these statuses are included in the contract report. */
    private static final Integer[] STATUS_FILTER = new Integer[] {
            Integer.valueOf(DocumentStatus.READY.getCode()),
            Integer.valueOf(DocumentStatus.ACCEPTED.getCode()),
            Integer.valueOf(DocumentStatus.ON_EXECUTE.getCode()),
            Integer.valueOf(DocumentStatus.EXECUTED.getCode()),
            Integer.valueOf(DocumentStatus.SUSPECT.getCode()),
            Integer.valueOf(DocumentStatus.IN_CATALOG.getCode()),
            Integer.valueOf(DocumentStatus.STATUS_1001.getCode()),
            Integer.valueOf(DocumentStatus.STATUS_1002.getCode())
    };

    public boolean usesClientDb() {
        return true;
    }

    public Response handle(ServiceRequest req) throws ServiceException {
        Properties params = req.parameters;
        DatabaseSession db = (DatabaseSession) params.get("$client_db");
        String contractIdString = params.getProperty(F_CONTRACT_ID);
        if (contractIdString == null || contractIdString.trim().length() == 0) {
            throw new ServiceException(4, Messages.getMessage("ParamNotFound", F_CONTRACT_ID));
        }
        Long contractId;
        try {
            contractId = new Long(contractIdString);
        } catch (NumberFormatException e) {
            throw new ServiceException(4, Messages.getMessage("InvalidParam", F_CONTRACT_ID, contractIdString));
        }
        try {
            return new Response(req.queryName, createResponseList(db, contractId, params.getProperty("TYPE")), "list");
        } catch (Exception ex) {
            SinkerServer.logError("ContractReportLoader: " + Messages.getMessage("CanNotGetContractReport"), ex);
            throw new ServiceException(4, Messages.getMessage("CanNotGetContractReport"), ex);
        }
    }

    private BudgetOperationBundle createResponseList(DatabaseSession db, Long contractId, String contentType)
            throws Exception {
        ObjectQuery query = new ObjectQuery(PersistentDocument.class,
                "type==\"doc/payment\" && status in {0} && content.35=={1}");
        query.setParameter(0, STATUS_FILTER);
        query.setParameter(1, contractId);
        SortableObjectSet payments = db.query(query);
        Vector rows = new Vector();
        for (int i = 0; i < payments.size(); i++) {
            PersistentDocument pdoc = (PersistentDocument) payments.getObject(i);
            DocumentContent data = RecordConverter.buildRecord(pdoc.type, pdoc.content);
            KeyValueContent row = new KeyValueContent("");
            row.putField("OWNER_ID", Long.toString(pdoc.getOwnerId()));
            row.putField("ID", String.valueOf(payments.getKey(i)));
            row.putField("NUM_DOC", data.getValueByName("NUM_DOC"));
            row.putField("DATE_DOC", data.getValueByName("DATE_DOC"));
            row.putField("PAYER_NAME", data.getValueByName("PAYER_NAME"));
            row.putField("AMOUNT", data.getValueByName("AMOUNT"));
            row.putField("ST", String.valueOf(pdoc.status));
            row.putField("V", String.valueOf(pdoc.version));
            rows.addElement(row);
        }

        Contract contract = DocumentLoader2.loadContract(db, contractId);
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        DecimalFormat format = new DecimalFormat("0.00", dfs);
        BudgetOperationBundle response = new BudgetOperationBundle();
        response.operations = rows;
        response.parameters = new KeyValueContent(contentType);
        response.parameters.putField("CT", contentType);
        response.parameters.putField("STARTED_SUM", format.format(contract.startingExecutedSum));
        response.parameters.putField("EXECUTED_AMOUNT", format.format(contract.executed));
        response.parameters.putField("PROCESSING_AMOUNT", format.format(contract.onProcessing));
        BigDecimal remainderSum = contract.getRemainderSum();
        if (remainderSum != null) {
            response.parameters.putField("REMAINDER_SUM", format.format(remainderSum));
        }
        return response;
    }
}
