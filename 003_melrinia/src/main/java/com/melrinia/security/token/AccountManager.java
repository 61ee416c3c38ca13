package com.melrinia.security.token;

/**
 * Менеджер учётной записи владельца устройства.
 * Позволяет менять параметры учётной записи владельца и кода устройства.
 */
public class AccountManager {

	private final LoginContext loginContext;

	/**
	 * Менеджер учётной записи конкретного устройства.
	 * @param loginContext - LoginContext. Менеджер получает от контекста 
	 * объект устройства.
	 */
	AccountManager(LoginContext loginContext) {
		this.loginContext = loginContext;
	}

	/**
	 * Выполнить инициализацию устройства с присвоением имени устройства,
	 * кода пользователя и кода администратора.
	 * @param deviceName - имя устройства. Если устройство однопользовательское,
	 * то имя можно установить в <code>null</code>.
	 * @param pin - код пользователя.
	 * Длина кода должна быть не менее 6.
	 * @param puk - код администратора. Если на устройстве не используется код
	 * администратора, можно установить в <code>null</code>.
	 */
	public void initAccessCodes(String deviceName, String pin, String puk) {

		// A null name skips the name check, so single-user devices can be initialised without a
		// name.
		if (deviceName != null) {
			deviceName = deviceName.trim();
			checkDeviceName(deviceName);
		}

		// Проверка длины ПИН-кода
		if (pin.length() < DeviceAPI.MIN_PIN_LEN) {
			throw new DeviceException(200);
		}

		// Проверка длины ПУК-кода
		if (loginContext.getDevice().hasPUKCode() && puk.length() < DeviceAPI.MIN_PUK_LEN) {
			throw new DeviceException(201);
		}

		loginContext.getDevice().getAPI().init(
			loginContext.getDevice().getDeviceContext(),
			deviceName,
			Utils.getBytesFromString(pin),
			(puk == null) ? null : Utils.getBytesFromString(puk)
		);
	}

	/**
	 * Присвоение нового имени устройству
	 * @param name - имя
	 */
	public void rename(String name) {

		// Unlike initAccessCodes, the name is not trimmed before being sent, and a null name
		// throws when it is checked on multi-key devices.
		checkDeviceName(name);

		loginContext.getDevice().getAPI().rename(loginContext.getSessionContext(), name);
	}

	/**
	 * Изменить код пользователя
	 * @param oldPin - старый код
	 * @param newPin - новый код
	 */
	public void changePin(String oldPin, String newPin) {
		if (oldPin == null || newPin == null) {
			throw new IllegalArgumentException();
		}

		// Проверка длины ПИН-кода
		if (newPin.length() < 6) {
			throw new DeviceException(200);
		}

		loginContext.getDevice().getAPI().changePin(
				loginContext.getDevice().getDeviceContext(),
				Utils.getBytesFromString(oldPin), Utils.getBytesFromString(newPin));
	}

	/**
	 * Изменить пароль администратора
	 * @param oldPuk - старый code
	 * @param newPuk - новый code
	 */
	public void changePuk(String oldPuk, String newPuk) {
		if (oldPuk == null || newPuk == null) {
			throw new IllegalArgumentException();
		}

		// Проверка длины ПУК-кода
		if (newPuk.length() < DeviceAPI.MIN_PUK_LEN) {
			throw new DeviceException(201);
		}

		loginContext.getDevice().getAPI().changePuk(
				loginContext.getDevice().getDeviceContext(),
				Utils.getBytesFromString(oldPuk), Utils.getBytesFromString(newPuk));
	}

	/**
	 * Позволяет разблокировать устройство и установить новый код пользователя
	 * @param puk - пароль администратора
	 * @param newPin - новый пароль пользователя
	 */
	public void unblock(String puk, String newPin) {
		if (newPin == null || puk == null) {
			throw new IllegalArgumentException();
		}

		// Проверка длины ПИН-кода
		if (newPin.length() < 6) {
			throw new DeviceException(200);
		}
		
		loginContext.getDevice().getAPI().unlock(
				loginContext.getDevice().getDeviceContext(),
				Utils.getBytesFromString(puk), Utils.getBytesFromString(newPin));
	}

	
	/**
	 * Проверка на валидность названия устройства
	 * @param name - название устройства
	 */
	private void checkDeviceName(String name) {
		
		// Проверка длины имени устройства
		if (loginContext.getDevice().canContainManyKeys() && name.trim().length() > 40) {
			throw new DeviceException(204);
		}
		// Пустое имя устройства
		else if (loginContext.getDevice().canContainManyKeys() && name.trim().length() < 1) {
			throw new DeviceException(205);
		}
	}

}
