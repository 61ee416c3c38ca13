/*
 * Links a payment document to a contract. handle checks the DOC_ID and CONTRACT_ID parameters,
 * then loads both objects. It writes the contract number, conclusion date and id into the
 * document's "doc/payment" record and saves the document as a new local version with a history
 * entry. A document that had status 0 also gets a ReplicationStatus "update" row. Any failure
 * after the parameter checks, including a missing contract, is logged and rethrown as a
 * ServiceException with code 4.
 */
package com.melrinia.sinker;

import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.DocumentOperationType;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class ContractPaymentImporter implements RequestHandler
{
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	public boolean usesClientDb()
    {
		return false;
    }

	public Response handle(ServiceRequest request) throws ServiceException
    {
		Properties params = request.parameters;
		DatabaseSession dataSession = (DatabaseSession) params.get("$client_db");

		String docIdString = params.getProperty("DOC_ID");
		// Blank or whitespace-only values count as missing; values that are present but not
		// numeric get an InvalidParam message instead.
		if ((docIdString == null) || (docIdString.trim().length() == 0))
        {
			throw new ServiceException(
			  4,
			  Messages.getMessage("ParamNotFound", "DOC_ID"));
        }

		Long docId;
		try
        {
			docId = new Long(docIdString);
        }
		catch (NumberFormatException nfe)
        {
			throw new ServiceException(
			  4,
			  Messages.getMessage("InvalidParam", "DOC_ID", docIdString));
        }

		String contractIdString = params.getProperty("CONTRACT_ID");
		if ((contractIdString == null) || (contractIdString.trim().length() == 0))
        {
			throw new ServiceException(
			  4,
			  Messages.getMessage("ParamNotFound", "CONTRACT_ID"));
        }
		
		Long contractId;
		try
        {
			contractId = new Long(contractIdString);
        }
		catch (NumberFormatException nfe)
        {
			throw new ServiceException(
			  4,
			  Messages.getMessage("InvalidParam", "CONTRACT_ID", contractIdString));
        }
		
		try
        {
			PersistentDocument document = loadDocument(dataSession, docId);
			Contract contract = loadContract(dataSession, contractId);
			
			String contractNum = contract.contractNum;
			Date contractDate = contract.contractConcludeDate;
			
			// The content is converted to a "doc/payment" record so fields can be set by name,
			// then converted back with toObjects and stored in the document.
			DocumentContent record = RecordConverter.buildRecord("doc/payment", document.content);
			record.setValueByName("CONTRACT_NUM", contractNum);
			// The date is written in dd.MM.yyyy form using the instance's SimpleDateFormat.
			record.setValueByName("CONTRACT_CONCLUDE_DATE", dateFormat.format(contractDate));
			record.setValueByName("CONTRACT_ID", contractId.toString());
			
			document.setContent(RecordConverter.toObjects(record));
			
			// The old status must be read before setStatus overwrites it; only a document at
			// status 0 is queued for replication with an "update" record.
			if (document.getStatus() == 0)
            {
				ReplicationStatus dealerStatus = new ReplicationStatus(docId, "update");
				dataSession.insert(dealerStatus);
            }

			document.setStatus(DocumentStatus.NEW_LOCAL.getCode());
			// Each import raises the version by one, e.g. 3 becomes 4.
			document.setVersion(document.getVersion() + 1);
			// Runs after setStatus, so the history entry records the new local status.
			appendHistoryEntry(document);

			dataSession.update(docId, document);

			return new Response(request.queryName, docId, "object");
        }
		catch (Exception e)
        {
			// This catch also wraps the ServiceException from loadDocument and the
			// RuntimeException from loadContract, so callers see only the
			// ErrorImportContractPayment message.
			SinkerServer.logError("ImportContractPayment: " + Messages.getMessage("ErrorImportContractPayment"), e);
			throw new ServiceException(4, Messages.getMessage("ErrorImportContractPayment"), e);
        }
    }

	private static PersistentDocument loadDocument(DatabaseSession dataSession, Long docId) throws ServiceException
    {
		try
        {
			return (PersistentDocument) dataSession.load(docId);
        }
		catch (ChainedException ce)
        {
			SinkerServer.logError(
			  "DocumentLoader: " + Messages.getMessage("CanNotLoadDocument"), ce);
			
			throw new ServiceException(
			  4,
			  Messages.getMessage("CanNotLoadDocument"),
			  ce);
        }
    }

	/**
	 * The query must match exactly one contract; zero or several matches throw a RuntimeException.
	 */
	private static Contract loadContract(DatabaseSession session, Long contractId) throws ChainedException
    {
		SortableObjectSet result = session.query(
		  new ObjectQuery(Contract.class, "id=={0}", contractId));
		
		if (result.size() != 1)
        {
			throw new RuntimeException("Contract not found");
        }

		return (Contract) result.getObject(0);
    }

	private void appendHistoryEntry(PersistentDocument document)
    {
		SignActionRecord action = new SignActionRecord();
		action.setActionTime(new Date());
		action.setStateCode(DocumentStatus.valueOf(document.getStatus()));
		action.setActionCode(DocumentOperationType.SAVE);

		// History entries are joined with newlines, the newest last, and "SGS" is cleared
		// alongside.
		String history = document.getAttribule("H");
		if ((history == null) || (history.length() == 0))
        {
			history = action.toTagString();
        }
		else
        {
			history = history + "\n" + action.toTagString();
        }

		document.setAttribule("SGS", null);
		document.setAttribule("H", history);
    }

}
