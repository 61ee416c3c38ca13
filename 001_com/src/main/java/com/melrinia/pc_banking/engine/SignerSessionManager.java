/*
 * Keeps signer sessions in a static registry keyed by generated string ids and records which ids
 * are the transport and signing sessions. openSession and closeSession add and remove entries. The
 * getters look up the current ids and throw when that session is absent. nextSessionPassword draws
 * a 32-byte session password from the transport session, and the password is cleared whenever the
 * transport id changes.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.signer.Session;
import com.melrinia.signer.Signer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SignerSessionManager {

	private SignerSessionManager() {
	}

	/**
	 * Ids are consecutive counter values starting at 0, so the first session opened is "0".
	 */
	private static final AtomicInteger ID = new AtomicInteger();
	private static Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
	private static String transportSessionId;
	private static String signSessionId;
	private static byte[] sessionPassword;

	public static synchronized Session getTransportSession() {
		return getSession(transportSessionId);
	}

	public static synchronized Session getSignSession() {
		return getSession(signSessionId);
	}

	public static Session getSession(String id) {
		Session session = SESSIONS.get(id);
		if (session == null) {
			throw new RuntimeException("Сессия с " + id + " не существует или уже закрыта");
		}
		return session;
	}

	public static synchronized void setTransportSessionId(String transportSessionId) {
		SignerSessionManager.transportSessionId = transportSessionId;
		resetSessionPassword();
	}

	public static synchronized void setSignSessionId(String signSessionId) {
		SignerSessionManager.signSessionId = signSessionId;
	}

	public static String openSession() {
		String id = String.valueOf(ID.getAndIncrement());
		Session session = Signer.getInstance().openSession();
		SESSIONS.put(id, session);
		return id;
	}

	/**
	 * Returns false for an unknown or already removed id; only the caller that removes the session
	 * closes it.
	 */
	public static boolean closeSession(String id) {
		Session session = SESSIONS.remove(id);
		if (session != null) {
			session.close();
			return true;
		}
		return false;

	}

	public static synchronized byte[] getSessionPassword() {
		return sessionPassword;
	}

	public static synchronized void nextSessionPassword() {
		sessionPassword = getTransportSession().getRandomBytes(32);
	}

	public static synchronized void resetSessionPassword() {
		sessionPassword = null;
	}
}
