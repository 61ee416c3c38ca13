/*
 * Maps each numeric operation code to a constant with a readable description, and back again. The
 * private constructor stores both in final fields, which getCode and getDescription return. The
 * static valueOf(int) resolves a number by scanning values() in declaration order, so there is no
 * lookup table, but each call passes over every constant. Codes are not contiguous and
 * descriptions repeat, so only the code identifies a constant.
 */
package com.melrinia.ui;

/**
 * OperationCode is enum with values used for operations in system.
 */
public enum OperationCode
{
	/**
	 * valueOf(int) matches on the code field, not on position, so reordering constants is
	 * harmless; two constants with the same code would make the earlier one always win.
	 */
	LOGON(1, "Вход в систему"),
	INCOMING(2, "Входящий банковский документ"),
	STATES(3, "Изменение статуса документа"),
	RATES(4, "Курсы обмена валют"),
	REMAINDERS(5, "Текущие остатки"),
	MOVING(6, "Движение средств по счету"),
	ACCOUNT_HISTORY(7, "Выписка по счету"),
	CARD_HISTORY(8, "Мини-выписка по карте"),
	WEB_REGISTRATION(9, "Регистрация в системе"),
	/**
	 * Shares its description with STATES, so callers must use the code to tell them apart.
	 */
	STATES_2(10, "Изменение статуса документа"),
	CONFIRM_CODE(11, "Код подтверждения документа"),
	/**
	 * Code 12 has no constant; valueOf(12) throws rather than returning a neighbour.
	 */
	BUDGET_EXCESS(13, "Превышение плана по статье"),
	BUDGET_EXPENSE_REJECT(14, "Отверждение основания бюджетного списания"),
	BUDGET_CHANGES(15, "Изменение бюджета"),
	CARD_MOVING(16, "Движение средств по карте"),
	ENTER_WEB(17, "Пароль для входа"),
	CHANGE_MONITORING(18, "Изменение настроек мониторинга"),
	EXTENDED_AUTHENTICATION(19, "Расширенная аутентификация"),
	POSTING(20, "Сообщение"),
	GENERATE_PASSWORD(21, "Долговременный пароль"),
	ANTIPHISHING(22, "Антифишинг"),

	/**
	 * Codes 23, 24 and 27 are likewise absent.
	 */
	LOG_IN_MIGRATION_CLIENT(25, "Вход миграционного клиента"),
	OTP_CONFIRM(26, "Подтверждение одноразовым паролем"),

	DOC_ACCEPTANCE(28, "Поступление документа на акцепт"),
	KEY_STATUS(29, "Изменение статуса ключа"),

	REJECTION_FOR_PURCHASE_SALE_METAL(30, "Отвержение заявления на покупку / продажу металла"),
	OPERATION_WITH_ELECTRONIC_MEANS_OF_PAYMENT(31, "Совершение операции с использованием электронного средства платежа"),
	MOBILE_CONFIRM(32, "Подтверждение привязки мобильного устройства к учетной записи"),
	MOBILE_BANK_CORPORATE(33, "Активация/Блокировка учетной записи мобильного банка"),
	ACCOUNT_BLOCK(34, "Блокировка учетной записи"),
	PRODUCT_DETAILS(35, "Отправка реквизитов продукта по email"),
	WEB_REGISTRATION_BM(36,"Регистрация в системе"),
	LOGIN_CHANGED_BEFORE_ENTER(37,"Смена логина до входа"),
	LOGIN_CHANGED_AFTER_ENTER(38,"Смена логина после входа"),
	RESEND_VERIFICATION_LINK(39,"Отправка ссылки верификации"),

	CHANGE_PIN_CODE(40, "Установка ПИН-кода");

	/**
	 * Вернуть <code>OperationCode</code> по коду.
	 * @param code код
	 * @return значение <code>OperationCode</code>
	 * @throws IllegalArgumentException если неизвестный код
	 */
	public static OperationCode valueOf(int code)
	{
		// This int overload sits beside the compiler-generated valueOf(String).
		OperationCode[] operationCodes = OperationCode.values();
		for (OperationCode operationCode : operationCodes)
		{
			if (operationCode.code == code)
			{
				return operationCode;
			}
		}
		// Any unmatched number, including zero or negatives, ends here.
		throw new IllegalArgumentException("Неизвестный код уведомления: '" + code + "'");
	}

	/**
	 * Конструктор OperationCode.
	 * @param code код значения
	 * @param description описание значения
	 */
	private OperationCode(int code, String description)
	{
		this.code = code;
		this.description = description;
	}

	/**
	 * Код операции.
	 */
	private final int code;

	/**
	 * Описание операции.
	 */
	private final String description;

	/**
	 * Вернуть код операции.
	 * @return код операции
	 */
	public int getCode()
	{
		return code;
	}

	/**
	 * Вернуть описание операции.
	 * @return описание операции
	 */
	public String getDescription()
	{
		return description;
	}
}
