/*
 * Immutable outcome of one action: a state, a message text and an optional exception.
 */
package com.melrinia.sinker.update.action;

public class ActionResult {
	private final ActionResultState result;
	private final String messageText;
	private final Throwable cause;

	/**
	 * Leaves the cause null.
	 */
	public ActionResult(ActionResultState result, String messageText) {
		this(result, messageText, null);
	}

	/**
	 * Shortcut for failures: the state is always AR_FAIL and the given exception is kept as the
	 * cause.
	 */
	public ActionResult(String messageText, Throwable cause) {
		this(ActionResultState.AR_FAIL, messageText, cause);
	}

	private ActionResult(ActionResultState result, String messageText, Throwable cause) {
		super();
		this.result = result;
		this.messageText = messageText;
		this.cause = cause;
	}

	/**
	 * @return the result
	 */
	public ActionResultState getResult() {
		return result;
	}

	/**
	 * @return the messageText
	 */
	public String getMessageText() {
		return messageText;
	}

	/**
	 * @return the cause
	 */
	public Throwable getCause() {
		return cause;
	}

}
