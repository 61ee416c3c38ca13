/*
 * Mutable holder for one session's login, passwords, session id, client IP, user name and amount.
 * Each setter stores the given reference as is and each getter returns it, with no checks, so
 * every field stays null until set.
 */
package com.melrinia.ui;

public class SessionData {
	private String login;
	private String password;
    private String sessionId;
    private String clientIp;
	private String secondPassword;
	private String userName;
	/**
	 * Held as BigDecimal so the amount keeps its exact decimal value; it is null until setAmount
	 * is called.
	 */
	private java.math.BigDecimal amount;

	public void setLogin(String login) {
		this.login = login;
	}

	public String getLogin() {
		return login;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setSecondPassword(String secondPassword) {
		this.secondPassword = secondPassword;
	}

	public String getSecondPassword() {
		return secondPassword;
	}

	/**
	 * @return Возвращает userName.
	 */
	public String getUserName() {
		return userName;
	}
	/**
	 * @param userName Устанавливает userName.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
	/**
	 * @return Возвращает amount.
	 */
	public java.math.BigDecimal getAmount() {
		return amount;
	}
	/**
	 * @param amount Устанавливает amount.
	 */
	public void setAmount(java.math.BigDecimal amount) {
		this.amount = amount;
	}
}
