package com.melrinia.security.pkix.exception;

import com.melrinia.security.pkix.x509.Certificate;

/**
 * Это исключение выбрасывается в случае, когда какое-либо условие на
 * сертификат ложно. <br>
 * Коды ошибок:
 * <ul>
 * <li>{@link #EXPIRED}</li>
 * <li>{@link #NOT_YET_ACTIVE}</li>
 * <li>{@link #SIGNER_NOT_FOUND}</li>
 * <li>{@link #BAD_SIGNATURE}</li>
 * <li>{@link #ISSUER_KEY_ID_MISSING}</li>
 * <li>{@link #EXTENSIONS_MISSING}</li>
 * <li>{@link #UNKNOWN}</li>
 * </ul>
 */
public class CertStatusException extends Exception {

    /**
     * Срок действия сертификата истек
     */
    public static final int EXPIRED = 1;

    /**
     * Срок действия сертификата еще не наступил
     */
    public static final int NOT_YET_ACTIVE = 2;

    /**
     * Не найден сертификат, которым подписан данный сертификат
     */
    public static final int SIGNER_NOT_FOUND = 3;

    /**
     * Подпись под сертификатом не корректна
     */
    public static final int BAD_SIGNATURE = 4;

    /**
     * Идентификатор издателя не указан
     */
    public static final int ISSUER_KEY_ID_MISSING = 5;

    /**
     * В сертификате отсутствуют необходимые расширения
     */
    public static final int EXTENSIONS_MISSING = 6;

    /**
     * Неизвестная ошибка
     */
    public static final int UNKNOWN = 7;

    private final int code;

    /**
     * Конструктор. Принимает в качестве аргумента код ошибки.
     * 
     * @param code
     *            код ошибки
     * @param cert
     *            сертификат, вызвавший исключение
     */
    public CertStatusException(int code, Certificate cert) {
        // cert, its info and its subject must all be non-null. The message is the code's
        // description, a space, then the subject, e.g. code 1 gives "Сертификат просрочен. "
        // followed by the subject name.
        super(describeError(code) + " " + cert.getInfo().getSubject().toString());
        this.code = code;
    }

    /**
     * Возвращает код ошибки.
     * 
     * @return код ошибки
     */
    public int getErrorCode() {
        // Returns the raw code, which is not checked against the constants, so values outside 1..7
        // are kept as given.
        return code;
    }

    /**
     * Возвращает описание ошибки (на русском языке) по заданному коду.
     * 
     * @param code
     *            код ошибки
     * 
     * @return описание
     */
    public static String describeError(int code) {
        // Cases 1 to 6 match the constants above. UNKNOWN (7) and any other value fall through to
        // the default text.
        switch (code) {
            case EXPIRED: {
                return "Сертификат просрочен.";
            }
            case NOT_YET_ACTIVE: {
                return "Сертификат еще не активирован.";
            }
            case SIGNER_NOT_FOUND: {
                return "Не найден сертфикат подписчика.";
            }
            case BAD_SIGNATURE: {
                return "Подпись под сертификатом не верна.";
            }
            case ISSUER_KEY_ID_MISSING: {
                return "Идентификатор ключа издателя не указан.";
            }
            case EXTENSIONS_MISSING: {
                return "Расширения сертификата отсутсвуют.";
            }
            default: {
                return "Неизвестная ошибка.";
            }
        }
    }
}
