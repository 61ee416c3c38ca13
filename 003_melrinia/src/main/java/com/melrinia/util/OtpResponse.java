package com.melrinia.util;

/**
 * Ответ пользователя на запрос одноразового пароля (OtpGateway): пароль, его тип (параметр
 * VALID запроса подтверждения), серийный номер выбранного токена и доверенный получатель.
 */
public class OtpResponse {
	private final char[] otp;
	private final String valid;
	private final String serial;
	private final String recipient;

	OtpResponse(char[] otp, String valid, String serial, String recipient) {
		this.otp = otp;
		this.valid = valid;
		this.serial = serial;
		this.recipient = recipient;
	}

	public char[] getOtp() {
		return otp;
	}

	public String getValid() {
		return valid;
	}

	public String getSerial() {
		return serial;
	}

	public String getRecipient() {
		return recipient;
	}
}
