/*
 * Serves client data to the import core from a client DAO. The client info record is loaded on the
 * first call that needs it and cached for the life of the object, while the client id and single
 * properties go to the DAO on every call. DAO failures are rethrown as ImportCoreException.
 */
package com.melrinia.sinker.imp.source;

import serial.CountersException;

import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.utils.ClientField;
import com.melrinia.imp.core.utils.ClientFieldKey;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.dao.IJeevesDao;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Реализация источника клиентских данных из сущности ибанк
 *
 */
public class ClientSource implements IClientSource {

	private final IJeevesDao clientDao;

	/**
	 * Filled lazily by getClientInfo and null until the first read.
	 */
	private ClientInfoData clientInfo;

	/**
	 * Конструктор
	 */
	public ClientSource(IJeevesDao jeevesDao) {
		this.clientDao = jeevesDao;
	}

	/**
	 * @see IClientSource#isBankCorrespondent()
	 */
	@Override
	public boolean isBankCorrespondent() {
		return "5".equals(getClientInfo().getMainProperty("TYPE"));
	}

	/**
	 * @see IClientSource#getClientName()
	 */
	@Override
	public String getClientName() {

		return getClientInfo().getMainProperty("NAME");
	}

	/**
	 * @see IClientSource#getClientEngName()
	 */
	@Override
	public String getClientEngName() {

		return getClientInfo().getMainProperty("NAME_LATIN");
	}

	/**
	 * @see IClientSource#getClientId()
	 */
	@Override
	public long getClientId() {
		try {
			return clientDao.getClientIdFromSyncInfo();
		} catch (SinkerException e) {
			throw new ImportCoreException("Ошибка при получении идентификатора клиента", e);
		}
	}

	/**
	 * An offline key without a dot reads a main property directly. A key such as "ADDR.CITY" reads
	 * the map stored under "ADDR" in the main client info and returns its "CITY" entry. Only the
	 * first two dot-separated parts are used.
	 */
	@Override
	public ClientField getClientAttribute(ClientFieldKey clientFiledKey) {
		String filedKey = clientFiledKey.getOfflineKey();
		if (!filedKey.contains(".")) {
			return new ClientField(getClientInfo().getMainProperty(filedKey));
		}

		String[] keyWords = filedKey.split("\\.");
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) getClientInfo().getMainClientInfo().get(keyWords[0]);
		return new ClientField(map.get(keyWords[1]));
	}

	/**
	 * @see IClientSource#getAssignedMulticlients()
	 */
	@Override
	public Map<Long, String> getAssignedMulticlients() {

		// A null multiclient list is treated as empty, which gives an empty map.
		List<Map<String, String>> multiclients = Optional.ofNullable(getClientInfo().getMulticlients())
				.orElse(Collections.emptyList());

		// Each ID must parse as a long. Collectors.toMap throws IllegalStateException on a
		// repeated ID and NullPointerException on a null NAME.
		return multiclients.stream().collect(Collectors.toMap((client) -> {
			return Long.valueOf(client.get("ID"));
		}, (client) -> client.get("NAME")));
	}

	@Override
	public String getClientProperty(String code) {
		try {
			return clientDao.getClientProperty(code);
		} catch (CountersException e) {
			throw new ImportCoreException("Ошибка при получении клиентского свойства", e);
		}
	}

	private ClientInfoData getClientInfo() {
		if (clientInfo == null) {
			try {
				clientInfo = clientDao.loadClientInfoData();
			} catch (SinkerException e) {
				throw new ImportCoreException("Ошибка при получении информации о клиенте", e);
			}
		}
		return clientInfo;
	}

	/**
	 * Returns the same cached instance, loading it first if needed.
	 */
	public ClientInfoData toNativeClient() {
		return getClientInfo();
	}
}
