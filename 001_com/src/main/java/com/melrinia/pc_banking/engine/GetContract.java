package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.ContractPayer;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.NumberUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;
import com.melrinia.sinker.web.protocol.SimpleResponse;
import com.melrinia.util.XmlElement;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Получение договора.<br/>
 * Параметры запроса:<br/>
 * Content-Type - тип документа<br/>
 * IDL - идентификатор договора<br/>
 * <br/>
 * Договор - набор полей, загруженных из БД
 */
public class GetContract implements RequestHandler {
	/**
	 * SimpleDateFormat is not thread-safe, so each call of invoke formats with its own copy of
	 * this one static instance.
	 */
	private final static SimpleDateFormat sdf= new SimpleDateFormat("dd.MM.yyyy");

	private static final String DOC_TYPE = "doc/contract";

	@Override
	public Response invoke(Request rq) throws SinkerException {
		RequestParam params = rq.param;
		SimpleDateFormat sdf = (SimpleDateFormat) GetContract.sdf.clone();

		// Both DAOs come from the request parameters: the contract is read through the client DAO,
		// its payers through the ibank DAO.
		IJeevesDao clientDao = (IJeevesDao)params.get("$client_dao");
		IJeevesDao ibankDao = (IJeevesDao)params.get("$ibank_dao");
		
		String doc_type = params.getProperty("Content-Type");
		if(doc_type == null) {
			throw new SinkerException(4, Messages.get("ParamNotFound", "Content-Type"));
		}

		String idl = params.getProperty("IDL");
		if(idl == null) {
			throw new SinkerException(4, Messages.get("ParamNotFound", "IDL"));
		}

		// The Content-Type value is only checked against known definitions; the response always
		// reports DOC_TYPE as its content type.
		XmlElement docDef = Handler.getDocDefenition(doc_type);
		if(docDef == null) {
			throw new SinkerException(4, Messages.get("UnknownDocumentType", new Object[]{doc_type}));
		}

		Contract contract;
		List<ContractPayer> payers;
		try {
			// A non-numeric IDL makes new Long throw NumberFormatException, which this catch does
			// not turn into a SinkerException.
			Long lIdl = new Long(idl);
			// Загружаем договор
			contract = clientDao.loadContract(lIdl);
			// Загружаем плательщиков
			payers = ibankDao.listContractPayer(lIdl);
		} catch(CountersException ce) {
			throw new SinkerException(4, Messages.get("CanNotLoadDocument"));
		}

		// The same number format is used for the contract sum, the executed sums and the
		// remainder.
		NumberFormat nFormat = NumberUtils.getFormat();

		Map<String, Object> data = new HashMap<String, Object>();
		
		//Трансформируем договор в мар 
		data.put("CONTRACT_CONCLUDE_DATE", sdf.format(contract.contractConcludeDate)); //Дата заключения контракта
		data.put("CONTRACT_NUM", contract.contractNum); //Номер контракта
		// Optional dates and the sum become an empty string when null, while the conclude date is
		// formatted with no null check.
		data.put("CONTRACT_BEGIN_DATE", (contract.contractBeginDate == null ? "" : sdf.format(contract.contractBeginDate))); //Дата начала контракта
		data.put("CONTRACT_END_DATE", (contract.contractEndDate == null ? "" : sdf.format(contract.contractEndDate))); //Дата окончания контракта
		data.put("CONTRACT_SUM", (contract.contractSum == null ? "" : nFormat.format(contract.contractSum))); //Сумма контракта
		// признак наличия возможности контролировать суммы контракта
		data.put("IS_SUM_CONTROL", contract.isSumControl);
		data.put("COUNTERAGENT", contract.counteragent); //Контрагент
		data.put("COUNTERAGENT_INN", contract.counteragentInn); //ИНН
		data.put("COUNTERAGENT_KPP", contract.counteragentKpp); //КПП

		// валюта контракта не заполняется

		// Абоненты/Сторонние плательщики
		List<Map<String, String>> tmpPayers = new ArrayList<Map<String, String>>();
		// Each payer becomes a map of two strings; payerId goes through String.valueOf, so a null
		// id becomes the text "null".
		for(ContractPayer tmpPayer : payers) {
			Map<String, String> tM = new HashMap<String, String>();
			tM.put("PAYER", tmpPayer.payer);
			tM.put("PAYER_ID", String.valueOf(tmpPayer.payerId));
			tmpPayers.add(tM);
		}
		data.put("PAYERS", tmpPayers);

		data.put("DETAILS", contract.details); //Доп. сведения
		// These three sums are formatted without a null check, unlike CONTRACT_SUM and
		// REMAINDER_SUM.
		data.put("STARTING_EXECUTED_SUM", nFormat.format(contract.startingExecutedSum)); //Сумма исполнения на начало года
		data.put("EXECUTED", nFormat.format(contract.executed)); //Исполнено
		data.put("ON_PROCESSING", nFormat.format(contract.onProcessing)); //На исполнении
		BigDecimal remainder = contract.getRemainderSum();
		data.put("REMAINDER_SUM", (remainder == null ? "" : nFormat.format(remainder))); //Остаток по договору

		data.put("ST", Integer.toString(contract.status));
		// ID echoes the IDL text exactly as received, not the parsed number.
		data.put("ID", idl);
		data.put("CT", DOC_TYPE);
		data.put("V", Long.toString(contract.version));

		// Every value goes out in one flat map as a raw_doc response.
		return new Response(rq.uid, new SimpleResponse(ResponseType.raw_doc, data), "object");
	}


	@Override
	public boolean isReadOnly() {
		return true;
	}
}
