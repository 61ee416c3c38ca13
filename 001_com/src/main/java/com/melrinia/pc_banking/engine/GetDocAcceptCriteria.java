/*
 * Returns the acceptance criteria recorded for a document. The document is loaded by its internal
 * DOC_ID. Its external id, which must also be numeric, is then used to look up the criteria. Each
 * record is converted to a Criterion, and the list is returned in a map under "criterions".
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Обработчик, возвращающий критерии приемки документа.<br/>
 * params:<br/>
 * DOC_ID - идентификатор документа в sinker'е<br/>
 */
public class GetDocAcceptCriteria implements RequestHandler {

	@Override
	public Response invoke(Request rq) throws SinkerException {
		RequestParam param = rq.param;
		IJeevesDao client = (IJeevesDao)param.get("$client_dao");
		
		String docId = param.getProperty("DOC_ID");
		// A missing DOC_ID and a non-numeric DOC_ID both fail with code 4.
		if(docId == null) {
			String msg = Messages.get("ParamNotFound", "DOC_ID");
			throw new SinkerException(4, msg);
		}
		long docIdNum; 
		try {
			docIdNum = Long.parseLong(docId);
		} catch(NumberFormatException nfe) {
			String msg = Messages.get("InvalidParam", "DOC_ID", docId);
			throw new SinkerException(4, msg);
		}
		
		PersistentDocument doc = client.loadDocumentById(docIdNum);
		// Criteria are stored against this external id, not against the DOC_ID parameter.
		String externalId = doc.getExternalID();
		
		long externalDocIdNum;
		try {
			externalDocIdNum = Long.parseLong(externalId);
		} catch(NumberFormatException nfe) {
			// The error names DOC_ID but reports the external id that failed to parse.
			String msg = Messages.get("InvalidParam", "DOC_ID", externalId);
			throw new SinkerException(4, msg);
		}
		
		try {
		
			List<AcceptCriteriaInfo> acceptInfos = client.listAcceptCriteriaInfo(externalDocIdNum);
			
			List<Criterion> criterions = new ArrayList<Criterion>();
			// Criteria keep the DAO's order; an empty result gives an empty list rather than an
			// error.
			for(AcceptCriteriaInfo acceptInfo : acceptInfos) {
				criterions.add(Criterion.from(acceptInfo));
			}
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("criterions", criterions);
			return new Response(rq.uid, data, "object");
		} catch(CountersException ce) {
			String msg = Messages.get("CanNotLoadAcceptCriteria");
			throw new SinkerException(4, msg, ce);
		}
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
}
