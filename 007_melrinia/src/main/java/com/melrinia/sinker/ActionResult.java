/*
 * Builds outcome records for user actions and wraps each one in a Response. The ok factories mark
 * the record with type "I" and status "OK". The fail factories use type "U" and a status chosen by
 * the caller. withExtra fills only the type and the extra text. Any field not passed to a factory
 * stays null, and the attachment is the only field changed after creation.
 */
package com.melrinia.sinker;

import com.melrinia.service.Response;

/**
 * Result of a user action, always handed out wrapped in a Response with empty strings around
 * it; instances come only from the static factories.
 */
public class ActionResult {
	private String type;
	private String message;
	private String reason;
	private String status;
	private String detail;
	private String extra;
	private DocumentEvent2 attachment;

	private ActionResult() {
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public String getReason() {
		return reason;
	}

	public String getStatus() {
		return status;
	}

	public String getDetail() {
		return detail;
	}

	public String getExtra() {
		return extra;
	}

	public static Response ok(String message) {
		// Passes a null reason, and that overload in turn passes a null detail down to the
		// three-argument form.
		return ok(message, null);
	}


	public static Response ok(String message, String reason) {
		return ok(message, reason, null);
	}


	public static Response ok(String message, String reason, String detail) {
		ActionResult ret = new ActionResult();
		ret.type = "I";
		ret.message = message;
		ret.status = "OK";
		ret.reason = reason;
		ret.detail = detail;
		return new Response("", ret, "");
	}


	/**
	 * Leaves reason and extra null; the four-argument form below differs only in also setting
	 * extra.
	 */
	public static Response fail(String message, String status, String detail) {
		ActionResult ret = new ActionResult();
		ret.type = "U";
		ret.message = message;
		ret.status = status;
		ret.detail = detail;
		return new Response("", ret, "");
	}

	public static Response fail(String message, String status, String detail, String extra) {
		ActionResult ret = new ActionResult();
		ret.type = "U";
		ret.message = message;
		ret.status = status;
		ret.detail = detail;
		ret.extra = extra;
		return new Response("", ret, "");
	}

	/**
	 * Message, status, reason and detail stay null here.
	 */
	public static Response withExtra(String type, String extra) {
		ActionResult ret = new ActionResult();
		ret.type = type;
		ret.extra = extra;
		return new Response("", ret, "");
	}

	/**
	 * @param document the attachment to set
	 */
	public void setAttachment(DocumentEvent2 document) {
		this.attachment = document;
	}

	/**
	 * @return the attachement
	 */
	public DocumentEvent2 getAttachment() {
		return attachment;
	}

}
