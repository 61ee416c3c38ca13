/*
 * Fills the sent-to-bank and acceptance dates and the stamp on a printed form from the document's
 * status history. isNeededToPrepare skips new documents, documents being signed and letters
 * delivered to the client. prepareContent blanks the fields for ready documents; otherwise it
 * reads the dates from the last history cycle. The stamp status is set in rising priority: sent,
 * then accepted, then rejected or executed, each later step overwriting the earlier one.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.TimeFormater;
import com.melrinia.ibank.print.components.StampStatus;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IBankDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Заполняет секцию на печатной форме, отвечающую за дату отправки в банк
 * и дату принятия
 * 
 *
 */
public class MMBankSubmissionAdoptionDatesContentPreparer
				implements IBankDataContentPreparer {
	
	/**
	 * Maps a document type, without its "doc/" prefix, to the property name used to look up the
	 * state that means bank acceptance for that type; unmapped types use ST_ACCEPTED.
	 */
	private static final Map<String, String> RECEIVE_STATE_PROPERTY_MAP;
	
	static {		
		RECEIVE_STATE_PROPERTY_MAP = new HashMap<>();
		RECEIVE_STATE_PROPERTY_MAP.put("inquiry", "documents.inquiry.bank_acceptance_state");
		RECEIVE_STATE_PROPERTY_MAP.put("inquiry_voucher_docs", "documents.cur_monitoring.bank_acceptance_state");
		RECEIVE_STATE_PROPERTY_MAP.put("bargain_passport_renewal", "documents.bargain_passport_renewal.bank_receive_state");
		RECEIVE_STATE_PROPERTY_MAP.put("bargain_passport_closing", "documents.bargain_passport_closing.bank_receive_state");
	}
	
	@Override
	public boolean isNeededToPrepare(IExportService service, InfExportDocument exportDocument) {
		InfStatus currentState = exportDocument.getStateCode();
		// A letter is skipped only in ST_DELIVERED_TO_CLIENT; other types in that state are still
		// prepared.
		if (InfStatus.oneOf(currentState, InfStatus.ST_NEW, InfStatus.ST_ON_SIGN) ||
			("doc/letter".equals(exportDocument.getType()) &&
				(currentState == InfStatus.ST_DELIVERED_TO_CLIENT)) ) {
			return false;
		}
		return true;
	}

	@Override
	public void prepareContent(IExportService service, InfExportDocument exportDocument, Map<String, Object> userDoc) {
		InfStatus currentState = exportDocument.getStateCode();
				
		// A ready document has not been sent yet, so every date and stamp field is set to empty
		// text and nothing else is written.
		if (InfStatus.ST_READY == currentState) {
			userDoc.put("iBANK_SYSTEM_DATE", "");
			userDoc.put("SUBMISSION_DATE", "");
			userDoc.put("PRINT_STAMP", "");
			userDoc.put("INFO", "");
			return;
		}
		
		StampStatus stampStatus = null;
		String stampDate = null;
		
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		InfHistory history = exportDocument.getHistory();

		// Дата и время отправки в банк
		final InfHistoryRecord submissionRecord =
				history.getEarliestStateRecordInLastCycle(InfStatus.ST_ON_EXECUTE);
		// The earliest ON_EXECUTE record of the last cycle gives both the full system timestamp
		// and the dd.MM.yyyy date, and starts the stamp as SENT_TO_BANK.
		if (submissionRecord != null){
			Date submissionDate = submissionRecord.getActionTime();
			userDoc.put("iBANK_SYSTEM_DATE", TimeFormater.format(submissionDate));
			
			String submissionDateText = format.format(submissionDate);
			userDoc.put("SUBMISSION_DATE", submissionDateText);
			
			stampStatus = StampStatus.SENT_TO_BANK;
			stampDate = submissionDateText;
		}
		
		// Тип документа без префикса "doc/"
		String companyFieldId = exportDocument.getType().substring(4);
		String bankAdoptionPropertyName =
				RECEIVE_STATE_PROPERTY_MAP.get(companyFieldId);
		InfStatus bankReceivedState;
		
		if (bankAdoptionPropertyName == null) {
			bankReceivedState = InfStatus.ST_ACCEPTED;
		} else {
			bankReceivedState = service.getStatusByProperty(
					bankAdoptionPropertyName, InfStatus.ST_ACCEPTED);
		}
		


		// Only when the history reports an acceptance to print does the earliest record of that
		// state give ADOPTION_DATE and raise the stamp to ACCEPTED; otherwise OPER_KEY is written
		// as empty text.
		if (history.needToPrintAdoptionDate(bankReceivedState, InfStatus.ST_ON_EXECUTE)) {
			Date adoptionDate = history.getEarliestStateRecordInLastCycle(bankReceivedState).getActionTime();
			String adoptionDateText = format.format(adoptionDate);
			userDoc.put("ADOPTION_DATE", adoptionDateText);
			stampStatus = StampStatus.ACCEPTED;
			stampDate = adoptionDateText;
		}
		else {
			userDoc.put("OPER_KEY","");
		}


		// Rejection overrides acceptance: the adoption date is removed and the stamp carries no
		// date. Execution likewise drops the date.
		if (InfStatus.ST_DELETED_AFTER_REJECT == currentState 
			|| InfStatus.ST_REJECTED == currentState) {
			userDoc.remove("ADOPTION_DATE");
			stampStatus = StampStatus.REJECTED;
			stampDate = null;
		}
		else if (InfStatus.ST_EXECUTED == currentState){
			stampStatus = StampStatus.EXECUTED;
			stampDate = null;
		}
		
		// STAMP_STATUS stays null when no step above set it, and STAMP_DATE is written only when a
		// date applies.
		userDoc.put("STAMP_STATUS", stampStatus);
		if(stampDate != null) {
			userDoc.put("STAMP_DATE", stampDate);
		}
	}
	
}
