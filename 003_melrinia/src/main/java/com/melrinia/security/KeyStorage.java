package com.melrinia.security;

import java.util.Vector;

/**
 * Представляет собой одноименное устройство или хранилище ключей в файле
 */
public abstract class KeyStorage {
	public static final String KEY_STORAGE_TYPE_TOKEN = "USB-Token";
	public static final String KEY_STORAGE_TYPE_SMART_CARD = "Smart-card";
	public static final String KEY_STORAGE_TYPE_TRUSTSCREEN = "Trustscreen";
	public static final String KEY_STORAGE_TYPE_FILE = "FILE";

	/**
	 * Возвращает тип устройства или хранилища ключей
	 * @return тип
	 */
	public abstract String getType();

	/**
	 * Возвращает имя разработчика устройства или хранилища ключей
	 * @return имя разработчика
	 */
	public abstract String getVendorName();

	/**
	 * Возвращает название устройства или хранилища ключей
	 * @return название устройства или хранилища ключей
	 */
	public abstract String getProductName();

	/**
	 * Возвращает название устройства или имя файла хранилища ключей.
	 * Более подробное имя возвращает {@link KeyStorage#getFullName()}
	 * @return название устройства или имя файла
	 */
	public abstract String getStorageName();

	/**
	 * Возвращает имя устройства или хранилища ключей, составленное из типа,
	 * имени разработчика и названия.
	 * @return полное имя устройства или хранилища ключей
	 */
	public String getFullName() {
		// The parts are joined with dots and nothing is escaped, so a dot inside a vendor or
		// product name makes the full name ambiguous.
		return getType() + "." + getVendorName() + "." + getProductName();
	}

	/**
	 * Возвращает true, если данное хранилище представляет собой внешенее
	 * устройство и false - если это файл
	 * @return true - если это устройство, false - если хранилище - это файл
	 */
	public abstract boolean isDevice();

	/**
	 * Возвращает true, если данное хранилище представляет собой файл и false
	 * - если это внешенее устройство
	 * @return true - если это файл, false - если это устройство
	 */
	public abstract boolean isFile();

	/**
	 * Возвращает true, если у устройства есть дисплей
	 * @return true - если у устройства есть дисплей, иначе - false
	 */
	public abstract boolean canDisplayText();

	/**
	 * Возвращает имена всех ключей, хранящихся в устройстве
	 * @return вектор имен всех ключей
	 */
	public abstract Vector getKeyNames();

	/**
	 * Возвращает keypairId всех ключей, хранящихся в устройстве
	 * @return вектор keypairId всех ключей
	 */
	public abstract Vector getKeyIds();

	/**
	 * Возвращает keypairId всех ключей, хранящихся в устройстве, в виде строк
	 * @return вектор keypairId всех ключей
	 */
	public Vector getStringKeyIds() {
		// Each element of getKeyIds() must be a Long; any other type fails the cast with
		// ClassCastException, and a null element fails with NullPointerException.
		Vector keyIds = getKeyIds();
		Vector result = new Vector();
		// The result keeps the order of getKeyIds(), so index i in both vectors refers to the same
		// key.
		for (Object obj : keyIds) {
			Long longKeyId = (Long) obj;
			// The id is written as a signed decimal, so a negative id keeps its leading minus
			// sign.
			result.add(String.valueOf(longKeyId.longValue()));
		}
		return result;
	}

	/**
	 * Проверяет, содержится ли в данном хранилище ключ по его имени
	 * @param keyName - имя ключа
	 * @return true - если ключ содержится, иначе - false
	 */
	public abstract boolean containsKey(String keyName);

	/**
	 * Изменяет пароль для хранилища
	 * @param oldPassword - старый пароль
	 * @param newPassword - новый пароль
	 */
	public abstract void changePassword(char[] oldPassword, char[] newPassword);

	/**
	 * Возвращает закрытый ключ из хранилища ключей
	 * @param keyName - имя ключа
	 * @param password - пароль
	 * @return объект закрытого ключа
	 */
	public abstract PrivateKey getPrivateKey(String keyName, char[] password);

	/**
	 * Проверяет - был ли сгенерирован ключ последней
	 * @return true - если был сгенерирован
	 */
	public abstract boolean isKeypairGenerated();

	/**
	 * Проверяет - можно ли вносить ключ в устройство
	 * @return true - если можно вносить ключи
	 */
	public abstract boolean isInsertNewKeySupported();

	/**
	 * Генерирует ключевую пару
	 */
	public abstract void generateKeypair();

	/**
	 * Генерирует ключевую пару с указанными параметрами.
	 * @param params DER-код параметров ключа по ASN.1
	 */
	public abstract void generateKeypair(byte[] params);

	/**
	 * Возвращает сгенерированный ключ
	 * @return объект закрытого ключа
	 */
	public abstract PrivateKey getGeneratedPrivateKey();

	/**
	 * Возвращает сертификат ключа по его имени
	 * @param keyName - имя ключа
	 * @return сертификат ключа
	 */
	public byte[] getCertificate(String keyName) {
		// Every failure is turned into null: a missing key, an empty vector, a null vector and a
		// non-byte[] element all give the same result.
		try {
			// Only the first certificate is returned; use getCertificates for the rest of the
			// chain.
			return (byte[]) getCertificates(keyName).get(0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Возвращает все сертификаты к данному ключу
	 * @param keyName - имя ключа
	 * @return массив всех сертификатов к ключу
	 */
	public abstract Vector getCertificates(String keyName);

	/**
	 * Удаляет ключ по его имени
	 * @param keyName - имя ключа
	 */
	public abstract void deleteKeyByName(String keyName);

	/**
	 * Производит очистку ключевых носителей
	 */
	public abstract void clear();
}
