package com.melrinia.ui;

/**
 * Kinds of documents that limits apply to, each tied to a fixed string code.
 */
public enum DocumentKind {

	/**
	 * Все типы документов.
	 */
	COMMON("all"),
	/**
	 * Платежки.
	 */
	PAYMENT("doc/payment"),
	/**
	 * Валютные платежки.
	 */
	CURRENCY_PAYMENT("doc/currency_payment");

	private final String code;

	private DocumentKind(String code) {
		this.code = code;
	}

	/**
	 * Возвращает перечисление, соответствующее строковому значению типа документа.
	 * 
	 * @param code
	 *            Строковое значение типа документа.
	 * @return Значение перечисления, соответствующее строковому значению типа документа.
	 * @exception IllegalArgumentException
	 *                Указанное строковое значение типа документа не поддерживается.
	 */
	public static DocumentKind fromCode(String code) {
		// Matching is exact and case-sensitive. A null code matches nothing and throws.
		for (DocumentKind type : values()) {
			if (type.code.equals(code))
				return type;
		}
		throw new IllegalArgumentException("Неизвестное строковое значение типа документа, на который распространяются лимиты: " +
				code);
	}

	/**
	 * Возвращает строковое значение типа документа, которое было указано при создании.
	 * 
	 * @return Строковое значение типа документа.
	 */
	public String getCode() {
		return code;
	}
}
