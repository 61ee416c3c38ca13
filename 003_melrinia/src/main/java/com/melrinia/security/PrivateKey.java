package com.melrinia.security;

import com.melrinia.security.core.Utils;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

import java.util.Date;
import java.util.Vector;

/**
 * Представляет собой ключ в одноименном устройстве или в локальном хранилище ключей
 */
public abstract class PrivateKey {
	//: Getters and setters

	/**
	 * Возвращает keypairId ключа
	 * @return идентификатор ключа
	 */
	public abstract long getKeypairId();

	/**
	 * Formatted the same way as KeyStorage.getStringKeyIds, so the two strings can be compared
	 * directly.
	 */
	public String getStringKeypairId() {
		return String.valueOf(getKeypairId());
	}

	/**
	 * Устанавливает keypairId ключа
	 * @param keypairId - устанавливаемый keypairId
	 */
	public abstract void setKeypairId(long keypairId);

	/**
	 * Возвращает идентификатор системы в которую был внесен ключ
	 * @return идентификатор системы
	 */
	public abstract int getSystemId();

	/**
	 * Устанавливает идентификатор системы, в которую будет установлен ключ
	 * @param systemId - идентификатор системы
	 */
	public abstract void setSystemId(int systemId);

	/**
	 * Возвращает имя ключа
	 * @return имя ключа
	 */
	public abstract String getName();

	/**
	 * Устанавливает имя ключа
	 * @param name - имя ключа
	 */
	public abstract void setName(String name);

	/**
	 * Возвращает название системы, в которую установлен ключ
	 * @return название системы
	 */
	public abstract String getSystemName();

	/**
	 * Устанавливает имя системы, в которую будет внесен ключ
	 * @param systemName - имя системы
	 */
	public abstract void setSystemName(String systemName);

	/**
	 * Возвращает params ключ по ASN.1
	 * @return params ключ
	 */
	public abstract byte[] getParams();

	/**
	 * Возвращает первый сертификат ключа
	 * @return сертификат ключа или null, если сертификатов нет
	 */
	public byte[] getCertificate() {
		// Every failure gives null, including a null vector and an element that is not byte[].
		try {
			return (byte[]) getCertificates().get(0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Возвращает все сертификаты ключа.
	 * @return сертификаты ключа
	 */
	public abstract Vector getCertificates();

	/**
	 * Проверяет, доступно ли сохранение сертификата
	 * @return true - если доступно
	 */
	public abstract boolean isCertificatesSupported();

	/**
	 * Устанавливает сертификат для хранения в данном ключевом носителе
	 * @param certificates - массив байтов сертификатов
	 */
	public abstract void setCertificates(Vector certificates);

	/**
	 * Устанавливает сертификат для хранения в данном ключевом носителе
	 * @param certificate - массив байтов сертификата
	 */
	public void setCertificate(byte[] certificate) {
		// Any certificates already stored are replaced by a one-element list; a null argument is
		// stored as a null element.
		Vector certificates = new Vector();
		certificates.add(certificate);
		setCertificates(certificates);
	}

	/**
	 * Возвращает ключевое устройство или хранилище ключевого носителя
	 * @return если ключ получен с устройства - возвращает это
	 * устройство, иначе - ключевое хранилище
	 */
	public abstract KeyStorage getKeyStorage();

	/**
	 * Устанавливает дату генерации ключа
	 * @param date - устанавливаемая дата
	 */
	public abstract void setDate(Date date);

	/**
	 * Возвращает дату генерации ключа
	 * @return дата
	 */
	public abstract Date getDate();

	/**
	 * Возвращает закодированный SubjectPublicKeyInfo открытого ключа
	 * @return байты ключа
	 */
	public abstract byte[] getSubjectPublicKeyBytes();

	/**
	 * The SPKI bytes are parsed first, the raw key bytes are extracted, and the array is then
	 * normalized.
	 */
	public byte[] getPublicKeyBytes() {
		try {
			return Utils.swap(GepardManager
					.getPublicKeyBytes(SubjectPublicKeyInfo.getInstance(getSubjectPublicKeyBytes())));
		} catch (PKIXException e) {
			// A parse error is only printed, and callers receive null, so they have to check for
			// null.
			e.printStackTrace();
		}
		return null;
	}

	//: Methods

	/**
	 * Проверяет - готов ли ключ для работы
	 */
	public abstract boolean isAvailable();

	/**
	 * Проверяет - требуется ли для ключа пароль
	 * @return true - если нужен пароль
	 */
	public abstract boolean hasPassword();

	/**
	 * Изменяет пароль на ключ
	 * @param oldPassword - старый пароль
	 * @param newPassword - новый пароль
	 */
	public abstract void changePassword(char[] oldPassword, char[] newPassword);

	/**
	 * Сохраняет информацию о ключе или ключ на устройство
	 */
	public abstract void store();

	/**
	 * Удаляет ключ с устройства или из хранилища ключей
	 */
	public abstract void delete();

	/**
	 * Удаляет данные о закрытом ключе
	 */
	public abstract void clear();

	/**
	 * @return механизм подписи ключом
	 */
	public abstract SignEngine getSignEngine();
}
