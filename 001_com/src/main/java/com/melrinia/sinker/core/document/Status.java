package com.melrinia.sinker.core.document;

/**
 * Статусы документов. Дефолтное значение = Integer.MAX_VALUE.
 * Полный перечень статусов для любых типов документов.
 */
public enum Status
{
    /**
     * The codes are persisted, so they must stay stable and unique. Several descriptions repeat,
     * such as "Доставлен" for 2, 12 and 29, so only the code tells them apart.
     */
    NEW(0, "Новый"),
    ON_SIGN(1, "Подписан"),
    READY(2, "Доставлен"), // Документ получен сервером
    ON_EXECUTE(3, "На обработке"),
    ACCEPTED(4, "На исполнении"),
    EXECUTED(5, "Исполнен"),
    REJECTED(6, "Отвергнут"),
    DELETED(7, "Удален"),
    ON_SUBMIT(8, "На согласовании"),
    ON_PREPARATION(9, "На подготовке"),
    PREPARED(10, "Подготовлен банком"),
    DELIVERED_TO_CLIENT(11, "Доставлен клиенту"),
    SUSPECT(12, "Доставлен"), // Документ принят сервером
    ON_CONFIRMATION(13, "На подтверждении"),
    FOR_CONFIRMATION(14, "Для подтверждения"),
    FOR_REJECTION(15, "Для отклонения"),
    UNLOADED(16, "Выгружен"),
    CONFIRMED(17, "Подтвержден"),
    NOT_CONFIRMED(18, "Не подтвержден"),
    FOR_ACCEPTANCE(19, "На акцепт"),
    NOT_ACCEPTED(20, "Не акцептован"),
    SCHEDULED(24, "Шаблон"),
    SCHEDULED_EXECUTED(25, "Исполнен"),
    SCHEDULED_CANCELED(26, "Отменен"),
    PATTERN(27, "Шаблон"),
    DELETED_AFTER_REJECT(28, "Удален после отвержения"),
    SUSPECT_ON_EXECUTE(29, "Доставлен"), // Документ принят сервером во время исполнения
    REQUIRES_CONFIRMATION(30, "Требует подтверждения"),
    APPROVED(31, "Одобрен"),
    // 32	В картотеке
    IN_CATALOG(32, "В картотеке"),
    // 33	В архиве
    ARCHIVED(33, "В архиве"),
    // 34	Черновик
    DRAFT(34, "Черновик"),
    // 1001 У операциониста
    STATUS_1001(1001, "У операциониста"),
    // 1002 Отложен
    STATUS_1002(1002, "Отложен"),
    // 1040 	Возвращен на доработку
    STATUS_1040(1040, "Возвращен на доработку"),
    // 2001 Оплачен
    PAYED(2001, "Оплачен"),
    // 2002 Ожидающий подписей
    WAIT_SIGN(2002, "Ожидающий подписей"),
    // ------------------
    UNKNOWN(Integer.MAX_VALUE, "Не определен"),
    // ------------------ Локальные статусы
    // 9000 Статус 'Новый' (локальный)
    NEW_LOCAL(9000, "Новый"),
    // 9001 Статус 'Подписан' (локальный)
    ON_SIGN_LOCAL(9001, "Подписан"),
    // 9002 Статус 'Удален' (локальный)
    DELETED_LOCAL(9002, "Удален"),
    // 9003 Статус 'Шаблон' (локальный)
    PATTERN_LOCAL(9003, "Шаблон"),
    // 9004 Статус 'Удаленный шаблон'
    DELETED_PATTERN_LOCAL(9004, "Удаленный шаблон"),
    // 9005 Статус 'Исполнен' (локальный)
    EXECUTED_LOCAL(9005, "Исполнен"),
    // 9006 Статус 'Отвергнут' (локальный)
    REJECTED_LOCAL(9006, "Отвергнут"),
    // 9008 Статус 'На согласовании' (локальный)
    ON_SUBMIT_LOCAL(9008, "На согласовании"),
    // 9009 Статус 'Черновик' (локальный)
    DRAFT_LOCAL(9009, "Черновик"),
    // 9010 Статус 'Удаленный черновик'
    DELETED_DRAFT_LOCAL(9010, "Удаленный черновик");

    private int code;
    private String description;

    Status(int value, String desc) {
        code = value;
        description = desc;
    }


    /**
     * Возвращает значение типа Status, заданое числовым кодом
     */
    public static Status valueOf(int code)
    {
        Status[] list = Status.values();
        for(Status s: list)
            if(s.intValue() == code)
                return s;

        throw new IllegalArgumentException("Неизвестный код статуса документа: " + code);
    }

    /**
     * Возвращает числовой код статуса
     */
    public final int intValue() {
        return code;
    }

    /**
     * Возвращает представление объекта в виде строки.
     */
    public final String toString() {
        return Integer.toString(code);
    }

    public final String getDescription() {
        return description;
    }
}
