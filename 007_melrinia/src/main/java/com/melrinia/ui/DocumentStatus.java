package com.melrinia.ui;

/**
 * Document statuses keyed by numeric code. Several constants share a description, so the
 * description cannot identify a status; use the code.
 */
public enum DocumentStatus {
	/**
	 * Новый
	 */
	NEW(0,"Новый"),
	/**
	 * Подписан
	 */
	ON_SIGN(1,"Подписан"),
	/**
	 * Доставлен
	 */
	READY(2,"Доставлен"),
	/**
	 * На обработке
	 */
	ON_EXECUTE(3,"На обработке"),
	/**
	 * На исполнении
	 */
	ACCEPTED(4,"На исполнении"),
	/**
	 * Исполнен
	 */
	EXECUTED(5,"Исполнен"),
	/**
	 * Отвергнут
	 */
	REJECTED(6,"Отвергнут"),
	/**
	 * Удален
	 */
	DELETED(7,"Удален"),
	/**
	 * На согласовании
	 */
	ON_SUBMIT(8,"На согласовании"),
	/**
	 * На подготовке
	 */
	ON_PREPARATION(9,"На подготовке"),
	/**
	 * Подготовлен банком
	 */
	PREPARED(10,"Подготовлен банком"),
	/**
	 * Доставлен клиенту
	 */
	DELIVERED_TO_CLIENT(11,"Доставлен клиенту"),
	/**
	 * Доставлен
	 */
	SUSPECT(12,"Доставлен"),
	/**
	 * На подтверждении
	 */
	ON_CONFIRMATION(13,"На подтверждении"),
	/**
	 * Для подтверждения
	 */
	FOR_CONFIRMATION(14,"Для подтверждения"),
	/**
	 * Для отклонения
	 */
	FOR_REJECTION(15,"Для отклонения"),
	/**
	 * Выгружен
	 */
	UNLOADED(16,"Выгружен"),
	/**
	 * Подтвержден
	 */
	CONFIRMED(17,"Подтвержден"),
	/**
	 * Не подтвержден
	 */
	NOT_CONFIRMED(18,"Не подтвержден"),
	/**
	 * На акцепт
	 */
	FOR_ACCEPTANCE(19,"На акцепт"),
	/**
	 * Не акцептован
	 */
	NOT_ACCEPTED(20,"Не акцептован"),
	/**
	 * Шаблон
	 */
	SCHEDULED(24,"Шаблон"),
	/**
	 * Исполнен
	 */
	SCHEDULED_EXECUTED(25,"Исполнен"),
	/**
	 * Отменен
	 */
	SCHEDULED_CANCELED(26,"Отменен"),
	/**
	 * Шаблон
	 */
	PATTERN(27,"Шаблон"),
	/**
	 * Удален после отвержения
	 */
	DELETED_AFTER_REJECT(28,"Удален после отвержения"),
	/**
	 * Доставлен
	 */
	SUSPECT_ON_EXECUTE(29,"Доставлен"),
	/**
	 * Требует подтверждения
	 */
	REQUIRES_CONFIRMATION(30,"Требует подтверждения"),
	/**
	 * Одобрен
	 */
	APPROVED(31,"Одобрен"),
	/**
	 * В картотеке
	 */
	IN_CATALOG(32,"В картотеке"),
	/**
	 * В архиве
	 */
	ARCHIVED(33,"В архиве"),
	/**
	 * Codes are not contiguous: 21 to 23 are unused, and extended and local statuses start at
	 * 1001, 2001 and 9000.
	 */
	STATUS_1001(1001,"У операциониста"),
	STATUS_1002(1002,"Отложен"),
	STATUS_1040(1040,"Возвращен на доработку"),
	PAYED(2001,"Оплачен"),
	WAIT_SIGN(2002,"Ожидающий подписей"),
	/**
	 * Не определен
	 */
	UNKNOWN(Integer.MAX_VALUE,"Не определен"),
	/**
	 * Новый
	 */
	NEW_LOCAL(9000,"Новый"),
	/**
	 * Подписан
	 */
	ON_SIGN_LOCAL(9001,"Подписан"),
	/**
	 * Удален
	 */
	DELETED_LOCAL(9002,"Удален"),
	/**
	 * Шаблон
	 */
	PATTERN_LOCAL(9003,"Шаблон"),
	/**
	 * Удаленный шаблон
	 */
	DELETED_PATTERN_LOCAL(9004,"Удаленный шаблон"),
	/**
	 * Исполнен
	 */
	EXECUTED_LOCAL(9005,"Исполнен"),
	/**
	 * Отвергнут
	 */
	REJECTED_LOCAL(9006,"Отвергнут"),
	/**
	 * На согласовании
	 */
	ON_SUBMIT_LOCAL(9008,"На согласовании");

	private int code;
	private String description;

	DocumentStatus(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Linear search over all constants; an unlisted code throws IllegalArgumentException instead
	 * of returning UNKNOWN.
	 */
	public static DocumentStatus valueOf(int code) {
		for (DocumentStatus status : DocumentStatus.values()) {
			if(status.getCode() == code) return status;
		}
		throw new IllegalArgumentException("Неизвестный код статуса документа: " + code);
	}

	/**
	 * Returns the numeric code rather than the name, so string concatenation and display yield the
	 * code.
	 */
	public String toString() {
		return String.valueOf(code);
	}

	public String getDescription() {
		return description;
	}
}
