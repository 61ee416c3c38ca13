package com.melrinia.sinker;

import com.melrinia.service.Response;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.ContractPayer;
import com.melrinia.ui.Messages;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.DatabaseSession;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * GET_CONTRACT: one contract (IDL) of document type Content-Type with its payers, as a flat map of
 * the fields ContractListLoader lists, plus PAYERS, REMAINDER_SUM and V.
 */
public class GetContract implements RequestHandler {

	private static final String DOC_TYPE = "doc/contract";

	public boolean usesClientDb() {
		return true;
	}

	public Response handle(ServiceRequest request) throws ServiceException {
		Properties params = request.parameters;
		DatabaseSession clientDb = (DatabaseSession) params.get("$client_db");

		String docType = params.getProperty("Content-Type");
		if (docType == null) {
			throw new ServiceException(4, Messages.getMessage("ParamNotFound", "Content-Type"));
		}
		String idl = params.getProperty("IDL");
		if (idl == null) {
			throw new ServiceException(4, Messages.getMessage("ParamNotFound", "IDL"));
		}
		if (SinkerServer.getEntityResource(docType) == null) {
			throw new ServiceException(4, Messages.getMessage("UnknownDocumentType", docType));
		}

		Long id = new Long(idl);
		Contract contract = DocumentLoader2.loadContract(clientDb, id);
		List payers = DocumentLoader2.loadContractPayers(SinkerServer.getIbankDb(), id);

		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		DecimalFormat amount = new DecimalFormat("0.00", dfs);

		Map data = new HashMap();
		data.put("CONTRACT_CONCLUDE_DATE", sdf.format(contract.contractConcludeDate));
		data.put("CONTRACT_NUM", contract.contractNum);
		data.put("CONTRACT_BEGIN_DATE", contract.contractBeginDate == null ? "" : sdf.format(contract.contractBeginDate));
		data.put("CONTRACT_END_DATE", contract.contractEndDate == null ? "" : sdf.format(contract.contractEndDate));
		data.put("CONTRACT_SUM", contract.contractSum == null ? "" : amount.format(contract.contractSum));
		data.put("IS_SUM_CONTROL", contract.isSumControl);
		data.put("COUNTERAGENT", contract.counteragent);
		data.put("COUNTERAGENT_INN", contract.counteragentInn);
		data.put("COUNTERAGENT_KPP", contract.counteragentKpp);
		List payerList = new ArrayList();
		for (int i = 0; i < payers.size(); i++) {
			ContractPayer payer = (ContractPayer) payers.get(i);
			Map p = new HashMap();
			p.put("PAYER", payer.payer);
			p.put("PAYER_ID", String.valueOf(payer.payerId));
			payerList.add(p);
		}
		data.put("PAYERS", payerList);
		data.put("DETAILS", contract.details);
		data.put("STARTING_EXECUTED_SUM", amount.format(contract.startingExecutedSum));
		data.put("EXECUTED", amount.format(contract.executed));
		data.put("ON_PROCESSING", amount.format(contract.onProcessing));
		BigDecimal remainder = contract.getRemainderSum();
		data.put("REMAINDER_SUM", remainder == null ? "" : amount.format(remainder));
		data.put("ST", Integer.toString(contract.status));
		data.put("ID", idl);
		data.put("CT", DOC_TYPE);
		data.put("V", Long.toString(contract.version));
		return new Response(request.queryName, data, "object");
	}
}
