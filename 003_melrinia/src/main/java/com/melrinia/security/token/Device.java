package com.melrinia.security.token;

import com.melrinia.security.KeyStorage;
import com.melrinia.security.PrivateKey;

import java.util.Vector;

/**
 * Устройство хранения закрытых ключей типа Токен или СмартКарта.
 * Также реализует логику доступа ко всем секретным параметрам устройства, включая сертификаты. 
 */
public class Device extends KeyStorage {
	public static final boolean DEBUG = false;

	protected final DeviceContext deviceContext;

	private final DeviceAPI deviceAPI;

	/**
	 * Each Device owns exactly one LoginContext, created together with the device.
	 */
	protected LoginContext loginContext = new LoginContext(this);
	
	/**
	 * Holds the key pair generated in this session, which may not be stored on the device yet;
	 * null means nothing has been generated.
	 */
	private DevicePrivateKey privateKey;
	
	/**
	 * Создание Девайс-объекта устройства хранения закрытых ключей
	 * @param deviceAPI
	 * @param deviceContext
	 */
	public Device(DeviceAPI deviceAPI, DeviceContext deviceContext) {
		this.deviceAPI = deviceAPI;
		this.deviceContext = deviceContext;
	}

	/**
	 * Получить тип устройства хранения закрытых ключей
	 * @return строка с типом устройства
	 * @see DeviceAPI.DEVICE_TYPE_USB_TOKEN
	 * @see DeviceAPI.DEVICE_TYPE_SMART_CARD
	  */
	public String getType(){
		debugPrint("getType()");
		return getAPI().getType(deviceContext);
	}
	
	/**
	 * Получить имя производителя устройства хранения закрытых ключей
	 * @return имя производителя
	  */
	public String getVendorName(){
		debugPrint("getVendorName()");
		return deviceAPI.getVendorName();
	}

	/**
	 * Получить имя  устройства хранения закрытых ключей
	 * @return имя устройства
	  */
	public String getProductName(){
		debugPrint("getProductName()");
		return deviceAPI.getProductName(deviceContext);
	}

	/**
	 * Получить системное имя устройства хранения закрытых ключей
	 * @return системное имя устройства
	  */
	public String getStorageName(){
		debugPrint("getStorageName()");
		return deviceAPI.getStorageName();
	}

	/**
	 * Сгенерирована ли ключевая пара
	 * @return да,если ключевая пара сгенерирована
	  */
	public boolean isKeypairGenerated(){
		debugPrint("isKeypairGenerated()");
		return this.privateKey != null;
	}

	/**
	 * Поддерживается ли сохранение в устройство новых ключей,
	 * над которыми идет работа
	 * @return да,если сохранение в устройство новых ключей поддерживается
	  */
	public boolean isInsertNewKeySupported(){
		debugPrint("isInsertNewKeySupported()");
		return deviceAPI.isInsertNewKeySupported();
	}

	/**
	 * Сгенерировать новый ключ на подписку
	 * Использовать длину ключа по умолчанию
	  */
	public void generateKeypair(){
		debugPrint("generateKeypair()");
		checkSession();

		// A previously generated key that was never stored is deleted before generating again, so
		// unstored pairs do not pile up on the device.
		if (isKeypairGenerated() && !privateKey.isKeyStored()) {
			privateKey.delete();
		}
		
		int keyId = deviceAPI.generateKeypair(loginContext.getSessionContext());
		
		privateKey = new DevicePrivateKey(loginContext, false, keyId);
	}
	
	/**
	 * Сгенерировать ключи с заданным идентификатором параметров генерации
	 */
	public void generateKeypair(byte[] iBankParamsId) {
		// A null parameter id falls back to generation with the default parameters.
		if (iBankParamsId == null) {
			generateKeypair();
			return;
		}
		
		debugPrint("generateKeypair() by aid");
		checkSession();

		if (isKeypairGenerated() &&  !privateKey.isKeyStored()) {
			privateKey.delete();
		}

		int keyId = deviceAPI.generateKeypair(loginContext.getSessionContext(), iBankParamsId);
		
		privateKey = new DevicePrivateKey(loginContext, false, keyId);
	}
	
	/**
	 * Получить сгенерированный закрытый ключ
	 * @return закрытый ключ или null
	  */
	public PrivateKey getGeneratedPrivateKey(){
		debugPrint("getGeneratedPrivateKey()");
		checkSession();

		return privateKey;
	}

	/**
	 * Получить имена всех ключей на устройстве
	 * @return набор имен всех ключей на устройстве
	  */
	public Vector getKeyNames(){
		debugPrint("getKeyNames()");
		DevicePrivateKey[] privateKeys = loginContext.getPrivateKeyList();
		Vector names = new Vector();
		for (DevicePrivateKey privateKey : privateKeys) {
			names.add(privateKey.getName());
		}
		return names;
	}

	/**
	 * Содержится ли на устройстве ключ с указанным именем
	 * @param name - имя ключа
	 */
	public boolean containsKey(String name) {
		// The password is ignored by getPrivateKey, so passing null is fine; a null name throws
		// NullPointerException.
		return this.getPrivateKey(name, null) != null;
	}

	/**
	 * Получить из устройства ключ заданным именем
	 * @param name - имя ключа
	  */
	public PrivateKey getPrivateKey(String name, char[] password){
		debugPrint("getPrivateKey(), name = " + name);
		DevicePrivateKey[] privateKeys = loginContext.getPrivateKeyList();

		for (DevicePrivateKey privateKey : privateKeys) {
			if (name.equals(privateKey.getName())){
				return privateKey;
			}
		}

		return null;
	}

	/**
	 * Получить из устройства список сертификатов для заданного ключа этого устройства
	 * @param name - имя ключа
	  */
	public Vector getCertificates(String name){
		debugPrint("getCertificates(), name = " + name);
		DevicePrivateKey[] privateKeys = loginContext.getPrivateKeyList();
		Vector certificates = new Vector();
		DevicePrivateKey privateKey;

		for (int i=0; i<privateKeys.length; i++) {
			privateKey=privateKeys[i];
			// Only the first key with a matching name is used; if none matches, an empty Vector is
			// returned, not null.
			if (privateKey.getName().equals(name)) {
				certificates = privateKey.getCertificates();
				break;
			}
		}
		return certificates;
	}

	/**
	 * Имеется ли возможнстоь вывода информации на экран устройства
	 * @return да,если есть
	  */
	public boolean canDisplayText(){
		// No device API reports a display, so tokens and cards show no text.
		return false;
	}

	// Сбросить сгенерированный ключ
	public void clear() {
		this.privateKey = null;
	}

	// KeyStorage API

	public Vector getKeyIds() {
		debugPrint("getKeyIds()");
		DevicePrivateKey[] privateKeys = loginContext.getPrivateKeyList();
		Vector ids = new Vector();
		for (DevicePrivateKey privateKey : privateKeys) {
			ids.add(Long.valueOf(privateKey.getKeypairId()));
		}
		return ids;
	}

	// Change password.
	public void changePassword(char[] oldPin, char[] newPin) {
		// The char arrays are copied into Strings, so the PIN also stays in immutable memory.
		loginContext.getAccountManager().changePin(new String(oldPin), new String(newPin));
	}

	public void deleteKeyByName(String name) {
		debugPrint("deleteKeyByName(), name = "+name+"");
		DevicePrivateKey[] privateKeys = loginContext.getPrivateKeyList();
		DevicePrivateKey privateKey;

		// Every key with a matching name is removed, not only the first.
		for (int i = 0; i < privateKeys.length; i++) {
			privateKey = privateKeys[i];
			if (name.equals(privateKey.getName())) {
				deviceAPI.removePrivateKey(loginContext.getSessionContext(), privateKey.getKeypairInfo().getKeyId());
			}
		}
	}

	/**
	 * Физическое устройтво,или это файл
	 * @return да,если физическое устройтво
	 */
	public boolean isDevice() {
		return true;
	}
	
	/**
	 * Физическое устройтво,или это файл
	 * @return нет,если физическое устройтво
	 */
	public boolean isFile() {
		return false;
	}

	// Конец KeyStorage API

	public DeviceContext getDeviceContext() {
		return deviceContext;
	}

	public DeviceAPI getAPI() {
		return deviceAPI;
	}
	
	public LoginContext getLoginContext() {
		return loginContext;
	}

	public boolean hasFactoryPIN() {
		debugPrint("hasFactoryPIN()");
		// A device that is not initialised counts as still having its factory PIN.
		return (deviceAPI.getState(deviceContext) == DeviceAPI.STATE_NOT_INIT);
	}

	public boolean hasBlockedPIN() {
		debugPrint("hasBlockedPIN()");
		int state = getAPI().getState(deviceContext);
		// A blocked PUK also counts as a blocked PIN.
		return (state == DeviceAPI.STATE_LOCKED_PIN  || state == DeviceAPI.STATE_LOCKED_PUK);
	}
	
	public boolean hasPUKCode(){
		debugPrint("hasPUKCode()");
		return getAPI().hasPUKCode();
	}

	public boolean hasBlockedPUK() {
		debugPrint("hasBlockedPUK()");
		return getAPI().getState(deviceContext) == DeviceAPI.STATE_LOCKED_PUK;
	}

	public boolean inUse() {
		if (loginContext.isSessionOpened()) {
			return true;
		} else {
			return false;
		}
	}

	public String getSerialNumber() {
		debugPrint("getSerialNumber()");
		return getAPI().getSerialNumber(deviceContext);
	}

	public String getFirmwareVersion() {
		debugPrint("getFirmwareVersion()");
		return getAPI().getFirmwareVersion(deviceContext);
	}

	public String getDriverVersion() {
		debugPrint("getDriverVersion()");
		return getAPI().getDriverVersion(deviceContext);
	}
	
	 public String getName() {
		 debugPrint("getName()");
		 return getAPI().getName(deviceContext);
	 }
	 
	 /**
	 * Может ли устройство хранить несколько ключей
	 * @return да,если может
	 */
	public boolean canContainManyKeys(){
		debugPrint("canContainManyKeys()");
		// A count of 0 or less also means single-key.
		if (maxKeypairsCount() <= 1) {
			return false;
		} else {
			return true;
		}
	}

	public int maxKeypairsCount() {
		debugPrint("maxKeypairsCount()");
		return getAPI().maxKeypairsCount();
	}
	
	public int getKeyLength(){
		debugPrint("getKeyLength()");
		return getAPI().getKeyLength();
	}

	public String getiBankParamsId() {
		debugPrint("getiBankParamsId()");
		return getAPI().getiBankParamsId();
	}

	/**
	 * Получить имя производителя устройства хранения закрытых ключей
	 * @return имя производителя
	  */
	public String getVendor(){
		debugPrint("getVendor()");
		return getAPI().getVendorName();
	}

	public void checkAnyKeyStored() {
		debugPrint("checkAnyKeyStored()");
		this.getAPI().checkAnyKeyStored(deviceContext);
	}

	public void format() {
		debugPrint("format()");
		getAPI().format(deviceContext);
	}

	private void checkSession() {
		if (!loginContext.isSessionOpened()) {
			throw new IllegalStateException("not logged in");
		}
	}

	/**
	 * Intentionally empty; the DEBUG flag is never read here.
	 */
	private static void debugPrint(String pInfo) {
	}
}
