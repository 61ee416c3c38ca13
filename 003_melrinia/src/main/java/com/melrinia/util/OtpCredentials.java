package com.melrinia.util;

/**
 * Класс для хранения параметров и пароля OTP.
 */
public class OtpCredentials {
	/**
	 * Параметры OTP.
	 */
	private String type;
	/**
	 * Пароль OTP.
	 */
	private char[] password;
	/**
	 * Имя аккаунта, к которому привязан OTP пароль.
	 */
	private String accountName;
	/**
	 * Имя автора ключа.
	 */
	private String issuer;

	/**
	 * Конструктор для хранения параметров и пароля OTP.
	 * @param type - тип
	 * @param password - пароль.
	 * @param accountName - имя аккаунта, к которому привязан пароль.
	 * @param issuer - имя автора ключа.
	 */
	public OtpCredentials( String type, char[] password, String accountName, String issuer ) {
		this.type = type;
		// The array is stored and later returned as the same object, so changes by either side are
		// shared.
		this.password = password;
		this.accountName = accountName;
		this.issuer = issuer;
	}

	public String getAccountName() {
		return accountName;
	}

	public char[] getPassword() {
		// Returns the stored array itself, not a copy.
		return password;
	}
	
	public String getType() {
		return type;
	}

	/**
	 * Получить имя поставщика OTP пароля.
	 */
	public String getIssuer() {
		return issuer;
	}
	
	@Override
	public String toString() {
		// Output holds only type and password, with the password in plain text; a null password
		// throws here.
		StringBuffer sb = new StringBuffer();
		sb.append( "otpType" ).append( "=" ).append( type ).append( '\n' );
		sb.append( "password" ).append( "=" ).append( new String( password ) ).append( '\n' );
		return sb.toString();
	}

	
}
