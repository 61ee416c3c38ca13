/*
 * Looks up client contracts through a DAO, filtered by number, conclusion date and recipient INN
 * and KPP, and passes the states in CONTRACT_STATES with each request. findContractIdList reduces
 * the result of getContractList to ids in the same order.
 */
package com.melrinia.sinker.imp.source;

import serial.CountersException;

import com.melrinia.imp.core.content.InfContractFilter;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.source.IContractSource;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.dao.IJeevesDao;
import com.jeeves.IMatcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Реализация источника данных списка договоров из сущности клиента
 *
 */
public class ContractSource implements IContractSource {

	/**
	 * State values passed with every contract listing request.
	 */
	private static final Integer[] CONTRACT_STATES = { 0, 1, 2, 3 };

	private final IJeevesDao clientDao;

	/**
	 * Конструктор
	 */
	public ContractSource(IJeevesDao clientDao) {
		this.clientDao = clientDao;
	}

	@Override
	public boolean hasContractLicense() {
		try {
			String value = clientDao.getClientProperty("license.service.cfc.contract");
			// A missing property compares false, so the license counts as absent.
			return "true".equalsIgnoreCase(value);
		} catch (CountersException e) {
			throw new ImportCoreException("Ошибка при получении системного свойства", e);
		}
	}

	/**
	 * @see IContractSource#findContractIdList(InfContractFilter)
	 */
	@Override
	public List<Long> findContractIdList(InfContractFilter filter) {

		List<Long> result = new ArrayList<>();

		for (Contract contract : getContractList(filter)) {
			result.add(contract.id);
		}
		return result;
	}

	public List<Contract> getContractList(InfContractFilter filter) {
		try {
			String number = filter.getContractNumber();
			// Stays null when the filter has no conclusion date, and the null is passed to the DAO
			// as is.
			IMatcher matcher = null;
			if (filter.getConcludeDate() != null) {
				matcher = new MatcherDateEquals(filter.getConcludeDate());
			}
			String rcptInn = filter.getRcptInn();
			String rcptKpp = filter.getRcptKpp();

			return clientDao.listContract(number, matcher, rcptInn, rcptKpp, CONTRACT_STATES);
		} catch (CountersException e) {
			throw new ImportCoreException("Невозможно загрузить список договоров", e);
		}
	}

	static class MatcherDateEquals implements IMatcher {

		private final Date date;

		MatcherDateEquals(Date date) {
			this.date = date;
		}

		/**
		 * @see IMatcher#match(Object)
		 */
		@Override
		public boolean match(Object val) {
			// Date.equals compares exact millisecond values, so a stored date with a different
			// time of day does not match.
			return val.equals(date);
		}
	}
}
