/*
 * Finds a bank mailbox for letters. The bank name is resolved to a branch through the bank DAO,
 * then the mailbox is looked up by branch and name through the client DAO. The result is the
 * mailbox's external id as a string, or null when either step finds nothing.
 */
package com.melrinia.sinker.imp.source;

import serial.CountersException;

import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.source.ILetterSource;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.MailboxInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.dao.IJeevesDao;

import java.util.List;

/**
 * Реализация источника данных для писем из сущности "Ибанк"
 *
 */
public class LetterSource implements ILetterSource {

	private final IJeevesDao clientDao;

	private final IJeevesDao ibankDao;

	/**
	 * Конструктор.
	 * 
	 * @param ibankDao
	 *            Сущность ibank
	 * @param clientDao
	 *            Сущность клиента
	 */
	public LetterSource(IJeevesDao ibankDao, IJeevesDao clientDao) {
		this.ibankDao = ibankDao;
		this.clientDao = clientDao;
	}

	/**
	 * @see ILetterSource#getMailboxIdByMailboxName(String, String)
	 */
	@Override
	public String getMailboxIdByMailboxName(String mailboxName, String bankName) {
		try {
			BankBranchInfo mailbox = getBankBranchId(bankName);
			if (mailbox == null)
				return null;

			MailboxInfo mailboxInfo = clientDao.findMailboxInfo(mailbox.branchId, mailboxName);
			if (mailboxInfo == null)
				return null;

			return String.valueOf(mailboxInfo.externalId);
		} catch (CountersException e) {
			throw new ImportCoreException("Ошибка при получении идентификатора почтового ящика", e);
		}
	}

	/**
	 * Tries every SWIFT entry that matches the bank name, in list order, and returns the first
	 * branch info that loads. Returns null if none load or the list is empty.
	 */
	private BankBranchInfo getBankBranchId(String bankName) throws CountersException {
		List<RussianSWIFTInfo> bankSwiftList = ibankDao.listRussianSwiftInfoByName(bankName, 0);
		for (RussianSWIFTInfo bankSwift : bankSwiftList) {
			BankBranchInfo bankBranch = ibankDao.loadBankBranchInfo(bankSwift.bic);
			if (bankBranch != null)
				return bankBranch;
		}
		return null;
	}
}
