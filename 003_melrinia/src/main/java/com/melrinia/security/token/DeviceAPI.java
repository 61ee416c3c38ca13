package com.melrinia.security.token;

/** Представление устройства записи секретных ключей. */
public abstract class DeviceAPI {

	/**
	 * Supported key lengths; KEY_LENGTH_ANY (-1) means no fixed length.
	 */
	public static final int KEY_LENGTH_191 = 191;

	public static final int KEY_LENGTH_257 = 257;

	public static final int KEY_LENGTH_ANY = -1;
	
	/** Тип устройства записи секретных ключей - USB токен */
	public static final String DEVICE_TYPE_USB_TOKEN = "USB-Token";
	
	/** Тип устройства записи секретных ключей - смарт карта */
	public static final String DEVICE_TYPE_SMART_CARD = "Smart card";
	
	/**
	 * PARAMS_ID_191 pairs with KEY_LENGTH_191 and PARAMS_ID_257 with KEY_LENGTH_257.
	 */
	public static final String PARAMS_ID_191 = "DEFAULT_2";

	public static final String PARAMS_ID_257 = "DEFAULT_1";
	
	public static final String PARAMS_ID_ANY = "DEFAULT_ANY";

	/** Состояние инициализации - не инициализировано */
	public static final int STATE_NOT_INIT = 0;
	
	/** Состояние инициализации - инициализировано */
	public static final int STATE_OK = 1;
	
	/** Состояние инициализации - заблокировано по пин */
	public static final int STATE_LOCKED_PIN = 2;
	
	/** Состояние инициализации - заблокировано по пук */
	public static final int STATE_LOCKED_PUK = 3;
	
	/** ИД закрытого ключа для текущего ключевого контейнера */
	public static final int CURRENT_KEY_ID = 0;

	/**
	 * Id of the key slot that holds the pending key, in contrast to CURRENT_KEY_ID.
	 */
	public static final int FUTURE_KEY_ID = 1;
	
	/**
	 * Device name limits as used by AccountManager.checkDeviceName; key name limits are not
	 * checked here.
	 */
	public static final int MIN_DEVICE_NAME_LEN = 1;
	public static final int MAX_DEVICE_NAME_LEN = 40;
	public static final int MIN_KEY_NAME_LEN = 1;
	public static final int MAX_KEY_NAME_LEN = 40;
	
	/** Минимальная длина пин */
	public static final int MIN_PIN_LEN = 6;

	/** Минимальная длина пук */
	public static final int MIN_PUK_LEN = 8;
	
	//////////////////////////////////////////////////
	
	public static final int EMPTY_SYSTEM_ID = -1;

	public static final long EMPTY_EXT_KEYPAIR_ID = -1;

	///////// Operation with devices ///////////

	protected abstract String getVendorName();
	
	/**
	 * Функция проверяет работоспособность данной модели устройства для данной системы
	 * @return да, если может использовать устройство
	 */
	protected abstract boolean canBeUsed();

	/**
	 * @return true если тип устройства позволяет использовать для одновременной работы 
	 * с разными сессиями
	 */
	protected abstract boolean canUseManyConnections();

	/**
	 * @return максимальное количество ключей, хранимых в устройстве
	 */
	protected abstract int maxKeypairsCount();
	
	/**
	 * 
	 * @return количество попыток ввода пин-кода
	 */
	protected abstract int getPINAttempts();
	
	/**
	 * 
	 * @return количество попыток ввода пук-кода
	 */
	protected abstract int getPUKAttempts();
	
	/**
	 * Вернуть true если можно можно задавать код администратора и при его помощи
	 * разблокировать код пользователя
	 */
	protected abstract boolean hasPUKCode();
	
	/**
	 * Вернуть длину ключа генерируемого на устройстве.
	 */
	protected abstract int getKeyLength();
	
	/**
	 * Вернуть идентификатор параметров для генерации ключей.
	 */
	protected abstract String getiBankParamsId();
	
	/**
	 * Произвести фильтрацию устройств, подключенных к системе, 
	 * а также зарегистрировать новые подключенные устройства.
	 * 
	 * @return
	 */
	protected abstract int enumDevices();

	/** Очистить контекст устройств. */
	protected abstract void cleanUp(DeviceContext devContext);

	/**
	 * 
	 * @param pIdx индекс в списке подключенных к системе устройств контекста
	 * @return
	 */
	protected abstract DeviceContext getDeviceContext(int pIdx);

	/**
	 * Returns one of the STATE_* constants.
	 */
	protected abstract int getState(DeviceContext devContext);
	
	protected abstract String getType(DeviceContext devContext);

	protected abstract String getProductName(DeviceContext devContext);
	
	protected abstract String getStorageName();
	
	///////////  Общая информация об устройствах ///////////
	
	protected abstract String getSerialNumber(DeviceContext devContext);
	
	protected abstract String getFirmwareVersion(DeviceContext devContext);
	
	protected abstract String getDriverVersion(DeviceContext devContext);
	
	//////////// Методы, не требующие сессии \\\\\\\\\\\\\\\\\\

	/**
	 *  Форматировать устройство
	 * @param devContext 
	 */
	protected abstract void format(DeviceContext devContext);

	/** 
	 * Проинициализировать устройство - установить пароль-администратора и пароль-пользователя
	 * @param devContext
	 * @param name
	 * @param pin код пользователя
	 * @param puk код администратора
	 */
	protected abstract void init(DeviceContext devContext, String name, byte[]pin, byte[] puk);

	/**
	 * Прочесть имя устройства
	 * @devContext
	 * @return
	 */
	protected abstract String getName(DeviceContext devContext);   
	
	/** 
	 * Поменять пин - код
	 * @param devContext
	 */
	protected abstract void changePin(DeviceContext devContext,byte[] oldPin,byte[]newPin);   
	
	/** 
	 * Поменять пук - код
	 * @param devContext
	 */
	protected abstract void changePuk(DeviceContext devContext,byte[] oldPuk,byte[]newPuk);   
	
	/** 
	 * Разблокировать устройство пук-кодом и установить новый пин-код
	 * @param devContext
	 */
	protected abstract void unlock(DeviceContext devContext,byte[] puk,byte[]newPin);   
	
	/**
	 * Implementations signal the result through an exception, because the method returns nothing.
	 */
	protected abstract void checkAnyKeyStored(DeviceContext devContext);
	
	//////////// Методы, работающие в сессии \\\\\\\\\\\\\\\\\\

	/**
	 * Установить сессию за зданным девайс-контекстом
	 * @param devContext
	 * @return
	 */
	protected abstract SessionContext openSession(DeviceContext devContext, byte[] pin);
	
	/**
	 * Закрыть сессию
	 * @param sessContext
	 */
	protected abstract void closeSession(SessionContext sessContext);
	
	/**
	 * Переименовать устройство
	 * @param sessContext
	 * @param name
	 */
	protected abstract void rename(SessionContext sessContext, String name);

	/** 
	 * Получить кол-во Ключей из закрытой памяти устройства
	 * @param sessContext
	 * @return
	 */
	protected abstract int enumKeypairs(SessionContext sessContext);
	 
	/** 
	 * Получить информацию о ключе
	 * @param sessContext
	 * @return
	 */
	protected abstract KeypairInfo getKeypairInfo(SessionContext sessContext, int index);

	/** 
	 * @return Получить, поддерживается ли сохранение в устройство новых ключей,
	 * над которыми идет работа.
	 */
	protected abstract boolean isInsertNewKeySupported();

	/** 
	 * Сгенерировать в устройстве ключевую пару с параметрами по умолчанию.
	 * @param sessContext
	 */
	protected abstract int generateKeypair(SessionContext sessContext);
	
	/** 
	 * Сгенерировать в устройстве ключевую пару с параметрами по aid.
	 * @param sessContext
	 */
	protected abstract int generateKeypair(SessionContext sessContext, byte[] aid);
	
	/**
	 *  Получить параметры ключа
	 * @param sessContext
	 */
	protected abstract byte[] getKeypairParams(SessionContext sessContext, int keyId);

	/**
	 *  Сохранить список сертификатов ключа
	 * @param sessContext
	 */
	protected abstract void setCertList(SessionContext sessContext, int keyId, byte[][]certList);
	
	/** 
	 *  Получить сертификат, сохраненный в устройстве
	 * @param sessContext
	 */
	protected abstract byte[] getCert(SessionContext sessContext, int index);
	
	protected abstract byte[][] getCertList(SessionContext sessContext, int keyId);

	/** 
	 * Сохранить закрытый ключ в закрытой памяти и связать его с сертификатом
	 * из СЕ памяти устройства
	 */
	protected abstract void storePrivateKey(SessionContext sContext,
			int systemId, int keyId, long extKeyId, String name);

	protected abstract void renamePrivateKey(SessionContext sContext, int keyId,
			String name);

	/** 
	 * Добавить будущий ключ.
	 * @param sContext
	 */
	protected abstract void addFutureKey(SessionContext sContext, int keyId,
			int systemId);

	protected abstract KeypairInfo getFutureKeypairInfo(
			SessionContext sessContext, int index);

	/** 
	 * Активировать будущий ключ.
	 * @param sContext
	 */
	protected abstract void activateFutureKey(SessionContext sContext,
			int keyId, int systemId);
	
	/** 
	 * Удалить закрытый ключ из закрытой памяти устройства
	 * @param sessContext
	 * @param keyId
	 */
	protected abstract void removePrivateKey(SessionContext sessContext, int keyId);
	
	/**
	 * Вернуть установленный открытый ключ на подпись
	 * @param sessContext
	 * @param keyId
	 * @return
	 */
	protected abstract byte[] getPublicKey(SessionContext sessContext, int keyId);
	
	/**
	 * Вычислить подпись хэша
	 * @param sessContext
	 * @param keyId
	 * @param hash
	 * @return
	 */
	protected abstract byte[] signHash(SessionContext sessContext, int keyId, byte[] hash);

	/////////////////// SCP //////////////////
	/**
	 * Допускает ли данное CE работу с защищёнными каналами
	 * @return
	 */
	protected abstract boolean  scpIsSupport(DeviceContext devContext	);
	
	/**
	 * The scp* calls form a secure-channel sequence between two devices: prepare, init, connect,
	 * copy or paste, then disconnect.
	 */
	protected abstract byte[] scpPrepare(SessionContext sessContext, byte[] cert, byte[] signature);
	
	protected abstract byte[][] scpInit(SessionContext sessContext, byte[] cardCert);
	
	protected abstract void scpConnect(SessionContext sessContext, byte[][] keys);
	
	protected abstract byte[] scpCopy(SessionContext sessContext, int keyId);
	
	protected abstract int scpPaste(SessionContext sessContext, byte[]data, byte[]hash);
	
	protected abstract void scpDisconnect(SessionContext sessContext);

	protected abstract boolean isCertificatesSupported(int deviceType);
}
