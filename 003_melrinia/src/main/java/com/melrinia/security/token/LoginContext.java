/*
 * Ties a Device to at most one open session and to the private keys read while it was open.
 * openSession closes any open session, then opens a new one through the device API with the
 * password converted to bytes. getPrivateKeyList caches the key array it builds, so the keys can
 * still be handed out after closeSession. Most session-bound calls go through checkSession and
 * fail with IllegalStateException when no session is open.
 */
package com.melrinia.security.token;

import java.util.Vector;

/**
* Настоящая версия LoginContext позволяет хранить список DevicePrivateKey 
* даже в том случае, когда сессия закрыта.
* Обычная такая ситуация : sessionContext - инстанцируется в момент login и идет обращение к методам Device.
*/
public class LoginContext {
	public static final boolean DEBUG = false;
	private final Device device;
	private final AccountManager accountManager;
	private SessionContext sessionContext;
	private DevicePrivateKey[] privateKeyList;
	private boolean isSessionOpened;
	
	public void openSession(String password) {
		debugPrint("openSession()");
		if (isSessionOpened()) {
			closeSession();
		}
		sessionContext = this.device.getAPI().openSession(this.device.getDeviceContext(), Utils.getBytesFromString(password));
		isSessionOpened = true;
		
	}
	/**
	 * Requires an open session; a DeviceException from the API still lets the state flip to closed
	 * and the device be cleared.
	 */
	public void closeSession() {
		debugPrint("closeSession()");
		checkSession();
		try {
			this.device.getAPI().closeSession(sessionContext);
		} catch(DeviceException e) {
			//ошибка закрытия сессии пропускается
		}
		isSessionOpened = false;
		this.device.clear();
	}
	private void checkSession() {
		if (!isSessionOpened())
			throw new IllegalStateException("not logged in");
		
	}
	LoginContext(Device device) {
		this.device = device;
		// The AccountManager gets this context, so both share one session state.
		accountManager = new AccountManager(this);
		isSessionOpened = false;
	}
	
	public SessionContext getSessionContext() {
		checkSession();
		return sessionContext;
	}
	public boolean isSessionOpened() {
		return isSessionOpened;
	}	
	public Device getDevice() {
		return this.device;
	}
	public AccountManager getAccountManager() {
		return this.accountManager;
	}
	
	/**
	 * With a session open, builds a fresh array with one DevicePrivateKey per index from
	 * enumKeypairs and caches it; when closed, returns a copy of the cached array, or throws if
	 * keys were never read.
	 */
	public DevicePrivateKey[] getPrivateKeyList() {
		debugPrint("getPrivateKeyList()");
		if (isSessionOpened()) { 
			// сессия открыта, надо заполнить список DevicePrivateKey
			try{
				this.device.getAPI().checkAnyKeyStored(this.device.getDeviceContext());
			} catch(DeviceException e) {
				privateKeyList = new DevicePrivateKey[0];
			}
			int len = this.getDevice().getAPI().enumKeypairs(this.getSessionContext());
			privateKeyList = new DevicePrivateKey[len];
	
			for (int i = 0; i < len; i++) {
				privateKeyList[i] = new DevicePrivateKey(this, i);
			}
			return privateKeyList;
		} else { // сессия не открыта, список разрешено получать без открытой сессии.
			if (privateKeyList == null) {
				// список необходимо получить через логин.
				throw new IllegalStateException("not logged in");
			} else {// Ключи уже получены, только передать. 
				DevicePrivateKey[] res = new DevicePrivateKey[privateKeyList.length];
				// копируем список ключей текущего пользователя
				for (int i = 0; i < privateKeyList.length; i++) 
					res[i] = privateKeyList[i];
				return res;
			}
		}
			 
	}
	public Vector getPrivateKeyVector() {
		debugPrint("getPrivateKeyVector()");
		// Called for its effect: it refreshes or checks the cached array, which is then copied in
		// order.
		getPrivateKeyList();
		Vector keyVector = new Vector();
		for (int i = 0; i < privateKeyList.length; i++) 
			keyVector.add(privateKeyList[i]);
		return keyVector;
	}
	public Vector getCertList() {
		debugPrint("getCertList()");
		Vector keysVector = new Vector();
		checkSession();
		// Walks key indices from last to first, so the vector holds each key's certificate list in
		// reverse index order, e.g. 3 keys give the lists for indices 2, 1, 0.
		for (int i = this.device.getAPI().enumKeypairs(sessionContext) - 1; i >= 0; i--) {
			KeypairInfo kinfo = this.device.getAPI().getKeypairInfo(sessionContext, i);
			keysVector.add(this.device.getAPI().getCertList(sessionContext, kinfo.getKeyId()));
		}
		return keysVector;
	}
	
	/**
	 * Linear search by key id over the cached array; getPrivateKeyList must have filled it first.
	 */
	protected DevicePrivateKey getPrivateKey(int privateKeyId) {
		debugPrint("getPrivateKey()");
		debugPrint("keyId = " + privateKeyId);
		for (int i = 0; i < privateKeyList.length; i++) {
			int loginCertId = privateKeyList[i].getKeypairInfo().getKeyId();
			if (loginCertId == privateKeyId)
				return privateKeyList[i];
		}
		throw new IllegalStateException("private key with keyId = " + privateKeyId + " not found");
	}
	protected DevicePrivateKey getPrivateKeyByInd(int keyInd) {
		debugPrint("getPrivateKeyByInd()");
		debugPrint("keyInd = " + keyInd);

		// Index counts from 0 into the cached array; an index at or past its length throws
		// IllegalStateException.
		if (keyInd < privateKeyList.length) 
			return privateKeyList[keyInd];
		else
			throw new IllegalStateException("private key with keyInd = " + keyInd + " not found");
	}
	private static void debugPrint(String s) {
		if (DEBUG)
			System.out.println("LoginContext#" + s);
	}
}
