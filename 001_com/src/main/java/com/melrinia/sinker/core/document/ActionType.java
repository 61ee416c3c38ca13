package com.melrinia.sinker.core.document;

/**
 * Действия, которые производит пользователь с документом
 * (сохранить, подписать, экспортировать, исполнить)
 */
public enum ActionType
{
    /**
     * The numeric codes are what gets stored, so they must stay unique and must not be renumbered.
     * Codes 27, 28, 48 and 49 are unused.
     */
    SAVE(0),
    SIGN(1),
    EXPORT(2),
    EXECUTE(3),
    REJECT(4),
    DELETE(5),
    SAVE_ATTACH(6), // Сохранение вложения
    DELETE_ATTACH(7), // Удаление вложения
    SAVE_COMMENT(8), // Сохранить описание документа
    DELETE_COMMENT(9), // Удалить описание документа
    SAVE_RECIPIENTS(10), // Сохранить получателей
    SIGN_DELIVERY(11),
    DELIVERED_TO_CLIENT(12),
    SUBMIT(13),
    OTP_CONFIRM(14),

    SEND_FOR_CONFIRMATION(15),
    SEND_FOR_REJECTION(16),

    MTP_CONFIRM(17),
    TAN_CONFIRM(18),
    CONFIRM(19),
    IMPORT_ON_CONFIRMATION(20),
    CONFIRM_DOC(21),
    NOT_CONFIRM_DOC(22),
    UNLOAD(23),
    TO_ACCEPT(24),
    DISPOSE(25),
    DELIVERY(26),

    // кнопка "выполнить шаблон" - для перевода шаблона из "шаблонов" в список новых платежей
    EXECUTE_SCHEDULED(29),
    SMS_CONFIRM(30),
    MAC_CONFIRM(31),

    DELETE_AFTER_REJECT(32), // Удалить после отвержения

    //33. Уведомление о прочтении
    READ_DOCUMENT(33),

    //34	Одобрить
    APPROVE_DOCUMENT(34),

    // 35	Зарегистрировать контракт/Создать критерий
    CREATE_CRITERION(35),

    // 36	Принять по критерию
    ACCEPT_CRITERION_GROUP(36),

    // 37	Отклонить по критерию
    DECLINE_CRITERION_GROUP(37),

    // 38	В картотеку
    TRANSFER_TO_CATALOG(38),
    // 39 Экспорт+электронная подпись
    EXPORT_AND_SIGN(39),
    // 40 Выполнить+электронная подпись
    EXECUTE_AND_SIGN(40),
    // Подтвердить АГСЭС
    AGSES_CONFIRM(41),
    // 42 Сдать на связи+подписать
    DELIVERY_AND_SIGN(42),
    // 43 Принять+подписать
    ACCEPT_CRITERION_GROUP_AND_SIGN(43),
    // 44 В архив
    TRANSFER_TO_ARCHIVE(44),
    // 45 Отметить на отправку в ЭДО
    MARK_FOR_SEND_TO_EDO(45),
    // 46 Отправить в ЭДО
    SEND_TO_EDO(46),
    // 47 Подпись с визуализацией
    SIGN_WITH_VISUALIZATION(47),
    // 50 - сохранение как черновика
    SAVE_AS_DRAFT(50),
    // 51 Подтверждение ВСК
    VSK_CONFIRM(51),
    // 52 Подписать и сдать на связи
    DISPOSE_AND_SIGN(52),
    // Неизвестное действие
    UNKNOWN(-1);

    private int type;

    /**
     * The code is used by getType, toString and valueOf.
     */
    private ActionType(int _type) {
        type = _type;
    }

    /**
     * Возвращает числовой код типа действия
     *
     * @return  int - код типа действия.
     */
    public final int getType() {
        return type;
    }

    /**
     * Возвращает представление объекта в виде строки
     * (числового кода типа действия).
     *
     *  @return  String - представление типа действия.
     * */
    public final String toString() {
        return Integer.toString(type);
    }

    /**
     * Возвращает тип действия по числовому коду.
     *
     */
    public static ActionType valueOf(int action)
    {
        ActionType[] list = ActionType.values();
        for(ActionType a: list)
            if(a.getType() == action)
                return a;

        throw new IllegalArgumentException("Неизвестный код типа операции над документом: " + action);
    }
}
