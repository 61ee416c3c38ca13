/*
 * Saves one entry of a client reference directory, chosen by the SID parameter, and answers with
 * the entry's id. The entry named by IDD is updated, or a new entry is inserted when IDD is
 * absent. Every write goes through saveWithReplication or addReference, which also record a
 * ReplicationStatus marker for the entry. Updates of recipients, beneficiaries and salary
 * employees are refused while the stored entry reports it is waiting for commit. Default banks,
 * accounts and mailboxes are matched by their field "1", so saving the same value again updates
 * the existing entry instead of adding another. Recipients first pass an INN check driven by
 * client settings.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseSession;
import com.melrinia.util.ChainedException;
import com.melrinia.util.ObjectQuery;
import com.melrinia.document.DefaultContent;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.Messages;
import com.melrinia.document.DocumentData;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.sinker.core.BenInfo;
import com.melrinia.sinker.core.ClientRef;
import com.melrinia.sinker.core.DefAccountInfo;
import com.melrinia.sinker.core.DefBankInfo;
import com.melrinia.sinker.core.DefMailboxInfo;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.SalaryEmployeesInfo;

import java.util.Properties;

public class ReferenceSaveHandler implements RequestHandler
{
	public boolean usesClientDb()
	{
		return false;
	}

	/**
	 * Reads the database session from the "$client_db" parameter, the reference type from SID and
	 * an optional id from IDD, then dispatches on the type. The response carries "ID=" plus the
	 * updated or newly inserted id. An unknown SID value ends in a ServiceException with code 4.
	 */
	public Response handle(ServiceRequest req) throws ServiceException
	{
		Properties params = req.parameters;
		DatabaseSession session = (DatabaseSession)params.get("$client_db");
		String referenceType = params.getProperty("SID");
		String id;
		if (referenceType == null)
		{
			throw new ServiceException(4, Messages.getMessage("ParamNotFound", "SID"));
		}
		id = params.getProperty("IDD");
		DefaultContent content;
		if (req.context instanceof DefaultContent)
		{
			content = (DefaultContent)req.context;
		}
		else
		{
			// Any context that is not a DefaultContent must be a DocumentData, otherwise the
			// cast throws ClassCastException.
			content = ((DocumentData)req.context).toContent();
		}
		if ("recipients".equals(referenceType))
		{
			// The INN comes from field "0", and the entry counts as a budget payee only when field
			// "5" is exactly "1". Validation runs before the update or insert, so a rejected INN
			// writes nothing.
			validateInn(session, content.getValue("0"), "1".equals(content.getFieldValue("5")));
			if (id != null)
			{
				updateRecipient(session, new Long(id), content);
			}
			else
			{
				id = insertRecipient(session, content);
			}
		}
		else if ("beneficiaries".equals(referenceType))
		{
			if (id != null)
			{
				updateBeneficiary(session, new Long(id), content);
			}
			else
			{
				id = insertBeneficiary(session, content);
			}
		}
		else if ("default_banks".equals(referenceType))
		{
			// Looks for a stored entry whose field "1" equals the incoming one. With no IDD and
			// one match, the save becomes an update of that match: a bank whose field "1" is
			// already stored under id 42, saved without IDD, updates id 42. More than one match
			// aborts with MultipleDefaultTopics.
			Long topicId = findDefaultTopic(session, DefBankInfo.class, "1", content.getValue("1"));
			if (id == null && topicId != null)
			{
				id = topicId.toString();
			}
			if (id != null)
			{
				updateDefaultBank(session, new Long(id), content);
			}
			else
			{
				id = insertDefaultBank(session, content);
			}
		}
		else if ("default_accounts".equals(referenceType))
		{
			// Applies the same lookup-then-update-or-insert rule as for default banks.
			Long topicId = findDefaultTopic(session, DefAccountInfo.class, "1", content.getValue("1"));
			if (id == null && topicId != null)
			{
				id = topicId.toString();
			}
			if (id != null)
			{
				updateDefaultAccount(session, new Long(id), content);
			}
			else
			{
				id = insertDefaultAccount(session, content);
			}
		}
		else if ("default_mailboxes".equals(referenceType))
		{
			Long topicId = findDefaultTopic(session, DefMailboxInfo.class, "1", content.getValue("1"));
			if (id == null && topicId != null)
			{
				id = topicId.toString();
			}
			if (id != null)
			{
				updateDefaultMailbox(session, new Long(id), content);
			}
			else
			{
				id = insertDefaultMailbox(session, content);
			}
		}
		else if ("salary_employees".equals(referenceType))
		{
			// Salary employees have no insert path, so IDD must be present and numeric here.
			updateSalaryEmployee(session, new Long(id), content);
		}
		else
		{
			throw new ServiceException(4, Messages.getMessage("UnknownRefernceType", referenceType));
		}
		return new Response(req.queryName, "ID=" + id, "object");
	}

	/**
	 * Loads the stored entry by id as a ClientRef. An entry still waiting for commit is refused
	 * through WaitCommitException, which becomes a ServiceException joining the save message and
	 * the replication message. Storage errors are logged and rethrown with the cause attached.
	 */
	private void updateRecipient(DatabaseSession session, Long id, DefaultContent content) throws ServiceException
	{
		try
		{
			ClientRef rcpt = (ClientRef)session.load(id);
			if (rcpt.isWaitCommit())
			{
				throw new WaitCommitException();
			}
			saveWithReplication(session, id, content, rcpt);
		}
		catch (ChainedException e)
		{
			SinkerServer.logError("ReferenceItemSaver update rcpt", e);
			throw new ServiceException(4, Messages.getMessage("CanNotSaveRcptInfo"), e);
		}
		catch (WaitCommitException e)
		{
			SinkerServer.logError("ReferenceItemRemover:" + Messages.getMessage("CanNotSaveRcptInfo"), e);
			throw new ServiceException(4, Messages.getMessage("CanNotSaveRcptInfo") + " " + Messages.getMessage("CanNotWorkReplDocument"));
		}
	}

	private String insertRecipient(DatabaseSession session, DefaultContent content) throws ServiceException
	{
		try
		{
			ClientRef rcpt = new RcptInfo();
			return addReference(session, content, rcpt).toString();
		}
		catch (ChainedException e)
		{
			SinkerServer.logError("ReferenceItemSaver insert rcpt", e);
			throw new ServiceException(4, Messages.getMessage("CanNotSaveRcptInfo"), e);
		}
	}

	/**
	 * Follows the same flow as updateRecipient, including the wait-for-commit refusal.
	 */
	private void updateBeneficiary(DatabaseSession session, Long id, DefaultContent content) throws ServiceException
	{
		try
		{
			BenInfo ben = (BenInfo)session.load(id);
			if (ben.isWaitCommit())
			{
				throw new WaitCommitException();
			}
			saveWithReplication(session, id, content, ben);
		}
		catch (ChainedException e)
		{
			SinkerServer.logError("ReferenceItemSaver update ben", e);
			throw new ServiceException(4, Messages.getMessage("CanNotSaveBenInfo"), e);
		}
		catch (WaitCommitException e)
		{
			SinkerServer.logError("ReferenceItemRemover:" + Messages.getMessage("CanNotSaveBenInfo"), e);
			throw new ServiceException(4, Messages.getMessage("CanNotSaveBenInfo") + " " + Messages.getMessage("CanNotWorkReplDocument"));
		}
	}

	private String insertBeneficiary(DatabaseSession session, DefaultContent content) throws ServiceException
	{
		try
		{
			ClientRef ben = new BenInfo();
			return addReference(session, content, ben).toString();
		}
		catch (ChainedException e)
		{
			SinkerServer.logError("ReferenceItemSaver insert ben", e);
			throw new ServiceException(4, Messages.getMessage("CanNotSaveBenInfo"), e);
		}
	}

	/**
	 * Default banks, accounts and mailboxes are updated without the wait-for-commit check used for
	 * the other types.
	 */
	private void updateDefaultBank(DatabaseSession session, Long id, DefaultContent content) throws ServiceException
	{
		try
		{
			DefBankInfo bank = (DefBankInfo)session.load(id);
			saveWithReplication(session, id, content, bank);
		}
		catch (ChainedException e)
		{
			SinkerServer.logError("ReferenceItemSaver update bank", e);
			throw new ServiceException(4, Messages.getMessage("CanNotSaveDefBankInfo"), e);
		}
	}

	private String insertDefaultBank(DatabaseSession session, DefaultContent content) throws ServiceException
	{
		try
		{
			DefBankInfo bank = new DefBankInfo();
			return addReference(session, content, bank).toString();
		}
		catch (ChainedException e)
		{
			SinkerServer.logError("ReferenceItemSaver insert bank", e);
			throw new ServiceException(4, Messages.getMessage("CanNotSaveDefBankInfo"), e);
		}
	}

	private void updateDefaultMailbox(DatabaseSession session, Long id, DefaultContent content) throws ServiceException
	{
		try
		{
			DefMailboxInfo mailbox = (DefMailboxInfo)session.load(id);
			saveWithReplication(session, id, content, mailbox);
		}
		catch (ChainedException e)
		{
			SinkerServer.logError("ReferenceItemSaver update default mailbox", e);
			throw new ServiceException(4, Messages.getMessage("CanNotSaveDefMailboxInfo"), e);
		}
	}

	private String insertDefaultMailbox(DatabaseSession session, DefaultContent content) throws ServiceException
	{
		try
		{
			DefMailboxInfo mailbox = new DefMailboxInfo();
			return addReference(session, content, mailbox).toString();
		}
		catch (ChainedException e)
		{
			SinkerServer.logError("ReferenceItemSaver insert default mailbox", e);
			throw new ServiceException(4, Messages.getMessage("CanNotSaveDefMailboxInfo"), e);
		}
	}

	private void updateDefaultAccount(DatabaseSession session, Long id, DefaultContent content) throws ServiceException
	{
		try
		{
			DefAccountInfo account = (DefAccountInfo)session.load(id);
			saveWithReplication(session, id, content, account);
		}
		catch (ChainedException e)
		{
			SinkerServer.logError("ReferenceItemSaver update account", e);
			throw new ServiceException(4, Messages.getMessage("CanNotSaveDefAccountInfo"), e);
		}
	}

	/**
	 * Adds an "update" marker only when no ReplicationStatus row exists for this id, so an earlier
	 * "add" or "update" marker is kept and not duplicated. The marker is written first; then the
	 * object is filled from the content and stored under the same id.
	 */
	private void saveWithReplication(DatabaseSession session, Long id, DefaultContent content, ClientRef obj) throws ChainedException
	{
		SortableObjectSet updates = session.query(new ObjectQuery(ReplicationStatus.class, "doc_id=={0}").setParameter(0, id));
		if (updates.size() == 0)
		{
			session.insert(new ReplicationStatus(id, "update"));
		}
		obj.fromDefaultContntent(content);
		session.update(id, obj);
	}

	private String insertDefaultAccount(DatabaseSession session, DefaultContent content) throws ServiceException
	{
		try
		{
			DefAccountInfo account = new DefAccountInfo();
			return addReference(session, content, account).toString();
		}
		catch (ChainedException e)
		{
			SinkerServer.logError("ReferenceItemSaver insert account", e);
			throw new ServiceException(4, Messages.getMessage("CanNotSaveDefAccountInfo"), e);
		}
	}

	/**
	 * Fills the new object from the content and inserts it to obtain its generated id. It then
	 * records an "add" marker under that id, which is why the marker insert must come second.
	 */
	private Long addReference(DatabaseSession session, DefaultContent content, ClientRef rcpt) throws ChainedException
	{
		rcpt.fromDefaultContntent(content);
		Long id = session.insert(rcpt);
		session.insert(new ReplicationStatus(id, "add"));
		return id;
	}

	/**
	 * Scans every stored object of the given type, converting each to content and comparing its
	 * value under contentKey with topicContent. Returns the key of the single match, or null when
	 * nothing matches; a second match throws MultipleDefaultTopics. Query errors are logged with
	 * the arguments and rethrown as CanNotLocateTopic.
	 */
	private Long findDefaultTopic(DatabaseSession session, Class<?> metadataType, String contentKey, String topicContent) throws ServiceException
	{
		try
		{
			SortableObjectSet objects = session.query(new ObjectQuery(metadataType, null));
			Long defaultTopic = null;
			for (int idx = 0; idx < objects.size(); idx++)
			{
				ClientRef info = (ClientRef)objects.getObject(idx);
				DefaultContent objContent = info.toDefaultContent();
				if (topicContent.equals(objContent.getValue(contentKey)))
				{
					if (defaultTopic == null)
					{
						defaultTopic = objects.getKey(idx);
					}
					else
					{
						throw new ServiceException(4, Messages.getMessage("MultipleDefaultTopics", topicContent));
					}
				}
			}
			return defaultTopic;
		}
		catch (ChainedException e)
		{
			SinkerServer.logError("ReferenceItemSaver lookForTopicByContent(" + metadataType + "," + contentKey + "," + topicContent + ")", e);
			throw new ServiceException(4, Messages.getMessage("CanNotLocateTopic", topicContent), e);
		}
	}
	
	/**
	 * Besides the wait-for-commit check, this overwrites the "id" field of the incoming content
	 * with the stored external id before copying. The saved entry therefore keeps its external id
	 * whatever the request sent.
	 */
	private void updateSalaryEmployee(DatabaseSession session, Long id, DefaultContent content) throws ServiceException
	{
		try
		{
			SalaryEmployeesInfo salaryEmp = (SalaryEmployeesInfo)session.load(id);
			if (salaryEmp.isWaitCommit())
			{
				throw new WaitCommitException();
			}
			content.set("id", Long.toString(salaryEmp.getExternalId()) );
			saveWithReplication(session, id, content, salaryEmp);
		}
		catch (ChainedException e)
		{
			SinkerServer.logError("ReferenceItemSaver update salary_employees", e);
			throw new ServiceException(4, Messages.getMessage("CanNotSaveSalaryEmployeesInfo"), e);
		}
		catch (WaitCommitException e)
		{
			SinkerServer.logError("ReferenceItemRemover:" + Messages.getMessage("CanNotSaveSalaryEmployeesInfo"), e);
			throw new ServiceException(4, Messages.getMessage("CanNotSaveSalaryEmployeesInfo") + " " + Messages.getMessage("CanNotWorkReplDocument"));
		}
	}
	
	/**
	 * Runs two independent checks. A non-empty INN must have an allowed length when length
	 * checking is on. Separately, for a budget payee with budget control on, the INN must be
	 * exactly 10 characters and not all zeros, which also rejects a null or empty INN. A
	 * 12-character INN passes the first check but fails a budget save, as does "0000000000".
	 */
	private void validateInn(DatabaseSession session, String inn, boolean isBudget) throws ServiceException
	{
		if (inn != null && inn.length() != 0 && !isInnLengthValid(session, inn))
		{
			throw new ServiceException(4, Messages.getMessage("IncorrectInnLength"));
		}
		
		boolean budgetControlEnabled = isSettingEnabled(session,"documents.payment.enable_budget_control");
		// budget payments require a 10-digit INN that is not all zeroes
		if ((inn == null || inn.length() != 10 || inn.matches("0+")) && isBudget && budgetControlEnabled)
		{
			throw new ServiceException(4, Messages.getMessage("IncorrectInnLength"));
		}
		
	}

	/**
	 * With documents.check_inn_length off, every length is accepted. Otherwise only 5, 10 or 12
	 * characters pass, so an 11-character INN is rejected.
	 */
	private boolean isInnLengthValid(DatabaseSession session, String inn)
	{
		boolean isValid = false;
		if (!isSettingEnabled(session,"documents.check_inn_length"))
		{
			return true;
		}
		for (int validLength: new int[]{5,10,12})
		{
			if (inn.length() == validLength)
			{
				isValid = true;
				break;
			}
		}
		return isValid;
	}
	
	/**
	 * Boolean.valueOf yields true only for the text "true" in any letter case, so a missing or
	 * different value counts as disabled. Read failures become an unchecked RuntimeException,
	 * which escapes the ServiceException handling of the callers.
	 */
	private boolean isSettingEnabled(DatabaseSession session, String propertyName)  {
		try {
			return Boolean.valueOf(SinkerServer.readClientAttribute(session, propertyName));
		} catch (ChainedException e) {
			throw new RuntimeException("Ошибка при загрузке свойства " + propertyName, e);
		}
	}
}
