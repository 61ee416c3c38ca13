/*
 * Maps each notification kind to a fixed integer code and a display description, and turns a
 * stored integer back into a constant through a linear search over the codes. The codes are unique
 * but not contiguous, and some descriptions repeat, so only the code identifies a constant.
 */
package com.melrinia.sinker.export.notification_statistic;

public enum NotificationTypes {

    /**
     * Codes skip some values, such as 12, 23, 24, 27, 41, 53 to 60 and 62 to 64. Looking up any
     * skipped value fails instead of returning a neighbouring type.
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
     * Has the same description as STATES, and WEB_REGISTRATION_BM repeats WEB_REGISTRATION's text,
     * so searching by description would be ambiguous.
     */
    STATES_2(10, "Изменение статуса документа"),
    CONFIRM_CODE(11, "Код подтверждения документа"),
    BUDGET_EXCESS(13, "Превышение плана по статье"),
    BUDGET_EXPENSE_REJECT(14, "Отвержение основания бюджетного списания"),
    BUDGET_CHANGES(15, "Изменение бюджета"),
    CARD_MOVING(16, "Движение средств по карте"),
    ENTER_WEB(17, "Пароль для входа"),
    CHANGE_MONITORING(18, "Изменение настроек мониторинга"),
    EXTENDED_AUTHENTICATION(19, "Расширенная аутентификация"),
    POSTING(20, "Сообщение"),
    GENERATE_PASSWORD(21, "Долговременный пароль"),
    ANTIPHISHING(22, "Антифишинг"),
    LOG_IN_MIGRATION_CLIENT(25, "Вход миграционного клиента"),
    OTP_CONFIRM(26, "Подтверждение одноразовым паролем"),
    DOC_ACCEPTANCE(28, "Поступление документа на акцепт"),
    KEY_STATUS(29, "Изменение статуса ключа"),
    REJECTION_FOR_PURCHASE_SALE_METAL(30, "Отвержение заявления на покупку / продажу металла"),
    OPERATION_WITH_ELECTRONIC_MEANS_OF_PAYMENT(31, "Совершение операции с использованием электронного средства платежа"),
    MOBILE_CONFIRM(32, "Подтверждение привязки мобильного устройства к учетной записи"),
    MOBILE_BANK_CORPORATE(33, "Активация/Блокировка учетной записи Мобильного Банка"),
    ACCOUNT_BLOCK(34, "Блокирование учетной записи"),
    PRODUCT_DETAILS(35, "Отправка реквизитов продукта по email"),
    WEB_REGISTRATION_BM(36, "Регистрация в системе"),
    LOGIN_CHANGED_BEFORE_ENTER(37, "Смена логина до входа"),
    LOGIN_CHANGED_AFTER_ENTER(38, "Смена логина после входа"),
    RESEND_VERIFICATION_LINK(39, "Отправка ссылки верификации"),
    CHANGE_PIN_CODE(40, "Установка ПИН-кода"),
    PUSH_MESSAGE(42, "Push-уведомление"),
    DOCUMENT_SENT_BY_EMAIL(43, "Документ, отправленный по e-mail"),
    ACCOUNT_INFO_RUR(44, "Отправка реквизитов рублевого счета"),
    LOGIN_CONFIRM_REQUEST_NOTIFICATION(45, "Запрос подтверждения входа в систему"),
    ACCOUNT_INFO_CUR(46, "Отправка реквизитов валютного счета"),
    LOGIN_AUTH_CONFIRMATION(47, "Отправка уникальной ссылки для подтверждения учетной записи входа по логину"),
    LOGIN_AUTH_PHONE_VERIFICATION(48, "Отправка кода подтверждения телефона для входа по логину"),
    LOGIN_AUTH_RESTORE_PASSWORD(49, "Отправка уникальной ссылки для восстановления пароля учетной записи входа по логину"),
    LOGIN_AUTH_LOGIN_CONFIRMATION(50, "Отправка кода подтверждения входа учетной записью входа по логину"),
    LOGIN_AUTH_BLOCKED(51, "Отправка уведомления о блокировке учетной записи входа по логину"),
    LOGIN_AUTH_EXTENDED_AUTHENTICATION(52, "Отправка кода для расширенной аутентификации при выборе ЭП"),
    CONTRACTOR_INFO_CHANGE(61, "Изменения в информации о контрагенте"),
    LOGIN_AUTH_RESTORE_PASSWORD_NOT_AVAILABLE(65, "О невозможности сменить пароль учетной записи входа по логину"),
    LOGIN_AUTH_BLOCKED_BY_BANK(66, "О блокировке учетной записи входа по логину банком");

    /**
     * This is the key that valueOf(int) matches against. Changing an existing code breaks the
     * lookup of values already stored under the old number.
     */
    private final int code;
    private final String description;

    NotificationTypes(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Overloads the enum's built-in valueOf(String) and scans values() in declaration order,
     * returning the first constant whose code is equal. For example, valueOf(10) returns STATES_2,
     * while valueOf(12) finds no match and throws IllegalArgumentException with 12 in the message.
     */
    public static NotificationTypes valueOf(int code) {
        for (NotificationTypes value : NotificationTypes.values()) if (value.code == code) return value;
        throw new IllegalArgumentException("Неизвестный код уведомления: '" + code + "'");
    }

    public final int getCode() {
        return code;
    }

    /**
     * Returns the display text, which can be the same for different codes.
     */
    public final String getDescription() {
        return description;
    }
}
